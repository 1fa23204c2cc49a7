/*
 * Handles the profile tab of group tasks. During data validation it checks a changed
 * dynamic-membership query as an LDAP URL. During event generation, on the primary tab only, it
 * queues a create or modify event for the subject group or audits a view when nothing effective
 * changed. Errors are recorded on the task session as TaskErrorObjects instead of being thrown.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.CreateGroupEvent;
import com.talbevel.ims.events.ModifyGroupEvent;
import com.talbevel.ims.events.ViewGroupEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsimpl.directory.jndi.JNDIDirectoryProvider;

import java.util.Vector;

public class GroupProfileTabHandler extends ProfileTabHandlerBase {

    private static final long serialVersionUID = -8341042114459409746L;

    public void dataValidate() throws Exception {
        // Base profile validation runs first. The query check below applies only when the
        // attribute exists, has changed, and is not empty.
        super.dataValidate();
        Group group = (Group) _taskSession.getSubject();
        if (group.containsAttribute("%DYNAMIC_GROUP_MEMBERSHIP%") &&
                group.hasAttributeChanged("%DYNAMIC_GROUP_MEMBERSHIP%")) {
            String dynamicQuery = group.getAttribute("%DYNAMIC_GROUP_MEMBERSHIP%");

            if (!StringUtil.isEmpty(dynamicQuery)) {
                try {
                    JNDIDirectoryProvider.validateLdapUrl(dynamicQuery);
                } catch (Exception e) {
                    Object[] param = null;
                    TaskErrorObject taskError = new TaskErrorObject("3014", param, "",
                            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);
                }

            }
        }
    }


    /**
     * Only the primary tab produces events. On MODIFY, the current and original values of each
     * non-logical attribute are compared: any difference queues a ModifyGroupEvent, and otherwise
     * a ViewGroupEvent is only audited. On CREATE, a null parent organization records error 4089
     * and no event is queued.
     */
    public void generateEvents() throws Exception {

        Group group = (Group) _taskSession.getSubject();
        if (_primaryTab) {
            TheContainer.logDebugMessage("Generating Event for Admin");
            if (_taskSession.getTask().getActionType() == ActionType.MODIFY) {

                Vector attributes = _taskSession.getSubject().enumerateAttributes();
                boolean generateModifyEvent = false;
                for (int i = 0; i < attributes.size(); i++) {
                    String attr = (String) attributes.elementAt(i);
                    // Logical attributes are excluded from the comparison, so a task that changes
                    // only logical attributes is audited as a view.
                    if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(attr)) {
                        if (!(_taskSession.getSubject().getAttribute(attr).equals(
                                _taskSession.getSubject().getOriginalAttribute(attr)))) {
                            generateModifyEvent = true;
                        }
                    }
                }
                if (generateModifyEvent) {
                    TheContainer.logDebugMessage("Generating a group event");
                    ModifyGroupEvent modifyGroupEvent = new ModifyGroupEvent(_taskSession, group, group.getOrg(null));
                    TabHandlerHelper.setTaskWorkflow(modifyGroupEvent,_configProperties);
                    _taskSession.enqueuePrimaryEvent(modifyGroupEvent);
                } else {
                    TheContainer.logDebugMessage("Generating a user event");
                    ViewGroupEvent viewGroupEvent = new ViewGroupEvent(_taskSession, group, group.getOrg(null));
                    _taskSession.auditEvent(viewGroupEvent);
                }
            }

            if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
                // The parent organization is resolved from the group, session and tab config. A
                // null result means no organization was specified.
                Organization parentOrg = TabHandlerHelper.handleOrgOnCreate(group, _taskSession,  _configProperties, this,  _tagName );
                if (parentOrg == null) {
                    TheContainer.logErrorMessage("Unable to create group, organization is not specified");
                    Object[] params = new Object[0];
                    _taskSession.addErrorObject(new TaskErrorObject("4089", params, "",
                            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                } else {
                    TheContainer.logDebugMessage("Generating a group event");
                    CreateGroupEvent createGroupEvent = new CreateGroupEvent(_taskSession, group, parentOrg);
                    TabHandlerHelper.setTaskWorkflow(createGroupEvent,_configProperties);
                    _taskSession.enqueuePrimaryEvent(createGroupEvent);
                }
            }
        }
        TheContainer.logDebugMessage("This is not the primary tab - not generating the event.  TagName: " + _tagName + " executionOrder: " + _executionOrder);
    }

    /**
     * Reports CreateGroupEvent for CREATE tasks and ModifyGroupEvent plus ViewGroupEvent for
     * MODIFY tasks. Any other action type gives an empty vector.
     */
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector results = new Vector();
        if (mdcontext.getTask().getActionType() == ActionType.CREATE) {
            results.add("CreateGroupEvent");
        }
        if (mdcontext.getTask().getActionType() == ActionType.MODIFY) {
            results.add("ModifyGroupEvent");
            results.add("ViewGroupEvent");
        }
        return results;
    }

}
