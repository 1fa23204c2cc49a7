package com.talbevel.ims.util;

import com.talbevel.imapi.TaskValidator;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.SetupDatabase;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.ValidationEngine;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.InvalidConfigurationSettingException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;

public class UtilMethods {

    
    /**
     * Builds a Rhino scope with import support and binds the USER, ORG and GROUP object types
     * under those names for business-logic scripts.
     */
    public static Scriptable prepareJSScopeForBLTH(Context ctx) {
        Scriptable scope = new ImporterTopLevel(ctx);
        Scriptable jsEnv = Context.toObject(ObjectType.USER, scope);
        scope.put("USER", scope, jsEnv);

        // add organization object into scope
        jsEnv = Context.toObject(ObjectType.ORG, scope);
        scope.put("ORG", scope, jsEnv);

        // add group object into scope
        jsEnv = Context.toObject(ObjectType.GROUP, scope);
        scope.put("GROUP", scope, jsEnv);
        return scope;
    }

    /**
     * A missing class gives message 5013 with the class name. Any other failure gives 5012 with
     * the class name and the TaskValidator class name. The ClassNotFoundException catch must stay
     * first, or the general catch would take it.
     */
    public static void validateTaskValidatorClassAvailable(String className) throws IMSException {
        try {
            ValidationEngine.validateTaskValidatorClassAvailable(className);
        } catch (ClassNotFoundException cnf) {
            IMSException imsx = new IMSException();
            Object[] param = new Object[] { className };
            imsx.addUserMessage("5013", param);
            throw imsx;
        } catch (Exception ex) {
            IMSException imsx = new IMSException();
            Object[] param = new Object[] { className, TaskValidator.class.getName() };
            imsx.addUserMessage("5012", param);
            throw imsx;
        }
    }

    /**
     * Any failure is reported as message 5014 carrying the original message text.
     */
    public static void validateSyntaxJavaScript(String source) throws IMSException {
        try {
            ValidationEngine.validateSyntaxJavaScript(source);
        } catch (Exception e) {
            IMSException imsx = new IMSException();
            Object[] param = new Object[] { e.getMessage() };
            imsx.addUserMessage("5014", param);
            throw imsx;
        }
    }

    /**
     * PatternSyntaxException extends IllegalArgumentException, so its catch must come first or
     * 5009 would never be used. A null expression is not caught here.
     */
    public static void validateSyntaxRegEx(String expression) throws InvalidConfigurationSettingException {
        try {
            Pattern.compile(expression);
        } catch (PatternSyntaxException pse) {
            IMSException imsx = new IMSException();
            Object[] param = new Object[] { pse.getMessage() };
            imsx.addUserMessage("5009", param);
            throw imsx;
        } catch (IllegalArgumentException iae) {
            IMSException imsx = new IMSException();
            Object[] param = new Object[] { iae.getMessage() };
            imsx.addUserMessage("5010", param);
            throw imsx;
        }
    }

    /**
     * Any failure, including a missing class, is reported as message 5011.
     */
    public static void validateBLTHClassAvailable(String className) throws InvalidConfigurationSettingException {
        try {
            ValidationEngine.validateBLTHClassAvailable(className);
        } catch (Exception e) {
            IMSException imsx = new IMSException();
            Object[] param = new Object[] { e.getMessage() };
            imsx.addUserMessage("5011", param);
            throw imsx;
        }
    }

    /**
     * This helper method will retrieve the value of the given attribute from
     * the given mo. If the mo is unable to find the attribute, this method will
     * catch the AttributeNotPresentException and log a warning message, then
     * simply return a null String.
     * 
     * @param mo
     *            The mo to operate on.
     * @param attrName
     *            The attribute name to retrieve.
     * @return Returns the value of the attribute if found, or null if not.
     * @throws Exception
     *             This will be thrown if any non-AttributeNotPresentException
     *             occurs.
     */
    public static String getAttribute(ManagedObject mo, String attrName) throws Exception {
        // Only AttributeNotPresentException is turned into null. A null mo and any other error
        // still propagate.
        String attribValue = null;
        try {
            attribValue = mo.getAttribute(attrName);
        } catch (AttributeNotPresentException anpe) {

            TheContainer.logWarningMessage("Failed to getAttribute on " + mo.getObjectType() + " with message:" + anpe.getMessage() + ". Returning null String");
            TheContainer.logDebugThrowable(anpe);
        }

        return attribValue;
    }

