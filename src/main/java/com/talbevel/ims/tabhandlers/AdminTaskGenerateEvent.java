/*
 * Base tab handler for creating and modifying admin tasks. It validates the task being edited and
 * checks that the administrator may run the current task. When it is the primary tab, it builds a
 * CreateAdminTaskEvent or ModifyAdminTaskEvent for the session. Sibling tab handlers are found by
 * exact class name in the session's handler list, and their pending tab, Blth and approval-policy
 * changes are copied into the event before it is enqueued. Problems found by the checks are
 * reported by adding error objects to the session rather than by throwing.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.CreateAdminTaskEvent;
import com.talbevel.ims.events.ModifyAdminTaskEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.Vector;

public class AdminTaskGenerateEvent extends ProfileTabHandlerBase{

    private static final long serialVersionUID = -7764050029488121395L;
    
    /**
     * These fully qualified names are compared with getClass().getName(), and only an exact match
     * counts, so a subclass of one of these handlers is not picked up by hasPendingChanges or
     * generateEvents.
     */
    public final static String ADMINTASKTABTABHANDLER      = "com.talbevel.ims.tabhandlers.AdminTaskTabTabHandler";
    public final static String ADMINTASKPROFILETABHANDLER  = "com.talbevel.ims.tabhandlers.AdminTaskProfileTabHandler";
    public final static String ADMINTASKEVENTTABHANDLER    = "com.talbevel.ims.tabhandlers.AdminTaskEventTabHandler";
    /**
     * Application values that validateApplicationSet writes onto the task.
     */
    public final static String WORKFLOW_APPLICATION        = "WORKFLOW";
    public final static String IMS_APPLICATION   = "IMS";
    public final static String SELF_MODIFY_APPLICATION   = "SELF_MODIFY";

    public AdminTaskGenerateEvent(){
        super();
    }

    /**
     * Method to call the various methods in turn for doing data validation.
     *
     * @throws Exception - thrown by runtime when unexpected things happen
     */
    public void dataValidate() throws Exception {
        // Errors are appended in this order: subject check first, then tag and name, then tag
        // uniqueness; validateApplicationSet adds no errors and only sets the task's application.
        validateSubjectSet();
        validateRequiredFieldsPresent();
        validateUniqueNames();
        validateApplicationSet();
    }

    /**
     * Method that invokes system providers for security validation.
     *
     * @throws Exception - thrown by runtime when unexpected things happen
     */
    public void securityValidate() throws Exception {
        // Failing the check does not throw: the denial is logged, and error 4015 is added with the
        // administrator's and the task's friendly names as parameters.
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());

        if (!sp.canAdminExecuteTask(_taskSession.getTSContext().getAdministrator(),_taskSession.getTSContext().getTask())) {
            com.talbevel.ims.TheContainer.logErrorMessage("Admin: " + _taskSession.getTSContext().toString() +
                     " does not have permission to execute task " + _taskSession.getTSContext().getTask().getFriendlyName());
            Object[] params = {_taskSession.getTSContext().getAdministrator().getFriendlyName(),
                               _taskSession.getTSContext().getTask().getFriendlyName()};


            _taskSession.addErrorObject(new com.talbevel.ims.task.TaskErrorObject("4015",
                                                                params,
                                                                "",
                                                       ProcessStep.SECURITYVALIDATE,
                                                       ErrorLevel.ERROR,
                                                       _tagName));
        }
    }

        /**
     * Determine if this tab has modified data.  An admin task tab has been
     * modified if any of its child sub tabs have been modified and/or marked for
     * removal.
     *
     * @return  True if this tab contains modified data and should be saved, false
     *          if this tab has not changed and saving it is a waste of time.
     */
    public boolean hasPendingChanges() {
        // If this is not the primary tab then is must be a sub tab and therefore does
        // not cause us to persist.
        if (_primaryTab) {
            // A change in this handler's own data is enough; otherwise the sibling tab and profile
            // handlers are asked whether they have queued removals or additions.
            if (super.hasPendingChanges()) return true;
            Vector tabHandlers = null;
            try {
                tabHandlers = _taskSession.getTabHandlers();
            } catch (Exception e) {
                com.talbevel.ims.TheContainer.logErrorThrowable("error getting tab handlers",e);
            }

            // If the handler list could not be read, the exception is logged above and tabHandlers
            // stays null, and the tab is then reported as changed so the save still happens.
            if(tabHandlers == null) return true;
            for (int i = 0; i < tabHandlers.size(); i++) {
                TabHandler handler = (TabHandler) tabHandlers.elementAt(i);
                if (handler.getClass().getName().equals(ADMINTASKTABTABHANDLER)) {
                    AdminTaskTabTabHandler tab = (AdminTaskTabTabHandler) handler;
                    if (!tab.getTabsToRemove().isEmpty() || !tab.getTabsToAdd().isEmpty()) {
                        return true;
                    }
                } else if (handler.getClass().getName().equals(ADMINTASKPROFILETABHANDLER)) {
                    AdminTaskProfileTabHandler tab = (AdminTaskProfileTabHandler) handler;
                    // For the profile tab only Blths queued for removal count; its approval policy
                    // lists are not checked here.
                    if(!tab.getBlthsToRemove().isEmpty()) {
                        return true;
                    }
                }
            }
        }

        // Non-primary instances always answer false, so only the primary tab decides whether the
        // task is persisted.
        return false;
    }

    public void generateEvents() throws Exception {
        // See if this is the primary tab that will generate an event or not
        if (_primaryTab) {  // This is the primary instance of this class
        com.talbevel.ims.TheContainer.logDebugMessage("Generating Event for Admin");
            // CREATE and MODIFY are separate equals checks, so any other action type enqueues no
            // event.
            if (((Object) _taskSession.getTask().getActionType()).equals(ActionType.MODIFY)) {
            com.talbevel.ims.TheContainer.logDebugMessage("Generating a modifyAdminTask event");
                ModifyAdminTaskEvent modifyAdminTaskEvent = new ModifyAdminTaskEvent(_taskSession,(AdminTask)_taskSession.getSubject());

                TabHandlerHelper.setTaskWorkflow(modifyAdminTaskEvent, this._configProperties);

                // Collect the tab and approval policy changes from the other tab handlers
                    Vector tabHandlers = _taskSession.getTabHandlers();
                    // Each sibling handler is matched by exact class name and its pending lists
                    // are copied onto the event; both the profile and the event tab handlers set
                    // the approval policies to modify and to delete.
                    for (int i = 0; i < tabHandlers.size(); i++) {
                        TabHandler handler = (TabHandler) tabHandlers.elementAt(i);
                        if (handler.getClass().getName().equals(ADMINTASKTABTABHANDLER)) {
                            AdminTaskTabTabHandler tab = (AdminTaskTabTabHandler) handler;
                            modifyAdminTaskEvent.setTabsToDelete(tab.getTabsToRemove());
                            modifyAdminTaskEvent.setCreatedTabs(tab.getTabsToAdd());
                        } else if (handler.getClass().getName().equals(ADMINTASKPROFILETABHANDLER)) {
                            AdminTaskProfileTabHandler tab = (AdminTaskProfileTabHandler) handler;
                            modifyAdminTaskEvent.setBlthsToDelete(tab.getBlthsToRemove());
                            modifyAdminTaskEvent.setApprovalPoliciesToModify(tab.getApprovalPoliciesToPersist());
                            modifyAdminTaskEvent.setApprovalPoliciesToDelete(tab.getApprovalPoliciesToDelete());
                        } else if (handler.getClass().getName().equals(ADMINTASKEVENTTABHANDLER)) {
                            AdminTaskEventTabHandler tab = (AdminTaskEventTabHandler) handler;
                            modifyAdminTaskEvent.setApprovalPoliciesToModify(tab.getApprovalPoliciesToPersist());
                            modifyAdminTaskEvent.setApprovalPoliciesToDelete(tab.getApprovalPoliciesToDelete());
                        }
                    } // for

                // The event is enqueued as the primary event only after every handler's changes
                // have been copied in.
                _taskSession.enqueuePrimaryEvent(modifyAdminTaskEvent);
            }
            if (((Object) _taskSession.getTask().getActionType()).equals(ActionType.CREATE)) {
            com.talbevel.ims.TheContainer.logDebugMessage("Generating a CreateAdminTask event");
                CreateAdminTaskEvent createAdminTaskEvent = new CreateAdminTaskEvent(_taskSession,(AdminTask)_taskSession.getSubject());

                TabHandlerHelper.setTaskWorkflow(createAdminTaskEvent, this._configProperties);

                // Collect the tab and approval policy changes from the other tab handlers
                    Vector tabHandlers = _taskSession.getTabHandlers();
                    // For a create, queued tab removals and additions are copied as for a modify,
                    // and approval policies come from the event or profile tab handler as policies
                    // to create.
                    for (int i = 0; i < tabHandlers.size(); i++) {
                        TabHandler handler = (TabHandler) tabHandlers.elementAt(i);
                        if (handler.getClass().getName().equals(ADMINTASKTABTABHANDLER)) {
                            AdminTaskTabTabHandler tab = (AdminTaskTabTabHandler) handler;
                            createAdminTaskEvent.setTabsToDelete(tab.getTabsToRemove());
                            createAdminTaskEvent.setCreatedTabs(tab.getTabsToAdd());
                        } else if (handler.getClass().getName().equals(ADMINTASKEVENTTABHANDLER) || handler.getClass().getName().equals(ADMINTASKPROFILETABHANDLER)) {
                            AdminTaskEventTabHandler tab = (AdminTaskEventTabHandler) handler;
                            createAdminTaskEvent.setApprovalPoliciesToCreate(tab.getApprovalPoliciesToPersist());
                        }
                    } // for

                _taskSession.enqueuePrimaryEvent(createAdminTaskEvent);
            }
        }
    }


        /* Used to ensure that a valid subject binding has been set up on the task */
    protected void validateSubjectSet() throws Exception {
        // See if there is a subject set for this task or not
            try {
                // Only whether getSubject throws matters here; its result is discarded.
                _taskSession.getSubject();
            }
            catch (Exception ex) {
                // Error 4019 carries the friendly name of the session's task, not of the subject,
                // because no subject could be read.
                Object[] param = {_taskSession.getTSContext().getTask().getFriendlyName()};
                com.talbevel.ims.task.TaskErrorObject taskError = new com.talbevel.ims.task.TaskErrorObject("4019",
                                                                                        param,
                                                                                        "",
                                                                                ProcessStep.DATAVALIDATE,
                                                                                ErrorLevel.ERROR,
                                                                                _tagName);
                _taskSession.addErrorObject(taskError);
            }
    }

    protected void validateRequiredFieldsPresent() throws Exception {
        Task task = (Task)_taskSession.getSubject();

        // An empty tag gives error 4094 and skips the format check, so it yields one error, not
        // two; a non-empty tag that fails ManagedObjectUtil.validateTag gives 4126.
        if (task.getTaskTag().equals("")) {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4094",param,"",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
            _taskSession.addErrorObject(taskError);
        } else if (!ManagedObjectUtil.validateTag(task.getTaskTag())) {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4126",param,"",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
            _taskSession.addErrorObject(taskError);
        }

        // The friendly name is checked whatever the tag result, so a task with an empty tag and an
        // empty name gets both 4094 and 4095.
        if (task.getFriendlyName().equals("")) {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4095",param,"",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
            _taskSession.addErrorObject(taskError);
        }

    }

    protected void validateUniqueNames() throws Exception {
    //See if this name is unique or not
        AdminTask subject = (AdminTask) _taskSession.getTSContext().getSubject();
        // Uniqueness is checked only when creating; a modify, or any other action type, skips the
        // lookup.
        if (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE) {
            AdminTask adminTaskByTag=null;
            AdminTaskProvider ap = InternalServiceAccessor.getAdminTaskProvider(
                                        _taskSession.getIMSEnvironment());
            try{
                    adminTaskByTag= ap.findByTag(subject.getTaskTag());
            }catch(com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException nso){}
            // A NoSuchObjectException from the lookup is ignored and leaves adminTaskByTag null,
            // meaning the tag is free; any task found with the same tag adds error 4020 with the
            // tag as its parameter.
            if (adminTaskByTag!=null) {

                    Object[] param = {subject.getTaskTag()};
                    TaskErrorObject taskError = new TaskErrorObject("4020",param,"",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
                    _taskSession.addErrorObject(taskError);
            }
        }
    }

    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext)
                                         throws Exception {
             Vector results = new Vector();
             // Lists event class names by action type: CREATE gives [CreateAdminTaskEvent], MODIFY
             // gives [ModifyAdminTaskEvent], and any other type gives an empty Vector.
             if(mdcontext.getTask().getActionType()== ActionType.CREATE)
                    results.add("CreateAdminTaskEvent");
             if(mdcontext.getTask().getActionType()== ActionType.MODIFY)
                    results.add("ModifyAdminTaskEvent");
             return results;
     }

    protected void validateApplicationSet() throws Exception {
        Task task = (Task)_taskSession.getSubject();
        // Overwrites any application already on the task each time validation runs; any action
        // type for which isApproval is true gets WORKFLOW, since it is tested before the
        // self-service types.
        if (task.getActionType().isApproval()) {
            // BY DEFAULT SET WORKFLOW APP FOR APPROVALS/NOTIFICATIONS
            task.setApplication(WORKFLOW_APPLICATION);
        } else if ((task.getActionType() == ActionType.SELFCREATE) || (task.getActionType() == ActionType.SELFMODIFY) || (task.getActionType() == ActionType.SELFVIEW)){
            // BY DEFAULT SET SELF MODIFY APP FOR SELF SERVICE TASKS
            task.setApplication(SELF_MODIFY_APPLICATION);
        } else {
            // BY DEFAULT SET APP TO IMS/GENERAL FOR ALL TASKS
            task.setApplication(IMS_APPLICATION);
        }
    }

}
