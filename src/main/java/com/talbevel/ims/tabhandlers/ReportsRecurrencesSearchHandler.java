/*
 * Searches report objects in one of two modes chosen by setSearchMode: instance mode hands the
 * search to StandardSearchHandler, while recurrence mode builds its own scope rule. In recurrence
 * mode the submitted field/value pairs are ORed into a GenericAttributeFilter. An INSTANCE_STATUS
 * "Recurring*" match is then ANDed on, and, unless the task's Config says ReportsOfAllUsers, a
 * USER_ID match on the current administrator. Matches are fetched with extra report attributes and
 * converted to logical attributes through the task session. The recurrence lists and
 * getUserFriendlyName are plain holders and lookups that callers use alongside search.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ReportsRecurrencesSearchHandler
    extends StandardSearchHandler
{
    // ------------------------------------------------------------------------
    // Instance variables

    private List _recurrenceMgdObjects;
    private List _recurrenceEntries;

    /**
     * Mode values compared against _searchMode in search; they are public and not final.
     */
    public static int GET_REPORT_RECURRENCES = 1;
    public static int GET_REPORT_INSTANCES = 2;

    private static final String RPT_DESCRIPTION = "RPT_DESCRIPTION";

    /**
     * Defaults to 0, which matches neither mode, so search returns an empty Vector until
     * setSearchMode is called with 1 or 2.
     */
    private int _searchMode;

    // ------------------------------------------------------------------------
    // Methods overridden from StandardSearchHandler

    public Object search(HashMap filterData)
        throws Exception
    {
        Vector mosFound = new Vector();
        if (_searchMode == GET_REPORT_INSTANCES) {
            return super.search(filterData);
        }

        else if (_searchMode == GET_REPORT_RECURRENCES) {
            ScopeMatchConstraint constraint = buildScopeRuleFilter(filterData);
            // A null filter means some field or value was blank and an error object was already
            // added to the task session, so the empty result is returned instead of searching.
            if (constraint == null) {
                return mosFound;
            }

            // check for default DO
            GenericAttributeFilter gFilter = (GenericAttributeFilter)constraint;
            gFilter = applyDefaultDOFilter(gFilter, GenericAttributeFilter.class, getObjectType());

            // set the contraint for scope rule
            if ((constraint instanceof GenericAttributeFilter) || (gFilter != null)) {
                constraint = gFilter;
            }

            ScopeRule filter = new ScopeRule(constraint, null, getObjectType());

            /*
             * Find the matching objects and convert them to logical attributes.
             */
            ManagedObjectProvider mop = getManagedObjectProvider();
            // Adds rights for the report attributes so each found object carries them;
            // RPT_INSTANCE_ID and REPORT_ID are read-only, the rest read-write.
            AttributeRightsCollection arc = getAttributeRightsCollection();
            AttributeRight right = new AttributeRight("RPT_INSTANCE_ID", PermissionType.READONLY);
            arc.addEntry(right);
            right = new AttributeRight("INSTANCE_STATUS", PermissionType.READWRITE);
            arc.addEntry(right);
            right = new AttributeRight("REPORT_ID", PermissionType.READONLY);
            arc.addEntry(right);
            right = new AttributeRight("RPT_INSTANCE_CREATION_TIME", PermissionType.READWRITE);
            arc.addEntry(right);
            right = new AttributeRight("%FRIENDLY_NAME%", PermissionType.READWRITE);
            arc.addEntry(right);
            right = new AttributeRight(RPT_DESCRIPTION, PermissionType.READWRITE);
            arc.addEntry(right);
            mosFound = mop.findManagedObjects(filter, arc);
            TheContainer.logDebugMessage("StandardSearchHandler: findInScope - number of managed objects returned is "
                + mosFound.size());
            LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
            // Rewrites the found objects' physical attribute names to the logical names defined
            // for this task session.
            laSvc.convertPhysicalToLogical(mosFound, _taskSession);
        }
        return mosFound;
    }

    // ------------------------------------------------------------------------
    // Methods

    /**
     * Get the managed object provider for the object type of this search.
     * 
     * @return The ManagedObjectProvider associated to this type of search.
     */
    public ManagedObjectProvider getManagedObjectProvider()
        throws SmApiException
    {
        return getContext().getImsEnvironment().getManagedObjectProvider(getObjectType());
    }

    /**
     * Get the object type for this search.
     * 
     * @return The object type associated with the current screen.
     */
    public ObjectType getObjectType()
        throws SmApiException
    {
        return getContext().getScreen().getAssociatedObjectType();
    }

    /**
     * Get the list of recurrence managed objects.
     * 
     * @return A list of recurrence managed objects.
     */
    public List getRecurrenceMgdObjects()
    {
        return _recurrenceMgdObjects;
    }

    /**
     * Set the list of recurrence managed objects.
     * 
     * @param objects a list of recurrence managed objects.
     */
    public void setRecurrenceMgdObjects(List objects)
    {
        _recurrenceMgdObjects = objects;

    }

    /**
     * This method builds the ScopeRule filter for a recurrence search
     * 
     * @param filterData A HashMap containing all search data submitted from the
     * Web screen.
     * @return The filter, or null if a search field had no value.
     */
    private ScopeMatchConstraint buildScopeRuleFilter(HashMap filterData)
        throws Exception
    {
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        GenericAttributeFilter doFilter = buildRecurrenceFilter(rawFilterData);
        if (doFilter == null) {
            return null;
        }

        // Get only recurrences
        AttributeExpression expression = new AttributeExpression("INSTANCE_STATUS", OperatorType.CONTAINS, "Recurring*");
        doFilter.addExpression(ConjunctionType.AND, expression);

        PropertyDict dict = _taskSession.getTask().getLinkedDataDict("Config");
        boolean allUsers = false;
        // A missing ReportsOfAllUsers key is treated as false, so by default only the
        // administrator's own recurrences are returned.
        try {
            allUsers = dict.getBoolean("ReportsOfAllUsers");
        } catch (AttributeNotPresentException npe) {
            allUsers = false;
        }
        if (!allUsers) {
            User user = _taskSession.getAdministrator();
            String userid = user.getUniqueName();
            // Matches USER_ID against the administrator's unique name, not the friendly name.
            expression = new AttributeExpression("USER_ID", OperatorType.EQUALS, userid);
            doFilter.addExpression(ConjunctionType.AND, expression);
        }

        return doFilter;
    }

    /**
     * Builds a filter that ORs together the field/value pairs of the search
     * data.
     * 
     * @param rawFilterData the submitted search data.
     * @return The filter, or null if a field or its value is empty; in that
     * case an error object is added to the task session.
     */
    private GenericAttributeFilter buildRecurrenceFilter(RawDataCollection rawFilterData)
        throws Exception
    {
        GenericAttributeFilter doFilter = new GenericAttributeFilter(getObjectType());

        // Each "Field" entry names an attribute; its value is the "Value" entry with the same
        // index.
        Vector filters = rawFilterData.getDataByAction("Field");
        for (int i = 0; i < filters.size(); i++) {
            RawData filter = (RawData)filters.get(i);
            String attributeName = filter.getValue();
            OperatorType opType = OperatorType.EQUALS;

            RawData filterValue = rawFilterData.getIndexActionData(filter.getIndex(), "Value");
            String value = filterValue.getValue();

            // Any blank pair aborts the whole filter rather than skipping that pair; the error
            // 4065 carries the attribute name and is tagged with the DATAVALIDATE step.
            if (UtilMethods.empty(value) || UtilMethods.empty(attributeName)) {
                TheContainer.logErrorMessage("Unable to add filter to user search - value not specified");

                IMSException imsEx = new IMSException();
                Object[] params = new Object[] {
                    attributeName
                };
                imsEx.addUserMessage("4065", params);
                TaskErrorObject taskError = new TaskErrorObject("4065", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, "Reports Recurrence Schedule");
                _taskSession.addErrorObject(taskError);
                return null;
            } else {
                AttributeExpression expression = new AttributeExpression(attributeName, opType, value);
                // The first expression has no conjunction and later ones are ORed, so fields
                // REPORT_ID=a and REPORT_ID=b give REPORT_ID=a OR REPORT_ID=b; with no Field
                // entries the filter has no expressions from this loop.
                if (i == 0) {
                    doFilter.addExpression(null, expression);
                } else {
                    doFilter.addExpression(ConjunctionType.OR, expression);
                }
            }
        }
        return doFilter;
    }

    public List getRecurrenceEntries()
    {
        return _recurrenceEntries;
    }

    public void setRecurrenceEntries(List entries)
    {
        _recurrenceEntries = entries;

    }

    public void setSearchMode(int searchMode)
    {
        _searchMode = searchMode;

    }

    /**
     * Fetches the user with only %USER_ID% requested and returns the friendly name, or the given
     * id unchanged when the provider returns null.
     */
    public String getUserFriendlyName(String userid)
        throws Exception, SmApiException
    {
        AttributeRight attr = new AttributeRight("%USER_ID%", PermissionType.READONLY);
        AttributeRightsCollection attrCollection = new AttributeRightsCollection();
        attrCollection.addEntry(attr);
        UserProvider userProvider = getContext().getUserProvider();
        User user = userProvider.getManagedObject(userid, attrCollection);
        if (user != null) { return user.getFriendlyName(); }
        return userid;
    }
}