    /**
     * This is a helper method to lookup the workitem ID that is associated with
     * this task session. If there is no workitem ID associated with this
     * sessions then this method will return null.
     * 
     * @param session
     *            The session to operate on.
     * @throws IllegalArgumentException
     *             This will be thrown if the passed-in session is null.
     */
    public static String getWorkItemID(TaskSession session) {

        if (session == null) {
            throw new IllegalArgumentException();
        }

        // Same key as setWorkItemID; the two must stay in step.
        return session.getAttribute("workflow.workitem.id");
    }

    /**
     * This is a helper method to set the workitem ID for the task session. The
     * workitem ID will be stored as a regular attribute on the session.
     * 
     * @param session
     *            The session to set the workitem ID for.
     * @param workItemID
     *            The ID of the workitem.
     * @throws IllegalArgumentException
     *             This will be thrown if either of the passed in arguments is
     *             null or zero-length.
     */
    public static void setWorkItemID(TaskSession session, String workItemID) {

        if (session == null || workItemID == null || workItemID.length() == 0) {
            throw new IllegalArgumentException();
        }

        session.setAttribute("workflow.workitem.id", workItemID);
    }
    
    
    /**
     * The task is found by the tag stored on the session. A session without that tag passes null
     * to findByTag.
     */
    public static AdminTask getWorkflowAdminTask(TaskSession session) throws Exception {
    	AdminTaskProvider atp = InternalServiceAccessor.getAdminTaskProvider(session.getIMSEnvironment());
    	String taskTag = session.getAttribute("workflow.worklist.task.tag");
    	return atp.findByTag(taskTag);
    }

    /**
     * This is a helper method to look up the workitem that is related this task
     * session. If there is no workitem ID associated with this session then
     * this method will return null. If there is a workitem ID but this method
     * is called before the workitem has been retrieved, then an
     * IllegalStateException will be thrown.
     * 
     * @see UtilMethods#setWorkItem(TaskSession, IWorkItem)
     * 
     * @param taskSession
     *            The session for the admin task.
     * @return The related <code>IWorkItem</code> or null if none.
     */
    public static IWorkItem getWorkItem(TaskSession taskSession) {

        if (taskSession == null) {
            throw new IllegalArgumentException();
        }

        // Make sure that we should have a workitem.
        if (getWorkItemID(taskSession) == null) {
            return null;
        }

        IWorkItem workItem = (IWorkItem) taskSession.getTransientAttribute("workflow.workitem");

        // Make sure that serious problems don't cause data loss.
        if (workItem == null) {
            throw new IllegalStateException("WorkItem was retrieved before it was queried");
        }

        return workItem;
    }

    /**
     * This is a helper method to store the indicated workitem in the
     * <code>TaskSession</code>. The workitem will be stored as a transient
     * attribute on the session.
     * 
     * @see UtilMethods#getWorkItem(TaskSession)
     * 
     * @param taskSession
     *            The session to place the workitem.
     * @param workItem
     *            The workitem to place in the <code>TaskSession</code>.
     */
    public static void setWorkItem(TaskSession taskSession, IWorkItem workItem) {
        // No null checks. The workitem is stored only as a transient attribute, apart from its ID.
        taskSession.setTransientAttribute("workflow.workitem", workItem);
    }

