/*
 * A task tab that shows and edits global environment settings: transaction protection with its
 * maximum attempts and retry interval and unit, the offline endpoint email option and waiting
 * period, and the email expiration warning with its list of periods. initialize registers these as
 * read-write attributes on the task subject, then loads current values, from the environment's
 * user-defined properties or, when the task is an approval, from the subject itself. Every setter
 * also records its value in newValues, and getPendingChangeFlag compares that map with oldValues.
 * dataValidate copies changed values back onto the subject and range-checks the retry interval,
 * and generateEvents enqueues the change event and saves the resubmission policy.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsimpl.provider.TaskResubmissionPolicyProviderImpl;
import java.beans.Introspector;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.events.ChangeServiceGlobalConfEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.TaskResubmissionPolicy;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Each edited setting lives twice: in its String field and in newValues under its user-property
 * name, so setters are the only way to change a value that should count as a change.
 */
public class ChangeServiceGlobalConfTabHandler extends TabHandlerBase {

    private static final long serialVersionUID = 937945475248288150L;
    
    /**
     * Bar-delimited attribute names on the task subject; initialize grants rights on them and
     * setProperties and dataValidate read and write the subject through them.
     */
    public static String MAX_ATTEMPTS = "|changeservglobalconfproperty_MaxAttempts|";
    public static String RETRY_INTERVAL = "|changeservglobalconfproperty_RetryInterval|";
    public static String AUTO_FULFILLMENT_PERIOD = "|changeservglobalconfproperty_AutoFulfillmentPeriod|"; 
    public static String MANUAL_FULFILLMENT_PERIOD = "|changeservglobalconfproperty_ManualFulfillmentPeriod|"; 
    public static String AUTO_DE_FULFILLMENT_PERIOD = "|changeservglobalconfproperty_AutoDeFulfillmentPeriod|"; 
    public static String MANUAL_DE_FULFILLMENT_PERIOD = "|changeservglobalconfproperty_ManualDeFulfillmentPeriod|"; 

    public static String AUTO_FULFILLMENT_PARAM = "|changeservglobalconfproperty_AutoFulfillmentParam|";
    public static String MANUAL_FULFILLMENT_PARAM = "|changeservglobalconfproperty_ManualFulfillmentParam|"; 
    public static String AUTO_DE_FULFILLMENT_PARAM = "|changeservglobalconfproperty_AutoDeFulfillmentParam|"; 
    public static String MANUAL_DE_FULFILLMENT_PARAM = "|changeservglobalconfproperty_ManualDeFulfillmentParam|"; 
  
    public static String RETRY_INTERVAL_PARAM = "|changeservglobalconfproperty_RetryIntervalParam|"; 
    
    public static String TRANSACTION_PROTECTION = "|changeservglobalconfproperty_TransactionProtection|"; 
    
    public static String DEFAULT_EXPIRATION_WARNING_DAYS ="|changeservglobalconfproperty_DefaultExpirationWarningDays|";
    public static String EMAIL_EXPIRATION_WARNING ="|changeservglobalconfproperty_EmailExpirationWarning|";
    public static String EMAIL_EXPIRATION_WARNING_PERIOD ="EmailExpirationWarningPeriod";
    public static String EMAIL_EXPIRATION_WARNING_PERIODS ="|changeservglobalconfproperty_EmailExpirationWarningPeriods|";
    
	public static String OFFLINE_ENDPOINT_EMAIL_OPTION = "|changeservglobalconfproperty_OfflineEndpointEmailOption|";
	public static String OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD="|changeservglobalconfproperty_OfflineEndpointEmailWaitingPeriod|";
	
