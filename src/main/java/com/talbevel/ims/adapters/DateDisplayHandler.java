package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Pairs logical and physical attributes by position: toLogical renders each stored yyyyMMddHHmmss
 * value in the "Format" user property, and toPhysical parses the entered value back into
 * yyyyMMddHHmmss.
 */
public class DateDisplayHandler extends LogicalAttributeAdapter {

  /**
   * Filled from the handler properties in init; only the "Format" key is read, and that one format
   * applies to every attribute pair.
   */
  Hashtable<String, String> userDefinedProperties = null;
  
  /**
   * Both lists are rebuilt from the context on every initialize, toLogical and toPhysical call, so
   * names from an earlier screen never carry over.
   */
  List<String> logicalAttributesList = null;
  List<String> physicalAttributesList = null;
  
 /**
  * Used to initialize the Adapter. 
  * 
  * Copies the user defined properties of the handler into the local table
  * and logs them.
  */
	@SuppressWarnings("rawtypes")
	@Override
	public void init(Hashtable imeProperties) throws Exception {
		
		// Create the property table and the attribute lists
		userDefinedProperties = new Hashtable<String, String>();
		this.logicalAttributesList = new ArrayList<String>();
		this.physicalAttributesList = new ArrayList<String>();
		
		// Initialize the properties
		this.userDefinedProperties.putAll(imeProperties);
		
		logDebugMessage(this.getClass().getSimpleName() + " - LAH Properties: START", false);
		Object k;
		// The raw Hashtable is enumerated directly, so a non-String key would fail with a
		// ClassCastException here.
		for (Enumeration<String> e = imeProperties.keys(); e.hasMoreElements() ; ){
			k = e.nextElement();
			logDebugMessage(k + ":" + imeProperties.get(k), false);
		}
		logDebugMessage(this.getClass().getSimpleName() + " - LAH Properties: END", false);
	}
	
