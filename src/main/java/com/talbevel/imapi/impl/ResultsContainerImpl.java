package com.talbevel.imapi.impl;

import com.talbevel.imapi.ResultsContainer;
import com.talbevel.ims.task.MOContainer;

import java.util.Vector;

/**
 * Thin view over an MOContainer. Every getter delegates to it and returns the container's own
 * Vector.
 */
public class ResultsContainerImpl implements ResultsContainer {

    protected MOContainer container = null;

	public ResultsContainerImpl(MOContainer theResults) {
		// The container is kept by reference, and a null one makes each getter throw
		// NullPointerException.
		container = theResults;
	}

   /*
    @return a Vector of CatalogEntries objects that contains new values
    */
    public Vector getAdditions()  {
        return container.getAdditions();
    }
    
   /*
    @return a Vector of CatalogEntries objects that are to be deleted.
    */
    public Vector getDeletions() {
        return container.getDeletions();
    }
    
   /*
    @return a Vector of CatalogEntries objects that contains values.
    */
    public Vector getCurrentValues() {
        return container.getCurrentValues();
    }
    
   /*
    @return a Vector of CatalogEntries objects that contains updated new values.
    */
    public Vector getNewCurrentValues() {
        return container.getNewCurrentValues();
    }


}
