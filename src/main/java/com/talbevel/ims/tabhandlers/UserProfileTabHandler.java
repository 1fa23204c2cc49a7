package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsHelper;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.CreateUserEvent;
import com.talbevel.ims.events.ModifyUserEvent;
import com.talbevel.ims.events.ResetPasswordEvent;
import com.talbevel.ims.events.ResetPinEvent;
import com.talbevel.ims.events.SelfRegisterUserEvent;
import com.talbevel.ims.events.ViewUserEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.BinaryAttributeHelper;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;

import java.util.Vector;

//-------------------------UserProfileTabHandler Tab Handler--------------------------
/**
 * <p>
 * UserProfileTabHandler provides a default implementation for a user account
 * that simplifies the customization process. By default this TabHandler supports
 * create, modify, and view modes. This class generates the user events
 * <ul>
 * <li>CreateUserEvent</li>
 * <li>ModifyUserEvent</li>
 * <li>ViewUserEvent</li>
 * <li>SelfRegisterUserEvent</li>
 * <li>ResetPasswordEvent</li>
 * <li>ResetPinEvent</li>
 * </ul>
 * <p>
 * UserProfileTabHandler generates a CreateUserEvent or SelfRegisterUserEvent
 * as the primary event during a Create or SelfCreate task. For a SelfCreate
 * task the user's organization is taken from the organization selector
 * during data validation.
 * </p>
 * <p>
 * During a modify user task, a changed password is sent in a ResetPasswordEvent
 * and, if enabled, a changed pin in a ResetPinEvent; both are added to the
 * session as secondary events.
 * </p>
 * <p>
 * If the modify operation alters any other attribute, the tab generates a
 * ModifyUserEvent. If the user does not change any attribute, this tab
 * audits a ViewUserEvent.
 * </p>
 * <p>
 * UserProfileTabHandler also provides a hook which allows the ModifyUserEvent
 * to be queued as a secondary event.
 * </p>
 * @see com.talbevel.ims.events.ResetPasswordEvent
 * @see com.talbevel.ims.events.ResetPinEvent
 * @see com.talbevel.ims.events.ModifyUserEvent
 * @see com.talbevel.ims.events.CreateUserEvent
 * @see com.talbevel.ims.events.SelfRegisterUserEvent
 * @see com.talbevel.ims.events.ViewUserEvent
 * @see com.talbevel.ims.tabhandlers.ProfileTabHandlerBase
 */
public class UserProfileTabHandler extends ProfileTabHandlerBase implements AnalyticsAware {
    // Serializable stuff
    private static final long serialVersionUID = 6444892530880087764L;

    /**
     * The organization the user will be created under
     */
    protected Organization _parentOrg = null;

    /**
     * Whether the ModifyUserEvent is queued as the primary event.
     */
    protected boolean _generateModifyUserEventAsPrimary = true;

    /**
     * Used to turn reset password events off
     */
    public static final String NORESETPASSWORDEVENT = "NoResetPasswordEvent";

     /**
      * Used to turn reset pin events on - defaults to off
      */
     public static final String RESETPINEVENT = "resetPinEvent";

    /**
    * Returns the screen fields of the tab; in view mode the password field is left out.
    * @throws Exception function generated errors.
    */
    public Vector<ScreenField> getFields() throws Exception {
        Vector<ScreenField> screenFieldVector = super.getFields();
        if (_taskSession.getTask().getActionType() == ActionType.VIEW) {
            for (ScreenField nextScreenField : screenFieldVector) {
                if (nextScreenField.getAssociatedAttributeName().equals("%PASSWORD%")) {
                    // Removing from the vector while iterating is only safe because of the break
                    // right after; another pass of the loop would fail on the changed vector. Only
                    // the first password field is removed.
                    screenFieldVector.remove(nextScreenField);
                    break;
                }
            }
        }
        return screenFieldVector;
    }

