/*
 * Builds and sends a notification email for an IMS event by running a script template.
 * processTemplate checks the environment's email settings. getTemplateFileName chooses the
 * template file through a chain of fallbacks. getTemplateBody runs that file with JavaScriptUtil,
 * collecting recipients, subject and header values into a shared variable map. processTemplate
 * then validates those values and passes them to EmailProviderService.sendMail. The script can
 * reach this instance as _util, so getNotifiers resolves notification rules against the event
 * recorded by the latest processTemplate call.
 */
package com.talbevel.ims.mail;

import com.talbevel.imapi.ExposedEventContextInformation;
import com.talbevel.imapi.ExposedTaskContextInformation;
import com.talbevel.imapi.NotificationRuleAdapter;
import com.talbevel.imapi.NotificationRuleContext;
import com.talbevel.imapi.impl.ExposedEventContextInformationImpl;
import com.talbevel.imapi.impl.ExposedTaskContextInformationImpl;
import com.talbevel.imapi.impl.NotificationRuleContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.EmailProviderService;
import com.talbevel.ims.businessprocess.EmailSettings;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.NotificationRuleService;
import com.talbevel.ims.common.Participant;
import com.talbevel.ims.exposed.NotificationRule;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.JavaScriptUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The recipients preset by the six-argument processTemplate() are instance state. The recipients
 * and header values that a template sets hold for that call's mail only.
 */
public class MailTemplate
{
    /**
     * Names of variables the template assigns in vars. getTemplateBody seeds each one before the
     * script runs, and processTemplate reads them afterwards.
     */
    private static final String IMPLICIT_TO             = "_to";
    private static final String IMPLICIT_CC             = "_cc";
    private static final String IMPLICIT_BCC            = "_bcc";
    private static final String EMAIL_ENCODING			= "_encoding"; 
    private static final String EMAIL_CONTENTTYPE		= "_contentType"; 
    private static final String EMAIL_PRIORITY			= "_priority"; 
    private static final String IMPLICIT_SUBJECT        = "_subject";
    private static final String ADDITIONAL_HEADERS		= "_additionalHeaders";
    private static final String PATH_SEPARATOR          = "/";
    
    public static final String EMAIL_SEPARATOR         = ",";
    private static final String DO_NOT_SEND				= "_doNotSend";
    

    private String from = "";
    private String to = "";
    private String cc = "";
    private String bcc = "";
    private String subject = "";
    private String contentType = "text/html";
    private String priority = "0";
    private String encoding = "";
    /**
     * Set from the template on each processTemplate call, and left in place afterwards.
     */
    private boolean doNotSend = false;
    
    private static final Logger logger = Logger.getLogger("ims.tmt.EmailProviderService");
    /**
     * getTemplateFileName overwrites this with defaultTask.tmpl or defaultEvent.tmpl, depending on
     * the event kind, before using it as the last fallback.
     */
    String defaultTemplateFileName = "default.tmpl";
    
	/**
	 * Recorded at the start of processTemplate and used by getNotifiers when it builds a
	 * notification rule context.
	 */
	private IMSEvent imsEvent = null;
    ExposedTaskContextInformation etctx = null;
    ExposedEventContextInformation eectx = null;
    TaskSession taskSession = null;
    private EmailProviderService emailProviderService = null;
    
    /**
     * getNotifiers looks up rules in the environment of this task session, not the event's.
     */
    public MailTemplate (EmailProviderService eps, TaskSession ts) throws Exception {
    	emailProviderService = eps;
    	if (emailProviderService == null) throw new Exception ("Required services not available");
    	taskSession=ts;
    }

	/**
	 * For use by other API functions
	 */
	public void processTemplate (
								IMSEvent event, 
								IMSState eventState, 
								String presetTo, 
								String presetCc,
								String presetBcc,
								String customTemplateName
								) throws Exception {
		// An empty string means no preset, so the template's _to, _cc or _bcc is used for that
		// field.
		to = presetTo;
		cc = presetCc;
		bcc = presetBcc;
		processTemplate (event,eventState,customTemplateName);
	}
    
	/**
     * main body hook
     */
    public void processTemplate (IMSEvent event, IMSState eventState) throws Exception
    {
        processTemplate (event,eventState,null);
    }
    