    /**
     * This will set the workitem availability for the specified
     * <code>TaskSession</code>.
     * 
     * @see com.talbevel.portal.service.workflow.core.IWorkItem
     * @param taskSession
     *            The session to update.
     * @param availability
     *            The new workitem availability.
     */
    public static void setWorkItemAvailability(TaskSession taskSession, int availability) {
        // Boxed so that getWorkItemAvailability can tell an unset value from a set one.
        taskSession.setTransientAttribute("workflow.workitem.availability", new Integer(availability));
    }

    /**
     * Will return the workitem availability for the specified
     * <code>TaskSession</code>. If no availability has been set on the
     * session, -1 is returned.
     * 
     * @see com.talbevel.portal.service.workflow.core.IWorkItem
     * @param taskSession
     *            The session to operate on.
     * @return The availability of the workitem.
     */
    public static int getWorkItemAvailability(TaskSession taskSession) {
        Integer availability = (Integer) taskSession.getTransientAttribute("workflow.workitem.availability");

        if (availability == null) {
            // -1 means no availability was set.
            return -1;
        }

        return availability.intValue();
    }

    /**
     * Returns a user-friendly listing of all of the participants in this task.
     * 
     * @param participants
     *            The list of <code>User</code> objects to list.
     * @return A user-friendly listing of participants.
     * @throws SmApiException
     *             This will be thrown if the call to fetch the full name fails.
     * @throws IllegalArgumentException
     *             This will be thrown if the participants are null or empty.
     */
    public static String formatUserList(Collection participants) throws SmApiException {

        // Start with a sanity check.
        if (participants == null || participants.size() == 0) {
            throw new IllegalArgumentException();
        }

        // Prep for some string-building.
        StringBuffer partList = new StringBuffer();

        AttributeRightsCollection fullNameARC = null;

        // One rights collection is built and added to every user, asking read-only for the ID and
        // full name.
        fullNameARC = new AttributeRightsCollection();

        // First we need to add a member for the userId.
        fullNameARC.addEntry(new AttributeRight("%USER_ID%", PermissionType.READONLY));

        // Then we need to add a member for the full name.
        fullNameARC.addEntry(new AttributeRight("%FULL_NAME%", PermissionType.READONLY));

        // Now determine the full name, friendly name, and login for each
        // participant.
        Iterator i = participants.iterator();

        while (i.hasNext()) {

            // Every element must be a User, or the cast fails. Example output: "jdoe (John Doe),
            // asmith".
            User user = (User) i.next();

            String friendlyName = user.getFriendlyName();

            partList.append(friendlyName);

            // Then we'll add the full name for the user.
            user.addAttributes(fullNameARC);

            // The full name is appended only if the user holds it after the attributes were added.
            addFullName(user, partList);

            // Separator only between entries, never trailing.
            if (i.hasNext()) {
                partList.append(", ");
            }
        }

        return partList.toString();
    }

    /**
     * This helper method will return a user's friendly name and full name in a
     * single successful call.
     * 
     * @param user
     *            The user to operate on.
     * @return The friendly-name-plus-full-name string.
     * @throws SmApiException
     *             This will be thrown if any api errors are encountered.
     */
    public static String formatUser(User user) throws SmApiException {

        // Wrapping the single user reuses the list formatting, so both give the same form.
        Vector userList = new Vector();

        userList.add(user);

        return formatUserList(userList);
    }

    public static String formatUser(String userName, UserProvider userProvider) throws SmApiException {

        Vector attribs = new Vector();
        attribs.add("%USER_ID%");
        attribs.add("%FULL_NAME%");

        // Fetches the user with ID and full name already loaded. The result is used without a null
        // check.
        User user = userProvider.findUser(userName, attribs.elements());

        // This string buffer will contain the username with the full name
        // in parentesis. It should be in this form:
        // <friendly name> (<full name>)
        StringBuffer name = new StringBuffer();

        name.append(user.getFriendlyName());

        addFullName(user, name);

        return name.toString();
    }

