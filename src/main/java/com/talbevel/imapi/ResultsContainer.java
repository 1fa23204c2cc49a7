package com.talbevel.imapi;

import java.util.Vector;

/**
 * This object is returned from a ChangeUserWidgetHandler to specify the results of the operation.<p>
 * This object provides access to the list of new values, existing values, values to be deleted.<p>
 * For example, if there were existing values of A,B,C and A,C were retained,
 * B deleted and D,E added then newCurrentValues would be A,C,D,E,
 * current values A,C,deleted values B and additions D,E.<p>
 * In the case desecribed above the Change User Results Action vector would contain 1 or more
 * entires with the following settings:<br>
 *  1. actionType: DELETE, value: 'B'<br>
 *  2. actionType: ADD, valueToBeAdded: 'D'<br>
 *  3. actionType: ADD, valueToBeAdded: 'E'<br>
 *        
 */
public interface ResultsContainer {
	
    /**
     * Example: existing A,B,C with B removed and D,E added gives additions D,E, deletions B,
     * current A,C and new current A,C,D,E.
     */
    public Vector getAdditions();
	
    public Vector getDeletions();

    public Vector getCurrentValues();
	
    /**
     * The new current values are the current values plus the additions.
     */
    public Vector getNewCurrentValues();
	
	
}