    /**
     * main body hook for custom template
     */
    public void processTemplate (IMSEvent event, IMSState eventState, String customTemplateName) throws Exception
    {
		imsEvent = event;
		
    	// is email enabled for this IME at all?
		EmailSettings es = emailProviderService.getEmailSettings(event.getTaskSession().getIMSEnvironment());
		// Mail proceeds when event mail is on for a non-task event, task mail is on for a task
		// event, or workflow mail is on for any event. getTemplateBody and getTemplateFileName
		// repeat the same test.
		if (!(es.getEventsMailEnabled() && !event.isTaskEvent() ||
			es.getTasksMailEnabled() && event.isTaskEvent() ||
			es.getWorkflowMailEnabled())
			) {
			logger.debug("Email Disabled for this IME"); 
			return;
		}
 
		HashMap vars = new HashMap();
		String body;
 		
		try
		{
			// A missing template ends the call without sending. Any other exception from template
			// lookup or the script reaches the caller.
			body = getTemplateBody (event, eventState, vars, customTemplateName);
		} catch (NoTemplateException e) {return;}
		
		// A Boolean true or the string "true" suppresses sending. The Boolean.FALSE default placed
		// in vars does not.
		doNotSend = Boolean.TRUE.equals (vars.get (DO_NOT_SEND)) || "true".equals (vars.get (DO_NOT_SEND));
		// body is null when this particular task or event is not in the enabled list.
		if((body == null) || doNotSend)
		{
			logger.debug("Email Disabled for template: " + getTemplateFileName(event, eventState, customTemplateName) + " For: " + event.getEventName());
			return		;
		}
		// Extract to/cc/bcc from temp variables if they weren't already specified, into locals so
		// that they are not taken as presets by the next call on this instance
		String to = this.to, cc = this.cc, bcc = this.bcc;
		if (to.length () == 0) to = (String)vars.get (IMPLICIT_TO);
		if (cc.length () == 0) cc = (String)vars.get (IMPLICIT_CC);
		if (bcc.length () == 0) bcc = (String)vars.get (IMPLICIT_BCC);
		TheContainer.logDebugMessage ("To: " + to);
		TheContainer.logDebugMessage ("CC: " + cc);
		// At least one of the three lists must be non-blank after trimming; otherwise the call
		// fails rather than sending.
		if ("".equals (to.trim ()) && "".equals (cc.trim ()) && "".equals (bcc.trim ()))
			throw
				new Exception ("_to, _cc, or _bcc must be assigned a value in the template: " + getTemplateFileName(event, eventState, customTemplateName) + " For: " +  event.getEventName());
		
		String var = (String)vars.get (IMPLICIT_SUBJECT);
		// A subject left at its seeded empty value is an error.
		if ("".equals (var))
			throw
				new Exception ("_subject must be assigned a value in the template:" + getTemplateFileName(event, eventState, customTemplateName) + " For: " + event.getEventName ());
		subject = var;
		var = (String)vars.get (EMAIL_ENCODING);
		// An empty template value keeps the field default: encoding "", content type "text/html",
		// priority "0". The locals leave the defaults in place for the next call.
		String encoding = this.encoding, contentType = this.contentType, priority = this.priority;
		if (!"".equals (var)) encoding = var;
		var = (String)vars.get (EMAIL_CONTENTTYPE);
		if (!"".equals (var)) contentType = var;
		var = (String)vars.get (EMAIL_PRIORITY);
		if (!"".equals (var))
		{
			try
			{
				// Priority is accepted only if it parses as an integer. "3" is kept, while "high"
				// is logged and the default stays.
				Integer.parseInt (var);
				priority = var;
			} catch (NumberFormatException e) {TheContainer.logErrorMessage ("The email priority was a non integer so restoring default");}
		}
		
		// This is the map seeded in getTemplateBody unless the script replaced it, and it is
		// passed to sendMail even when empty.
		HashMap additionalHeaders = (HashMap)vars.get (ADDITIONAL_HEADERS);
		if ((additionalHeaders != null) && (additionalHeaders.size () != 0))
			TheContainer.logDebugMessage ("Additional email header attributes specified."); 
		// The sender is always the environment's admin address; the template cannot set it.
		from = es.getAdminEmailAddress();
		try
		{
			
			// Send failures are logged as warnings and not rethrown, unlike the validation errors
			// above.
			emailProviderService.sendMail (from, to, cc, bcc,
					encoding, contentType, priority, additionalHeaders, subject, body);
				
		} catch (Exception e) 
			{
				logger.warn("Failed to send email for template: " + getTemplateFileName(event, eventState, customTemplateName) + " For: " + event.getEventName());
				logger.warn(e);
			}
    }