    /**
     * Bound passed by validate_input: the retry interval may be at most 59, in seconds or another
     * unit.
     */
    public static final String GLOBAL_RESUBMIT_INTERVAL_MINUTES="GlobalintervalMinutes";
    public static final int MINUTE_DEFAULT_ACCPTABLE_VALUE = 59;
	/**
	 * Plain names used as keys in the environment's user-defined properties, in oldValues and
	 * newValues, and as schema names in getSchema.
	 */
	public static String MAX_ATTEMPTS_USERPPROPERTY = "MaxAttempts";
    public static String RETRY_INTERVAL_USERPPROPERTY = "RetryInterval";
    private static String AUTO_FULFILLMENT_PERIOD_USERPPROPERTY = "AutoFulfillmentPeriod"; 
    private static String MANUAL_FULFILLMENT_PERIOD_USERPPROPERTY = "ManualFulfillmentPeriod"; 
    private static String AUTO_DE_FULFILLMENT_PERIOD_USERPPROPERTY = "AutoDeFulfillmentPeriod"; 
    private static String MANUAL_DE_FULFILLMENT_PERIOD_USERPPROPERTY = "ManualDeFulfillmentPeriod"; 
    private static String AUTO_FULFILLMENT_PARAM_USERPPROPERTY = "AutoFulfillmentParam";
    private static String MANUAL_FULFILLMENT_PARAM_USERPPROPERTY = "ManualFulfillmentParam"; 
    private static String AUTO_DE_FULFILLMENT_PARAM_USERPPROPERTY = "AutoDeFulfillmentParam"; 
    private static String MANUAL_DE_FULFILLMENT_PARAM_USERPPROPERTY = "ManualDeFulfillmentParam"; 
    public static String RETRY_INTERVAL_PARAM_USERPPROPERTY = "RetryIntervalParam"; 
    public static String TRANSACTION_PROTECTION_USERPPROPERTY = "TransactionProtection"; 
    public static String DEFAULT_EXPIRATION_WARNING_DAYS_USERPROPERTY = "DefaultExpirationWarningDays";
    public static String EMAIL_EXPIRATION_WARNING_USERPPROPERTY = "EmailExpirationWarning";
    public static String EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY = "EmailExpirationWarningPeriods";
	public static String OFFLINE_ENDPOINT_EMAIL_OPTION_USERPPROPERTY = "OfflineEndpointEmailOption";
	public static String OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD_USERPPROPERTY = "OfflineEndpointEmailWaitingPeriod";
	   

    // Data Members.
    private String _maxAttempts = null;
    /**
     * Stay null until a setter runs, so a setting missing from the loaded source keeps null here.
     */
    private String _retryInterval = null;
    private String _manualfulfPeriod = null;
    private String _autofulfPeriod = null;
    private String _autoDefulfPeriod = null;
    private String _manualDefulfPeriod = null;
    private String _autofulfParam = null;
    private String _manualfulfParam = null;
    private String _autoDefulfParam = null;
    private String _manualDefulfParam = null;
    private String _retryIntervalParam = null;
    private String _transactionProtection =  null;
    private String _defaultexpirationwarningdays = null;
    private String _emailExpirationWarning = null;
    /**
     * Starts empty rather than null, so getEmailExpirationWarningPeriods returns an empty string
     * when nothing was loaded.
     */
    private String _emailExpirationWarningPeriods = "";
    private String _offlineEndpointEmailOption = "";
    private String _offlineEndpointEmailWaitingPeriod="";

    
    public  String AUTO_FULFILLMENT_PARAMS = "AutoFulfillmentParams";
    public  String MANUAL_FULFILLMENT_PARAMS = "ManualFulfillmentParams";
    public  String AUTO_DE_FULFILLMENT_PARAMS = "AutoDeFulfillmentParams";
    public  String MANUAL_DE_FULFILLMENT_PARAMS = "ManualDeFulfillmentParams";
    public  String RETRY_INTERVAL_PARAMS = "RetryIntervalParams";
    public static String BUNDLE_ERROR = "changeService_errors";
    public String BEFORE_START_DATE = "before_start_date";
    public String AFTER_START_DATE = "after_start_date";
    public String BEFORE_END_DATE = "before_end_date";
    public String AFTER_END_DATE = "after_end_date";
    // To check if the property is changed.
    private boolean hasPendingChanges = false;
    /**
     * The task subject; set in initialize, so every method that touches it needs initialize to
     * have run first.
     */
    private ManagedObject mo = null;
    // Old Values.
    public HashMap<String,String> oldValues =  new HashMap<String,String>();
    // New Values
    public HashMap<String,String> newValues = new HashMap<String,String>(); 
    
