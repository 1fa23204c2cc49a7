/*
 * Event listener whose before hook checks the event context in a fixed order: event present, event
 * name non-empty, administrator friendly name non-empty, TS context and its task present, user
 * provider present, and the administrator found through that provider. The first failed check logs
 * an error and throws IMSException code 5002 with one message parameter, so the later checks never
 * run. When all checks pass it returns CONTINUE.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

import java.util.Vector;

 public class EventSampleAdapter extends EventListenerAdapter {
        public EventSampleAdapter () {
        }
 
        public int before(EventContext context) throws Exception {
                IMEvent evt = context.getEvent();
                TheContainer.logDebugMessage("Event Adapter - Sample being executed");
                if ( evt == null) {
                        TheContainer.logErrorMessage("EventAdapter Sample: FAILED - event is null");
                        Object[] params = new Object[] { "Event Adapater Sample - event is null" };
                        IMSException imsx = new IMSException("5002", params);
                        throw imsx;
                }
                java.lang.String eventName = evt.getEventName();
                if ( eventName.equals("") ) {
                        TheContainer.logErrorMessage("EventAdapter Sample: FAILED - event NAME is empty");
                        Object[] params = new Object[] { "Event Adapater Sample - event name is empty" };
                        IMSException imsx = new IMSException("5002", params);
                        throw imsx;
                }
                if (context.getAdminFriendlyName().equals("")) {
                        TheContainer.logErrorMessage("EventAdapter Sample: FAILED  - NO ADMINISTRATOR is present");
                        Object[] params = new Object[] { "EventAdapter Sample: FAILED " };
                        IMSException imsx = new IMSException("5002", params);
                        throw imsx;
                }

                TheContainer.logDebugMessage("EventAdapter Sample: - ADMINISTRATOR executing the task is " + context.getAdminFriendlyName());
                // The TS context must be checked here because its task is read right after and the
                // administrator lookup also goes through it.
                if ( context.getTSContext() == null ) {
                        TheContainer.logErrorMessage("EventAdapter Sample: FAILED - TSCONTEXT is NULL");
                        Object[] params = new Object[] { "TSCONTEXT is NULL" };
                        IMSException imsx = new IMSException("5002", params);
                        throw imsx;
                }
                Task task = context.getTSContext().getTask();
                if ( task == null ) {
                        TheContainer.logErrorMessage("EventAdapter Sample: FAILED - TASK is NULL");
                        Object[] params = new Object[] { "TASK is NULL" };
                        IMSException imsx = new IMSException("5002", params);
                        throw imsx;
                }
                UserProvider up = context.getUserProvider();
                if ( up == null ) {
                        TheContainer.logErrorMessage("EventAdapter Sample: FAILED - UserProvider is null");
                        Object[] params = new Object[] { "User Provider is null" };
                        IMSException imsx = new IMSException("5002", params);
                        throw imsx;
                }
                // The empty Vector gives findUser an empty enumeration as its second argument. The
                // result is discarded, so only whether NoSuchObjectException is thrown matters.
                Vector empty = new Vector();
                 try {
                 
                         up.findUser(context.getTSContext().getAdministrator().getUniqueName(), empty.elements());
                  }
                  catch ( NoSuchObjectException ex) {
                       // Only NoSuchObjectException becomes code 5002; any other exception from
                       // findUser passes through unchanged.
                       TheContainer.logErrorMessage("Event Adapter Sample FAILED - Unable to find admin using provider  " + context.getTSContext().getAdministrator().getUniqueName());
                       Object[] params = new Object[1];
                       params[0] = "Event Adpater Sample FAILED - Unable to find admin using provider ";
                        IMSException imsx = new IMSException("5002", params);
                        throw imsx;
                }
                TheContainer.logDebugMessage("Event Adappter Sample - PASSED");
                // Reached only when every check passed.
                return( CONTINUE );
        }
}