	/**
	 * @param event
	 * @param eventState
	 * @return String
	 * @throws Exception
	 */
	public String getTemplateBody(IMSEvent event,IMSState eventState,HashMap vars,String customTemplateName)
		throws Exception {
		// Returns the initial empty string when mail is disabled for the environment. It returns
		// null when the task or event is not enabled individually, which processTemplate treats as
		// do-not-send.
		boolean sendMail = true;
		String body = "";
		// is email enabled for this IME at all?
		EmailSettings es = emailProviderService.getEmailSettings(event.getTaskSession().getIMSEnvironment());
		if (!(es.getEventsMailEnabled() && !event.isTaskEvent()
			|| es.getTasksMailEnabled() && event.isTaskEvent()
			|| es.getWorkflowMailEnabled())) {
			TheContainer.logWarningMessage("Email Disabled for this IME");
		} else
		{
			String templateFileName = getTemplateFileName(event,eventState,customTemplateName);
			TaskSession ts = event.getTaskSession();
			String taskName = ts.getTask().getFriendlyName();
			String eventClassName = event.getEventName();
			// Both context objects are reset on every call, so a context from an earlier event is
			// never handed to this template.
			etctx = null;
			eectx = null;
			// check if this event is configured for emailed on a per event type basis
			if(event.isTaskEvent()) {
				TheContainer.logDebugMessage(
					"Process Template for event type: Task");

				// A task is mailed only if indexOf finds its friendly name in the enabled tasks.
				// An event is matched the same way, by event name in the enabled events.
				sendMail = es.getEnabledTasks().indexOf(taskName) > -1;
				if (sendMail)
				{
					// get event context information
					 etctx = new ExposedTaskContextInformationImpl(ts,event);
				}

			} else {
				TheContainer.logDebugMessage(
					"Process Template for event " + event.getEventName());
				sendMail = es.getEnabledEvents().indexOf(eventClassName) > -1;
			if (sendMail)
			{
				// get event context information
				 eectx = new ExposedEventContextInformationImpl (ts, event);
			}
			}
			if(sendMail) {
				// now retrieve the mail template for this specific event.
				TheContainer.logDebugMessage(
					"Using template file:" + templateFileName);
				// The file found by the class loader is then opened on disk through the URL's
				// decoded path and read as UTF-8.
				URL fileUrl =
					getClass().getClassLoader().getResource(templateFileName);
				Reader templateFile = new InputStreamReader(
						new FileInputStream(URLDecoder.decode(fileUrl.getFile(),"UTF-8")),"UTF-8");

				HashMap objects = new HashMap();
				objects.put("_util",this);
				if (eectx != null) objects.put("_eventContextInformation",eectx);
				if (etctx != null) objects.put("_taskContextInformation",etctx);
				// Every output variable is seeded before the script runs. processTemplate can then
				// tell a value the template never set (an empty string or Boolean.FALSE) from one
				// it did.
				vars.put(IMPLICIT_TO,"");
				vars.put(IMPLICIT_CC,"");
				vars.put(IMPLICIT_BCC,"");
				vars.put(IMPLICIT_SUBJECT,"");
				vars.put(EMAIL_ENCODING,"");
				vars.put(EMAIL_CONTENTTYPE,"");
				vars.put(EMAIL_PRIORITY,"");
				vars.put(DO_NOT_SEND,Boolean.FALSE);
				vars.put (ADDITIONAL_HEADERS, new HashMap ());
			try {
				body = JavaScriptUtil.processTemplate(templateFile,templateFileName,objects,vars).toString();
			} finally {
				// The reader is closed even when the script throws.
				templateFile.close();
			}
			
			} else body = null;
		}
		return body;
	}
	
	/**
	 * Signals that no template exists at any fallback location; processTemplate catches it and
	 * sends nothing.
	 */
	private static class NoTemplateException extends Exception
	{
		private static final long serialVersionUID = -8420920356560982222L;}

