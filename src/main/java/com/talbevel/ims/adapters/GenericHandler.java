package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;

import java.util.Hashtable;

/**
 * This is a generic LAH template
 */
public class GenericHandler extends LogicalAttributeAdapter
{
    /**
	 * This method is called for the data to be stored in the underlying 
	 * directories or application.  When this method is called, the physical 
	 * attribute values mapped to the logical attribute should be set with 
	 * the logical attribute value.
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
        // Insert your code here
    }
    
    /*
     * This method is called to validate user input.  This method may be
	 * called prior to going to the next page in the workflow or prior
	 * to a modify.
     */
    public void validate(LogicalAttributeContext attrContext) throws Exception {
        // Insert your code here
    }
    
	/*
	 * This method is called prior to the account screen being presented.
	 */
    public void initialize(LogicalAttributeContext attrContext) throws Exception {
        // Insert your code here
    }
    
    /**
	 * This method is called for the workflow or modify to populate the
	 * logical attribute(s) with values from the directory prior to those
	 * values being presented.  When this method is called, the logical
	 * attribute(s) identified in the LAH should be set by getting physical 
	 * attribute(s) values from directories. 
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception {
        // Insert your code here
    }
    
    /*
     * This method is called once during the adapter's construction
     */
    public void init(Hashtable imeProperties) throws Exception {
        // Insert your code here
    }
}