    /**
     * Appends " (full name)" only when the attribute is present; otherwise the buffer is left as
     * it is.
     */
    private static void addFullName(User user, StringBuffer buffer) throws SmApiException {

        // There may not be a full name for the user.
        if (user.containsAttribute("%FULL_NAME%")) {
            String fullName = user.getAttribute("%FULL_NAME%");

            buffer.append(" (");
            buffer.append(fullName);
            buffer.append(")");
        }
    }

    /**
     * This will return true if the given String is null or zero-length after a
     * trim. Otherwise, this method will return false.
     * 
     * @param string
     *            The string to compare
     * @return True when the string is null or zero-length after a trim,
     *         otherwise false.
     */
    public static boolean empty(String string) {
        // Whitespace-only strings count as empty.
        return (string == null || string.trim().length() == 0);
    }

    /**
     * Will return true when the given strings are the same, null for null,
     * etc...
     * 
     * @param a
     *            The first string to compare
     * @param b
     *            The second string to compare
     * @return True when the string are the same, null to null, etc...
     */
    public static boolean same(String a, String b) {
        // Null-safe equality: two nulls are equal, one null is not.
        if (a == null && b == null) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        return a.equals(b);
    }

    /**
     * This will add all unique object from the addFrom collection to the addTo
     * collection.
     */
    public static void addUnique(Collection addTo, Collection addFrom) {

        // For each object in the list to add from...
        Iterator i = addFrom.iterator();

        // contains uses equals, and each addition is seen by later checks, so duplicates within
        // addFrom are added once. addTo must accept add.
        while (i.hasNext()) {
            Object next = i.next();

            // If it isn't in the list to add to, add it.
            if (addTo.contains(next) == false) {
                addTo.add(next);
            }
        }
    }

    /**
     * This will get an attribute from a given ManagedObject. If the attribute
     * value cannot be retrieved, a string indicating the object or attribute
     * could not be found is returned.
     */
    public static String guaranteedGetAttribute(ManagedObject mo, String attributeName, String delimiter) throws SmApiException {
        // A missing object or attribute definition returns a "???message???" string instead of
        // throwing. A null attribute name or delimiter is treated as empty.
        if (mo == null) {
            String message = Localizer.getInstance().getLocalizedString("global.email.objectnotfound");
            return "???" + message + "???";
        }
        if (attributeName == null) {
            attributeName = "";
        }

        if (delimiter == null) {
            delimiter = "";
        }

        ImsManagedObjectAttrDefinition moad = null;
        // Now, we need to see if we expect this attribute to be multivalued
        try {
            ManagedObjectProvider mop = mo.getImsEnvironment().getManagedObjectProvider(mo.getObjectType());

            ImsManagedObjectDefinition mod = mop.getManagedObjectDefinition();

            // Lookup failures leave moad null and take the same path as an unknown attribute.
            moad = mod.findAttributeDefinition(attributeName);
        } catch (SmApiException e) {
            // An exception is treated the same as NULL when trying to get the
            // ATTR. Null instructs the
            // following block to return a string indicating the
            // attribute could not be found.
            // The only thing to do here is to make sure the exception doesn't
            // propogate up.
        }

        if (moad == null) {
            String message = Localizer.getInstance().getFormattedString("global.email.attributenotfound", new String[] { attributeName });
            return "???" + message + "???";
        }

        // Loads the attribute read-only only when it is not yet on the object, so the reads below
        // can find it.
        if (mo.containsAttribute(attributeName) == false) {
            AttributeRightsCollection arc = new AttributeRightsCollection();

            arc.addEntry(new AttributeRight(attributeName, PermissionType.READONLY));

            mo.addAttributes(arc);
        }

        Vector values = null;
        // Multi-valued attributes are joined with the delimiter. A single value is wrapped in a
        // one-element vector so the same loop handles both. Example: "a","b" with ", " gives "a,
        // b".
        if (moad.isMultiValued()) {
            values = mo.getAttributeMultiValue(attributeName);
        } else {
            values = new Vector(1);

            values.add(mo.getAttribute(attributeName));
        }

        StringBuffer output = new StringBuffer();

        Iterator i = values.iterator();

        while (i.hasNext()) {
            output.append((String) i.next());

            if (i.hasNext()) {
                output.append(delimiter);
            }
        }

        return output.toString();
    }

