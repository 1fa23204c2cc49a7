/*
 * Runs a compliance check for a task session and turns the outcome into status details and task
 * error objects, and reads the settings that decide whether and how that check runs.
 * performAnalytics drives the flow: it clears earlier analytics messages and asks each
 * AnalyticsAware tab handler to add proposed changes to one ChangeSet. It sends a non-empty set to
 * the environment's analytics engine, keeps violations at or above the cutoff plus engine-reported
 * errors, and records each on the session. The settings readers take values from the environment's
 * analytics connection definition when the task config selects global settings, and otherwise from
 * the task's own PropertyDict. All working state lives in the TaskSession passed in, since the
 * class holds only constants.
 */
package com.talbevel.ims.analytics;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.tabhandlers.AnalyticsAware;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.analytics.AnalyticsConnectionDefinition;
import com.talbevel.llsdk6.imsapi.analytics.AnalyticsEngine;
import com.talbevel.llsdk6.imsapi.analytics.AnalyticsSeverityType;
import com.talbevel.llsdk6.imsapi.analytics.ChangeAnalysis;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsimpl.analytics.ChangeAnalysisImpl;
import com.talbevel.llsdk6.imsimpl.analytics.ChangeSetImpl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AnalyticsHelper {
    /**
     * Localizer key whose localized text is the tag (and default component) of compliance
     * messages; clearOldErrors removes objects carrying that tag.
     */
    public static final String TAG = "analytics.rcm.message.context";

    /**
     * Localizer key whose localized text tags the internal errors the engine reports;
     * clearOldErrors removes these too.
     */
    public static final String ERROR_TAG = "analytics.rcm.message.compliance.error";

    public static final String SUCCESS = "Success";

    /**
     * Localizer keys whose text is appended as the last status-detail argument, picked by the
     * userInitiated flag.
     */
    public static final String USER_INITIATED = "statusDetail.analytics.userinitiated";
    public static final String SYSTEM_INITIATED = "statusDetail.analytics.systeminitiated";

    /**
     * Message key for the single warning recorded when building the change set or calling the
     * engine throws.
     */
    public static final String COMPLIANCE_EXCEPTION = "statusDetail.analytics.compliance.exception";
    /**
     * Used both as the status-detail description and, localized, as the success message when
     * nothing survives the cutoff and the engine did not fail.
     */
    public static final String FLAWLESS_VICTORY = "statusDetail.analytics.allclear";
    public static final String NO_CHANGES = "statusDetail.analytics.nochanges";

    /**
     * Session attribute this class only ever sets to Boolean.TRUE, once at least one violation
     * survives the cutoff.
     */
    public static final String COMPLIANCE_VIOLATIONS = "compliance_violations";

    public static final String GLOBAL_SETTINGS = "globalSettings";
    public static final String TASK_SETTINGS = "taskSettings";

    /**
     * Config key selecting where settings come from; a missing value, or one equal to
     * GLOBAL_SETTINGS ignoring case, means the environment's connection definition.
     */
    public static final String SETTINGS =  "settings";

    public static final String SHOW_SUGGEST_BUTTON = "show_suggest_button";
	/**
	 * Request source passed to each handler's populateChangeSet and used as the first part of the
	 * change identifier for created subjects.
	 */
	public static final String SOURCE_REQUESTID_COMPLIANCE = "COMPLIANCE";
	public static final String SOURCE_REQUESTID_SUGGESTROLES = "SUGGESTROLES";
	public static final String SOURCE_REQUESTID_CONTINUOUSUPDATE = "CONTINUOUSUPDATE";

	public static final String ENABLE_SMART_PROVISIONING = "enableSmartProvisioning";

    public static final String QUEUE_NOTIFICATIONS = "queueNotifications";
    public static final String SEND_NOTIFICAITONS = "sentNotifications";

    public static final String THRESHOLD_CUTOFF_INTERACTIVETAB = "thresholdCutoffInteractiveTab";
    /**
     * Name of the force flag, read from the connection definition as boolean text or from task
     * config as integer text.
     */
    public static final String CONFIG_FORCE_ANALYTICS = "forceAnalytics";
    
    
    /**
     * Property holding severity text that AnalyticsSeverityType.fromString converts.
     */
    public static final String OUT_OF_COMPLIANCE = "OutOfCompliance";
    /**
     * Property holding the integer cutoff that each violation's severity is compared against.
     */
    public static final String COMPLIANCE_SCORE_CUTOFF = "ComplianceScoreCutoff";
    
    /** The "main event". Loops thru all AnalyticsAware tabHandlers and gives them the chance to contribute 
     * anything that they might wish to be included in the compliance check for this task, then records 
     * the results (violations at or above the supplied cutoff, and internal errors) on the task session. */
    public static void performAnalytics(TaskSession tasksession, AnalyticsSeverityType complianceSeverity, 
    		int complianceCutoff, boolean userInitiated) {
        
        Localizer localizer = Localizer.getInstance();
        
        // The single change set every handler adds to; if it stays empty the engine is never
        // called and the run reports no changes.
        ChangeSet compliance = new ChangeSetImpl();
        
        List<ChangeAnalysis> complianceResults = new Vector<ChangeAnalysis>();
        List<ChangeAnalysis> complianceErrors = new Vector<ChangeAnalysis>();
        // bNoChanges turns false only once a non-empty set is sent; bOK turns false if the engine
        // step throws, which blocks the all-clear message.
        boolean bNoChanges = true;
        boolean bOK = true;
        ManagedObject subject = tasksession.getSubject();
        boolean subjectNotFound = false;
        
        statusDetail(tasksession, userInitiated, "statusDetail.analytics.analyze", new String[0]);
        
        /* 
         * need to clear previous errors
         */
        getLogger().debug("ControllerAnalyticsHelper: Clearing old task errors");
        // Removing earlier analytics messages first stops results from a previous run piling up
        // when the check is repeated on the same session.
        clearOldErrors(tasksession);

        /*
         * first go through all tab handlers and let them populate the change set
         */
        getLogger().debug("ControllerAnalyticsHelper: populating change sets");
        // A failure while building the change set ends the run after one warning, so no engine
        // call and no success or no-changes message follow.
        try
        {
            // modifies compliance
            populateChangeSets(tasksession, compliance, complianceSeverity);
        } 
        catch(Exception e)
        {
            getLogger().error("ControllerAnalyticsHelper: Exception On populatechangesets",e);
            addErrorException(tasksession, COMPLIANCE_EXCEPTION, e);
            return;
        }
    
        
        /*
         * get analytics engine
         */
        getLogger().debug("ControllerAnalyticsHelper: getting Analytics engine");
        // Both lookups log and return null instead of throwing; a null engine then fails inside
        // the try below and is reported as a compliance exception.
        AnalyticsEngine engine = getAnalyticsEngine(tasksession);
        User admin = getAdmin(tasksession);
        
        try
        {
            /*
             * check the compliance
             */
            getLogger().debug("ControllerAnalyticsHelper: Communicating with analytics engine");
            if (!compliance.isEmpty()) 
            {
                bNoChanges = false;
                List<ChangeAnalysis> results = engine.checkChangesForCompliance(admin,subject,compliance);

                /* process results - return only the complianceResults with severity >= param */
                for( ChangeAnalysis ca : results)
                {
                	// Keeps only VIOLATION results with a set severity at or above the cutoff;
                	// e.g. with cutoff 5, severities 3, 5 and 8 keep the last two, and a null
                	// severity is dropped.
                	if (ca.getSeverity() != null && 
                			ca.getSeverity().intValue() >= complianceCutoff &&
                			ca.getChangeAnalysisType() == ChangeAnalysisImpl.ChangeAnalysisType.VIOLATION)
                	{
                        complianceResults.add(ca);
                	}
                
                }

                // This pass collects ERROR results; subjectNotFound is overwritten by each result
                // in turn, so after the loop it holds the last result's value.
                for( ChangeAnalysis ca : results)
                {
       				subjectNotFound = ca.isSubjectNotFound();
                    if (ca.getChangeAnalysisType() == ChangeAnalysisImpl.ChangeAnalysisType.ERROR )
                        complianceErrors.add(ca);
                }

                
                // Results minus errors counts every non-error candidate; e.g. 10 results with 2
                // errors give 8, and if only 6 were kept the debug line notes the cutoff.
                int correctedSize = results.size() - complianceErrors.size();
                if (correctedSize != complianceResults.size())
                {
                    getLogger().debug("ControllerAnalyticsHelper: Some compliance messages cut off due to configured cutoff of " + complianceCutoff);
                }
            }
        }
        catch(Exception e)
        {
            getLogger().error("ControllerAnalyticsHelper: Exception On Compliance Check",e);
            addErrorException(tasksession, COMPLIANCE_EXCEPTION, e);
            // bNoChanges is already false here, so the no-changes path is skipped and, with bOK
            // false, the all-clear branch cannot be taken either.
            bOK = false;
        }
        
               
        // No changes means no handler added anything, which includes the case where severity NONE
        // kept every handler from being asked.
        if (bNoChanges)
        {
            statusDetail(tasksession, userInitiated, "statusDetail.analytics.nochanges", new String[0]);
            addSuccessMessage(NO_CHANGES, tasksession, localizer.getLocalizedString(TAG));
        } 
        else 
        {
        	// When the engine reports the subject missing, the summary and violation messages are
        	// skipped, but internal errors below are still recorded.
        	if (!subjectNotFound)
        	{
	        	logResults(complianceResults);
	        
	            // Every kept result goes into the one counter matching the configured severity, so
	            // at most one counter is nonzero; with severity NONE all three stay zero.
	            int numErrors = 0, numWarnings = 0, numInfos = 0;
	            if (complianceSeverity == AnalyticsSeverityType.ERROR) {
	                numErrors += complianceResults.size();
	            } else if (complianceSeverity == AnalyticsSeverityType.WARNING) {
	                numWarnings += complianceResults.size();
	            } else if (complianceSeverity == AnalyticsSeverityType.INFO) {
	                numInfos += complianceResults.size();
	            }
	
	           
	            if (numErrors == 0 && numWarnings == 0 && numInfos == 0 && bOK) 
	            {
		                statusDetail(tasksession, userInitiated, FLAWLESS_VICTORY, new String[0]);
		                addSuccessMessage(FLAWLESS_VICTORY, tasksession, localizer.getLocalizedString(TAG));
	            } 
	            else
	            {
	            	// Each nonzero counter gets a parenthesised, comma-separated list of rule
	            	// names, e.g. rules A and B give "(A,B)"; since only one counter can be
	            	// nonzero, the other strings stay empty.
	            	String numErrorsStr = "";
	            	String numWarningsStr = "";
	            	String numInfosStr = "";
	
	            	if (numErrors>0)
	            	{
		            	StringBuffer sb = new StringBuffer();
		            	sb.append("(");
		            	int count = 0;
		            	for (ChangeAnalysis curChange : complianceResults)
		            	{
		            		count++;
		            		sb.append(curChange.getRule());
		            		// Comparing the running count to the size puts a comma after every
		            		// entry but the last.
		            		if (count != complianceResults.size())
		            		{
		            			sb.append(",");
		            		}
		            	}
		            	sb.append(")");
		            	numErrorsStr = sb.toString();
	            	}
	            	
	            	if (numWarnings>0)
	            	{
		            	StringBuffer sb = new StringBuffer();
		            	sb.append("(");
		            	int count = 0;
		            	for (ChangeAnalysis curChange : complianceResults)
		            	{
		            		count++;
		            		sb.append(curChange.getRule());
		            		if (count != complianceResults.size())
		            		{
		            			sb.append(",");
		            		}
		            	}
		            	sb.append(")");
		            	numWarningsStr = sb.toString();
	            	}
	            	
	            	if (numInfos>0)
	            	{
		            	StringBuffer sb = new StringBuffer();
		            	sb.append("(");
		            	int count = 0;
		            	for (ChangeAnalysis curChange : complianceResults)
		            	{
		            		count++;
		            		sb.append(curChange.getRule());
		            		if (count != complianceResults.size())
		            		{
		            			sb.append(",");
		            		}
		            	}
		            	sb.append(")");
		            	numInfosStr = sb.toString();
	            	}
	            	
	            	// Six arguments go in as count and rule-list pairs for errors, warnings and
	            	// infos; statusDetail appends the initiated suffix as a seventh.
	            	statusDetail(tasksession, userInitiated, "statusDetail.analytics.somemessages", 
	                        new String[] {String.valueOf(numErrors), numErrorsStr, 
	            						  String.valueOf(numWarnings), numWarningsStr, 
	            						  String.valueOf(numInfos), numInfosStr} );
	            
	            }
	            
	            getLogger().debug("ControllerAnalyticsHelper: Converting results to error objects");
	            // Violations become error objects at the configured severity; the localized
	            // violation text is the component for results without a rule, and the tag defaults
	            // to the TAG text.
	            if (!complianceResults.isEmpty()) {
	            
	                /*
	                 * turn our results into TaskErrorObjects 
	                 */
	                tasksession.setAttribute(COMPLIANCE_VIOLATIONS, Boolean.TRUE);
	                addErrorObjects(tasksession,complianceResults,complianceSeverity, 
	                		localizer.getLocalizedString("analytics.rcm.message.compliance.violation"));
	            }
        	}
            /*
             * now deal with internal errors
             */
            if (!complianceErrors.isEmpty()) 
            	addErrorObjects(tasksession,complianceErrors,AnalyticsSeverityType.WARNING, "", 
        			localizer.getLocalizedString(ERROR_TAG));
        }
    }
    
    /**
     * Approval sessions attach the status detail to the workflow event and other sessions to the
     * task event. Any failure is printed and swallowed, so status reporting never stops the check.
     */
    private static void statusDetail(TaskSession tasksession,
            boolean userInitiated, String msg, String[] msgArgs) {
        Localizer localizer = Localizer.getInstance(null, null);
        String suffix = null;
        try{
            if(userInitiated){
                suffix = localizer.getLocalizedString(USER_INITIATED);
            }else{
                suffix = localizer.getLocalizedString(SYSTEM_INITIATED);
            }
            // Copies the arguments and appends the suffix, e.g. {"3","(A,B,C)"} becomes
            // {"3","(A,B,C)",suffix}.
            Vector param = new Vector(Arrays.asList(msgArgs));
            param.add(suffix);
            String[] paramArray = (String[]) param.toArray(new String[param.size()]);
            
            EventContext evtCtx = null;
            if(tasksession.isApprovalSession()) {
                evtCtx = new EventContextImpl(tasksession.getWFEvent(), tasksession);
            }else{
                evtCtx = new EventContextImpl(tasksession.getTaskEvent(), tasksession);
            }
            RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
            // The source identifier can only be set on this implementation; other implementations
            // get just the time and description.
            if(rsd instanceof RuntimeStatusDetailImpl){
                RuntimeStatusDetailImpl rsdi = (RuntimeStatusDetailImpl)rsd;
                rsdi.setSourceIdentifier("ANALYTICS");
            }
            Calendar cal = Calendar.getInstance();
            rsd.setOriginationTime(cal.getTime());
            rsd.setDescription(msg, paramArray);
            evtCtx.addStatusDetail(rsd);
        }catch(Exception e){
            e.printStackTrace();
        }   
    }

    /**
     * Removes only error objects whose tag matches one of the two localized tags, leaving messages
     * from other sources in place.
     */
    private static void clearOldErrors(TaskSession tasksession) {
    	  Localizer localizer = Localizer.getInstance(null, null);
    	  tasksession.getErrorObjects().clearErrorObjectsByTag(localizer.getLocalizedString(TAG));
    	  tasksession.getErrorObjects().clearErrorObjectsByTag(localizer.getLocalizedString(ERROR_TAG));
    }
    
    /**
     * msg is a localizer key while component is already localized text; the object is SUCCESS
     * level at the input-validation step with a null tag, and a failed add is logged, not thrown.
     */
    private static void addSuccessMessage(String msg, TaskSession tasksession, String component) {
        Localizer localizer = Localizer.getInstance(null, null);
        ErrorLevel errorlevel = ErrorLevel.SUCCESS;
        TaskErrorObject newError = new TaskErrorObject(localizer.getLocalizedString(msg), component, ProcessStep.INPUTVALIDATE, errorlevel, null);
        try {
            tasksession.addErrorObject(newError);
        }
        catch (Exception e) {
            getLogger().error(e.toString(), e);
        }
    }
    
    /**
     * Records one WARNING at the input-validation step with the localized msgKey text and the
     * localized TAG text as component; a failed add is logged only.
     */
    private static void addErrorException(TaskSession tasksession, String msgKey, Throwable t) {
        Localizer localizer = Localizer.getInstance(null, null);
        String component = localizer.getLocalizedString(TAG);
        TaskErrorObject newError = new TaskErrorObject(localizer.getLocalizedString(msgKey), component, ProcessStep.INPUTVALIDATE, ErrorLevel.WARNING, null);
        try {
            tasksession.addErrorObject(newError);
        }
        catch (Exception e) {
            getLogger().error(e.toString(), e);
        }
    }

    /**
     * Passes a null tag, which the five-argument form replaces with the localized TAG text.
     */
    private static void addErrorObjects(TaskSession tasksession, List analyticResults, AnalyticsSeverityType sev, String component) {
        addErrorObjects( tasksession,analyticResults, sev, component, null);
    }
    
    /**
     * Severity NONE adds nothing. Otherwise each result becomes one error object using its message
     * text, its own override severity in place of sev, and its rule as component with component as
     * fallback. A failed add is logged and the remaining results are still added.
     */
    private static void addErrorObjects(TaskSession tasksession, List analyticResults, AnalyticsSeverityType sev, String component, String tag) {
        Localizer localizer = Localizer.getInstance(null, null);

        ErrorLevel errorlevel = getErrorLevelForSeverityType(sev);
        if (sev == AnalyticsSeverityType.NONE) {
            /* no need to add anything */
            return;
        }
        Iterator<ChangeAnalysis> iterator = analyticResults.iterator();
        while (iterator.hasNext()) {
            ChangeAnalysis analysis = iterator.next();
            ErrorLevel thisErrorLevel = errorlevel;
            if( analysis.getSeverityTypeOverride() != null )
            	 thisErrorLevel = getErrorLevelForSeverityType(analysis.getSeverityTypeOverride());
            // The null tag is replaced on the first result, and that same value then serves every
            // later one.
            if (tag == null) tag = localizer.getLocalizedString(TAG);
            String rule = analysis.getRule();
            if( rule == null ) rule = component;
            TaskErrorObject newError = new TaskErrorObject(analysis.getMessage(), rule, ProcessStep.INPUTVALIDATE, thisErrorLevel, tag);
            try {
                tasksession.addErrorObject(newError);
            }
            catch (Exception e) {
                getLogger().error(e.toString(), e);
            }
         }
    }
    
    /**
     * WARNING and ERROR map to the same-named levels; anything else, including NONE and null,
     * becomes INFO.
     */
    private static ErrorLevel getErrorLevelForSeverityType(AnalyticsSeverityType sev) {
    	ErrorLevel errorlevel = ErrorLevel.INFO;
        if (sev == AnalyticsSeverityType.WARNING) {
            errorlevel = ErrorLevel.WARNING;
        } else if (sev == AnalyticsSeverityType.ERROR) {
            errorlevel = ErrorLevel.ERROR;
        }
        return errorlevel;
    }
    
    /**
     * Returns null after logging if the session cannot supply the administrator.
     */
    private static User getAdmin(TaskSession tasksession) {
        User ret = null;
        try {
            ret = tasksession.getAdministrator();
        }
        catch (Exception e) {
            getLogger().error(e.toString(), e);
        }
        return ret;
    }
    /**
     * Resolves the engine through the provider for the task's environment; any failure yields null
     * after logging.
     */
    private static AnalyticsEngine getAnalyticsEngine(TaskSession tasksession) {
        AnalyticsEngine ret = null;
        try {
            ImsEnvironment env = tasksession.getTask().getImsEnvironment();
            ret = AnalyticsEngineProviderFactory.getProvider(env).getAnalyticsEngine();
        }
        catch (Exception e) {
            getLogger().error(e.toString(), e);
        }
        return ret;
    }
    
    /**
     * Gives each AnalyticsAware handler, in session order, a chance to add to compliance, but only
     * when severity is not NONE. For CREATE tasks it then adds creation of the subject, but only
     * if some handler reported adding something. Failures are logged and rethrown, which skips the
     * final log of the set.
     */
    private static void populateChangeSets(TaskSession tasksession, ChangeSet compliance,
            AnalyticsSeverityType complianceSev) throws Exception{
        try {
            boolean compliancePopulated = false;
            
            Vector tabHandlers = tasksession.getTabHandlers();
            for (int i = 0; i < tabHandlers.size(); i++)
            {
                TabHandler handler = (TabHandler) tabHandlers.get(i);
                if (handler instanceof AnalyticsAware)
                {
                    AnalyticsAware thisOne = (AnalyticsAware) handler;
                    if (complianceSev != AnalyticsSeverityType.NONE) {
                        boolean ret = thisOne.populateChangeSet(compliance,SOURCE_REQUESTID_COMPLIANCE);
                        // Once true it stays true; a later handler returning false does not reset
                        // it.
                        if (ret && !compliancePopulated) compliancePopulated = ret;
                    }
                }
            }

            if (tasksession.getTask().getActionType() == ActionType.CREATE)
            {
                ManagedObject subject = tasksession.getSubject(); 
                getLogger().debug("UserProvisioningRolesRelationshipTabHandler:populateChangeSet - Adding creation of "+ subject.getObjectType() + " - " + subject.getFriendlyName() + " to the proposed changes ");
                if (complianceSev != AnalyticsSeverityType.NONE && compliancePopulated) {
                    // The identifier joins source, environment, task name and session id, e.g.
                    // "COMPLIANCE-Env-CreateUser-42" for environment "Env", task "CreateUser" and
                    // session "42".
                    compliance.createObject(subject.getObjectType(), subject, constructIdentifier(
                    		SOURCE_REQUESTID_COMPLIANCE,
                    		tasksession.getIMSEnvironmentFriendlyName(),                    		
                    		tasksession.getTask().getFriendlyName(),
                    		tasksession.getTaskSessionId()));
                }
            }
        }
        catch (Exception e) {
            getLogger().error(e.toString(), e);
            throw(e);
        }
            
       logSets(compliance);
    }

        
    /**
     * Writes each analysis's toString at debug level, in list order.
     */
    private static void logList(List<ChangeAnalysis> list)
    {
        Iterator<ChangeAnalysis> iterator = list.iterator();
        while (iterator.hasNext()) {
            ChangeAnalysis analysis = iterator.next();
            getLogger().debug(analysis.toString());
        }
    }
    
    private static void logResults(List<ChangeAnalysis> compliance) {
        getLogger().debug("Compliance Results:");
        // A null list logs only the heading.
        if (compliance != null) {
            logList(compliance);
        }
    }
    
    private static void logSets(ChangeSet compliance) {
        getLogger().debug("Compliance ChangeSet:");
        getLogger().debug(compliance.toString());
    }
    
    /**
     * All messages go through one named log4j logger, looked up on each call.
     */
    private static Logger getLogger() {
        return Logger.getLogger("ims.analytics.controllerAnalyticsHelper");
    }

    /**
     * Appends a fixed suffix, e.g. "Env" becomes "EnvRCMNotificationJobGroup";
     * getJobTimerGroupName works the same way with its own suffix.
     */
    public static String getJobGroupName(String envName) {
        return envName+"RCMNotificationJobGroup";
    }
    public static String getJobTimerGroupName(String envName) {
        return envName+"RCMNotificationTimerGroup";
    }
    /**
     * Joins parts with hyphens; a null source or envName is left out along with its hyphen, while
     * contextName and contextID are always appended, e.g. (null, "Env", "T", "7") gives "Env-T-7",
     * and a null contextID appears as "null" by StringBuilder's rule.
     */
    public static String constructIdentifier(String source, String envName, String contextName, String contextID) {
        StringBuilder identifier = new StringBuilder();
        if (source != null) {
            identifier.append(source);
            identifier.append("-");
        }
        if (envName != null) {
            identifier.append(envName);
            identifier.append("-");
        }
        identifier.append(contextName);
        identifier.append("-");
        identifier.append(contextID);
        return identifier.toString();
    }
    
    /**
     * True when the settings key is absent or equals GLOBAL_SETTINGS ignoring case, so
     * "GlobalSettings" or no value means global and "taskSettings" means task-level. Only
     * AttributeNotPresentException is absorbed; other failures propagate.
     */
    public static boolean isGlobalSettings(PropertyDict configParams) throws Exception
    {
	    String settings = null;
	    
	    try
	    {
	    	settings = configParams.getString(SETTINGS);
	    }
	    catch (AttributeNotPresentException ape)
	    {
	    }
        
        return ((settings == null) || GLOBAL_SETTINGS.equalsIgnoreCase(settings)); 
    }
    
    /**
     * Returns NONE unless a severity is configured. Global mode reads OUT_OF_COMPLIANCE from the
     * connection definition, and any failure there leaves NONE; task mode reads the same key from
     * configParams only when present. A failure deciding the mode falls back to task mode.
     */
    public static AnalyticsSeverityType getComplianceSeverity(TaskSession ts, PropertyDict configParams)
    {
    	AnalyticsSeverityType sev = AnalyticsSeverityType.NONE;
    	boolean isGlobal = false;
    	
    	try
    	{
    		isGlobal = isGlobalSettings(configParams);
    	}
	    catch (Exception e)
	    {
	    }
        	
        if (isGlobal)
        {
	        AnalyticsConnectionDefinition connDef = null;
	        try
	        {
	        	connDef = AnalyticsEngineProviderFactory.getProvider(ts.getTask().getImsEnvironment()).getConnectionDefinition();
	        	String patSevConfig = connDef.getAnalyticsProperty(AnalyticsHelper.OUT_OF_COMPLIANCE);
            
            	sev = AnalyticsSeverityType.fromString(patSevConfig);
	        }
	        catch (Exception e)
	        {
	        }
        }
	    else if (configParams.containsKey(AnalyticsHelper.OUT_OF_COMPLIANCE))
	    {
	    	String patSevConfig = configParams.getString(AnalyticsHelper.OUT_OF_COMPLIANCE);
	    
	    	sev = AnalyticsSeverityType.fromString(patSevConfig);
	    }
        
        return sev;
    }
    
    /**
     * Uses the same source selection as getComplianceSeverity with a default of 0, which keeps
     * every violation whose severity is zero or more. A global value that is missing or not a
     * number leaves 0; a task value is used only when present and not empty.
     */
    public static int getComplianceScoreCutoff(TaskSession ts, PropertyDict configParams)
    {
    	int cutoff = 0;
    	boolean isGlobal = false;
    	
    	try
    	{
    		isGlobal = isGlobalSettings(configParams);
    	}
	    catch (Exception e)
	    {
	    }
        	
        if (isGlobal)
        {
	        AnalyticsConnectionDefinition connDef = null;
	        try
	        {
	        	connDef = AnalyticsEngineProviderFactory.getProvider(ts.getTask().getImsEnvironment()).getConnectionDefinition();
	        	
	        	try
	        	{
	        		cutoff = Integer.parseInt(connDef.getAnalyticsProperty(AnalyticsHelper.COMPLIANCE_SCORE_CUTOFF));
	        	}
	        	catch (NumberFormatException nfe)
	        	{
	        	}	        	
	        }
	        catch (Exception e)
	        {
	        }
        }
	    else if (configParams.containsKey(AnalyticsHelper.COMPLIANCE_SCORE_CUTOFF) && !StringUtil.isEmpty(configParams.getString(AnalyticsHelper.COMPLIANCE_SCORE_CUTOFF)))
	    {
	    	cutoff = configParams.getInt(AnalyticsHelper.COMPLIANCE_SCORE_CUTOFF);
	    }
        
        return cutoff;
    }
	

	/**
	 * VIEW and SELFVIEW tasks never run analytics. Other tasks need all of: smart provisioning
	 * enabled for the environment, a severity other than NONE, at least one AnalyticsAware tab,
	 * and a non-approval session. Any exception yields false, since analyticsOn is assigned last.
	 */
	public static boolean analyticsPresent(TaskSession ts, PropertyDict configParams)
	{
		if(ts.getTask().getActionType() == ActionType.VIEW || ts.getTask().getActionType() == ActionType.SELFVIEW)
		{
			return false;
		}
		else
		{
			boolean taskHasAnalytics = false;
			boolean envHasAnalytics = false;
			boolean anyTabsContribute = false;
			boolean taskHasAnalyticsAwareTabs = false;
			boolean analyticsOn = false;
			boolean approvalTask = false;
	
			try
			{
			 envHasAnalytics = AnalyticsEngineProviderFactory.isSmartProvisioningEnabled(ts.getTask().getImsEnvironment());
			
				taskHasAnalytics = (getComplianceSeverity(ts, configParams) != AnalyticsSeverityType.NONE);
				anyTabsContribute = true;			
				approvalTask = ts.isApprovalSession();
	      
		        // A handler is created for each tab only to test its type, and the loop visits
		        // every tab even after a match.
		        Iterator tabs = ts.getTask().getTabs().iterator();
		
		        while(tabs.hasNext())
		        {
		            Tab tab = (Tab) tabs.next();
		            TabHandler handler = TabHandlerHelper.createTabHandler(tab);
		            
		            if(handler instanceof AnalyticsAware)
		                taskHasAnalyticsAwareTabs = true;
		            
		        }  
		
		        // analytics never runs for approval sessions
		        analyticsOn = (envHasAnalytics && taskHasAnalytics && anyTabsContribute
		        		&& taskHasAnalyticsAwareTabs && !approvalTask);
	
			}
			catch (Exception e)
			{
				getLogger().error("Unable to calculate analytics flag : " + e.getMessage(), e);  	
			}	
			
			return analyticsOn;
		}
	}

	/**
	 * Global mode parses the flag as a boolean (only "true", ignoring case, gives true) and
	 * returns it at once when smart provisioning is enabled; otherwise that parsed value reaches
	 * the end unchanged, since flag stays null. Task mode counts only with smart provisioning
	 * enabled and an integer above zero, e.g. "2" gives true, and "0" or blank gives false.
	 * Non-numeric task text throws NumberFormatException to the caller.
	 */
	public static boolean getForceAnalytics(TaskSession ts, PropertyDict configParams) throws Exception
	{
		boolean ret = false;
		String flag = null;
		AnalyticsConnectionDefinition connDef = null;
		boolean isGlobal = false;
    	
    	try
    	{
    		isGlobal = isGlobalSettings(configParams);
    	}
	    catch (Exception e)
	    {
	    }	
		
	    if(isGlobal)
	    {
	    	try
	    	{
		    	// A failure fetching the definition or reading the property leaves ret false and
		    	// falls through to the final check.
		    	connDef = AnalyticsEngineProviderFactory.getProvider(ts.getTask().getImsEnvironment()).getConnectionDefinition();
		    	ret = Boolean.parseBoolean(connDef.getAnalyticsProperty(CONFIG_FORCE_ANALYTICS)); //force analytics
		    	
		    	if(AnalyticsEngineProviderFactory.isSmartProvisioningEnabled(ts.getTask().getImsEnvironment()))
		        {
		        	return ret;
		        }
	    	}
	        catch (Exception e){}
	    }
	    else
	    {
	    	if(configParams.containsKey(CONFIG_FORCE_ANALYTICS))
	        {
	        	flag = configParams.getString(CONFIG_FORCE_ANALYTICS);
	        	// Blank text is treated like an absent flag so it never reaches Integer.parseInt.
	        	if(flag != null && flag.trim().length() == 0) {
	        		flag = null;
	        	}
	        }
	    }
	    
	    if(AnalyticsEngineProviderFactory.isSmartProvisioningEnabled(ts.getTask().getImsEnvironment()) && flag != null)
	    {
	    	getLogger().debug("ForceAnalytics flag: " + flag);
	    	if(Integer.parseInt(flag) > 0)
	    	{
	    		ret = true;
	    	} 
	    }
	    
	    return ret;
	}
}