    /***
	 * @param event
	 * @param eventState
	 * @return
	 * @throws Exception
	 */
	public String getTemplateFileName(IMSEvent event, IMSState eventState, String customTemplateName)
		throws Exception {
		// Stays null when mail is disabled for the environment.
		String templateFileName = null;
		String customTemplateFileName = null;

		// first check is email enabled for this IME at all?
		EmailSettings es = emailProviderService.getEmailSettings(event.getTaskSession().getIMSEnvironment());
		if (!(es.getEventsMailEnabled() && !event.isTaskEvent()
			|| es.getTasksMailEnabled() && event.isTaskEvent()
			|| es.getWorkflowMailEnabled())) {
			TheContainer.logWarningMessage("Email Disabled for this IME");
		} else {
			// form template file name
			String templateFilePath = es.getDirectory();
			// Workflow mode uses one WorkflowBased folder for every state. Otherwise the folder is
			// named by the event state's text.
			if(es.getWorkflowMailEnabled()) templateFilePath += PATH_SEPARATOR + "WorkflowBased";
			else templateFilePath += PATH_SEPARATOR +  eventState.toString();

			TaskSession ts = event.getTaskSession();
			templateFileName = "";
			customTemplateFileName = "";
			
			String eventClassName = "";
			String taskName = ts.getTask().getFriendlyName();
			// firstly, check the custom templates directory
			customTemplateFileName = templateFilePath + PATH_SEPARATOR + customTemplateName;

			if(event.isTaskEvent()) {
				TheContainer.logDebugMessage(
					"Process Template for task \"" + taskName + "\"");

				defaultTemplateFileName = "defaultTask.tmpl";
				
				TheContainer.logDebugMessage("TaskName for which we are trying to send an e-mail for: "+taskName);
				// lets get the Task Tag for this event
				String taskTag = ts.getTask().getTaskTag();
				// make the default template file to load up
				templateFileName =
					templateFilePath + PATH_SEPARATOR + taskTag + "Task.tmpl";
			} else {
				eventClassName = event.getEventName();
				TheContainer.logDebugMessage(
					"Process Template for event " + event.getEventName());
				defaultTemplateFileName = "defaultEvent.tmpl";
				templateFileName =
					templateFilePath + PATH_SEPARATOR +  eventClassName + ".tmpl";
			}

			URL fileUrl = null;
			boolean isCustomTemplateSpecified = false;
			// Search order for a task with tag T and friendly name N in folder F is F/custom,
			// F/TTask.tmpl, F/N.tmpl, then F/defaultTask.tmpl. An event named E tries F/custom,
			// F/E.tmpl, then F/defaultEvent.tmpl.
			if(customTemplateName!=null && !customTemplateName.equals(""))
			{
				isCustomTemplateSpecified=true;
				TheContainer.logDebugMessage("Trying to read the template file : "+customTemplateFileName);
				fileUrl = getClass().getClassLoader().getResource(customTemplateFileName);
			}
			if(fileUrl == null)
			{
				if(isCustomTemplateSpecified) 
					TheContainer.logDebugMessage(customTemplateFileName+" Not available");
				TheContainer.logDebugMessage("Trying to read the template file : "+templateFileName);
				fileUrl = getClass().getClassLoader().getResource(templateFileName);

				if(fileUrl==null)
				{

					TheContainer.logDebugMessage(templateFileName+" Not available");
					// if file doesn't exist lets try a wee bit harder
					// for a Task emeail.  first try to find a template
					// with the task name
					if(event.isTaskEvent()) {

						templateFileName =
							templateFilePath + PATH_SEPARATOR + taskName + ".tmpl";
						TheContainer.logDebugMessage(
							"Trying to read the template file : "
								+ templateFileName);
						fileUrl =getClass().getClassLoader().getResource(templateFileName);
						if(fileUrl==null)
						{
							TheContainer.logDebugMessage(templateFileName+" Not available");
							// ok file still not found, so rewind and apply
							// the default
							templateFileName =
								templateFilePath +  PATH_SEPARATOR + defaultTemplateFileName;
						}

					} else {
						// this was not a task event, so rewind and
						// apply the default

							templateFileName =
								templateFilePath
									+  PATH_SEPARATOR + defaultTemplateFileName;
						}


					}
					// Resolves whichever non-custom name the steps above settled on, re-checking
					// one already found. A miss here is final and raises NoTemplateException.
					fileUrl =getClass().getClassLoader().getResource(templateFileName);
					if(fileUrl==null)
					{
						if(event.isTaskEvent())
							TheContainer.logWarningMessage("No email template could be found for task \""+taskName+"\", email will not be sent");
						else
							TheContainer.logWarningMessage("No email template could be found for event \""+eventClassName+"\", email will not be sent");
						throw new NoTemplateException ();
					}
				}
				else
				{
					// The custom template was found, so its path is the result.
					templateFileName = customTemplateFileName;
				}

				TheContainer.logDebugMessage(
					"Using template file:" + templateFileName);

		} // if email enabled for this event

		return templateFileName;
		} // getTemplateFileName()