	/**
	 * Initialize the screen
	 * Parse the input dates of the physical attribute and display the dates with the format set in the "Format" userProperty
	 */
	@Override
	public void initialize(LogicalAttributeContext attrContext) throws Exception {
		
		try{
	
			logDebugMessage(this.getClass().getSimpleName() + " - inside initialize: START", false);
			
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Logical Attributes: START", false);
			this.logicalAttributesList = new ArrayList<String>();
			for (Enumeration<String> e = attrContext.getLogicalAttributeNames() ; e.hasMoreElements() ; ){
				String k = e.nextElement();
				logDebugMessage(k, false);
				this.logicalAttributesList.add(k);
			}
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Logical Attributes: END", false);
			
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Physical Attributes: START", false);
			this.physicalAttributesList = new ArrayList<String>();
			for (Enumeration<String> e = attrContext.getPhysicalAttributesNames() ; e.hasMoreElements() ; ){
				String k = e.nextElement();
				logDebugMessage(k, false);
				this.physicalAttributesList.add(k);
			}
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Physical Attributes: END", false);
			
			// Make sure that the same number of logical attributes and physical attributes exist
			if (this.logicalAttributesList.size() != this.physicalAttributesList.size()) {
				if (this.logicalAttributesList.size() > this.physicalAttributesList.size()){
					logErrorMessage("Failed to validate the logical/physical attributes lists - missing physical attributes", false);
					throw new Exception ("Failed to validate the logical/physical attributes lists - missing physical attributes");
				}
				else {
					logErrorMessage("Failed to validate the logical/physical attributes lists - missing logical attributes", false);
					throw new Exception ("Failed to validate the logical/physical attributes lists - missing logical attributes");
				}
			}
			
			//Iterate through the attributes
			for (int i = 0 ; i < this.logicalAttributesList.size() ; i++) {
				logInfoMessage(this.getClass().getSimpleName() + " - Working on attribute " + this.logicalAttributesList.get(i) + 
						" [" + (i+1) + "/" + this.logicalAttributesList.size() + "]", false);    			        
				
				// The i-th logical name is paired with the i-th physical name, so the pairing
				// depends on the order in which the context enumerates both name lists.
				String physicalAttributeName = this.physicalAttributesList.get(i);
				String inputDateString = attrContext.getPhysicalAttributeValue(physicalAttributeName);
				String newFormat;
				
				if (userDefinedProperties.containsKey("Format")){
					newFormat = userDefinedProperties.get("Format");
					logDebugMessage(this.getClass().getSimpleName() + " - using the format set in 'Format' userProperty", false);
				}
				else {
					// With no "Format", the stored value is parsed and re-emitted in the same
					// yyyyMMddHHmmss pattern.
					newFormat = null;
					logDebugMessage(this.getClass().getSimpleName() + " - using the default format: yyyyMMddHHmmss", false);
				}
			
				logInfoMessage(this.getClass().getSimpleName() + " - Converting the physical attribute " + physicalAttributeName
						+ " [" + inputDateString + "] to format: [" + newFormat + "]", false);
				String outputDateString = null;
				// Null or empty input never reaches the parser and shows the fixed text "No Date".
				if (inputDateString == null || inputDateString.isEmpty()){
					logWarningMessage(this.getClass().getSimpleName() + 
							" - Failed to parse the input date string: the input string is empty - setting the value to \"No Date\" in "
							+ this.logicalAttributesList.get(i), false);
					outputDateString = "No Date";
				}
				else {
					try{
						outputDateString = this.convertDateString(inputDateString, "yyyyMMddHHmmss", newFormat);
					}
					catch (Exception ex){
						logWarningMessage(this.getClass().getSimpleName() + " - Failed to convert the input date string - setting the value to \"Bad Date\" in "
							+ this.logicalAttributesList.get(i), false);
						outputDateString = "Bad Date";						
					}
				}
				logDebugMessage(this.getClass().getSimpleName() + " - Generated output date: " + outputDateString, false);
				// Set the logical attribute
				String logicalAttributeName = this.logicalAttributesList.get(i);
				logInfoMessage("Setting the logical attribute [" + logicalAttributeName + "] with date: [" + outputDateString + "]", false);
				attrContext.setLogicalAttributeValue(logicalAttributeName, outputDateString);
				
			}
			
			logDebugMessage(this.getClass().getSimpleName() + " - inside initialize: END", false);
		
		} catch (Exception e){
			// Every failure leaves this method as an IMSException that keeps only the original
			// message text, not the original exception.
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to initialize screen: " + e.getMessage(), false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to initialize screen: " + e.getMessage());
			
			throw ims_ex;
		}
	}
	
	    
	/**
	 * Validate the screen
	 */
	@Override
	public void validate(LogicalAttributeContext attrContext) throws Exception {
		
		try{	
			// No checks are made here; every screen passes.
			logDebugMessage(this.getClass().getSimpleName() + " - inside validate: START", false);
			
			logDebugMessage(this.getClass().getSimpleName() + " - inside validate: END", false);
		
		} catch (Exception e){
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to validate screen: " + e.getMessage(), false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to validate screen: " + e.getMessage());
			
			throw ims_ex;
		}
	}
	
	/**
	 * Go from physical to logical attributes
	 * Parse the input dates of the physical attribute and display the dates with the format set in the "Format" userProperty
	 */
	@Override
	public void toLogical(LogicalAttributeContext attrContext) throws Exception {
		
		try{	
			logDebugMessage(this.getClass().getSimpleName() + " - inside toLogical: START", false);
			
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Logical Attributes: START", false);
			this.logicalAttributesList = new ArrayList<String>();
			for (Enumeration<String> e = attrContext.getLogicalAttributeNames() ; e.hasMoreElements() ; ){
				String k = e.nextElement();
				logDebugMessage(k, false);
				this.logicalAttributesList.add(k);
			}
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Logical Attributes: END", false);
			
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Physical Attributes: START", false);
			this.physicalAttributesList = new ArrayList<String>();
			for (Enumeration<String> e = attrContext.getPhysicalAttributesNames() ; e.hasMoreElements() ; ){
				String k = e.nextElement();
				logDebugMessage(k, false);
				this.physicalAttributesList.add(k);
			}
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Physical Attributes: END", false);
			
			// Make sure that the same number of logical attributes and physical attributes exist
			if (this.logicalAttributesList.size() != this.physicalAttributesList.size()) {
				if (this.logicalAttributesList.size() > this.physicalAttributesList.size()){
					logErrorMessage("Failed to validate the logical/physical attributes lists - missing physical attributes", false);
					throw new Exception ("Failed to validate the logical/physical attributes lists - missing physical attributes");
				}
				else {
					logErrorMessage("Failed to validate the logical/physical attributes lists - missing logical attributes", false);
					throw new Exception ("Failed to validate the logical/physical attributes lists - missing logical attributes");
				}
			}
			
			//Iterate through the attributes
		
			for (int i = 0 ; i < this.logicalAttributesList.size() ; i++) {
				logInfoMessage(this.getClass().getSimpleName() + " - Working on attribute " + this.logicalAttributesList.get(i) + 
						" [" + (i+1) + "/" + this.logicalAttributesList.size() + "]", false);    			        
				
				String physicalAttributeName = this.physicalAttributesList.get(i);
				String inputDateString = attrContext.getPhysicalAttributeValue(physicalAttributeName);
				String newFormat;
				
				if (userDefinedProperties.containsKey("Format")){
					newFormat = userDefinedProperties.get("Format");
					logDebugMessage(this.getClass().getSimpleName() + " - using the format set in 'Format' userProperty", false);
				}
				else {
					newFormat = null;
					logDebugMessage(this.getClass().getSimpleName() + " - using the default format: yyyyMMddHHmmss", false);
				}
			
				logInfoMessage(this.getClass().getSimpleName() + " - Converting the physical attribute " + physicalAttributeName
						+ " [" + inputDateString + "] to format: [" + newFormat + "]", false);
				String outputDateString = null;
				// Same empty-input and failure rules as initialize: "No Date" or "Bad Date" are
				// written to both the logical and the session attribute.
				if (inputDateString == null || inputDateString.isEmpty()){
					logWarningMessage(this.getClass().getSimpleName() + 
							" - Failed to parse the input date string: the input string is empty - setting the value to \"No Date\" in "
							+ this.logicalAttributesList.get(i), false);
					outputDateString = "No Date";
				}
				else {
					try{
						outputDateString = this.convertDateString(inputDateString, "yyyyMMddHHmmss", newFormat);
					}
					catch (Exception ex){
						logWarningMessage(this.getClass().getSimpleName() + " - Failed to convert the input date string - setting the value to \"Bad Date\" in "
							+ this.logicalAttributesList.get(i), false);
						outputDateString = "Bad Date";						
					}
				}
				logDebugMessage(this.getClass().getSimpleName() + " - Generated output date: " + outputDateString, false);
				// Set the logical attribute
				String logicalAttributeName = this.logicalAttributesList.get(i);
				logInfoMessage(this.getClass().getSimpleName() + " - Setting the logical attribute [" + logicalAttributeName + "] with date: [" + outputDateString + "]", false);
				attrContext.setLogicalAttributeValue(logicalAttributeName, outputDateString);
			
				// Store the converted value in the session as well
				String sessionAttributeName = "";
				// Only a name that starts and ends with '|' yields a base name. Any other name
				// leaves the base empty, so all such attributes share the session key "_0" and the
				// last one written wins.
				if (logicalAttributeName.indexOf('|') == 0 && logicalAttributeName.lastIndexOf('|') == logicalAttributeName.length()-1) {
					// The logical attribute name is surrounded by '|' - strip them for the session attribute name
					sessionAttributeName = logicalAttributeName.replaceAll("^.|.$", "");
				}
				// The suffix "_0" marks the value shown on the screen; toPhysical stores the
				// user's entry under "_1".
				sessionAttributeName = sessionAttributeName + "_0" ;

				logInfoMessage(this.getClass().getSimpleName() + " - Setting the session attribute [" + sessionAttributeName + "] with date: [" + outputDateString + "]", false);
				attrContext.setSessionAttribute(sessionAttributeName, outputDateString);		
			}	
			logDebugMessage(this.getClass().getSimpleName() + " - inside toLogical: END", false);
		
		} catch (Exception e){
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to parse logical attributes: " + e.getMessage(), false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to parse logical attributes: " + e.getMessage());
			
			throw ims_ex;
		}
	}
	
	/**
	 * Go from logical to physical attributes
	 */
	@Override
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
		
		try{	
			logDebugMessage(this.getClass().getSimpleName() + " - inside toPhysical: START", false);

			logDebugMessage(this.getClass().getSimpleName() + " - LAH Logical Attributes: START", false);
			this.logicalAttributesList = new ArrayList<String>();
			for (Enumeration<String> e = attrContext.getLogicalAttributeNames() ; e.hasMoreElements() ; ){
				String k = e.nextElement();
				logDebugMessage(k, false);
				this.logicalAttributesList.add(k);
			}
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Logical Attributes: END", false);
			
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Physical Attributes: START", false);
			this.physicalAttributesList = new ArrayList<String>();
			for (Enumeration<String> e = attrContext.getPhysicalAttributesNames() ; e.hasMoreElements() ; ){
				String k = e.nextElement();
				logDebugMessage(k, false);
				this.physicalAttributesList.add(k);
			}
			logDebugMessage(this.getClass().getSimpleName() + " - LAH Physical Attributes: END", false);
			
			// Make sure that the same number of logical attributes and physical attributes exist
			if (this.logicalAttributesList.size() != this.physicalAttributesList.size()) {
				if (this.logicalAttributesList.size() > this.physicalAttributesList.size()){
					logErrorMessage("Failed to validate the logical/physical attributes lists - missing physical attributes", false);
					throw new Exception ("Failed to validate the logical/physical attributes lists - missing physical attributes");
				}
				else {
					logErrorMessage("Failed to validate the logical/physical attributes lists - missing logical attributes", false);
					throw new Exception ("Failed to validate the logical/physical attributes lists - missing logical attributes");
				}
			}
			
			// Iterate through the attributes
			for (int i = 0 ; i < this.logicalAttributesList.size() ; i++) {
				logInfoMessage(this.getClass().getSimpleName() + " - Working on attribute " + this.logicalAttributesList.get(i) + 
						" [" + (i+1) + "/" + this.logicalAttributesList.size() + "]", false);    			        
				
				String logicalAttributeName = this.logicalAttributesList.get(i);
				// Try to get the value by the attribute
				String inputDateString = attrContext.getLogicalAttributeValue(logicalAttributeName);
				String format;
				
				if (userDefinedProperties.containsKey("Format")){
					format = userDefinedProperties.get("Format");
					logDebugMessage(this.getClass().getSimpleName() + " - using the format set in 'Format' userProperty", false);
				}
				else {
					format = null;
					logDebugMessage(this.getClass().getSimpleName() + " - using the default format: yyyyMMddHHmmss", false);
				}
				
				// Convert the dates if at all necessary
				logInfoMessage(this.getClass().getSimpleName() + " - Converting the logical attribute " + logicalAttributeName
						+ " [" + inputDateString + "] with format: [" + format + "] to yyyyMMddHHmmss format", false);
				String outputDateString = null;
				try{
					// A cleared field writes an empty string to the physical attribute rather than
					// skipping it.
					if (inputDateString == null || inputDateString.isEmpty()){
						outputDateString = "";
					}
					else {
						// This is the reverse of toLogical: the value is parsed with "Format" (or
						// the default) and always written as yyyyMMddHHmmss.
						outputDateString = this.convertDateString(inputDateString, format, "yyyyMMddHHmmss");
					}
					logDebugMessage(this.getClass().getSimpleName() + " - Generated output date: " + outputDateString, false);
				}
				catch (Exception ex){
					logWarningMessage(this.getClass().getSimpleName() + " - Failed to convert the logical attribute " + 
							logicalAttributeName + " [" + inputDateString +"] with format: [" + format + "] to yyyyMMddHHmmss format", false);
					// The "No Date" and "Bad Date" texts that initialize and toLogical show come back
					// unchanged and leave this pair unwritten; any other date that does not parse
					// fails the save through the catch below, its message shown to the user.
					if (!"No Date".equals(inputDateString) && !"Bad Date".equals(inputDateString))
						throw ex;
					continue;
				}
				
				// Store the value set in the logical attribute in the session
				String sessionAttributeName = "";
				if (logicalAttributeName.indexOf('|') == 0 && logicalAttributeName.lastIndexOf('|') == logicalAttributeName.length()-1) {
					// The logical attribute name is surrounded by '|' - strip them for the session attribute name
					sessionAttributeName = logicalAttributeName.replaceAll("^.|.$", "");
				}
				sessionAttributeName = sessionAttributeName + "_1" ;

				logInfoMessage("Setting the session attribute [" + sessionAttributeName + "] with date: [" + inputDateString + "]", false);
				// The session keeps the unconverted input as entered, not the converted value.
				attrContext.setSessionAttribute(sessionAttributeName, inputDateString);		
				
				// Set the physical attribute with the converted date
				String physicalAttributeName = this.physicalAttributesList.get(i);
				logInfoMessage("Setting the physical attribute [" + physicalAttributeName + "] with date: [" + outputDateString + "]", false);				
				// A rejected physical value is logged and skipped, so one bad attribute does not
				// fail the whole save.
				try{
					attrContext.setPhysicalAttributeValue(physicalAttributeName, outputDateString);
				}
				catch (Exception ex){
					logWarningMessage(this.getClass().getSimpleName() + " - Failed to set the physical attribute [" +
							physicalAttributeName + "] with date: [" + outputDateString + "] - skipping", false);				
				}
				
	  		}
			logDebugMessage(this.getClass().getSimpleName() + " - inside toPhysical: END", false);

		} catch (Exception e){
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to parse physical attributes: " + e.getMessage(), false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to parse physical attributes: " + e.getMessage());
			
			throw ims_ex;
		}
	}	
	
	/**
	 * 
	 * @param inputDateString
	 *            Date String to be converted from a set format
	 * @param originalFormat
	 * 		  	  Format of the input date string (a SimpleDateFormat pattern, "LDAP", "WINDOWS" or "UNIX");
     *        the default format "yyyyMMddHHmmss" is used if null is passed
     * @param newFormat
     * 		  Format of the output date string (a SimpleDateFormat pattern, "LDAP", "WINDOWS" or "UNIX");
     *        the default format "yyyyMMddHHmmss" is used if null is passed
     * @return the converted date string
	 * @throws Exception
	 */
	private String convertDateString(String inputDateString, String originalFormat, String newFormat) throws Exception
	{
		logDebugMessage(this.getClass().getSimpleName() + " " + "- inside generateDateString: START", false);		

		Date inputDate = null;
        String outputDateString = null;
		// Parse based on format read from the userProperty or a default one
		try {
			if (originalFormat == null){
				logDebugMessage(this.getClass().getSimpleName() + " - originalFormat is null - using SimpleDateFormat yyyyMMddHHmmss format", false);
				// The parser is not lenient, so out-of-range fields are refused; it parses from the
				// start of the string, so trailing extra characters are ignored.
				SimpleDateFormat inputParser = new SimpleDateFormat("yyyyMMddHHmmss");
				inputParser.setLenient(false);
				inputDate = inputParser.parse(inputDateString);
			}
			else if (originalFormat.equalsIgnoreCase("LDAP")){
				logDebugMessage(this.getClass().getSimpleName() + " - Reading LDAP format", false);
				// The 'Z' is matched as a literal character, so the value is read in the JVM
				// default time zone, like the other patterns.
				originalFormat = "yyyyMMddHHmmss'Z'";
				SimpleDateFormat inputParser = new SimpleDateFormat(originalFormat);
				inputParser.setLenient(false);
				inputDate = inputParser.parse(inputDateString);				
			}
			else if (originalFormat.equalsIgnoreCase("WINDOWS")){
				logDebugMessage(this.getClass().getSimpleName() + " - Reading WINDOWS format", false);
				// Windows time is in 100 nanosecond units so the value needs to be divided by 10000 to get milliseconds
				// subtract the milliseconds between 1/1/1601 and 1/1/1970
				long fileTime = (Long.parseLong(inputDateString) / 10000) - 11644473600000L;; 
				inputDate = new Date(fileTime);				
			}
			else if (originalFormat.equalsIgnoreCase("UNIX")){
				logDebugMessage(this.getClass().getSimpleName() + " - Reading UNIX format", false);
				// The value is read as milliseconds since the epoch
				long epoch = (Long.parseLong(inputDateString));
				inputDate = new Date(epoch);				
			}
			else {
				logDebugMessage(this.getClass().getSimpleName() + " - Reading SimpleDate format", false);
				SimpleDateFormat inputParser = new SimpleDateFormat(originalFormat);
				inputParser.setLenient(false);
				inputDate = inputParser.parse(inputDateString);
			} 			
		} catch (Exception e) {
				// Only the input and the format go into the thrown exception; the underlying cause
				// is logged here and then dropped.
				logErrorMessage(this.getClass().getSimpleName() + " - Failed to parse the input date string: [" + inputDateString + "] based on this format: [" + originalFormat + "] " 
						+ e.getMessage(), false);
				throw new Exception ("Failed to parse the input date string: [" + inputDateString + "] based on this format: [" + originalFormat + "]");
		}
		
		// Format the date with the format read from the userProperty or a default one
		try {
			if (newFormat == null){
				logDebugMessage(this.getClass().getSimpleName() + " - format is null - using SimpleDateFormat yyyyMMddHHmmss format", false);
				outputDateString = new SimpleDateFormat("yyyyMMddHHmmss").format(inputDate);
			}
			else if (newFormat.equalsIgnoreCase("LDAP")){
				logDebugMessage(this.getClass().getSimpleName() + " - Writing LDAP format", false);
				newFormat = "yyyyMMddHHmmss'Z'";
				outputDateString = new SimpleDateFormat(newFormat).format(inputDate);	
			}
			else if (newFormat.equalsIgnoreCase("WINDOWS")){
				logDebugMessage(this.getClass().getSimpleName() + " - Writing WINDOWS format", false);
				// add the milliseconds between 1/1/1601 and 1/1/1970,
				// then multiply by 10000 to get 100 nanosecond units
				long fileTime = ((inputDate.getTime() + 11644473600000L) * 10000 ) ; 
				outputDateString = Long.toString(fileTime);		
			}
			else if (newFormat.equalsIgnoreCase("UNIX")){
				logDebugMessage(this.getClass().getSimpleName() + " - Writing UNIX format", false);
				// The value is written as milliseconds since the epoch
				long epoch = (inputDate.getTime() );
				outputDateString = Long.toString(epoch);		
			}
			else {
				logDebugMessage(this.getClass().getSimpleName() + " - Writing SimpleDate format", false);
				// An invalid pattern throws IllegalArgumentException from the constructor, which
				// is caught below and reported as a conversion failure.
				outputDateString = new SimpleDateFormat(newFormat).format(inputDate);			
			} 			
		} catch (Exception e) {
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to convert the input date string: [" + inputDateString + "] to this format: [" + newFormat + "] " 
						+ e.getMessage(), false);
			throw new Exception ("Failed to convert the input date string: [" + inputDateString + "] to this format: [" + newFormat + "]");
		}
		// originalFormat and newFormat show the substituted pattern if LDAP was used.
		logInfoMessage(this.getClass().getSimpleName() + " - Input Date String: " + inputDateString + " [" + originalFormat + "] | " + "Output Date String (converted): " + outputDateString + " [" + newFormat + "]", false);
		return outputDateString;
	}
}
