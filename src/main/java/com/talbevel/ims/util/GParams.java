package com.talbevel.ims.util;

/**
 * This class contains IMS properties global constants for IMS.
 *
 */
public class GParams {

	/**
	 * Each constant is read through I18N when the class loads. A missing key leaves the "*** key
	 * not found" marker text as its value.
	 */
	public static final String	IMSAUDIT_PARAM_GROUP	= I18N.lookup("ParamGroup.imsaudit");
	public static final String  PARAM_GROUP_DELIMITER   = I18N.lookup("ParamGroup.delimiter");
	    
	public static final String	ENABLED_GPARAMETER	= I18N.lookup("GenericParameter.enabled");
	public static final String	YES_GVALUE	= I18N.lookup("GenericValue.yes");
	public static final String	NO_GVALUE	= I18N.lookup("GenericValue.no");
	public static final String	TRUE_GVALUE	= I18N.lookup("GenericValue.true");
	public static final String	FALSE_GVALUE	= I18N.lookup("GenericValue.false");
	
	/**
	 * This function determines whether the paramKey starts with same
	 * as the paramgroup
	 *
	 * @param paramGroup
	 * @param paramKey
	 * @return true if paramKey starts with paramGroup
	 */
	public static boolean isMemberOfParameterGroup(String paramGroup, String paramKey) {
		boolean retVal = false;
		// A null paramGroup throws NullPointerException.
		if (paramKey != null && paramKey.startsWith(paramGroup))
			retVal = true;

		return retVal;
	}
	
	/**
	 * Returns the parameter following paramGroup in paramKey, paramGroup itself
	 * if paramKey contains no delimiter, or null if the remainder is nested further.
	 *
	 * @param paramGroup
	 * @param paramKey
	 * @return the parameter name, or null
	 */
	public static String getParameter(String paramGroup, String paramKey) {
		String retVal = null;
		if (paramKey != null && paramKey.startsWith(paramGroup)) {
			// The delimiter check runs over the whole key, group included. Writing D for the
			// delimiter: "g" gives "g", "gDp" gives "p", and "gDsDp" gives null. The characters
			// right after paramGroup are skipped as the delimiter without being checked.
			if (paramKey.indexOf(PARAM_GROUP_DELIMITER) < 0) {
				retVal= paramGroup;
			} else {							
				String extractParam = paramKey.substring(paramGroup.length() + PARAM_GROUP_DELIMITER.length());
				if (extractParam != null && (extractParam.indexOf(PARAM_GROUP_DELIMITER) < 0))
					retVal = extractParam;
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the part of paramKey between paramGroup and the next delimiter,
	 * or the whole remainder if there is no further delimiter.
	 * 
	 * @param paramGroup
	 * @param paramKey
	 * @return the sub group, or null
	 */
	public static String getParameterSubGroup(String paramGroup, String paramKey) {
		String retVal = null;
		// With D as the delimiter: "gDsDp" gives "s", "gDp" gives "p", and a key with no delimiter
		// gives null.
		if (paramKey != null && paramKey.startsWith(paramGroup) && paramKey.indexOf(PARAM_GROUP_DELIMITER) >= 0) {
			String extractParam = paramKey.substring(paramGroup.length() + PARAM_GROUP_DELIMITER.length());
			if (extractParam != null) {
				int paramSubGroupIndex = extractParam.indexOf(PARAM_GROUP_DELIMITER);
				if (paramSubGroupIndex >= 0)
					retVal = extractParam.substring(0, paramSubGroupIndex);
				else
					retVal = extractParam;
			}
		}
		return retVal;
	}
	
	/**
	 * Skips the paramGroup portion from the paramKey
	 * @param paramGroup
	 * @param paramKey
	 * @return the remainder of paramKey, or null
	 */
	public static String  skipParameterGroup(String paramGroup, String paramKey) {
		String retVal = null;
		// With D as the delimiter, "gDsDp" gives "sDp"; a key with no delimiter gives null.
		if (paramKey != null && paramKey.startsWith(paramGroup) && paramKey.indexOf(PARAM_GROUP_DELIMITER) >= 0) {
			String extractParam = paramKey.substring(paramGroup.length() + PARAM_GROUP_DELIMITER.length());
			if (extractParam != null) {
				retVal = extractParam;
			}
		}
		return retVal;		
	}
}
