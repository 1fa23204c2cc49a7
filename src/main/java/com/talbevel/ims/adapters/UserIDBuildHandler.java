/*
 * Builds a user id from the subject's first, middle and last names by expanding %F%, %M%, %L% and
 * %C% tokens in a configured Format property, then stores it under the physical attribute mapped
 * to USER_ID. validate drives the whole path: it reads the format from the properties saved by
 * init, replaces each token in turn, asks the user provider for the highest numeric index when a
 * counter token appears, and rejects the id if its digits are not one trailing run or if a user
 * with that id already exists. The private find methods wrap user provider searches on USER_ID and
 * return the matching ids.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserIDBuildHandler extends LogicalAttributeAdapter {
	/*
	 * This logical attribute builds the user id based on the sample data format
	 * 
	 * %F% First Name
	 * %M% Middle Name
	 * %L% Last Name
	 * %C% Counter (only one occurrence is allowed) at the end of the UserId string.
	 * The counter is incremented by 1 for each duplicate
	 *
	 * Each parameter can have number formatting.  %F,n% - f(irst name) with length of n.
	 * If that value is longer then the first name string, full first name is returned.
	 * all characters are returned in lower case.
	 *
	 * The sample formats are as follows:
	 * 1. %F,1%%L% - first character of first name and full last name
	 * first name: John
	 * last name: Smith
	 * id: jsmith
	 *
	 * 2. %F%_%L%_%C,3% - full first name, full last name and 3-digit counter
	 * first name: John
	 * last name: Smith
	 * id: john_smith_001
	 * duplicates map to john_smith_002, john_smith_003 etc...
	 *
	 * The Format (Format | format | FORMAT) parameter in the CA config file was used to pass the %F%_%L%_%C,3% pattern 
	 * 
	 */

	Hashtable<String, String> userDefinedProperties = null;

	/**
	 * validate reads the format from this copy, so init must run first; putAll throws if
	 * imeProperties is null, and the loop logs each key:value pair at debug level.
	 */
	public void init(Hashtable imeProperties) throws Exception {

		userDefinedProperties = new Hashtable<String, String>();
		userDefinedProperties.putAll(imeProperties);

		logDebugMessage(this.getClass().getSimpleName() + " - LAH Properties: START", false);
		for (Enumeration e = imeProperties.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			logDebugMessage(k + ":" + imeProperties.get(k), false);
		}
		logDebugMessage(this.getClass().getSimpleName() + " - LAH Properties: END", false);
	}

	/**
	 * Only logs; the catch converts any failure into an IMSException like the other hooks.
	 */
	public void initialize(LogicalAttributeContext attrContext) throws Exception {
		try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside initialize: START", false);

			logDebugMessage(this.getClass().getSimpleName() + " - inside initialize: END", false);
		} catch (Exception e) {
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to initialize screen: " + e.getMessage(),
					false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(
					this.getClass().getSimpleName() + " - Failed to initialize screen: " + e.getMessage());
			throw ims_ex;
		}
	}

	public void validate(LogicalAttributeContext attrContext) throws Exception {
		try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside validate: START", false);

			logInfoMessage(this.getClass().getSimpleName() + " - Generating UserId", false);

			// The property is checked in the order Format, format, FORMAT; the first one present
			// wins, and if none is present validate aborts with an exception.
			String format = null;
			if (userDefinedProperties.containsKey("Format")) {
				format = userDefinedProperties.get("Format");
			} else if (userDefinedProperties.containsKey("format")) {
				format = userDefinedProperties.get("format");
			} else if (userDefinedProperties.containsKey("FORMAT")) {
				format = userDefinedProperties.get("FORMAT");
			} else {
				throw new Exception("Missing User Property: [Format]");
			}

			logInfoMessage(this.getClass().getSimpleName() + " - Format: " + format, false);

			// A subject that is not a User fails this cast and ends in the catch as an
			// IMSException.
			User u = ((User) attrContext.getSubject());

			// First and last names are lowercased when present but stay null when absent, so a
			// format using an %F or %L token then fails during replacement and ends in the catch
			// block.
			String FIRST_NAME = u.getAttribute("%FIRST_NAME%");
			logDebugMessage(this.getClass().getSimpleName() + " - FIRST_NAME: " + FIRST_NAME, false);
			if (FIRST_NAME != null) {
				FIRST_NAME = FIRST_NAME.toLowerCase();
			}
			String MIDDLE_NAME = u.getAttribute("%MIDDLE_NAME%");
			logDebugMessage(this.getClass().getSimpleName() + " - MIDDLE_NAME: " + MIDDLE_NAME, false);
			// A missing middle name becomes an empty string, so %M% and %M,n% simply drop out of
			// the id.
			if (MIDDLE_NAME != null) {
				MIDDLE_NAME = MIDDLE_NAME.toLowerCase();
			} else {
				MIDDLE_NAME = "";
			}
			String LAST_NAME = u.getAttribute("%LAST_NAME%");
			logDebugMessage(this.getClass().getSimpleName() + " - LAST_NAME: " + LAST_NAME, false);
			if (LAST_NAME != null) {
				LAST_NAME = LAST_NAME.toLowerCase();
			}
			String generatedUserId = null;

			generatedUserId = format;
			// Matches one of the letters F, M, L or C, optionally followed by a comma and digits,
			// inside percent signs: %L,4% and %C% match, while %X% and %F,% do not.
			Pattern r = Pattern.compile("(%[FMLC](,\\d+)?%)");
			Matcher m = r.matcher(format);

			// Tokens are found in the original format while replacements go into generatedUserId,
			// so by the time a counter token is reached every earlier token is already replaced.
			// The tokens hold no regex metacharacters, so replaceAll matches them literally and
			// also replaces any repeat of the same token.
			while (m.find()) {
				String patternFound = m.group(0);
				logDebugMessage(this.getClass().getSimpleName() + " - WORKING ON PATTERN: " + patternFound, false);
				int length = -1;

				// %F%_%L%_%C,3%
				if (patternFound.equals("%F%")) {
					generatedUserId = generatedUserId.replaceAll(patternFound, FIRST_NAME);
				} else if (patternFound.equals("%M%")) {
					generatedUserId = generatedUserId.replaceAll(patternFound, MIDDLE_NAME);
				} else if (patternFound.equals("%L%")) {
					generatedUserId = generatedUserId.replaceAll(patternFound, LAST_NAME);
				} else if (patternFound.startsWith("%F,")) {
					// Removing the percent signs leaves text like F,3, and substring(2) keeps only
					// the width 3; the name is cut only when the width is at least 1 and the name
					// is at least that long, so al stays al under %F,3%.
					length = Integer
							.parseInt(patternFound.replaceAll("%", "").substring(new String("%F,").length() - 1));
					String FIRST_NAME_PARSED = FIRST_NAME;
					if (length >= 1 && FIRST_NAME.length() >= length) {
						FIRST_NAME_PARSED = FIRST_NAME.substring(0, length);
					}
					generatedUserId = generatedUserId.replaceAll(patternFound, FIRST_NAME_PARSED);

				} else if (patternFound.startsWith("%M,")) {
					// Same width handling as the first-name case, applied to the middle name.
					length = Integer
							.parseInt(patternFound.replaceAll("%", "").substring(new String("%M,").length() - 1));
					String MIDDLE_NAME_PARSED = MIDDLE_NAME;
					if (length >= 1 && MIDDLE_NAME.length() >= length) {
						MIDDLE_NAME_PARSED = MIDDLE_NAME.substring(0, length);
					}
					generatedUserId = generatedUserId.replaceAll(patternFound, MIDDLE_NAME_PARSED);

				} else if (patternFound.startsWith("%L,")) {
					// Same width handling for the last name; %L,4% turns smith into smit.
					length = Integer
							.parseInt(patternFound.replaceAll("%", "").substring(new String("%L,").length() - 1));
					String LAST_NAME_PARSED = LAST_NAME;
					if (length >= 1 && LAST_NAME.length() >= length) {
						LAST_NAME_PARSED = LAST_NAME.substring(0, length);
					}
					generatedUserId = generatedUserId.replaceAll(patternFound, LAST_NAME_PARSED);
				} else if (patternFound.equals("%C%")) {
					logDebugMessage(this.getClass().getSimpleName()
							+ " - The format contains a counter - calculating the max index....", false);

					// The prefix is the already resolved text before the first remaining percent
					// sign: %L,4%%F,1%%C% with John Smith gives smitj. A bare %C% pads to two
					// digits, so existing smitj01 and smitj04 give max 4, next 5, and the id
					// smitj05.
					int index = findLatestIndex(attrContext, generatedUserId.substring(0, generatedUserId.indexOf("%")));
					index = index + 1;
					String formattedIndex = String.format("%02d", index);
					generatedUserId = generatedUserId.replaceAll(patternFound, formattedIndex);
				} else if (patternFound.startsWith("%C,")) {
					logDebugMessage(this.getClass().getSimpleName()
							+ " - The format contains a counter - calculating the max index....", false);

					int index = findLatestIndex(attrContext, generatedUserId.substring(0, generatedUserId.indexOf("%")));
					index = index + 1;
					// The counter width is read from the token as for names: %C,3% with no
					// matching users gives index 1 and 001; String.format never truncates, so
					// index 1000 at width 3 prints four digits.
					length = Integer
							.parseInt(patternFound.replaceAll("%", "").substring(new String("%C,").length() - 1));
					String formattedIndex = String.format("%0" + length + "d", index);
					generatedUserId = generatedUserId.replaceAll(patternFound, formattedIndex);
				} else {
					logErrorMessage(
							this.getClass().getSimpleName() + " - Found an unsupported pattern: " + patternFound,
							false);
				}
			}

			logInfoMessage("Generated User: [" + generatedUserId + "]", false);

			// Splitting on digit runs drops trailing empty strings, so smitj05 yields one part and
			// passes, while j2smith05 yields j and smith and is rejected.
			String[] parts = generatedUserId.split("\\d+");
			if (parts.length > 1) {
				logErrorMessage(this.getClass().getSimpleName()
						+ " - Found an unsupported pattern: only one occurrence of digits is allowed at the end of the string", false);
				throw new Exception("Found an unsupported pattern: only one occurrence of digits is allowed at the end of the string");
			}

			// An id that already exists is rejected either way, and only the message depends on
			// whether the format holds a counter; when this first test does not throw, the else-if
			// runs the same search again.
			if (findUsersEqualsTo(attrContext, generatedUserId).size() > 0 && !format.contains("%C")) {
				logErrorMessage(this.getClass().getSimpleName()
						+ " - Failed to generate id: the userId is not unique and the format does not support a sequence of digits", false);
				throw new Exception("Failed to generate id: the userId is not unique and the format does not support a sequence of digits");
			} else if (findUsersEqualsTo(attrContext, generatedUserId).size() > 0 && format.contains("%C")) {
				logErrorMessage(this.getClass().getSimpleName() + " - Failed to generate a unique userId - aborting...", false);
				throw new Exception("Failed to generate a unique userId - aborting...");
			}

			logInfoMessage(this.getClass().getSimpleName() + " - Setting the UserId to: [" + generatedUserId + "]",
					false);

			// Reached only for an id no existing user has; it is written to the physical attribute
			// mapped from USER_ID.
			u.setValue(attrContext.getPhysicalAttributeName("USER_ID"), generatedUserId);

			logDebugMessage(this.getClass().getSimpleName() + " - inside validate: END", false);

		} catch (Exception e) {
			// Every failure above, including the missing format and the duplicate checks, becomes
			// an IMSException carrying only the message text.
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to validate screen: " + e.getMessage(),
					false);
			IMSException ims_ex = new com.talbevel.ims.exception.IMSException();
			ims_ex.addUserMessage(this.getClass().getSimpleName() + " - Failed to validate screen: " + e.getMessage());
			throw ims_ex;
		}
	}

	/**
	 * No mapping work; logs only.
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception {
		try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside toLogical: START", false);

			logDebugMessage(this.getClass().getSimpleName() + " - inside toLogical: END", false);
		} catch (Exception e) {
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to parse logical attributes: " + e.getMessage(),
					false);
			IMSException ims_ex = new com.talbevel.ims.exception.IMSException();
			ims_ex.addUserMessage(
					this.getClass().getSimpleName() + " - Failed to parse logical attributes: " + e.getMessage());
			throw ims_ex;
		}
	}

	/**
	 * Logs only, with the shared error wrapping.
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
		try {
			logDebugMessage(this.getClass().getSimpleName() + " - inside toPhysical: START", false);

			logDebugMessage(this.getClass().getSimpleName() + " - inside toPhysical: END", false);
		} catch (Exception e) {
			logErrorMessage(this.getClass().getSimpleName() + " - Failed to parse physical attributes: " + e.getMessage(),
					false);
			IMSException ims_ex = new com.talbevel.ims.exception.IMSException();
			ims_ex.addUserMessage(
					this.getClass().getSimpleName() + " - Failed to parse physical attributes: " + e.getMessage());
			throw ims_ex;
		}
	}

	/*
	 * Finds the latest index in DB for the given user id.
	 * If there are no matches in DB - returns 0. Otherwise - finds the 
	 * max index value for the given user id pattern.
	 */
	private int findLatestIndex(LogicalAttributeContext attrContext, String userId) throws SmApiException, Exception {
    	logDebugMessage(this.getClass().getSimpleName() + " - searching for the max index for userId: " + userId, false);
    	// The search prefix is the text before the first digit run; a prefix without digits, such
    	// as smitj, is used whole.
    	String[] parts = userId.split("\\d+");
        String userIdPrefix = parts[0];
        
    	// STARTSWITH also returns longer ids that merely begin with the prefix, and their digits
    	// count toward the maximum as well.
    	ArrayList<String> similarUsers = findUsersStartWith(attrContext, userIdPrefix);
    	
    	// Starting at 0 means no matching ids, or none with digits, yields 0, so the caller's
    	// first counter becomes 1.
    	int maxIndex = 0;
    	int index = 0;
    	for (String similarId : similarUsers)  {
    		logDebugMessage(this.getClass().getSimpleName() + " - getting the user " + similarId + " index", false);
    		// Every digit in the id is joined before parsing, not only the trailing run: smitj05
    		// gives 5, while smitj2x05 gives 205.
    		if (!similarId.replaceAll("\\D+","").isEmpty()) {
    			try {
    				index = Integer.parseInt(similarId.replaceAll("\\D+","")) ;
    				if (maxIndex < index) {
    					maxIndex = index;			
    				}    	
                } catch (Exception e) {
                	// A digit string too large for an int makes parseInt throw; that id is logged
                	// and skipped and the scan goes on.
                	logDebugMessage(this.getClass().getSimpleName() + " - Failed to parse the user index for: " + similarId + " - skipping...", false);
                }		    				
    		}
    	}
    		
		logDebugMessage(this.getClass().getSimpleName() + " - max index found is: " + maxIndex, false);
		return maxIndex;
	  }
	
    /**
     * Searches the user provider for all users with
     * the userId that starts with userIdPrefix string value 
     *
     * Returns an ArrayList with the ids of all users found.
     */
    private ArrayList<String> findUsersStartWith(LogicalAttributeContext attrContext, String userIdPrefix) throws SmApiException, Exception {
    	ArrayList<String> subArray = new ArrayList<String>();
    	logDebugMessage(this.getClass().getSimpleName() + " - " + "searching for all users where:  " + attrContext.getPhysicalAttributeName("USER_ID") + " STARTS_WITH: " + userIdPrefix, false);
    	
		// The filter compares the USER_ID physical attribute with STARTSWITH; findUsers receives
		// null for its other two arguments.
		Vector<User> usersVector = attrContext.getUserProvider().findUsers(new UserFilter(
				new AttributeExpression(attrContext.getPhysicalAttributeName("USER_ID"), OperatorType.STARTSWITH, userIdPrefix))
					, null, null);

        for (User user : usersVector)  {
            // Each found user adds its USER_ID value, so the list holds ids rather than User
            // objects, in the order the provider returned them.
            subArray.add(user.getAttribute(attrContext.getPhysicalAttributeName("USER_ID")));
        }

    	logDebugMessage(this.getClass().getSimpleName() + " - " + "found " + subArray.size() + " users: " + subArray.toString(), false);
    	return subArray;
      }	

    /**
     * Searches the user provider for all users with
     * the userId that starts with userIdPrefix and ends with
     * userIdSuffix (two string values)
     *
     * Returns an ArrayList with the ids of all users found.
     */
    private ArrayList<String> findUsersStartWithEndWith(LogicalAttributeContext attrContext, String userIdPrefix, String userIdSuffix) throws SmApiException, Exception  {
    	ArrayList<String> subArray = new ArrayList<String>();
    	// Two expressions on USER_ID, STARTSWITH the prefix and ENDSWITH the suffix, joined by one
    	// AND conjunction, so a user must match both.
    	Vector<AttributeExpression> exprs = new Vector<AttributeExpression>();

		exprs.add(new AttributeExpression(attrContext.getPhysicalAttributeName("USER_ID"), OperatorType.STARTSWITH, userIdPrefix));
		exprs.add(new AttributeExpression(attrContext.getPhysicalAttributeName("USER_ID"), OperatorType.ENDSWITH, userIdSuffix));

		Vector<ConjunctionType> conjs = new Vector<ConjunctionType>();
		conjs.add(ConjunctionType.AND);

        UserFilter usersFilter = new UserFilter(exprs, conjs);
        // Same provider call and id collection as findUsersStartWith, using the combined filter.
        Vector<User> usersVector = attrContext.getUserProvider().findUsers(usersFilter,null, null);

        for (User user: usersVector)  {
            subArray.add(user.getAttribute(attrContext.getPhysicalAttributeName("USER_ID")));
        }

        return subArray;
    }
    
    /**
     * Searches the user provider for all users with
     * the userId that equals the provided userId string value.
     * 
     * Returns an ArrayList with the ids of the matching users. 
     */
    private ArrayList<String> findUsersEqualsTo(LogicalAttributeContext attrContext, String userId) throws SmApiException, Exception  {
    	ArrayList<String> subArray = new ArrayList<String>();

    	// The EQUALS filter yields an empty list when no user has this id; validate only checks
    	// its size.
    	Vector<User> usersVector = attrContext.getUserProvider().findUsers(new UserFilter(
				new AttributeExpression(attrContext.getPhysicalAttributeName("USER_ID"), OperatorType.EQUALS, userId))
					, null, null);

        for (User user: usersVector)  {
            subArray.add(user.getAttribute(attrContext.getPhysicalAttributeName("USER_ID")));
        }

        return subArray;
    }
}
