/*
 * Returns the admin tasks a task session works on, through one of three paths. For a create task
 * whose client asks for a new one, a blank admin task is made. When subject keys are present, the
 * single task they name is loaded and copied if the client asks for a copy. Otherwise an admin
 * task query is built from the client's field filters plus default filters from the handler
 * configuration, and its results are returned. Each path returns a collection, so callers handle
 * one task and many tasks the same way.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.search.TaskObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class AdminTaskSearchHandler extends SearchHandlerBase {
    private static final long serialVersionUID = 7026000155560865393L;

    /**
     * Process the filter data into raw data and get search attributes that map to the filters.
     * @param filterData- Map of filter key- value pairs. The response to the search filters 
     *                    on the client.
     * @return List of admin tasks or 1 admin task that was either requested by filter or subject.
     * @throws Exception- IMSException, if the subject task can not be found or is set on a create without a copy
     */
    public Object search(HashMap filterData) throws Exception {
        TheContainer.logDebugMessage("Entering search for AdmintaskSearchHandler");
        Vector adminTasks = new Vector();
        AdminTask adminTask = null;

        // One provider serves the create, subject and query paths.
        AdminTaskProvider ap = InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment());

        if (_taskSession.getTask().getActionType() == ActionType.CREATE){
            String createNew = (String)filterData.get( "CreateNew");
            // "1" or "true" in any case counts as a request for a new task. The blank task gets
            // empty strings, the MODIFY action type and the NONE object type, and is returned
            // alone without looking at any other filters.
            if (("1".equals(createNew) || "true".equalsIgnoreCase(createNew))){
                TheContainer.logDebugMessage("AdmintaskSearchHandler: CREATECOPY is not set - creating one. ");
                 adminTask = ap.createAdminTask("", "", "", "", ActionType.MODIFY, ObjectType.NONE);
                adminTasks.add(adminTask);
                return adminTasks;
            }
        }

        // if subject is set then just return the value that matches the subject.
        if (TabHandlerHelper.containsSubjectKey(filterData)) {
            TheContainer.logDebugMessage("AdminTaskSearchHandler: Action is not create, but subject is set returning task");
            adminTask = getAdminTaskFromSubject(filterData);
            // With a copy requested, the result is a new copy of the subject task and the original
            // is not returned. On a create task with no copy, a 5100 error naming the task is
            // thrown. On any other action the subject task itself is returned.
            String createCopy = (String)filterData.get( "CreateCopy");
            if (("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy))){
                AdminTask newAdminTask = (AdminTask)adminTask.createCopyAsNew();
                adminTasks.add(newAdminTask);
            }
            else if (_taskSession.getTask().getActionType() == ActionType.CREATE){
                TheContainer.logErrorMessage("Subject is set on a create without a copy");
                IMSException imsEx = new IMSException();
                Object[] params =
                        {_taskSession.getTask().getFriendlyName()};
                imsEx.addUserMessage("5100", params);
                throw imsEx;
            }else adminTasks.add(adminTask);

            return adminTasks;
        }

        TheContainer.logDebugMessage("AdminTaskSearchHandler: The subject is not set ....  will be searching");
        TheContainer.logDebugMessage("The filter passed to AdminTaskSearchHandler is " + filterData);

        // build a task specific object query
        TaskObjectQuery  taskQuery= new TaskObjectQuery();
        // Attribute names allowed on the search screen; client filters on other attributes are
        // logged and skipped below.
        Set<String> searchAttributes =  getSearchAttributes();
        TheContainer.logDebugMessage("The SearchScreenAttributes for AdminTaskSearch are " + searchAttributes);

        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);

        // Entries whose action is "Field" name the attributes to filter on. The other raw entries
        // stay in rawFilterData for processRawDataFilter to draw on.
        Vector filters = rawFilterData.getDataByAction("Field");

        // Once any "Filter" key appears in the handler configuration, the search-screen check
        // below is skipped for every filter, including the client's own.
        boolean isDefaultFilterPresent=false;
        // add default filters found in the handler config
        PropertyDict pd= getContext().getConfig();
        Enumeration keys = pd.keys();
        // Taken before default filters are added, so default entries are indexed after the
        // client's entries.
        int filtersNum = filters.size();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Config keys must have the form Filter.<number>.<action>. A key lacking either dot,
            // or with a non-numeric middle part, makes substring or parseInt throw.
            if (key.startsWith("Filter")){
            	isDefaultFilterPresent=true;
                StringBuffer sb = new StringBuffer();
                sb.append(key);

                // For example, key "Filter.2.Field" with 3 client filters gives firstDot 7 and
                // secondDot 8, so operandNum is "2", the index is 3+2=5 and the action is "Field".
                int firstDot = key.indexOf(".",0)+1;
                int secondDot = key.lastIndexOf(".");
                String operandNum = sb.substring(firstDot,secondDot);
                RawData rd = new RawData();
                rd.setIndex(filtersNum+Integer.parseInt(operandNum));
                rd.setParamName("Filter");
                String action = sb.substring(secondDot+1,key.length());
                rd.setAction(action);
                rd.setValue(pd.getString(key));
                rawFilterData.add(rd);
                // The action is matched ignoring case. Only Field entries join the loop below;
                // other actions are only added to rawFilterData.
                if (action.equalsIgnoreCase("FIELD")){
                    filters.add(rd);
                }
            }            
        }

        for (int i=0; i<filters.size(); i++){
            RawData filter = (RawData)filters.elementAt(i);
            String attributeName = null;
            String value =  null;

            // Element 0 of the result is the attribute name and element 1 the value.
            Vector rawDataValues = processRawDataFilter(rawFilterData, filter);
            //no usable filter values - return an empty result
            if (rawDataValues == null){
                return new Vector();
            }
            attributeName = (String)rawDataValues.elementAt(0);
            value = (String)rawDataValues.elementAt(1);

            //Need to make sure the value is in the list for the search screen
            //determine the attribute and set the matching query field
            if (searchAttributes.contains(attributeName) || isDefaultFilterPresent){
            	
                // Attribute names are matched ignoring case, and several query fields accept two
                // spellings, such as Name or friendlyName. A name that matches none of them is
                // logged and has no effect on the query.
                if (attributeName.equalsIgnoreCase("Application"))
                    taskQuery.setApplication(value);
                else if (attributeName.equalsIgnoreCase("Category") || attributeName.equalsIgnoreCase("groupingCategory")) {
                    taskQuery.setCategory(value);
                }
                else if (attributeName.equalsIgnoreCase("Name") ||  attributeName.equalsIgnoreCase("friendlyName"))
                    taskQuery.setName(value);
                else if (attributeName.equalsIgnoreCase("Url"))
                    taskQuery.setURL(value);
                else if (attributeName.equalsIgnoreCase("ActionType"))
                    taskQuery.setActionType(ActionType.fromString(value));
                else if (attributeName.equalsIgnoreCase("PrimaryObjectType") || attributeName.equalsIgnoreCase("managedObjectType"))
                    taskQuery.setObjectType(ObjectType.fromString(value));
                else if (attributeName.equalsIgnoreCase("Tag") || attributeName.equalsIgnoreCase("tasktag"))
                    taskQuery.setTag(value);
                else if (attributeName.equalsIgnoreCase("Category2"))
                    taskQuery.setCategory2(value);
                else if (attributeName.equalsIgnoreCase("Category3"))
                    taskQuery.setCategory3(value);
                else if (attributeName.equalsIgnoreCase("automaticExecution") || attributeName.equalsIgnoreCase("autoexec"))
                    taskQuery.setAutomaticExecution(AdminTaskProfileTabHandler.convertBoolean(value));
                else if (attributeName.equalsIgnoreCase("Reserved1"))
                    taskQuery.setReserved1(value);
                else if (attributeName.equalsIgnoreCase("Reserved2"))
                    taskQuery.setReserved2(value);
                else if (attributeName.equalsIgnoreCase("Reserved3"))
                    taskQuery.setReserved3(value);
                else if (attributeName.equalsIgnoreCase("Reserved4"))
                    taskQuery.setReserved4(value);
                else if ( attributeName.equalsIgnoreCase("Reserved5")) 
                    taskQuery.setReserved5(value);
                else if ( attributeName.equalsIgnoreCase("Reserved6")) 
                    taskQuery.setReserved6(value);
                else if ( attributeName.equalsIgnoreCase("Reserved7")) 
                    taskQuery.setReserved7(value);
                else if ( attributeName.equalsIgnoreCase("Reserved8")) 
                    taskQuery.setReserved8(value);
                else if ( attributeName.equalsIgnoreCase("Reserved9")) 
                    taskQuery.setReserved9(value);
                else if ( attributeName.equalsIgnoreCase("Reserved10")) 
                    taskQuery.setReserved10(value);
                else if ( attributeName.equalsIgnoreCase("Description")) 
                    taskQuery.setDescription(value);
                else
                	TheContainer.logErrorMessage("Did not add filter to task query attribute: "+ attributeName);
            }else
                TheContainer.logErrorMessage("Fiter data "+ attributeName + "was not added to filter - it was on on the screen field");
        }
        TheContainer.logDebugMessage("TaskQuery is "+ taskQuery);
        //execute the task query
        return ap.searchAdminTasks(taskQuery);
    }

    /**
     * Finds the admin task named by keys starting with "Subject". It throws a 5101 error when
     * there are none, and a 5102 error carrying the key and its value when the lookup finds no
     * such object.
     */
    private AdminTask getAdminTaskFromSubject(HashMap filterData) throws Exception {
        AdminTask adminTask = null;
        String key="";
        try{
            if (!TabHandlerHelper.containsSubjectKey(filterData)) {
                IMSException imsEx = new IMSException();
                TheContainer.logErrorMessage("Copy Admin Task was requested, but subject data not specified");
                Object[] params = new Object[0];
                imsEx.addUserMessage("5101", params);
                throw imsEx;
            }

            Set keys = filterData.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                // The provider is fetched again for every map key, including keys that are not
                // subject keys.
                AdminTaskProvider ap = InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment());
                key = (String)iter.next();
                // Suffix order matters: "UniqueName" also ends with "Name", so it is tested first
                // and resolved as an identifier rather than by friendly name. When several subject
                // keys are present, the last one visited in the HashMap's unordered iteration sets
                // the result.
                if ( key.startsWith("Subject")) {
                    if (key.endsWith("UniqueName") || key.endsWith("OID"))
                        adminTask = ap.getAdminTask((String)filterData.get(key));
                    else if (key.endsWith("Tag"))
                        adminTask = ap.findByTag((String)filterData.get(key));
                    else if (key.endsWith("FriendlyName") || key.endsWith("Name"))
                        adminTask = ap.findAdminTask((String)filterData.get(key));
                }
            }
        } catch (NoSuchObjectException ex) {
            IMSException imsEx = new IMSException();
            // key still holds the entry whose lookup threw, so the message and parameters name the
            // failing key and value.
            TheContainer.logErrorMessage("Unable to copy admin task - admin task could not be found: key- " + key + " value " + (String)filterData.get(key));
            Object[] params = {key, (String)filterData.get(key)};
            imsEx.addUserMessage("5102", params);
            throw imsEx;
        }
        return adminTask;
    }
}
