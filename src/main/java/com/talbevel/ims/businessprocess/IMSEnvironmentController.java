/*
 * Base class for environment-level listeners that call configured listener objects by reflection
 * and send summary e-mails. evaluateListeners calls a named method on each listener in order and
 * stops at the first nonzero return code. sendSummaryEmail reads the environment's mail settings
 * and renders a mail template for the event's parent task session. It logs failures instead of
 * throwing them. The event adapter and e-mail service references are fetched when each instance is
 * built.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.EventContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.IMSEventListenerAdapter;
import com.talbevel.ims.mail.MailTemplate;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class IMSEnvironmentController
extends IMSEventListenerAdapter
{
    /**
     * Static and shared by all subclasses; debug output here traces listener evaluation and mail
     * sending.
     */
    protected static Logger logger = Logger.getLogger("ims.tmt.eventlistener");

    // Properties
    protected static final String LISTENERS = "listeners";
    protected static final String DOT = ".";
    protected static final String E_LOG = "events";
    protected static final String BEGIN = "begin";
    protected static final String BEFORE = "before";
    protected static final String AFTER = "after";
    protected static final String APPROVED = "approved";
    protected static final String REJECTED = "rejected";
    protected static final String FAILED = "failed";
    protected static final String EVENT = "event";
    protected static final String ANY_LISTENERS = "*";
    protected static final String ANY_EVENT = "AnyEvent";
    protected static final String CLASS_PREFIX_PARENT = "Parent";

    protected EventAdapterService eventAdapterSrvc = InternalServiceAccessor.getEventAdapterService();
    protected EmailProviderService emailProviderService = InternalServiceAccessor.getEmailProviderService();
    public IMSEnvironmentController()
    throws Exception
    {
    }

    protected int evaluateListeners(Class eventClass,
                                    Vector listeners,
                                    String methodName,
                                    EventContext evtCtx)
    throws Exception
    {
        logger.debug("Evaluating listeners: " + listeners+" METHOD=("+methodName+")");

        // The initial -1 is overwritten by each invocation; with an empty listeners Vector the
        // loop never runs and the method returns 0.
        int rc = -1;
        Class clazz;
        Object obj;
        Method method;
        Object returnObject;
        
        for (int i = 0; i < listeners.size(); i++)
        {
            obj = listeners.elementAt(i);
            clazz = obj.getClass();
            // Looks up a public method whose single parameter type is exactly eventClass; if a
            // listener lacks one, getMethod throws NoSuchMethodException and the remaining
            // listeners are not called.
            method = clazz.getMethod(methodName, eventClass);
            
            try
            {
               returnObject = method.invoke(obj, evtCtx);
               // invoke boxes the listener's int result, so the cast needs the listener method to
               // return int; any other return type makes the cast throw.
               rc = ((Integer)returnObject).intValue();
            }
            catch (InvocationTargetException wrappedEx) {
                // Logs the listener's own exception for debugging and then rethrows the wrapper,
                // so callers receive InvocationTargetException, not the original exception.
                Throwable listenerException = wrappedEx.getTargetException();
                TheContainer.logDebugThrowable(listenerException);
                throw wrappedEx;
            }
            // Example: listeners returning 0, 3, 0 stop after the second call with result 3, and
            // the third is never invoked.
            if (rc != 0)
                return rc;
        }
        return 0;
    }
        
    protected void sendSummaryEmail(IMSEvent evt, IMSState state) {
        try {
            EmailSettings es = emailProviderService.getEmailSettings(evt.getEnvironmentId());
            // Mail goes out when either the events flag or the tasks flag is enabled.
            if(es.eventsMailEnabled || es.tasksMailEnabled) {
            	logger.debug("Sending Summary E-mail...");
                String envOID = evt.getEnvironmentId();
                // Loads the parent session, not a session for the event itself, so the template
                // renders against the enclosing task.
                TaskSession ts = PersistenceProviderFactory.getPersistenceProvider(envOID).getTaskSession(evt.getParentSessionId());

                MailTemplate mt = new MailTemplate (emailProviderService, ts);
                mt.processTemplate(evt, state);
            } else {
            	logger.debug("Email Disabled for this IME");
            }
        } catch (Exception e) {
            logger.error("Exception while Sending Email. Mail not sent.", e);
            TheContainer.logDebugThrowable(e);
        }
    }
}
