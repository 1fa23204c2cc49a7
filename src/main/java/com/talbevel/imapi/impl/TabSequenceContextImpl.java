package com.talbevel.imapi.impl;

import com.talbevel.imapi.TabSequenceContext;
import com.talbevel.ims.task.TaskSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains information concerning the environment and state within which an
 * invocation takes place.  A TabSequenceContextImpl instance is passed into
 * a TabEventProvider's TAB_SEQUENCE methods to allow for access to
 * the SmTask and SmTabDefinition associated with that provider, the underlying IMS APIs,
 * form processing logic, and the configuration data.
 */
@SuppressWarnings( "unchecked" )
public class TabSequenceContextImpl extends TabControllerContextImpl implements TabSequenceContext  {
    
    public final static String TABSEQ_ACTION_BUTTON_NEXT = "action.tabsequence.BUTTON_NEXT";
    public final static String TABSEQ_ACTION_BUTTON_PREV = "action.tabsequence.BUTTON_PREV";
    public final static String TABSEQ_ACTION_BUTTON_OK = "action.tabsequence.BUTTON_OK";
    public final static String TABSEQ_ACTION_BUTTON_YES = "action.tabsequence.BUTTON_YES";
    public final static String TABSEQ_ACTION_BUTTON_NO = "action.tabsequence.BUTTON_NO";
    public final static String TABSEQ_ACTION_BUTTON_SUBMIT = "action.submit";
    /**
     * FINISH uses the same string as SUBMIT, so both constants are one and the same map key.
     */
    public final static String TABSEQ_ACTION_BUTTON_FINISH = "action.submit";
    
    /**
     * Both maps are filled once in the static initializer and only read after that.
     */
    private final static Map buttonStringToIdMap = new HashMap();
    private final static Map buttonIdToStringMap = new HashMap();
    
    // Button ids: 1 = next, 2 = prev, 8 = ok, 16 = submit, 32 = finish, 64 = yes, 128 = no
    static {
        buttonStringToIdMap.put(TABSEQ_ACTION_BUTTON_NEXT,     new Integer(BUTTON_NEXT));
        buttonStringToIdMap.put(TABSEQ_ACTION_BUTTON_PREV,     new Integer(BUTTON_PREV));
        buttonStringToIdMap.put(TABSEQ_ACTION_BUTTON_OK,       new Integer(BUTTON_OK));
        buttonStringToIdMap.put(TABSEQ_ACTION_BUTTON_NO,       new Integer(BUTTON_NO));
        buttonStringToIdMap.put(TABSEQ_ACTION_BUTTON_YES,      new Integer(BUTTON_YES));
        buttonStringToIdMap.put(TABSEQ_ACTION_BUTTON_SUBMIT,   new Integer(BUTTON_SUBMIT));
        // Because FINISH and SUBMIT share a key, this put replaces the 16 stored above, so
        // "action.submit" maps to 32. setButtonClicked folds 32 back to 16.
        buttonStringToIdMap.put(TABSEQ_ACTION_BUTTON_FINISH,   new Integer(BUTTON_FINISH));
        
        buttonIdToStringMap.put(new Integer(BUTTON_NEXT),      TABSEQ_ACTION_BUTTON_NEXT);
        buttonIdToStringMap.put(new Integer(BUTTON_FINISH),     TABSEQ_ACTION_BUTTON_FINISH);
        buttonIdToStringMap.put(new Integer(BUTTON_OK),      TABSEQ_ACTION_BUTTON_OK);
        buttonIdToStringMap.put(new Integer(BUTTON_YES),     TABSEQ_ACTION_BUTTON_YES);
        buttonIdToStringMap.put(new Integer(BUTTON_NO),    TABSEQ_ACTION_BUTTON_NO);
        // Ids 16 and 32 both map back to "action.submit", so either id gives the same request key.
        buttonIdToStringMap.put(new Integer(BUTTON_SUBMIT),     TABSEQ_ACTION_BUTTON_SUBMIT);
        buttonIdToStringMap.put(new Integer(BUTTON_PREV),      TABSEQ_ACTION_BUTTON_PREV);
    }
    
    /**
     * -1 marks an index or phase the controller has not set yet.
     */
    private int defaultNextTab = -1;
    private int phase = -1;
    /**
     * Bit set of allowed buttons, using the ids above as masks. It starts at 0, so no button is
     * allowed until one is added.
     */
    private long bmap = 0;
    private int currentTab = -1;
    private int processingAction = 0;
    private int buttonClicked = -1;
    