    /**
    *  Performs processing required on the tab which cannot take place until after
    *  control has returned to the tab handler.
    *
    *  @throws Exception function generated errors.
    */
    public void dataValidate() throws Exception {
        super.dataValidate();
        String orgOnUser;
        if (_taskSession.getTask().getActionType() == ActionType.SELFCREATE) {

            // For self-registration the organization comes from the organization selector, and its
            // unique name becomes the subject's membership.
            _parentOrg = InternalServiceAccessor.getLogicalAttributeService().getSelectedOrg(_taskSession, _taskSession.getSubject());
            if (_parentOrg != null) {
                try {
                    _taskSession.getSubject().setAttribute("%ORG_MEMBERSHIP%", _parentOrg.getUniqueName());
                } catch (Exception e) {
                       TheContainer.logErrorMessage("Unable to set the organization for selfreg user. organization from orgselector not specified");
                }
            }
        }
        if ((_taskSession.getTask().getActionType() == ActionType.CREATE) || (_taskSession.getTask().getActionType() == ActionType.SELFCREATE)) {
           orgOnUser = _taskSession.getSubject().getAttribute("%ORG_MEMBERSHIP%");
           // The organization is resolved again when none was chosen or when the user's membership
           // differs from it, compared case-insensitively. If a selector organization matches the
           // membership, it is kept.
           if (_parentOrg == null || ((_parentOrg != null) && !orgOnUser.equalsIgnoreCase(_parentOrg.getUniqueName()))) {
                _parentOrg = TabHandlerHelper.handleOrgOnCreate(_taskSession.getSubject(), _taskSession, _configProperties, this, _tagName);
           }
        }
    }

    /**
    * Public interface to generate the modify user event as a secondary
    * rather than a primary event. Note: user should inherit from this class and
    * create a function which calls this method
    */
    public void generateModifyUserEventAsSecondary(){
        _generateModifyUserEventAsPrimary = false;
    }

