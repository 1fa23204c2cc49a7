package com.talbevel.imapi;

/**
 *
 * <p>TabSequenceContext context interface is used with sequence tabs which
 * allows invocation of the business logic handler (BLTH). </p>
 * 
 */
public interface TabSequenceContext extends TabControllerContext {
    
    /**
     * getButtonClicked and setProcessingAction only take effect in the response phase; in the
     * initial phase getButtonClicked returns BUTTON_NONE.
     */
    public static final int PHASE_INITIAL   = 0;
    public static final int PHASE_RESPONSE  = 1;
    
    /**
     * Integer.MIN_VALUE sits below every ACTION_* value and every tab index, so it cannot be
     * mistaken for either.
     */
    public static final int DEFAULT_PROCESS = Integer.MIN_VALUE;
    
    public static final int ACTION_NONE   = 0;
    /**
     * Cancel and submit are negative, so they never equal a tab index in [0, tab count).
     */
    public static final int ACTION_CANCEL = -1;
    public static final int ACTION_SUBMIT = -2;

    /**
     * Apart from BUTTON_NONE, each button id is a distinct power of two; no button uses 4.
     */
    public static final int BUTTON_NONE   = 0;
    public static final int BUTTON_NEXT   = 1;
    public static final int BUTTON_PREV   = 2;
    public static final int BUTTON_OK     = 8;
    public static final int BUTTON_SUBMIT = 16;
    public static final int BUTTON_FINISH = 32;
    public static final int BUTTON_YES    = 64;
    public static final int BUTTON_NO     = 128;
   
    /**
     * Adds a button specified by the button id to the 
     * sequence tab which triggers the submit action. Note that
     * buttons such as 'Cancel' and 'Cancel All' cannot be 
     * explicitly disabled.<br>
     * 
     * @param buttonId one of the BUTTON_* constants
     * @see removeButton(int buttonId)
     */
    public void addButton(int buttonId);
    
    
    /**
     * Removes a button specified by the button id from the 
     * sequence tab which triggers the submit action. Note that
     * buttons such as 'Cancel' and 'Cancel All' cannot be 
     * explicitly disabled.<br>
     * 
     * @param buttonId one of the BUTTON_* constants
     * @see addButton(int buttonId)
     */
    public void removeButton(int buttonId);
    
    /**
     * Returns the index of the tab marked as current.
     * The value is within the range [0, tab count).<br>
     * 
     * @return int
     */
    public int getCurrentTabIndex();
    
    /**
     * Returns a button id of the button that was clicked 
     * by an end user during this invocation. This method 
     * should be called only during the response phase of 
     * the same invocation, otherwise it returns 0 (BUTTON_NONE).
     * 
     * @return int
     * @see BUTTON_NONE
     * @see BUTTON_NEXT
     * @see BUTTON_PREV
     * @see BUTTON_OK
     * @see BUTTON_SUBMIT
     * @see BUTTON_FINISH
     */
    public int getButtonClicked();
    
    
    /**
     * Allows a handler to decide whether to execute the business logic 
     * handler and to save/transfer edit box values to the provisioning directory.
     *  
     * The effect of calling this method is valid only during the response phase for the
     * the current invocation in which this method was called.
     * @param action is the processing action to take
     * @see getCurrentTabIndex()
     */
    public void setProcessingAction(int action);
    
    
    /**
     * Returns the index of the tab to display by default.
     * @return int default result tab index or -1 if not set
     */
    public int getDefaultResultTabIndex();
}