    /**
     * Constructs the TabSequenceContextImpl object.
     *
     * @throws Exception if something goes wrong
     */
    public TabSequenceContextImpl(TaskSession sess) throws Exception {
        super(sess);
    }
    
    /**
     * Add a button to the Tab being processed by this TabSequence
     */
    public void addButton(int buttonmask) {
        // A mask may combine ids. For example, addButton(1 | 2) allows next and prev, giving bmap
        // = 3.
        bmap |= buttonmask;
    }
    
    
    /**
     * Remove a button for the Tab being processed by this TabSequence.
     */
    public void removeButton(int buttonmask) {
        // Clears only the bits in the mask. For example, with bmap = 11 (next, prev, ok), removing
        // 2 leaves 9.
        bmap = bmap & ~buttonmask;
    }
    
    /**
     * Determine if a button is allowed to display given a particular
     * context and tab definition settings are not set to disable it.
     * @param button the button id to be checked
     * @return true if the button is allowed
     */
    public boolean isButtonAllowed(int button) {
        // True if any bit of the argument is set, so a combined mask passes when one of its
        // buttons is allowed. An id of 0 is never allowed.
        return (bmap & button) > 0;
    }
    
    /**
     * Determine if object being created.
     *
     * @return <code>true</code> if object being created
     */
    public boolean isObjectBeingCreated() throws Exception {
        // Exceptions from the session's task lookup propagate to the caller.
        return ts.getTask().getActionType().isCreate();
    }
    
    /**
     * Get the index, relative to the index being processed by the TabController, being processed by this TabSequence plugin.
     */
    public int getCurrentTabIndex() {
        return  currentTab;
    }
    
    /**
     * Set the index, relative to the index being processed by the TabController, being processed by this TabSequence plugin.
     */
    public void setCurrentTabIndex(int cTab) {
        currentTab = cTab;
    }
    
    /**
     * Indicates the action type that TabSequence is currently processing.
     **/
    public void setProcessingAction(int action) {
        processingAction = action;
    }
    
    /**
     * @see TabSequenceContextImpl#setProcessingAction(int)
     */
    public int getProcessingAction() {
        return processingAction;
    }
    
    /**
     * When processing the action type BUTTON_CLICK, this indicates the buttonid.
     */
    public int getButtonClicked() {
        return buttonClicked;
    }
    
    /**
     * @see TabSequenceContextImpl#setProcessingPhase(int)
     */
    public int getProcessingPhase() {
        return phase;
    }
    
    /**
     * Indicates the processing phase that the TabSequence is currently processing.  This identifies whether
     * the Sequence is in the primary processing phase, or the creation of a transaction window phase.
     */
    public void setProcessingPhase(int ph) {
        phase = ph;
    }
    
    /**
     * This method MUST be called before any of the processing methods are called to give the TabSequnceContext the information about
     * what button was pressed to trigger this event.
     */
    public void setButtonClicked(Map requestParameters) {
        // 0 means no known button key was found. -1 means this method has not been called yet.
        buttonClicked = BUTTON_NONE;
        Iterator iterator = requestParameters.keySet().iterator();
        // The first matching key wins, so with several button keys present the result depends on
        // the map's iteration order.
        while (iterator.hasNext()) {
            // Every key must be a String; any other key type throws ClassCastException.
            String key = (String) iterator.next();
            if (buttonStringToIdMap.containsKey(key)) {
                Integer v = (Integer) buttonStringToIdMap.get(key);
                buttonClicked = v.intValue();
                break;
            }
        }
        // finish and submit are both reported as submit
        if (buttonClicked == BUTTON_SUBMIT ||
                buttonClicked == BUTTON_FINISH)
            buttonClicked = BUTTON_SUBMIT;
    }
    
    /**
     * Give this information to the button for it to set its request parameters into the window
     * @param button one of the BUTTON_YES, BUTTON_NO, BUTTON_PREV, BUTTON_NEXT, BUTTON_OK, or BUTTON_SUBMIT constants
     * @return corresponding string for the request parmater key
     */
    public String getRequestStringForButton(int button) {
        // Returns null for an unknown id, including combined masks such as 3.
        return (String) buttonIdToStringMap.get(new Integer(button));
    }
    
    /**
     * Default value for the tabIndex that this Tab provider should show at the conclusion of the processing
     * sequence.
     *  @return the default tabIndex as calculated by the TabController
     */
    public int getDefaultResultTabIndex() {
        return defaultNextTab;
    }
    
    /**
     * Indicates the default tabIndex the TabSequence should use at the conclusion of this tab.
     */
    public void setDefaultResultTabIndex(int tabIndex) {
        defaultNextTab = tabIndex;
    }
    
}