		public String getNotifiers(String notificationRule) 
		{
			String templateParametersString ="";
			
			return getNotifiers (notificationRule, templateParametersString);
		}

		public String getNotifiers(String notificationRule, String templateParametersString) 
		{
						
			StringBuffer retval = new StringBuffer();
						
			Hashtable templateParameters = new Hashtable();
			// Parses text such as "a=1,b=2" into {a=1, b=2}. A pair without '=', such as "c", maps
			// c to "", and a repeated name keeps its last value.
			StringTokenizer st = new StringTokenizer(templateParametersString,",");
			while (st.hasMoreTokens())
			{
				StringTokenizer st2 = new StringTokenizer(st.nextToken(),"=");
				String name = st2.nextToken();
				String value = "";
				if (st2.hasMoreTokens())
				{
					value = st2.nextToken();
				}
				templateParameters.put(name,value);
			}
			
			try {
				
				NotificationRuleService nrSvc = InternalServiceAccessor.getNotificationRuleService();
								
				// An unknown rule raises an exception, which the catch below logs, so the caller
				// gets an empty string.
				Object o = nrSvc.getNotificationRuleByName(taskSession.getIMSEnvironment(), notificationRule);
				Vector notifiers;
				if (o == null) { 
					TheContainer.logErrorMessage("Notification Rule: " + notificationRule + " not found");
					throw new Exception("Notification Rule: " + notificationRule + " not found");			
				} 
				// A full rule is evaluated with a context holding the latest processed event and
				// the parsed parameters. Any other result is cast to NotificationRule, which fills
				// a participant list whose email addresses are then collected.
				if (o instanceof NotificationRuleAdapter) {
					// this is a full blown rule, not a wrapper
					NotificationRuleAdapter nra = (NotificationRuleAdapter)o;

					NotificationRuleContext nrc = new NotificationRuleContextImpl(imsEvent,taskSession,templateParameters);

					notifiers = nra.evaluate(nrc,templateParameters);
				} else {
					//wrapper rule - just get the notifiers
					Vector participants = new Vector();
					NotificationRule nr = (NotificationRule)o; 
					nr.evaluate(participants,imsEvent, null, null);

					notifiers = buildEmailList(participants);
					
				}
				// Joins with commas; for example, [a@x, b@y] gives "a@x,b@y". No notifiers yields
				// an empty string.
				if(notifiers != null && notifiers.size()!=0)
				{
					retval.append((String)notifiers.get(0));
							for (int i=1;i <notifiers.size();i++ )
							{
								retval.append(","+(String)notifiers.get(i));
						}
				}
				else
					TheContainer.logInfoMessage("GetNotifiers: no notifiers returned");
					
			} catch (Exception ex)
			{
				// Failures are logged at debug level only, and the text built so far is returned.
				TheContainer.logDebugThrowable(ex);
			}
			return retval.toString();			
		}
		/**
		 * Used by getNotifiers.
		 */
		private Vector buildEmailList(Vector participants) {

			TheContainer.logDebugMessage("Building EmailList....");
			TheContainer.logDebugMessage("There are "+participants.size()+" participants...");

			Vector out = new Vector();
			// A participant whose email cannot be read is logged and skipped, so the result can be
			// shorter than the input.
			for (int index = 0; index < participants.size(); index++){
				try
				{
					TheContainer.logDebugMessage(((Participant)participants.get(index)). getEmail( ));
					out.add(((Participant)participants.get(index)).getEmail( ));
				}catch (Exception e)
				{
					TheContainer.logDebugMessage(e.getMessage( ));
					TheContainer.logDebugThrowable(e);
				}

			}
			return out;

		}

}
