/*
 * Turns workflow event data into text for display and records return messages on an event as
 * runtime status details. mapState turns a numeric event state into a localized label, and
 * getShortName cuts a dotted name down to its last segment. Each addStatusDetailForEvent overload
 * wraps the event and its task session in a new EventContextImpl, creates a status detail,
 * describes it with the stripped message and adds it. The Vector overload passes each element
 * through the single-message overload.
 */
package com.talbevel.ims.util;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;

import java.util.Vector;

/**
 * This class implements entitlements event related functions needed
 * by the jsp pages and other other components of the interface
 * For e.g. mapping an event's state to a human readable form
 *
 */
public class EventHelper {

    // Maps numerical value of an events state to human readable form
    public static String mapState(int state)
    {
        String retval = null;

        Localizer localize = Localizer.getInstance();

        // Each case matches one exact value, not single bits: 0x00000003 matches no case and falls
        // to default, while 0x00110000 has its own label even though it shares bits with
        // 0x00100000 and 0x00010000.
        switch (state)
        {
        case 0x00000000: // 0x00000000L;
            // Several distinct states share the pending label, so the returned text cannot be
            // mapped back to one state.
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00000001: // 0x00000001L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00000002: // 0x00000002L;
            retval = localize.getLocalizedString("page.submittedtasks.state.failed");
            break;
        case 0x00000004: // 0x00000004L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00000008: // 0x00000008L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00000010: // 0x00000010L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00000020: // 0x00000020L;
            retval = localize.getLocalizedString("page.submittedtasks.state.rejected");
            break;
        case 0x00000040: // 0x00000040L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00000080: // 0x00000080L;
            retval = localize.getLocalizedString("page.submittedtasks.state.completed");
            break;
        case 0x00000100: // 0x00000100L;
            retval = localize.getLocalizedString("page.submittedtasks.state.cancelled");
            break;
        case 0x00000200: // 0x00000200L;
            retval = localize.getLocalizedString("page.submittedtasks.state.completed");
            break;
        case 0x00000400: // 0x00000400L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00000800: // 0x00000800L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00001000: // 0x00001000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00002000: // 0x00002000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00004000: // 0x00004000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.audited");
            break;
        case 0x00008000: // 0x00008000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.scheduled");
            break;
        case 0x00010000: // 0x00010000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pre_tasks_pending");
            break;
        case 0x00020000: // 0x00020000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00040000: // 0x00040000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.post_tasks_pending");
            break;
        case 0x00080000: // 0x00080000L;
            retval = localize.getLocalizedString("page.submittedtasks.state.pending");
            break;
        case 0x00100000: // 0x00100000L;
        	retval = localize.getLocalizedString("page.submittedtasks.state.task_aborted");
            break;
        case 0x00110000: // 0x00110000L;
        	retval = localize.getLocalizedString("page.submittedtasks.state.prov.pending");
            break;
        case 0x00120000: // 0x00120000L;
        	retval = localize.getLocalizedString("page.submittedtasks.state.task_partial_completed");
            break;
        case 0x00130000: // 0x00130000L;
        	retval = localize.getLocalizedString("page.submittedtasks.state.task_not_completed");
            break;
        case 0x00140000: // 0x00140000L;
        	retval = localize.getLocalizedString("page.submittedtasks.state.partial_completed");
            break;
        case 0x00150000: // 0x00150000L;
        	retval = localize.getLocalizedString("page.submittedtasks.state.not_completed");
            break;
        default:
            // Unlike every other case this text is a literal rather than a Localizer lookup, so it
            // reads the same in every locale.
            retval = "Unknown";
            break;
        }

        return(retval);
    }

    public static String getShortName(String longName) {
    	String shortName = longName;
    	// Returns the text after the last dot, e.g. "a.b.Widget" gives "Widget". A name without a
    	// dot comes back unchanged, a trailing dot yields an empty string, and a null name throws
    	// NullPointerException here.
    	int indexOfLastDot = shortName.lastIndexOf(".");
		if(indexOfLastDot == -1)
			return shortName;
		shortName = shortName.substring(indexOfLastDot+1);
		return shortName;

    }
    public static void addStatusDetailForEvent(IMSEvent evt, String retMessage) throws Exception {
    	// A null, empty or whitespace-only message adds nothing, so callers may pass raw return
    	// values without checking them.
    	if(((retMessage == null) || (retMessage.trim().length() == 0))){
    		return;
    	}
    	// A fresh context is built on every call from the event and its task session, and the
    	// detail is both created by and added through that same context.
    	EventContext ctx = new EventContextImpl(evt, evt.getTaskSession());
		RuntimeStatusDetail rsd = ctx.createRuntimeStatusDetail();
		// The description is the message after stripJIAMMessageText, not the raw text passed in.
		rsd.setDescription(ProvisioningDefinitionImpl.stripJIAMMessageText(retMessage));
		ctx.addStatusDetail(rsd);
    }
    
    public static void addStatusDetailForEvent(IMSEvent evt, String retMessage, String sourceIdentifier) throws Exception {
    	if(((retMessage == null) || (retMessage.trim().length() == 0))){
    		return;
    	}
    	EventContext ctx = new EventContextImpl(evt, evt.getTaskSession());
		// The source identifier is set through a cast to RuntimeStatusDetailImpl, so this overload
		// throws ClassCastException if the context returns another RuntimeStatusDetail
		// implementation. The other steps match the two-argument overload.
		RuntimeStatusDetail rsd = ctx.createRuntimeStatusDetail();
		((RuntimeStatusDetailImpl)rsd).setSourceIdentifier(sourceIdentifier);
		rsd.setDescription(ProvisioningDefinitionImpl.stripJIAMMessageText(retMessage));
		ctx.addStatusDetail(rsd);
    }
    //Get the information from Vector returned by event execution and save as Status Details 
    public static void addStatusDetailForEvent(IMSEvent evt, Vector retMessage) throws Exception {
    	// A null or empty vector adds nothing. Otherwise each element becomes its own status
    	// detail, in vector order.
    	if(retMessage == null || retMessage.size() == 0 ){
    		return;
    	}
    	for(int i =0;i<retMessage.size();i++) {
    		// Each element is cast to String, so a non-String element throws ClassCastException
    		// and ends the loop, and details for earlier elements stay added. Null or blank
    		// elements are skipped by the called overload.
    		addStatusDetailForEvent(evt, (String)retMessage.get(i));
    	}
    }
}
