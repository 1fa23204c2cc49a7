/*
 * Copies one user attribute into another during validation, driven by a configurable rule string.
 * init stores the configured properties, and validate reads the rule from them. validate then
 * decides whether the rule is a plain assignment or a case/default chain, evaluates it against the
 * subject user and writes the result back onto that user. initialize, toLogical and toPhysical
 * only log. Every failure in validate is logged and rethrown as an IMSException carrying a user
 * message.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Enumeration;
import java.util.Hashtable;

public class AlternateLoginIDHandler extends LogicalAttributeAdapter {
	/**
	 * Holds a copy of the properties passed to init. validate reads the rule from it, so init must
	 * run first.
	 */
	Hashtable<String, String> userDefinedProperties = null;
    public AlternateLoginIDHandler(){
    }

    @SuppressWarnings("rawtypes")
	public void init(Hashtable imeProperties)
    throws Exception {
		userDefinedProperties = new Hashtable<String, String>();
		userDefinedProperties.putAll(imeProperties);
		logDebugMessage(this.getClass().getSimpleName() + " - LAH Properties: START", false);
		Enumeration<String> e = imeProperties.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement(); 
			logDebugMessage(k + ":" + imeProperties.get(k), false);
		}
		logDebugMessage(this.getClass().getSimpleName() + " - LAH Properties: END", false);
    }
    
    /**
     * Only logs entry and exit; the catch wraps any failure in an IMSException for the caller.
     */
    public void initialize(LogicalAttributeContext attrContext)
    throws Exception {
    	try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside initialize: START", false);
			logDebugMessage(this.getClass().getSimpleName() + " - inside initialize: END", false);
    	} catch (Exception e) {
    		logErrorMessage(this.getClass().getSimpleName() + " - Failed to initialize screen: " + e.getMessage(), false);
    		IMSException ims_ex = new IMSException();
    		ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to initialize screen: " + e.getMessage());
    		throw ims_ex;
		}
    }
    
    public void validate(LogicalAttributeContext attrContext)
    throws Exception {
    	try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside validate: START", false);
			String conditionString = null;
    		// The rule key is looked up as Condition, then condition, then CONDITION. The first
    		// one present wins, and if none is present validation fails.
    		if (userDefinedProperties.containsKey("Condition")) {
        		conditionString = userDefinedProperties.get("Condition");
        	} else if (userDefinedProperties.containsKey("condition")) {
        		conditionString = userDefinedProperties.get("condition");
        	} else if (userDefinedProperties.containsKey("CONDITION")) {
        		conditionString = userDefinedProperties.get("CONDITION");
        	} else {
        		throw new Exception(this.getClass().getSimpleName() + " - Missing User Property: [Condition]");
        	}
			logInfoMessage(this.getClass().getSimpleName() + " - Condition: " + conditionString, false);
			// The subject is taken to be a user, and attributes are read from and written to it
			// directly.
			User u = (User) attrContext.getSubject();
						
			// Any space makes the rule complex. For example, case %DEPT%=Sales then
			// %LOGIN_ID%=%EMAIL% default %LOGIN_ID%=%USER_ID% is complex, while %LOGIN_ID%=%EMAIL%
			// is simple.
			if (isComplexCondition(conditionString)) {
				logDebugMessage(this.getClass().getSimpleName() + " - Found a complex condition", false);
				String defaultAction = null;
				// Everything after the first occurrence of default becomes the fallback assignment
				// and is cut from the case list. In the example, defaultAction becomes
				// %LOGIN_ID%=%USER_ID%.
				if (conditionString.contains("default")) {
					defaultAction = conditionString.substring(conditionString.indexOf("default")+"default".length()).trim();
					conditionString = conditionString.substring(0, conditionString.indexOf("default"));
				}
				// Splitting on case plus whitespace leaves an empty leading piece, which the loop
				// skips, and one piece per case, such as %DEPT%=Sales then %LOGIN_ID%=%EMAIL%.
				String[] casePhrases = conditionString.split("case\\s");
				for (String casePhrase : casePhrases) {
					casePhrase = casePhrase.trim();
					if (casePhrase == null || casePhrase.isEmpty())
						continue;
					logInfoMessage(this.getClass().getSimpleName() + " - Working on the case: " + casePhrase, false);
					// The split happens at every occurrence of then, so a case must contain it
					// exactly once to yield one condition and one action.
					String[] casePhrasesIfThen = casePhrase.split("then");
					if (casePhrasesIfThen.length != 2)
						throw new Exception(this.getClass().getSimpleName() + " - Failed to parse the case phrase: " + casePhrase + " - Expecting: \"case x=y then %LOGIN_ID%=z\"");
					String condition = casePhrasesIfThen[0].trim();
					String action = casePhrasesIfThen[1].trim();
					// A condition compares one attribute with a literal value, so it needs exactly
					// one equals sign. A missing attribute is treated as an error, not as a
					// non-match.
					String[] conditionIfStatement = condition.split("=");
					if (condition.isEmpty() || conditionIfStatement.length != 2)
						throw new Exception(this.getClass().getSimpleName() + " - Failed to parse the condition: " + condition + " - Expecting: \"case x=y\"");
					String conditionFieldName = conditionIfStatement[0].trim();
					String conditionFieldValue = conditionIfStatement[1].trim();
					if (u.getAttribute(conditionFieldName) == null)
						throw new Exception(this.getClass().getSimpleName() + " - Failed to get attribute with name: " + conditionFieldName);
					// The comparison is exact and case-sensitive against the attribute's current
					// value.
					if (u.getAttribute(conditionFieldName).equals(conditionFieldValue)) {
						String[] actionThenSplit = action.split("=");
						if (!action.isEmpty() && actionThenSplit.length == 2) {
							String sourceActionField = actionThenSplit[0].trim();
							String targetActionField = actionThenSplit[1].trim();
							if (u.getAttribute(sourceActionField) == null)
								throw new Exception(this.getClass().getSimpleName() + " - Failed to set the attribute: " + sourceActionField + " - the attribute " + sourceActionField + " is missing");
							if (u.getAttribute(targetActionField) == null)
								throw new Exception(this.getClass().getSimpleName() + " - Failed to set the attribute: " + sourceActionField + " - the attribute " + targetActionField + " is missing");
							// The attribute named on the left receives the current value of the
							// attribute named on the right, and both must already exist. The first
							// matching case ends validation, so later cases and the default are
							// not applied.
							u.setAttribute(sourceActionField, u.getAttribute(targetActionField));
							logInfoMessage(this.getClass().getSimpleName() + " - The condition: " + condition + " is met - Setting the value of: " + sourceActionField + " with the value of: " + targetActionField + " ("+ u.getAttribute(targetActionField) +")", false);
							return;
						} else {
							throw new Exception(this.getClass().getSimpleName() + " - Failed to parse the 'then' phrase: " + action + " - Expecting: \"then %LOGIN_ID%=z\"");
						}
					} else {
						logInfoMessage(this.getClass().getSimpleName() + " - The condition: " + condition + " is not met - skipping to the next condition...", false);
					}
				}
				// Reached only when no case matched. Without a well-formed default assignment, the
				// rule fails here.
				if (defaultAction == null || defaultAction.isEmpty() || defaultAction.split("=").length != 2)
					throw new Exception(this.getClass().getSimpleName() + " - Failed to parse the 'default' phrase: " + defaultAction + " - Expecting: \"default %LOGIN_ID%=z\"");
				defaultAction = defaultAction.trim();
				logInfoMessage(this.getClass().getSimpleName() + " - Working on the default case: " + defaultAction, false);
				String[] defaultCaseSplit = defaultAction.split("=");
				String sourceActionField = defaultCaseSplit[0].trim();
				String targetActionField = defaultCaseSplit[1].trim();
				// Applies the same existence checks and copy as a matching case, but to the
				// fallback.
				if (u.getAttribute(sourceActionField) == null)
					throw new Exception(this.getClass().getSimpleName() + " - Failed to set the attribute: " + sourceActionField + " - the attribute " + sourceActionField + " is missing");
				if (u.getAttribute(targetActionField) == null)
					throw new Exception(this.getClass().getSimpleName() + " - Failed to set the attribute: " + sourceActionField + " - the attribute " + targetActionField + " is missing");
				u.setAttribute(sourceActionField, u.getAttribute(targetActionField));
				logInfoMessage(this.getClass().getSimpleName() + " - Setting the value of: " + sourceActionField + " with the value of: " + targetActionField + " ("+ u.getAttribute(targetActionField) +") (by default)", false);
				
	    	} else {
	    		logDebugMessage(this.getClass().getSimpleName() + " - Found a simple condition", false);
	    		// A simple rule is a single assignment in the same left-receives-right form, for
	    		// example %LOGIN_ID%=%EMAIL%.
	    		String[] simplePhraseSplit = conditionString.split("=");
	    		if (conditionString == null || conditionString.isEmpty() || simplePhraseSplit.length != 2)
					throw new Exception(this.getClass().getSimpleName() + " - Failed to parse the simple phrase: " + conditionString + " - Expecting: \"%LOGIN_ID%=z\"");
	    		logDebugMessage(this.getClass().getSimpleName() + " - Working on the simple condition: " + conditionString, false);
				String sourceActionField = simplePhraseSplit[0].trim();
				String targetActionField = simplePhraseSplit[1].trim();
				if (u.getAttribute(sourceActionField) == null)
					throw new Exception(this.getClass().getSimpleName() + " - Failed to set the attribute: " + sourceActionField + " - the attribute " + sourceActionField + " is missing");
				if (u.getAttribute(targetActionField) == null)
					throw new Exception(this.getClass().getSimpleName() + " - Failed to set the attribute: " + sourceActionField + " - the attribute " + targetActionField + " is missing");
				u.setAttribute(sourceActionField, u.getAttribute(targetActionField));
				logInfoMessage(this.getClass().getSimpleName() + " - Setting the value of: " + sourceActionField + " with the value of: " + targetActionField + " ("+ u.getAttribute(targetActionField) +")", false);
	    	}
    	} catch (Exception e) {
    		// Any failure above, including a missing rule or attribute, is logged and rethrown as
    		// an IMSException whose user message carries the original text.
    		logErrorMessage(this.getClass().getSimpleName() + " - Failed to validate screen: " + e.getMessage(), false);
    		IMSException ims_ex = new IMSException();
    		ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to validate screen: " + e.getMessage());
    		throw ims_ex;
		}
    }
    
    /**
     * Only logs; no attribute conversion happens here or in toPhysical.
     */
    public void toLogical(LogicalAttributeContext attrContext)
    throws Exception {
    	try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside toLogical: START", false);
			logDebugMessage(this.getClass().getSimpleName() + " - inside toLogical: END", false);
		} catch (Exception e) {
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to parse logical attributes: " + e.getMessage(), false);
    		IMSException ims_ex = new IMSException();
    		ims_ex.addUserMessage("Failed to parse logical attributes: " + e.getMessage());
    		throw ims_ex;
		}		
    }
    
    public void toPhysical(LogicalAttributeContext attrContext)
    throws Exception {
    	try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside toPhysical: START", false);
			logDebugMessage(this.getClass().getSimpleName() + " - inside toPhysical: END", false);
		} catch (Exception e) {
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to parse physical attributes: " + e.getMessage(), false);
    		IMSException ims_ex = new IMSException();
    		ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to parse physical attributes: " + e.getMessage());
    		throw ims_ex;
		}		
    }
    
    /**
     * A single space anywhere is enough; the rule is not otherwise inspected here.
     */
    private boolean isComplexCondition(String condition) {
    	if (condition.contains(" ")) {
    		return true;
    	}
    	return false;
    }

}