    //Localizer
	protected Localizer localizer;
    
    // EmailExpirationWarningPeriods
    private List<String> emailExpirationWarningValues = new ArrayList<String>();
    
    /**
     * Stays null when initialize finds no stored policy; generateEvents then skips the policy
     * update.
     */
    private TaskResubmissionPolicy taskResubmissionPolicy = null; 

	/**
	 * Initializes the handler: registers the configuration attributes on the
	 * subject and loads their current values.
	 * @param context
	 * @exception Exception
	 */
    public void initialize(TabHandlerContext context) throws Exception
    {
        super.initialize(context);
        // The friendly name is set on the subject before any settings are registered or loaded.
        _taskSession.getSubject().setAttribute("%FRIENDLY_NAME%", "Offline Endpoint Configuration");

		// initialize Localization
		localizer=context.getLocalizer();
        // Must be assigned before addAttributes below and before setProperties, which reads from
        // it.
        mo = _taskSession.getSubject();
        // Add attributes to the ManagedObject.
        AttributeRightsCollection arc = new AttributeRightsCollection();
        // Registers the eight settings read-write; these are the only attributes setProperties and
        // dataValidate touch.
        arc.addEntry(new AttributeRight(MAX_ATTEMPTS, PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(RETRY_INTERVAL, PermissionType.READWRITE));
	    arc.addEntry(new AttributeRight(OFFLINE_ENDPOINT_EMAIL_OPTION, PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD, PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(RETRY_INTERVAL_PARAM, PermissionType.READWRITE));

        arc.addEntry(new AttributeRight(TRANSACTION_PROTECTION, PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(EMAIL_EXPIRATION_WARNING, PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(EMAIL_EXPIRATION_WARNING_PERIODS, PermissionType.READWRITE));
        mo.addAttributes(arc);
        ImsEnvironment env = mo.getImsEnvironment();       
  
      /*Get the parameter values from the shared MO, if task is approved.
       *  Get the values from the global immanagedproperties.*/
        if (!_taskSession.getTask().getActionType().equals(ActionType.APPROVE_EVENT)) {
            // When the map is null nothing is loaded, both maps stay empty, and the fields keep
            // their initial values.
            Map <String, String> properties = env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
            if (properties != null)
                getProperties(properties);
        }
        else {
            setProperties();
        }
        try {
            // the environment's stored policy, under the name the start-up recovery reads it by
            setTaskResubmissionPolicy(((TaskResubmissionPolicyProviderImpl) env.getManagedObjectProvider(
                TaskResubmissionPolicy.TASK_RESUBMISSION_POLICY)).findManagedObject("task resubmission policy"));
        } catch (NoSuchObjectException e) {
            // an environment without one (skipped at start-up too) has no policy to update
        }
    }
    
    /**
     * Method to load the values from the shared managed object.
     * @throws SmApiException 
     */
    private void setProperties() throws SmApiException {
    	// Reads the subject attributes that an earlier dataValidate wrote, with the same
    	// conditions: retry settings are loaded only when protection is "true" and maximum
    	// attempts is not "0".
    	setTransactionProtection(mo.getAttribute(TRANSACTION_PROTECTION).toString());
		setEmailExpirationWarning(mo.getAttribute(EMAIL_EXPIRATION_WARNING).toString());
		setEmailExpirationWarningPeriods(mo.getAttribute(EMAIL_EXPIRATION_WARNING_PERIODS).toString());
		setOfflineEndpointEmailOption(mo.getAttribute(OFFLINE_ENDPOINT_EMAIL_OPTION).toString());
		setOfflineEndpointEmailWaitingPeriod(mo.getAttribute(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD).toString());
		// Protection "false" leaves maximum attempts, retry interval and its unit unset, so they
		// stay null.
		String tr_protection = mo.getAttribute(TRANSACTION_PROTECTION).toString();
    	if (tr_protection.equals("true")) {
    		setMaxAttempts(mo.getAttribute(MAX_ATTEMPTS).toString());
    		if (!mo.getAttribute(MAX_ATTEMPTS).toString().equals("0")) {
    			setRetryIntervalParam(mo.getAttribute(RETRY_INTERVAL_PARAM).toString());
    			setRetryInterval(mo.getAttribute(RETRY_INTERVAL).toString());
    		}
    	}
    }
    
	/**
	 * Data Validation. Copies pending changes to the shared managed object.
	 * 
	 * @throws Exception
	 */
    @Override
    public void dataValidate() throws Exception {
    	// The base class's validation runs first.
    	super.dataValidate();
    	
    	// update shared managed object
	    if (getPendingChangeFlag())
	    { 
	    	// Writes follow the same nesting as setProperties, so a later approval reads back
	    	// exactly what was written here.
	    	mo.setAttribute(TRANSACTION_PROTECTION, getTransactionProtection());
	    	if ("true".equals(getTransactionProtection())) {
	        	mo.setAttribute(MAX_ATTEMPTS, getMaxAttempts());
	        	if (!getMaxAttempts().equals("0")) {
		        	// validate_input records an error on the task session and does not throw, so
		        	// the two retry attributes below are still written.
		        	validate_input(getRetryInterval(), getRetryIntervalParam());
		        	mo.setAttribute(RETRY_INTERVAL_PARAM, getRetryIntervalParam());
		        	mo.setAttribute(RETRY_INTERVAL, getRetryInterval());
	        	}
	    	}
	    	// The email and offline settings are written whenever any change is pending,
	    	// independent of transaction protection.
	    	mo.setAttribute(OFFLINE_ENDPOINT_EMAIL_OPTION,getOfflineEndpointEmailOption());
            mo.setAttribute(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD, getOfflineEndpointEmailWaitingPeriod());        	
            mo.setAttribute(EMAIL_EXPIRATION_WARNING, getEmailExpirationWarning());
            mo.setAttribute(EMAIL_EXPIRATION_WARNING_PERIODS, getEmailExpirationWarningPeriods());

	    }
    }
    
    /**
     * Method to get the global environment properties.
     * @param properties
     * @throws SmApiException 
     **/
    private void getProperties(Map properties) throws SmApiException{
    	// Each key present is passed to its setter, which fills newValues, and the same value goes
    	// into oldValues, so right after loading both maps match. Example: a map holding only
    	// MaxAttempts "3" leaves both maps as {MaxAttempts=3} and no pending change; keys missing
    	// from the map stay missing from both.
    	if(properties.containsKey(MAX_ATTEMPTS_USERPPROPERTY)){
    		setMaxAttempts(properties.get(MAX_ATTEMPTS_USERPPROPERTY).toString());
        	oldValues.put(MAX_ATTEMPTS_USERPPROPERTY, properties.get(MAX_ATTEMPTS_USERPPROPERTY).toString());
    	}
    	if(properties.containsKey(RETRY_INTERVAL_PARAM_USERPPROPERTY)){
    		setRetryIntervalParam(properties.get(RETRY_INTERVAL_PARAM_USERPPROPERTY).toString());
    		oldValues.put(RETRY_INTERVAL_PARAM_USERPPROPERTY, properties.get(RETRY_INTERVAL_PARAM_USERPPROPERTY).toString());
    	}
    	if(properties.containsKey(RETRY_INTERVAL_USERPPROPERTY)){
    		setRetryInterval(properties.get(RETRY_INTERVAL_USERPPROPERTY).toString());
        	oldValues.put(RETRY_INTERVAL_USERPPROPERTY, properties.get(RETRY_INTERVAL_USERPPROPERTY).toString());
    	}

    	if(properties.containsKey(TRANSACTION_PROTECTION_USERPPROPERTY)){
    		setTransactionProtection(properties.get(TRANSACTION_PROTECTION_USERPPROPERTY).toString());
        	oldValues.put(TRANSACTION_PROTECTION_USERPPROPERTY, properties.get(TRANSACTION_PROTECTION_USERPPROPERTY).toString());
    	}    	
    	if(properties.containsKey(OFFLINE_ENDPOINT_EMAIL_OPTION_USERPPROPERTY)){
    		setOfflineEndpointEmailOption(properties.get(OFFLINE_ENDPOINT_EMAIL_OPTION_USERPPROPERTY).toString());
        	oldValues.put(OFFLINE_ENDPOINT_EMAIL_OPTION_USERPPROPERTY, properties.get(OFFLINE_ENDPOINT_EMAIL_OPTION_USERPPROPERTY).toString());
    	} 
    	
    	if(properties.containsKey(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD_USERPPROPERTY)){
    		setOfflineEndpointEmailWaitingPeriod(properties.get(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD_USERPPROPERTY).toString());
        	oldValues.put(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD_USERPPROPERTY, properties.get(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD_USERPPROPERTY).toString());
    	}

    	if(properties.containsKey(EMAIL_EXPIRATION_WARNING_USERPPROPERTY)){
    		setEmailExpirationWarning(properties.get(EMAIL_EXPIRATION_WARNING_USERPPROPERTY).toString());
        	oldValues.put(EMAIL_EXPIRATION_WARNING_USERPPROPERTY, properties.get(EMAIL_EXPIRATION_WARNING_USERPPROPERTY).toString());
    	}
    	
    	if(properties.containsKey(EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY)){
    		setEmailExpirationWarningPeriods(properties.get(EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY).toString());
        	oldValues.put(EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY, properties.get(EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY).toString());
    	}
    }

	/**
	 * Returns the names of the events generated by this tab.
	 * 
	 * @param mdcontext
	 * @exception Exception
	 */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {

        // events passed back for output events
        Vector<String> results = new Vector<String>();

        // Add the events for this tabhandler.
        results.add("ChangeServiceGlobalConfEvent");
        // The single event name here is the one generateEvents enqueues.
        return results;
    }	
	/**
	 * Enqueues a ChangeServiceGlobalConfEvent when there are pending changes
	 * and updates the task resubmission policy.
	 * 
	 * @throws Exception
	 */
    @Override
    public void generateEvents() throws Exception{
		// Bypass this if no changes are being made.
	    if (getPendingChangeFlag())
	    { 	  
			// The event is built from the task session, given its workflow from the handler's
			// configuration properties, then enqueued as the primary event.
			ChangeServiceGlobalConfEvent changeServiceGlobalConfEvent = new ChangeServiceGlobalConfEvent(_taskSession);	
			TabHandlerHelper.setTaskWorkflow(changeServiceGlobalConfEvent, _configProperties);
			_taskSession.enqueuePrimaryEvent(changeServiceGlobalConfEvent);
	    }
	    // Runs whether or not a change is pending, for the policy initialize() found.
	    if (taskResubmissionPolicy != null)
	        taskResubmissionPolicy.modifyObject();
   }       
    
    /**
     * The settings as TEWS reads and sets them, through the getters and setters below.
     */
    @Override
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
        // Eight settings, each exposed as a string attribute whose second name is the
        // decapitalized property name, e.g. "TransactionProtection" becomes
        // "transactionProtection", matching getTransactionProtection and setTransactionProtection.
        String[] names = { TRANSACTION_PROTECTION_USERPPROPERTY, MAX_ATTEMPTS_USERPPROPERTY, RETRY_INTERVAL_USERPPROPERTY,
            RETRY_INTERVAL_PARAM_USERPPROPERTY, OFFLINE_ENDPOINT_EMAIL_OPTION_USERPPROPERTY, OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD_USERPPROPERTY,
            EMAIL_EXPIRATION_WARNING_USERPPROPERTY, EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY };
        SchemaElement[] schema = new SchemaElement[names.length];
        // The schema array has one slot per name, in the order listed above.
        for (int i = 0; i < names.length; i++)
            schema[i] = new SchemaAttribute(names[i], Introspector.decapitalize(names[i]), SchemaAttribute.TYPE_STRING);
        return schema;
    }

    // TransactionProtection.
	public String getTransactionProtection() {
		return _transactionProtection;
	}
	
	public void setTransactionProtection(String transactionprotection) {
	    // Putting the value into newValues is what makes an edit visible to getPendingChangeFlag;
	    // setting null against a loaded value counts as a change, since the loaded string never
	    // equals null.
	    newValues.put(TRANSACTION_PROTECTION_USERPPROPERTY,transactionprotection);
		_transactionProtection = transactionprotection;
	}  

    // MaxAttempts.
	public String getMaxAttempts() {
		return _maxAttempts;
	}

	public void setMaxAttempts(String maxattempts) {
	    newValues.put(MAX_ATTEMPTS_USERPPROPERTY,maxattempts);
		_maxAttempts = maxattempts;
	}

    
    // RetryInterval. 
	public String getRetryInterval() {  
		return _retryInterval;
	}

	public void setRetryInterval(String retryinterval) {
	    newValues.put(RETRY_INTERVAL_USERPPROPERTY,retryinterval);
		_retryInterval = retryinterval;
	}

    // RetryIntervalParams.  
	public String getRetryIntervalParam() {
		return _retryIntervalParam ;
	}

	public void setRetryIntervalParam(String retryintervalparam) {
	    newValues.put(RETRY_INTERVAL_PARAM_USERPPROPERTY,retryintervalparam);
		_retryIntervalParam = retryintervalparam;
	}

    
    // Event Generation
	public void setPendingChangeFlag(boolean value) {
		this.hasPendingChanges = value;
	}

	public boolean getPendingChangeFlag() {
		// Differing sizes mean a key was set that the load did not supply, e.g.
		// EmailExpirationWarning set by the user while the environment had none, so a change is
		// reported at once.
		if(oldValues.size() != newValues.size()) {
			return true;
		}
		
		// With equal sizes each loaded value is compared with its new value; a key only in
		// newValues forces some loaded key to be missing there, so get returns null and the
		// mismatch is found.
		for(Map.Entry<String, String> entry : oldValues.entrySet()) {
		    String key = entry.getKey();
	        if(!entry.getValue().equals(newValues.get(key))){
		       	// Only this mismatch path sets hasPendingChanges; the size check above returns
		       	// without it.
		       	setPendingChangeFlag(true);
	        		return true;
		    }
		}
		return false;
    }  
	
	public String getEmailExpirationWarning() {
		return _emailExpirationWarning;
	}
	
	public void setEmailExpirationWarning(String _emailExpirationWarning) {
	    newValues.put(EMAIL_EXPIRATION_WARNING_USERPPROPERTY,_emailExpirationWarning);
		this._emailExpirationWarning = _emailExpirationWarning;
	}
	
	public String getEmailExpirationWarningPeriods() {
		return _emailExpirationWarningPeriods;
	}
	
	public void setEmailExpirationWarningPeriods(String _emailExpirationWarningPeriods) {
	    newValues.put(EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY, _emailExpirationWarningPeriods);
		this._emailExpirationWarningPeriods = _emailExpirationWarningPeriods;
		// The list is split on commas with surrounding spaces trimmed, so "30, 60 ,90" gives [30,
		// 60, 90] while the stored string keeps its spaces; an empty string gives an empty list
		// rather than one empty entry.
		this.emailExpirationWarningValues = _emailExpirationWarningPeriods.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(_emailExpirationWarningPeriods.split("\\s*,\\s*")));
	}
	
	public void addEmailExpirationWarningPeriod(String periodValue) {
	    // A value already in the list is not added again, but the joined string is still rebuilt
	    // below.
	    if (!this.emailExpirationWarningValues.contains(periodValue)) {
	        this.emailExpirationWarningValues.add(periodValue);
	    }
	    updateEmailExpirationWarningPeriods();
	}
	
	public void removeEmailExpirationWarningPeriod(int indexValue) {
	    // indexValue must lie between 0 and size minus 1, or the list throws
	    // IndexOutOfBoundsException.
	    this.emailExpirationWarningValues.remove(indexValue);
        updateEmailExpirationWarningPeriods();
	}
	
	private void updateEmailExpirationWarningPeriods() {
	    // Joins with bare commas, so adding "90" to [30, 60] gives "30,60,90". A loaded "30, 60"
	    // becomes "30,60" after any add or remove, even a duplicate add, and getPendingChangeFlag
	    // then sees a change.
	    String emailExpirationWarningPeriods = StringUtils.join(this.emailExpirationWarningValues.toArray(), ",");
	    newValues.put(EMAIL_EXPIRATION_WARNING_PERIODS_USERPPROPERTY, emailExpirationWarningPeriods);
	    this._emailExpirationWarningPeriods = emailExpirationWarningPeriods;
	}	
	
	/**
	 * Returns the list itself, so adding to it directly updates neither the joined string nor
	 * newValues; addEmailExpirationWarningPeriod and removeEmailExpirationWarningPeriod do both.
	 */
	public List<String> getEmailExpirationWarningPeriodValues() {
		return this.emailExpirationWarningValues;
	}

	/**
	 * Called by initialize with the policy it looks up; generateEvents saves whatever is set here.
	 */
	public void setTaskResubmissionPolicy(TaskResubmissionPolicy taskResubmissionPolicy){
		this.taskResubmissionPolicy = taskResubmissionPolicy;
	}
	
    public String getOfflineEndpointEmailWaitingPeriod() {  
            return _offlineEndpointEmailWaitingPeriod;       
    }
    public void setOfflineEndpointEmailWaitingPeriod(String offlineEndpointEmailWaitingPeriod) {
            newValues.put(OFFLINE_ENDPOINT_EMAIL_WAITING_PERIOD_USERPPROPERTY,offlineEndpointEmailWaitingPeriod); 
          this._offlineEndpointEmailWaitingPeriod = offlineEndpointEmailWaitingPeriod; 
    }
    
    public String getOfflineEndpointEmailOption() {
            return   _offlineEndpointEmailOption ;       
    }
    public void setOfflineEndpointEmailOption(String _offlineEndpointEmailOption) {
            newValues.put(OFFLINE_ENDPOINT_EMAIL_OPTION_USERPPROPERTY,_offlineEndpointEmailOption);
          this._offlineEndpointEmailOption = _offlineEndpointEmailOption ;
    }    
    
    
    /**
     * Checks the retry interval value against its unit using error key "11014" and an upper bound
     * of 59.
     */
    public void validate_input(String min, String unit) throws Exception {
    	validate("11014",min,unit,MINUTE_DEFAULT_ACCPTABLE_VALUE);
    }
    
    /**
     * validate data 
     */
    private void validate(String key, String data, String unit,int acceptableVal) {
		// A null value is not checked. With key "11014" and unit "seconds" the value must lie in
		// 30..59, else error 11014; any other unit needs 1..59, else error 11013. Example: "20"
		// seconds gives 11014, "20" minutes passes, "75" minutes gives 11013.
		try {
			if (data != null)
			{
				int val=Integer.parseInt(data);
				if ((key.equals("11014") && unit.equals("seconds")))
				{
					if (((val<30 || val>acceptableVal)))
			        {
			            Object param[] = new Object[0]; 
			            TaskErrorObject taskError = new TaskErrorObject(key, param, "",ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
			            _taskSession.addErrorObject(taskError);
			        }
				}
				else 
				{
					if ( (val<1 || val>acceptableVal)){
			            Object param[] = new Object[0]; 
			            TaskErrorObject taskError = new TaskErrorObject("11013", param, "",ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
			            _taskSession.addErrorObject(taskError); 
			        }
				}
			}
		}catch (Exception e){
				try{
	            Object param[] = new Object[0]; 
	            TaskErrorObject taskError = new TaskErrorObject("11013", param, "",ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
	            // A failure while recording the error itself is ignored, so validation never
	            // throws to dataValidate.
	            _taskSession.addErrorObject(taskError);
				}catch (Exception ex){}
		}
		
    }
  
}
