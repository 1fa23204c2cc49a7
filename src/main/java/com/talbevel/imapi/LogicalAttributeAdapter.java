package com.talbevel.imapi;

import com.talbevel.imapi.impl.LifeCycleImpl;

/**
 * An adapter class for converting between logical and physical attributes. Extend this class and implement the
 * <code>toLogical</code> and <code>toPhysical</code> methods.
 */
public abstract class LogicalAttributeAdapter extends LifeCycleImpl implements LifeCycle, Logger
{
    /**
     * Converts a physical value into a logical value.
     * 
     * @param context The context containing the logical value.
     * @throws Exception
     */
    public void toLogical(LogicalAttributeContext context) throws Exception { }

    /**
     * Converts a logical value into a physical value.
     * 
     * @param context The context containing the logical value.
     * @throws Exception
     */
    public void toPhysical(LogicalAttributeContext context) throws Exception { }

    /**
     * Validates the logical value.
     * 
     * @param context The context containing the logical value.
     * @throws Exception
     */
    public void validate(LogicalAttributeContext context) throws Exception { }

    
    /**
     * Initializes the value, if necessary.
     * 
     * @param apiContext The context containing the uninitialized buffer.
     * @throws Exception
     */
    public void initialize(LogicalAttributeContext apiContext)
        throws Exception { }
    
    /**
     * Initializes a logical list when it is first viewed.
     * 
     * @param apiContext The context containing the OptionList.
     * @throws Exception
     */
    public void initializeOptionList(LogicalAttributeContext apiContext)
        throws Exception { }
    
    
}