    /**
     * Example: {"a","b","c"} with "-" gives "a-b-c". An empty array gives ""; a null array throws.
     */
    public static String join(String[] array, String delimitter) {
        StringBuffer output = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                output.append(delimitter);
            }

            output.append(array[i]);
        }

        return output.toString();
    }

    /**
     * Regex metacharacters escaped by globMatch; '*' and '?' are not listed because they are
     * translated instead.
     */
    private static String reservedChars = new String(new char[] { '\\', '[', '^', ']', '&', '-', '{', '}', '$', '+', ':', '=', '<', '>', '!', '|', '.', '(', ')' });

    /**
     * This method performs wildcard glob matching on Java string expressions.
     * Reserved regex characters in the filter are escaped, '*' matches any
     * sequence and '?' matches any single character.
     */
    public static boolean globMatch(String filter, String value) {

        // A null filter or exactly "*" matches before value is read, so the value may be null only
        // then. Example: "a*.txt" becomes "a.*\.txt" and matches "abc.txt".
        if (filter == null || filter.equals("*")) {
            return true;
        }

        StringBuffer regex = new StringBuffer();

        String trimFilter = filter.trim();

        for (int i = 0; i < trimFilter.length(); i++) {
            char curChar = trimFilter.charAt(i);

            // If the current character happens to be in the list of reserved
            // characters, just prepend
            // a \ so it wont be a reserved character.
            if (reservedChars.indexOf(curChar) > -1) {
                regex.append("\\" + curChar);
            } else {
                if (curChar == '*') {
                    regex.append(".*");
                } else if (curChar == '?') {
                    // Regex doesnt use a ? so replace with the equavalent.
                    regex.append('.');
                } else {
                    regex.append(curChar);
                }
            }
        }

        // The value is trimmed, and matches needs the whole string to match, not a substring.
        return value.trim().matches(regex.toString());
    }

    /**
     * This is a helper method to remove the key\value entries from the map,
     * where the value is not present in the given collection. When the given
     * values collection is null, the method will return immediately.
     * 
     * <p>
     * When the entries are removed from the given map, any extra data that was
     * associated with that mapping will simply not be preserved.
     * 
     * @param rawMap
     *            The map to perform the removal against.
     * @param values
     *            The collection that all returned values should be part of.
     * @throws IllegalArgumentException
     *             Is thrown when the given raw map is null.
     */
    public static void removeMissingEntries(Map rawMap, Collection values) {
        // Keeps only entries whose value is in the collection, compared with equals. A null
        // collection leaves the map untouched. The map must support removal.
        if (rawMap == null) {
            throw new IllegalArgumentException();
        }

        if (values == null) {
            return;
        }

        // Removing through the iterator avoids the ConcurrentModificationException a direct map
        // removal would raise.
        Iterator i = rawMap.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();

            // If the value is in the set, skip this mapping.
            if (values.contains(entry.getValue())) {
                continue;
            }

            // If the value wasn't in the given value collection, then
            // remove the mapping from the map.
            i.remove();
        }
    }

    /**
     * This will return a file path from the specified URL. If the URL cannot be
     * converted to a file path, then this method may return null.
     * 
     * Note: Use appropriate name, since this method does not return File
     * Object!
     * 
     * @param resourceURL
     *            The URL to get file path for.
     * @return The corresponding file path as a String
     */
    public static String getResourceFilePath(URL resourceURL) {
        // Percent escapes are decoded as UTF-8. Example: "/a%20b" gives "/a b". URLDecoder also
        // turns "+" into a space. A null URL gives null.
        String filePath = null;

        if (resourceURL != null) {

            try {
                File fileObj = new File(URLDecoder.decode(resourceURL.getFile(), "UTF-8"));
                filePath = fileObj.getPath();
            } catch (UnsupportedEncodingException uee) {
                TheContainer.logWarningMessage(uee.getMessage());

            } catch (IllegalArgumentException e) {
                TheContainer.logWarningMessage(e.getMessage());
            }

            // if couldn't get from File Object
            if (filePath == null) {
                // If decoding failed, the raw, undecoded URL path is returned.
                filePath = resourceURL.getPath();
            }
        }

        return filePath;
    }
    
    /**
     * This helper method will return status info about
     * Ims RDBMS environment based on db schema sequences configured or not. 
     * @return boolean true if sequences are enabled, false otherwise
     */
    public static boolean isSequenceEnabled(){
    	// Any failure is logged and reported as false.
    	boolean isSequenceEnabled = false;
		try { 
			isSequenceEnabled = SetupDatabase.isSequenceEnable();
		} catch (Exception e) {
			TheContainer.logWarningMessage(e.getMessage());
		}
         return isSequenceEnabled;
	    }
      
    /**
     * Checks a specified property for a value in an environment.  Looks up the environment by its OID
     * and then uses the isPropertySet method that accepts an ims environment.
     * @param propName Name of the property to check
     * @param propValue Value of the property to check
     * @param envOID Environment to check for property setting
     * @return true if propName is set to propValue, false otherwise 
     */
    public static boolean isPropertySet( String propName,
                                         String propValue,
                                         String envOID )
    {
        // Any failure, including an unknown environment OID, gives false.
        try
        {
            ImsEnvironment imsEnvironment = InternalServiceAccessor.getImsEnvironment ( envOID );
            return isPropertySet ( propName, propValue, imsEnvironment );
        }
        catch ( Exception e )
        {
            return false; // if the above fails we must not have props set
        }
    }
    
    /**
     * This method checks a specified property for a value.  It retrieves the user defined
     * properties of the environment and compares the value of the property to propValue,
     * ignoring case.
     * @param propName Name of the property to check
     * @param propValue String value to check the props value against
     * @param imsEnvironment environment to check for this property setting
     * @return true if propName value is equal to propValue, false otherwise 
     */
    public static boolean isPropertySet( String propName,
                                         String propValue,
                                         ImsEnvironment imsEnvironment )
    {
        // Case is ignored. An absent property or a null propValue gives false.
        Hashtable userProperties = null;
        try
        {   
               userProperties = imsEnvironment.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
             }
        catch (Exception exp)
        {
            //Could not locate property definitions name so can't be sure it is set so return false
            return false;
        }
        
        String configuredValue = (String) userProperties.get ( propName );
        
        if ( configuredValue != null )
        {
            if ( configuredValue.equalsIgnoreCase ( propValue ) )
            {
                return true;
            }
        }

        // if configured value is null it is likely this setting does not exist in environment so return false
        return false;
    }

    /**
     * This method returns a property value for a specified property in a specified environment
     * @param propName Name of the property to check
     * @param envOID Environment to check for property setting
     * @return String value of the proprty in the specified environment, or null if the properties could not be read
     */
	public static String getPropertyValue(String propName, String envOID) {
		// Failures are swallowed. Null means the properties could not be read or the property is
		// absent. The value is returned as stored.
		Hashtable userProperties = null;

		try {
			ImsEnvironment imsEnvironment = InternalServiceAccessor
					.getImsEnvironment(envOID);
			userProperties = imsEnvironment.getEnvironmentSettingsProvider()
					.getEnvironmentUserDefinedPropertiesDefinition()
					.getUserProperties();
		} catch (Exception e) {
		}
		if (userProperties == null) {
			return null;
		}
		return (String) userProperties.get(propName);
	}
}
