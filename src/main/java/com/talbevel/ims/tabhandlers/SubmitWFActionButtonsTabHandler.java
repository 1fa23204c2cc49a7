package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.ModifySubmitWFActionButtonsEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.llsdk6.imsimpl.utility.SubmitWFActionButtonImpl;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This class represents the data held in the submit button tab in the UI designer
 * It also contains the events which are generated when the data is modified.
 *
 */
public class SubmitWFActionButtonsTabHandler extends TabHandlerBase {

    private static final long serialVersionUID = -840808865973194660L;

    // The working list of buttons, to which the changes are applied
    private List buttons = null;

    /**
     * The standard button set, loaded at initialize; generateEvents compares against it to decide
     * whether the event needs to carry the list.
     */
    private List defaultButtons = null;

    // the initial list of buttons, before changes were made. This should remain independent from the list,
    // since it's used for generating the change event.
    private List initialButtons = null;


    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(TabHandlerContext context) throws Exception {

        super.initialize(context);

        // Initialize the fields
        AdminTask atask = (AdminTask) context.getSubject();

        // The working list receives copies of the subject's buttons, so edits never touch the
        // subject's own objects.
        setInitialButtons(atask.getSubmitWFActionButtons());

        defaultButtons = SubmitWFActionButtonImpl.getDefaultSubmitWFActionButtons();
    }

    /**
     * Get the button list
     */
    public List getButtons() {
       return buttons;
    }

    /**
     * Sets the initial list of buttons for this tab.
     * The buttons of the list will be copied to an internal list of the same type.
     * This list will be used to hold the list of buttons to which the changes should be applied.
     * Then they are compared to the objects of the initial list.
     * @param newButtons
     */
    private void setInitialButtons(List newButtons) {
        // Every element must be a SubmitWFActionButtonImpl, or the cast throws.
        buttons = new Vector();

        for (int i = 0; i < newButtons.size(); i++) {
           SubmitWFActionButtonImpl button = (SubmitWFActionButtonImpl)newButtons.get(i);
           this.buttons.add(new SubmitWFActionButtonImpl(button));
        }

        // A read-only view of the subject's list itself, not a copy, so it reflects any later
        // change made to that list elsewhere.
        initialButtons = Collections.unmodifiableList(newButtons);
    }
    /**
     * Adds a button to the buttons list
     * @param newButton
     */
    public void addButton (SubmitWFActionButton newButton)
    {
        // Added buttons must be SubmitWFActionButtonImpl instances, because generateEvents casts
        // each element of this list.
        buttons.add(newButton);
    }

    /**
     * Sets the changed buttons internal list to be the standard button list
     */
    public void resetButtons ()
    {
        buttons.clear();
        // The default button objects are shared, not copied, so editing them afterwards also
        // changes what generateEvents compares against.
        buttons.addAll(defaultButtons);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {

            Vector result = new Vector ();
            result.add(IMEventName.getName(ModifySubmitWFActionButtonsEvent.class));
            return result ;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void generateEvents() throws Exception {

        TaskSession taskSession = getTHContext().getTaskSession();

        //The initial list of buttons is compared against the list.
        //If there are differences, generate the tab change event.
        boolean areButtonsChanged = !areButtonListsIdentical(initialButtons, buttons);
        // An event is queued only when the working list differs from the initial one; a list equal
        // to the defaults is sent as an event without a list.
        if(areButtonsChanged)
        {
            boolean isDefaultButtons = areButtonListsIdentical(defaultButtons, buttons);

            if(isDefaultButtons)
                //In this case the Modify Tab Event should not hold the list of default buttons,
                //as this can be easily generated statically on the server side.
                taskSession.enqueueSecondaryEvent(new ModifySubmitWFActionButtonsEvent(taskSession));
            else
                //In this case the list of buttons is different than the default list
                taskSession.enqueueSecondaryEvent(new ModifySubmitWFActionButtonsEvent(taskSession, buttons));
        }
    }

    /**
     * Compares two lists and decides if they are actually identical.
     * When returning true, it means that both their list and their components are absolutely identical
     * @param first
     * @param second
     * @return true  - if two lists are identical, false if not
     */
    private static boolean areButtonListsIdentical (List first, List second)
    {
        // A null list never counts as identical, even when compared with another null.
        if(first == null || second == null)
            return false;

        // Order matters: buttons are compared position by position using equals.
        if(first.size() != second.size())
            return false;

        boolean areListsIdentical = true;
        for (int i = 0; i < first.size(); i++) {
            SubmitWFActionButton firstButton = (SubmitWFActionButton)first.get(i);
            SubmitWFActionButtonImpl secondButton = (SubmitWFActionButtonImpl)second.get(i);

            areListsIdentical &= firstButton.equals(secondButton);
        }

        return areListsIdentical;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void securityValidate() throws Exception {

        // Fails with message 4132 unless the administrator may execute this session's task; the
        // base checks run only after that passes.
        SecurityProvider securityProvider = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        boolean canExecute = securityProvider.canAdminExecuteTask(_taskSession.getTSContext().getAdministrator(),
                _taskSession.getTSContext().getTask());
        if (!canExecute)
            throw new IMSException("4132", null);

        super.securityValidate();

    }

    /**
     * Clears the buttons in the tab, and copies
     * all the buttons from initialButtons  into the buttons list
     */
    public void resetButtonChanges()
    {
        // The buttons are restored as copies, so the initial list stays unchanged by later edits.
        if(buttons == null)
            buttons = new Vector();
        else
            buttons.clear();

        for (int i = 0; i < initialButtons.size(); i++) {

           SubmitWFActionButtonImpl button = (SubmitWFActionButtonImpl)initialButtons.get(i);
           this.buttons.add(new SubmitWFActionButtonImpl(button));
        }
    }

}
