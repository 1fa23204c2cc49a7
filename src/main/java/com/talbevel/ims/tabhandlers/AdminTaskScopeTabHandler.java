/*
 * Serves the scope page of an admin task. It checks that the task's primary search screen fits the
 * task's object type, checks that the administrator may execute the task, copies the client's
 * scope values onto the admin task, and builds the map sent back to the client. initialize must
 * run before updateRawData, because it stores the session subject in _task, which updateRawData
 * writes to. Problems are reported as error objects on the shared task session, not thrown, so
 * validation goes on after a failed check.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenDefinition;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

/* AdminTaskScopeTabHandler - handles the Scope page
 */

public class AdminTaskScopeTabHandler extends AdminTaskGenerateEvent {
    private static final long serialVersionUID = -1466791232853935073L;
    /**
     * Session subject cast to AdminTask by initialize; null until then, so updateRawData fails if
     * it is called first.
     */
    protected AdminTask _task = null;
    protected PropertyDict _properties = null;

    /**
     * Map keys shared by updateRawData, which reads them from client data, and getRawData, which
     * writes them back, so both sides must use the same names.
     */
    public static final String SEARCHSCREEN = "SearchScreen";
    public static final String CHECKSCOPEONMODIFY = "CheckScopeOnModify";
    public static final String SEARCHSCREENCONFIGURATION = "SearchScreenConfiguration";
    /**
     * Initializes the handler with the given context and keeps the admin task that is the
     * subject of the task session.
     *
     * @param context The context to initialize.
     * @throws Exception if the initialization fails.
     * @see TabHandlerContext
     */
    public void initialize(TabHandlerContext context) throws Exception {
        super.initialize(context);
        _task = (AdminTask) _taskSession.getSubject();
    }