    /**
    * Generate events. identity objects, and/or any other required processing that
    * requires that all changes have been completed and validated.
    * @throws Exception function generated errors.
    */
    public void generateEvents() throws Exception {

        User subject = (User) _taskSession.getSubject();
        boolean passwordChange = false;
        ProposedChangesCollection proposedChangesCollection = _taskSession.getTSContext().getProposedChangesCollection();
        boolean generateResetPasswordEvent = true;
        boolean generateResetPinEvent = false;
        if (_configProperties.containsKey(NORESETPASSWORDEVENT)) {
           // Only the exact value "1" turns reset password events off; any other value leaves them
           // on.
           generateResetPasswordEvent =  ! (_configProperties.getString(NORESETPASSWORDEVENT).equals("1"));
        }
        // Always publish the reset password setting on the task session.
        _taskSession.setAttribute(NORESETPASSWORDEVENT, generateResetPasswordEvent ? "true" : "false");
        // Make resetpinEvent default off, use the config property if it is there.
         if (_configProperties.containsKey(RESETPINEVENT)) {
             // Reset pin events are on only when the property is exactly "1".
             generateResetPinEvent = (_configProperties.getString(RESETPINEVENT).equals("1"));
          }

        // Only the primary tab generates events; other tabs only log.
        if (_primaryTab) {
            TheContainer.logDebugMessage("Generating Event for Admin");

            if (_taskSession.getTask().getActionType() == ActionType.MODIFY || _taskSession.getTask().getActionType() == ActionType.SELFMODIFY) {

                // Only a password that is present on the subject and changed is split out. The new
                // value moves to a freshly fetched user, so the reset travels in its own secondary
                // event.
                if ((generateResetPasswordEvent) && ((User) _taskSession.getSubject()).containsAttribute("%PASSWORD%") && _taskSession.getSubject().hasAttributeChanged("%PASSWORD%")) {
                    passwordChange = true;
                    // the attributes fetched for the user to reset.
                    AttributeRightsCollection attributesToFetch = new AttributeRightsCollection();
                    AttributeRight passwordAttr = new AttributeRight("%PASSWORD%", PermissionType.READWRITE);
                    AttributeRight uniqueNameAttr = new AttributeRight("%USER_ID%", PermissionType.READONLY);

                    AttributeRight firstNameAttr = new AttributeRight("%FIRST_NAME%", PermissionType.READONLY);
                    AttributeRight lastNameAttr = new AttributeRight("%LAST_NAME%", PermissionType.READONLY);
                    AttributeRight fullNameAttr = new AttributeRight("%FULL_NAME%", PermissionType.READONLY);
                    attributesToFetch.addEntry(passwordAttr);
                    attributesToFetch.addEntry(uniqueNameAttr);
                    attributesToFetch.addEntry(firstNameAttr);
                    attributesToFetch.addEntry(lastNameAttr);
                    attributesToFetch.addEntry(fullNameAttr);

                    // Default attributes are fetched read-only along with the listed ones.
                    attributesToFetch.setFetchDefaultAttrs(true, PermissionType.READONLY);
                    boolean enabledStateHasChanged = false;
                    if (_taskSession.getSubject().containsAttribute("%ENABLED_STATE%")) {
                        AttributeRight enabledStateAttr = new AttributeRight("%ENABLED_STATE%", PermissionType.READWRITE);
                        attributesToFetch.addEntry(enabledStateAttr);
                        if (_taskSession.getSubject().hasAttributeChanged("%ENABLED_STATE%")) {
                           enabledStateHasChanged = true;
                        }
                    }
                    try {

                        // fetch the stored user that carries the reset.
                        User userToReset = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment()).findUser(_taskSession.getTSContext(), ((User) _taskSession.getSubject()).getUniqueName(), attributesToFetch);

                        // The new password must be copied to userToReset before the subject is
                        // reverted on the next line, because reverting overwrites the subject's
                        // current value.
                        userToReset.setAttribute("%PASSWORD%", _taskSession.getSubject().getAttribute("%PASSWORD%"));

                        // we need to set the value of the password on 'subject' back to the old value
                        _taskSession.getSubject().setAttribute("%PASSWORD%", _taskSession.getSubject().getOriginalAttribute("%PASSWORD%"));

                        // move the enabled state from the subject into the user we are going to reset
                        if (enabledStateHasChanged) {
                             userToReset.setAttribute("%ENABLED_STATE%", _taskSession.getSubject().getAttribute("%ENABLED_STATE%"));
                             _taskSession.getSubject().setAttribute("%ENABLED_STATE%", _taskSession.getSubject().getOriginalAttribute("%ENABLED_STATE%"));
                        } else if (_taskSession.getSubject().containsAttribute("%ENABLED_STATE%")) {
                             // just make sure the enabled state goes with the user.
                             userToReset.forceEnabledStateIntoCurrentAttributeCollection(_taskSession.getSubject().getOriginalAttribute("%ENABLED_STATE%"));
                             // we need to set the value of the enabled state  back to the old value
                             _taskSession.getSubject().setAttribute("%ENABLED_STATE%", _taskSession.getSubject().getOriginalAttribute("%ENABLED_STATE%"));

                        }

                        TheContainer.logDebugMessage("Generating a reset password  event");

                        // The event is raised against the fetched user, which holds the new
                        // password, but under the organization of the session subject.
                        ResetPasswordEvent nextEvent = new ResetPasswordEvent(_taskSession, userToReset, ((User) _taskSession.getSubject()).getOrg(null));

                        TabHandlerHelper.setTaskWorkflow(nextEvent, _configProperties);
                        _taskSession.enqueueSecondaryEvent(nextEvent);
                    } catch (NoSuchObjectException nsoe) {

                        TheContainer.logErrorMessage("UserProfileTabHandler: not generating separate password event, unable to find user");
                    }
                }
                //---------------------------- RESET_PIN ----------------------------------//
                // Generate a separate reset pin event if reset pin event is true
                if ((generateResetPinEvent) && ((User) _taskSession.getSubject()).containsAttribute("%MOBILE_PIN%") && _taskSession.getSubject().hasAttributeChanged("%MOBILE_PIN%")) {
                    // A pin change sets the same flag as a password change, so the check below
                    // handles both alike.
                    passwordChange = true;
                    // the attributes fetched for the user to reset.
                    AttributeRightsCollection attributesToFetch = new AttributeRightsCollection();
                    AttributeRight mobilePinAttr = new AttributeRight("%MOBILE_PIN%", PermissionType.READWRITE);
                    AttributeRight uniqueNameAttr = new AttributeRight("%USER_ID%", PermissionType.READONLY);
                    AttributeRight firstNameAttr = new AttributeRight("%FIRST_NAME%", PermissionType.READONLY);
                    AttributeRight lastNameAttr = new AttributeRight("%LAST_NAME%", PermissionType.READONLY);
                    AttributeRight fullNameAttr = new AttributeRight("%FULL_NAME%", PermissionType.READONLY);
                    attributesToFetch.addEntry(uniqueNameAttr);
                    attributesToFetch.addEntry(firstNameAttr);
                    attributesToFetch.addEntry(lastNameAttr);
                    attributesToFetch.addEntry(fullNameAttr);
                    attributesToFetch.addEntry(mobilePinAttr);
                    attributesToFetch.setFetchDefaultAttrs(true, PermissionType.READONLY);
                    try {
                        _taskSession.getSubject().getAttribute("%MOBILE_PIN%");

                        // fetch the stored user that carries the reset.
                        User userToReset = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment()).findUser(_taskSession.getTSContext(), ((User) _taskSession.getSubject()).getUniqueName(), attributesToFetch);

                        // Set the new pin into the user from the task
                        userToReset.setAttribute("%MOBILE_PIN%", _taskSession.getSubject().getAttribute("%MOBILE_PIN%"));
                        // we need to set the value of the pin on 'subject' back to the old value
                        _taskSession.getSubject().setAttribute("%MOBILE_PIN%", _taskSession.getSubject().getOriginalAttribute("%MOBILE_PIN%"));

                        TheContainer.logDebugMessage("Generating a reset pin  event");
                        ResetPinEvent nextEvent = new ResetPinEvent(_taskSession, userToReset, ((User) _taskSession.getSubject()).getOrg(null));
                        TabHandlerHelper.setTaskWorkflow(nextEvent, _configProperties);
                        _taskSession.enqueueSecondaryEvent(nextEvent);
                    } catch (NoSuchObjectException nsoe) {
                        TheContainer.logErrorMessage("UserProfileTabHandler: not generating separate pin event, unable to find user");
                    }
                }

                //---------------------------- RESET_PIN ----------------------------------//

                // After a password or pin reset, a modify user event is only considered
                // when another non-logical attribute has changed too, unless
                // alwaysGenerateEvent returns true.
                boolean gotSomethingOfInterestToGenerateTemp = true;
                // After a split-out password or pin change, a ModifyUserEvent is only considered
                // if some other non-logical attribute changed too. Password and enabled state
                // never count here.
                if (passwordChange && !alwaysGenerateEvent()) {
                    gotSomethingOfInterestToGenerateTemp = false;
                    Vector<String> attrsVector = _taskSession.getSubject().enumerateAttributes();
                    for (String nextAttr : attrsVector) {
                        // While reset pin events are enabled the pin does not count here either,
                        // since it travels in its own reset pin event.
                        if ((!nextAttr.equals("%PASSWORD%")) && (!nextAttr.equals("%ENABLED_STATE%")) && (!generateResetPinEvent || !nextAttr.equals("%MOBILE_PIN%")) && _taskSession.getSubject().hasAttributeChanged(nextAttr)
                                && !InternalServiceAccessor.getLogicalAttributeService().isLogical(nextAttr)) {
                            gotSomethingOfInterestToGenerateTemp = true;
                        }
                    }
                }

                if (gotSomethingOfInterestToGenerateTemp) {
                    boolean generateEvent = true;
                    if (!alwaysGenerateEvent()) {
                        Vector<String> attrsVector = _taskSession.getSubject().enumerateAttributes();
                        generateEvent = false;
                        for (String nextAttr : attrsVector) {
                            // Logical attributes are not taken into account
                            // when deciding if something changed.
                            if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(nextAttr) && !_taskSession.getSubject().getAttribute(nextAttr).equals(_taskSession.getSubject().getOriginalAttribute(nextAttr))) {
                                generateEvent = true;
                            }
                        }
                        // If we have added a binary attribute its
                        // Modify User Event has to be generated.
                        if (BinaryAttributeHelper.hasNewBinaryAttributeInSession(_taskSession, (User) _taskSession.getSubject())) {
                            generateEvent = true;
                        }
                    }
                    if (generateEvent) {
                        TheContainer.logDebugMessage("Generating a user event");
                        ModifyUserEvent nextEvent = new ModifyUserEvent(_taskSession, (User)_taskSession.getSubject(), ((User) _taskSession.getSubject()).getOrg(null));
                        TabHandlerHelper.setTaskWorkflow(nextEvent, _configProperties);
                        // This is true unless a subclass called
                        // generateModifyUserEventAsSecondary.
                        if (_generateModifyUserEventAsPrimary) {
                            _taskSession.enqueuePrimaryEvent(nextEvent);
                        } else {
                            _taskSession.enqueueSecondaryEvent(nextEvent);
                        }
                        // Proposed changes are recorded only when a ModifyUserEvent is queued; the
                        // view path records none.
                        proposedChangesCollection.setUserChanges((User) _taskSession.getSubject());
                    } else {
                        TheContainer.logDebugMessage("Generating a user event");
                        // When nothing of interest changed, the view is only audited and nothing
                        // is queued.
                        ViewUserEvent viewUserEv = new ViewUserEvent(_taskSession, (User)_taskSession.getSubject(), ((User) _taskSession.getSubject()).getOrg(null));
                        _taskSession.auditEvent(viewUserEv);
                    }
                }
            }
            if (_taskSession.getTask().getActionType() == ActionType.SELFCREATE || _taskSession.getTask().getActionType() == ActionType.CREATE) {
                String username = (String) subject.get("%USER_ID%");
                // Create is rejected when no organization was resolved in dataValidate. The error
                // is added to the session and no event is queued.
                if (_parentOrg == null) {
                     TheContainer.logErrorMessage("Unable to create user during self registration, organization is not specified");
                     // Add the task error object
                        Object messageArgs[] = {};
                        _taskSession.addErrorObject(new TaskErrorObject("4089", messageArgs, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));

                } else if (username != null && username.contains("*")) {
                     TheContainer.logErrorMessage("Unable to create user with asterisk (*) in User ID: " + username + ".");

                     Object messageArgs[] = {};
                     _taskSession.addErrorObject(new TaskErrorObject("4077", messageArgs, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                 } else {

                    if (_taskSession.getTask().getActionType() == ActionType.SELFCREATE) {
                        TheContainer.logDebugMessage("Generating a self register user event");
                        SelfRegisterUserEvent nextEvent = new SelfRegisterUserEvent(_taskSession, (User)_taskSession.getSubject(), _parentOrg);

                        TabHandlerHelper.setTaskWorkflow(nextEvent, _configProperties);

                        _taskSession.enqueuePrimaryEvent(nextEvent);
                    } else {
                        TheContainer.logDebugMessage("Generating a user event");
                        CreateUserEvent nextEvent=new CreateUserEvent(_taskSession,(User)_taskSession.getSubject(), _parentOrg);

                        TabHandlerHelper.setTaskWorkflow(nextEvent, _configProperties);

                        _taskSession.enqueuePrimaryEvent(nextEvent);
                    }
                    // Proposed changes are recorded only when a create or self register event was
                    // queued.
                    proposedChangesCollection.setUserChanges((User) _taskSession.getSubject());
                 }
            }
        } else {
            TheContainer.logDebugMessage("This is not the primary tab - not generating the event.  TagName: " + _tagName + " executionOrder: " + _executionOrder);
        }
    }

    /**
    *  Populates the specified change set object with all the changes on the subject in this tab.
    *  @param container - change set container
    *  @param source  - calling source
    *  @return boolean whether there was a change or not
    *  @throws Exception function generated errors.
    */
    public boolean populateChangeSet(ChangeSet container, String source)throws Exception
    {
        boolean ret = false;
        User user = (User)_taskSession.getSubject();
        // Only the primary tab reports changes.
        if (_primaryTab) {
            TheContainer.logDebugMessage("Generating Event for Admin");
            Vector<String> attrsVector = user.enumerateAttributes();
            for (String nextAttr : attrsVector) {
                 if(user.hasAttributeChanged(nextAttr)) {
                    container.attributeChange(user, nextAttr, user.getOriginalAttributeMultiValue(nextAttr),
                            user.getAttributeMultiValue(nextAttr),AnalyticsHelper.constructIdentifier(source,
                            _taskSession.getIMSEnvironmentFriendlyName(),_taskSession.getTask().getFriendlyName(),
                            _taskSession.getTaskSessionId()),false);
                    ret = true;
                }else  if(!user.persisted()) {
                    container.attributeChange(user, nextAttr, user.getOriginalAttributeMultiValue(nextAttr),
                            user.getAttributeMultiValue(nextAttr),AnalyticsHelper.constructIdentifier(source,
                            _taskSession.getIMSEnvironmentFriendlyName(),_taskSession.getTask().getFriendlyName(),
                            _taskSession.getTaskSessionId()),false);
                    ret = true;
                }
             }
        } else {
            TheContainer.logDebugMessage("This is not the primary tab - not generating the event.  TagName: " + _tagName + " executionOrder: " + _executionOrder);
        }
        // True if at least one attribute was reported.
        return ret;
    }


    /**
     * getEventsGeneratedFromTab Returns a Vector of Strings, which are the events generated from this tab.
     * @param mdcontext context for task.
     */
    public Vector<String> getEventsGeneratedFromTab(TabHandlerMetaDataContext  mdcontext) throws Exception{
        Vector<String> results = new Vector<String>();
        // The list depends only on the action type. Other action types, such as view, get an empty
        // vector.
        if (mdcontext.getTask().getActionType() == ActionType.CREATE) {
           results.add("CreateUserEvent");
        }
        if (mdcontext.getTask().getActionType() == ActionType.SELFCREATE) {
           results.add("SelfRegisterUserEvent");
        }
        if ((mdcontext.getTask().getActionType() == ActionType.MODIFY) || (mdcontext.getTask().getActionType() == ActionType.SELFMODIFY)) {
           results.add("ModifyUserEvent");
           results.add("ResetPasswordEvent");
           results.add("ForgottenPasswordEvent");
           results.add("ViewUserEvent");
        }
        return results;
    }

    /**
     * Inform the tab whether it must be a "stateful" tab (in this case hold on to a session between calls)
     * Or a stateless tab (in this case create and destroy the remote object "C"-reate "R"-etrieve "U"-pdate or "D"-estroy) each
     * time for each operation.
     */
    public boolean requiresStatefulTEWS(TabHandlerMetaDataContext mdcontext) {
          // This tab always asks for a stateful session.
          return true;
   }

    /**
    *  Performs initialization for the tab and allocates required resources.
    *
    *  @param context  TabHandlerContext containing information to initialize tab handler.
    */
    public void initialize(TabHandlerContext context) throws Exception {
        super.initialize(context);
    }
}
