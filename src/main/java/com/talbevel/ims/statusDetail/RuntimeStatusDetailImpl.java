/*
 * Keeps each status value in its own field, with attributes held in one Hashtable keyed by
 * attribute name. A description is stored raw, together with a type flag ("S" for plain, "L" for
 * localized). For the localized type, the parameters are flattened into one string joined by
 * "_$$_". getDescription splits that string again and formats it through the Localizer and
 * MessageFormat on every call, so nothing formatted is cached. extractAuditData hands the display
 * name and freshly built old/new value maps to the audit data.
 */
package com.talbevel.ims.statusDetail;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.audit.HashtableAuditAdapter;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class RuntimeStatusDetailImpl implements RuntimeStatusDetail {
	private String parentIMEventID;
	private String parentID;
	private Date originationTime;
	private String sourceIdentifier ;
	private String serverName ;
	private String provDomainName ;
	private String displayName ;

	private String description ;
	private String descriptionParam ;
	private String descriptionType ;
	private String rawDescriptionText ;
	
	private String admindn ; 
	private String adminName ;
	
	private int importance;

	/**
	 * Values are StatusAttribute objects; adding a second attribute with the same name replaces
	 * the first.
	 */
	private Hashtable statusAttributes = new Hashtable();
	private String IMEID ;
	private String imeFriendlyName;

	private boolean isParentTaskAuditable;
	private String parentTaskFriendlyName;
	private String parentTaskID;
	private String parentTasksesionID;
	private String parentTaskDescription;
	private String parentTaskState;
	private String parentTaskTag;
	private String parentTSIDOfParentTask;
	private Locale locale;
	/**
	 * Changing this value stops instances serialized under the old value from being deserialized.
	 */
	static final long serialVersionUID = 1;
    
	/**
	 * Stored in descriptionType; only LOCALIZED_DESC makes getDescription format the text,
	 * compared ignoring case.
	 */
	private static final String LOCALIZED_DESC  = "L";
	private static final String SIMPLE_DESC     = "S";
	/**
	 * Written after every parameter, including the last, so two parameters become "x_$$_y_$$_".
	 */
	private static final String DELIMIT_STRING  = "_$$_";

	/**
	 *  Constructor for the RuntimeStatusDetailImpl object
	 */
	public RuntimeStatusDetailImpl() {
		// Records default to the middle level (200) unless setImportance is called.
		importance = MEDIUM_IMPORTANCE;
	}

	public String getIMEFriendlyName(){
		return imeFriendlyName;
	}

	public Locale getLocale(){
		return locale;
	}

	public String getParentTaskID(){
		return parentTaskID;
	}

	public String getParentTasksesionID()
	{
		return parentTasksesionID;
	}

	public void setIMEFriendlyName(String imeFriendlyName){
		this.imeFriendlyName = imeFriendlyName;
	}
 
	public void setLocale(Locale locale){
		this.locale = locale;
	} 
	
	public void setParentTaskID(String parentTaskID){
		this.parentTaskID = parentTaskID;
	}

	public void setParentTaskSessionID(String parentTasksesionID)
	{
		this.parentTasksesionID = parentTasksesionID;
	}

	/**
	 *  Gets the iMEID attribute of the RuntimeStatusDetailImpl object
	 *
	 *@return    The iMEID value
	 */
	public String getIMEID() {
		return IMEID;
	}

	/**
	 *  Gets the parentIMEventID attribute of the RuntimeStatusDetailImpl object
	 *
	 *@return    The parentIMEventID value
	 */
	public String getParentIMEventID() {
		return parentIMEventID;
	}

	/**
	 *  Gets the parentID attribute of the RuntimeStatusDetailImpl object
	 *
	 *@return    The parentID value
	 */
	public String getParentID() {
		return parentID;
	}

	/**
	 *  Gets the originationTime attribute of the RuntimeStatusDetailImpl object
	 *
	 *@return    The originationTime value
	 */
	public Date getOriginationTime() {
		return originationTime;
	}

	/**
	 *  Gets the admindn attribute of the RuntimeStatusDetailImpl object
	 *
	 *@return    The admindn value
	 */
	public String getAdmindn() {
		return admindn;
	}

	/**
	 *  Gets the adminName attribute of the RuntimeStatusDetailImpl object
	 *
	 *@return    The adminName value
	 */
	public String getAdminName() {
		return adminName;
	}

	/*
	 * returns the importance
	 */
	public int getImportance() {
		return importance;
	}

	/**
	 * sets the importance
	 *@param imp  The new importance value
	 */
	public void setImportance(int imp) {
		importance = imp;
	}



	/**
	 *  Gets the displayName attribute of the RuntimeStatusDetailImpl object
	 *
	 *@return    The displayName value
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	public String getDescription(){
		// Recomputed on each call, so the result follows the Localizer's locale at read time
		// rather than at set time.
		return convertDescriptionInLocalizedFormat(rawDescriptionText, descriptionType, descriptionParam);
	}   
    
    /**
     * Any type other than "L", including null or "S", returns rawDescription unchanged. With type
     * "L", the parameter string is split and applied as MessageFormat arguments.
     */
    public static String convertDescriptionInLocalizedFormat(String rawDescription, String descriptionType, String descriptionParam) {
    	String formattedDesc = rawDescription;
    	if(LOCALIZED_DESC.equalsIgnoreCase(descriptionType)){
	     	Object[] param = getDescriptionParamAsArray(descriptionParam);
	     	formattedDesc = formatDescription(rawDescription, param);
    	}
    	return formattedDesc;
   	}   
    
	public String getProvDomainName(){
		return provDomainName;
	}
    
	public String getServerName(){
		return serverName;
	}
	
	public String getSourceIdentifier(){
		return sourceIdentifier;
	}
	
	public Map getAttributes(){
		// Returns the internal table itself, so changes made through the returned map change this
		// record.
		return statusAttributes; 
	}
	
	public Hashtable getAttributeOldValues()
	{
		// Built fresh on each call; attributes whose old value is null are skipped, and Hashtable
		// could not store a null value in any case.
		Hashtable values = new Hashtable();
		if (statusAttributes != null)
		{
			Enumeration<StatusAttribute> e = statusAttributes.elements();
			StatusAttribute attrib = null;
			while (e.hasMoreElements()) 
			{
				attrib = e.nextElement();
				if (attrib.getOldValue() != null)
					values.put(attrib.getAttrname(), attrib.getOldValue());
			} 
		}
		return values;
	}

	public Hashtable getAttributeNewValues()
	{
		// Same as getAttributeOldValues, but collects each non-null new value.
		Hashtable values = new Hashtable();
		if (statusAttributes != null)
		{
			Enumeration<StatusAttribute> e = statusAttributes.elements();
			StatusAttribute attrib = null;
			while (e.hasMoreElements()) 
			{
				attrib = e.nextElement();
				if (attrib.getNewValue() != null)
					values.put(attrib.getAttrname(), attrib.getNewValue());
			} 
		}
		return values;
	}
	
	public boolean isParentTaskAuditable() {
		return isParentTaskAuditable;
   	}
    	    
	public String getParentTaskFriendlyName() {
   		return parentTaskFriendlyName;
    }

	public String getParentTaskDescription() {
   		return parentTaskDescription;
    }
    
	public String getParentTaskState() {
   		return parentTaskState;		
    }
    
	public String getParentTaskTag() {
   		return parentTaskTag;		
    } 
    
	public String getParentTSIDOfParentTask() {
   		return parentTSIDOfParentTask;		
    }
   
	public void setParentTaskDescription(String val){
   		parentTaskDescription = val;
    }
    
    public void setParentTaskState(String val) {
   		parentTaskState = val;
    }

	public void setParentTaskTag(String val) {
   		parentTaskTag = val;
    }
    
	public void setParentTSIDOfParentTask(String val) {
   		parentTSIDOfParentTask = val;
    }
        
	public void setParentTaskFriendlyName(String name) {
   		parentTaskFriendlyName = name;
   	}
    
    public void setIsParentTaskAuditable(boolean isAuditable) {
	    isParentTaskAuditable = isAuditable;	
    }

	/**
	 *  Adds the status attribute specified by attrname, oldValue, newValue, type
	 *
	 *@param  attrname  The attrname
	 *@param  oldValue  The old value
	 *@param  newValue  The new value
	 *@param  type      The type
	 *@param  additionalInfo  Additional information for the attribute
	 */
	public void addAttribute(String attrname, Object oldValue, Object newValue, String type, String additionalInfo) {
		// If building the StatusAttribute or the put throws (Hashtable rejects a null key), the
		// error is logged and swallowed, and no attribute is added.
		try
		{
			StatusAttribute attr = new StatusAttribute(attrname, oldValue, newValue, type, additionalInfo);
			statusAttributes.put(attrname, attr);
		}
		catch(Exception ex)
		{
			RuntimeStatusDetailService._log.error("Exception in adding attribute: "+attrname,ex);
		}
		
	}

	public void addAttribute(StatusAttribute attribute) {
		// Unlike the five-argument overload, this has no catch, so an attribute with a null name
		// throws a NullPointerException from the Hashtable.
		statusAttributes.put(attribute.getAttrname(), attribute);

		
	}
	
	/**
	 *  Sets the iMEID attribute of the RuntimeStatusDetailImpl object
	 *
	 *@param  imeid  The new iMEID value
	 */
	public void setIMEID(String imeid) {
		this.IMEID = imeid;
	}

	public void setAdmindn(String admindn) {
		this.admindn = admindn;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	/**
	 * Marks the text as plain ("S"). Any parameter string left from an earlier localized
	 * description stays stored but is ignored by getDescription.
	 */
	public void setDescription (String description){
			setRawDescriptionText(description);
  		setDescriptionType(SIMPLE_DESC);
	}
		
	/**
	 * Example: setDescription("key", new Object[]{"x", 5}) stores "key", the parameter string
	 * "x_$$_5_$$_" and the type "L".
	 */
	public void setDescription(String description, Object[] param ){
		setRawDescriptionText(description);
  		setDescriptionParam(param);
  		setDescriptionType(LOCALIZED_DESC);
		
	}
	
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}

	public void setOriginationTime(Date originationTime){
		this.originationTime = originationTime;
	}
	
	public void setParentID(String parentID){
		this.parentID = parentID;
	}
	
	public void setParentIMEventID(String parentIMEventID){
		this.parentIMEventID = parentIMEventID;
	}

	public void setProvDomainName(String provDomainName){
		this.provDomainName = provDomainName;
	}

	public void setServerName(String serverName){
		this.serverName = serverName;
	}

	public void setSourceIdentifier(String sourceIdentifier){
		this.sourceIdentifier = sourceIdentifier;
	}
	
    /**
     * All attribute changes go in as a single CUSTOM object named by the display name. The old and
     * new maps are rebuilt here, so later changes to attributes are not reflected.
     */
    public void extractAuditData(EnhancedAuditData auditData)
    {
    	// add the attributes info
		// Set a catchall attribute list for the object
		auditData.addObject(getDisplayName(),
					ObjectType.CUSTOM,
					new HashtableAuditAdapter(getAttributeOldValues(), getAttributeNewValues()));
    }
    
    /**
     * Reverses getDelimitedParamString. A null or empty input gives an empty array, and a non-null
     * array is always returned. Every element comes back as a String, so numeric arguments are
     * formatted as text.
     */
    private static Object[] getDescriptionParamAsArray(String descriptionParam){
         ArrayList paramList = new ArrayList();
         String paramValue = null;
         
         if(null == descriptionParam || descriptionParam.length() == 0){
         	return paramList.toArray();
         }
         
         String inDelimitedString = descriptionParam;
         int delimitStartIndex = -1;
         
         // Example: "x_$$_5_$$_" yields "x", then "5", and leaves "" behind, which ends the loop
         // with ["x", "5"]. A parameter whose own text contained "_$$_" splits into two elements.
         while (inDelimitedString.length() != 0){
	         	delimitStartIndex = inDelimitedString.indexOf(DELIMIT_STRING);
	         	// No delimiter remains, so the rest of the string becomes the final element.
	         	if (delimitStartIndex < 0){
	         		paramValue = inDelimitedString.substring(0, inDelimitedString.length());
	         		paramList.add(paramValue);
	         		break;
	         	}
	         	paramValue = inDelimitedString.substring( 0, delimitStartIndex); 
         		paramList.add(paramValue);
         		inDelimitedString = inDelimitedString.substring(delimitStartIndex + DELIMIT_STRING.length());
        }
        return paramList.toArray();		
	}
    
	public String getDescriptionParam() {
		return descriptionParam;
	}
    
	private void setDescriptionParam(Object[] description_param) {
		getDelimitedParamString(description_param);
		// A null array is stored as the empty string, which parses back to no parameters.
		descriptionParam = getDelimitedParamString(description_param);
	}
	
	 private String getDelimitedParamString(Object[] param){
    	String returnValue = "";
    	if (null != param){
    		int i = 0;
	    	// Stops at the first null element, so {"x", null, "y"} stores only "x_$$_" and later
	    	// elements are dropped.
	    	while(i < param.length && param[i] != null){
	    		// Each element is turned into text by string concatenation, so its original type
	    		// does not survive the round trip.
	    		returnValue = returnValue + param[i++] + DELIMIT_STRING;
	    	}
    	}
    	return returnValue;
    }
    
	public String getDescriptionType() {
		return descriptionType;
	}
	
	private void setDescriptionType(String description_type) {
		this.descriptionType = description_type;
	}

	public String getRawDescriptionText() {
		return rawDescriptionText;
	}
	
	private void setRawDescriptionText(String descriptionField) {
		this.rawDescriptionText = descriptionField;
	}

	private static String formatDescription( String description, Object[] param){
        Localizer localizer = Localizer.getInstance(null, null);
        // The raw description is looked up as a key through the Localizer.
        String formattedDesc = localizer.getLocalizedString(description);
                
		// Calls from convertDescriptionInLocalizedFormat never reach this return, because
		// getDescriptionParamAsArray always returns an array.
		if(param == null)
			return formattedDesc;
			
        MessageFormat formatter = new MessageFormat("");
        // The locale must be set before applyPattern, because MessageFormat creates its
        // locale-dependent subformats when the pattern is applied.
        formatter.setLocale(localizer.getLocale());
        formatter.applyPattern(formattedDesc);
	
        // Example: the pattern "{0} has {1} roles" with ["x", "5"] gives "x has 5 roles". Extra
        // arguments are ignored, and a placeholder with no matching argument is output literally,
        // such as "{2}".
        formattedDesc = formatter.format(param);
		return formattedDesc;
	}
	
}