    /**
     * Applies at most one of three rules, chosen by whether a primary search screen is set. A set
     * screen must match the primary object type. With no screen, a report-instance task is an
     * error. Any other visible task is an error unless its object type is NONE or UNKNOWN or its
     * action type is self-subject, create or approval.
     */
    public void dataValidate() throws Exception {
        Task task = (Task) _taskSession.getSubject();
        Screen screen = null;
        try{
            // A missing screen raises NoSuchObjectException here; it is treated the same as an
            // unset screen.
            screen = task.getPrimarySearchScreen();
        }
        catch (NoSuchObjectException nsoe){
            screen = null;
        }

        if (screen != null){
            // Object types are compared by reference, so the screen's associated type must be the
            // same instance the task returns.
            if ( screen.getAssociatedObjectType() != task.getPrimaryObjectType() ) {
                Object[] params = {screen.getTag(),task.getFriendlyName()};
                _taskSession.addErrorObject(
                        new TaskErrorObject("4024", params, "",
                               ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName) );
            }
        }
        else if (task.getPrimaryObjectType().getMarshallingCode() == ObjectType.REPORT_INSTANCE.getMarshallingCode() && screen == null){
            // The 4025 error is added only when the session holds no errors yet, so it does not
            // pile on top of errors already reported.
            if (_taskSession.getErrorObjects().getErrors().isEmpty()) {
                Object[] params = {task.getFriendlyName()};
                TaskErrorObject taskError = new TaskErrorObject("4025",params,"",
                        ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
                _taskSession.addErrorObject(taskError);
            }
        }
        else if (screen == null && ! task.isHidden()){
            ObjectType subjectType = task.getPrimaryObjectType();
            if (subjectType != ObjectType.NONE && subjectType != ObjectType.UNKNOWN){
                ActionType actionType = task.getActionType();
                // For example, a visible MODIFY task on a real object type with no screen gets a
                // 4025 error; a CREATE task on that type does not.
                if (!actionType.isSelfSubject() && !actionType.isCreate() && !actionType.isApproval() ){
                    Object[] params = {task.getFriendlyName()};
                    _taskSession.addErrorObject(
                            new TaskErrorObject("4025", params, "",
                                   ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName) );
                }
            }
        }
    }
    
    /**
     * Checks whether the administrator has permission to execute the task. If not, an error object
     * is added to the session.
     *
     * @throws Exception if a call to the security provider fails.
     * @see TaskProcessSession#addErrorObject
     */

    public void securityValidate()throws Exception {
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        if (!sp.canAdminExecuteTask(_taskSession.getTSContext().getAdministrator(),
                                    _taskSession.getTSContext().getTask())) {

            TheContainer.logErrorMessage("Admin: " + _taskSession.getTSContext() +
                                         " does not have permission to execute task " +
                                         _taskSession.getTSContext().getTask().getFriendlyName());
            // Message parameters are the administrator's friendly name and then the task's
            // friendly name.
            Object[] params = {_taskSession.getTSContext().getAdministrator().getFriendlyName(),
                               _taskSession.getTSContext().getTask().getFriendlyName()};
            _taskSession.addErrorObject(
                    new TaskErrorObject("4015", params, "",
                           ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName) );
        }
    }

     /**
     * Pushes the scope data from the client onto the AdminTask: the "check scope on modify" flag
     * and the primary search screen. An unknown search screen tag adds an error object to the session.
     *
     * @param filterData- The client UI data to update.
     * @throws com.talbevel.ims.exception.TabNotFoundException
     * @throws com.talbevel.ims.exception.TabDataNotFoundException
     * @throws com.talbevel.ims.exception.DataNotFoundException
     * @throws Exception
     */
    public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception {

        RawData rawData;
        RawDataCollection data = TabHandlerHelper.buildRawDataCollection(filterData);
        // Only the first value for the key is used. "1" or "true" in any case sets the flag, any
        // other value clears it, and a missing key leaves the flag as it was.
        Vector results = data.getDataByParamName(CHECKSCOPEONMODIFY);
        if (results.size() != 0) {
            rawData = (RawData) results.elementAt(0);
            if (rawData.getValue().equalsIgnoreCase("1")||rawData.getValue().equalsIgnoreCase("True")) {
                _task.setCheckScopeOnModify(true);
            } else
                _task.setCheckScopeOnModify(false);
        }
        results = data.getDataByParamName(SEARCHSCREEN);
        if (results.size() != 0) {
            rawData = (RawData) results.elementAt(0);
            Screen screen = null;
            ScreenProvider sp = InternalServiceAccessor.getScreenProvider(_taskSession.getIMSEnvironment());
            
            // Any exception from the provider, not just a missing tag, is treated as an unknown
            // screen.
            try{
                screen = sp.getScreenByTag(rawData.getValue());
            }
            catch(Exception ex){
                screen = null;
            }

            if (screen != null)
                _task.setPrimarySearchScreen(screen);
            else {
                // The task keeps its previous search screen. The rejected tag is the message
                // parameter, and the error is filed under the DATAVALIDATE step even though it is
                // raised during the update.
                Object[] param = {rawData.getValue()};
                _taskSession.addErrorObject(new TaskErrorObject("4023", param, "",
                                                                ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }
    }

    public HashMap getRawData() throws Exception {
        HashMap data=new HashMap();

        // Reads the subject from the task session context rather than from _task.
        AdminTask task = (AdminTask)_taskSession.getTSContext().getSubject();
        if (task.getPrimarySearchScreen() !=null) {
            Screen screen=task.getPrimarySearchScreen();
            data.put(SEARCHSCREEN, screen.getTag());

            // getScreenDefinition is assumed to return non-null once a screen is set.
            ScreenDefinition screenDefinition = screen.getScreenDefinition();
            // A screen definition without a configuration page sends no configuration.
            if (screenDefinition.getConfigClassname() != null) {
            // The config page class is loaded through the console class loader. A failure to load
            // it, instantiate it or invoke its method propagates to the caller, because only
            // NoSuchMethodException is caught below.
            Class configPageClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(screenDefinition.getConfigClassname());
            Method getConfigurationsString;   
                
            // Use getConfigurationsString if the config page class provides it.
            try {
                Object configPageObj = configPageClass.newInstance();
                // Looked up by reflection as a public method taking one Screen; its result is
                // stored unchanged as the configuration value.
                getConfigurationsString = configPageClass.getMethod("getConfigurationsString",
                     new Class[] { Screen.class });
                
                // Arguments to pass to the getConfigurationsString method. ie. Screen.
                Object omArgs[] = new Object[]{screen};
                Object configData = getConfigurationsString.invoke(configPageObj, omArgs);
                  
                // A null result leaves the configuration key out of the map entirely.
                if (configData !=  null) {
                    data.put(SEARCHSCREENCONFIGURATION, configData);
                }
            }
            // If not, no configuration is sent.
            catch(NoSuchMethodException nsme) {}
            }

        }

        // Encoded as "1" or "0", which updateRawData accepts on the way back.
        if (task.checkScopeOnModify())
            data.put(CHECKSCOPEONMODIFY, "1");
        else
            data.put(CHECKSCOPEONMODIFY, "0");

        return data;
    }

}
