package com.talbevel.imapi;

import com.talbevel.imapi.impl.LifeCycleImpl;
import com.talbevel.ims.TheContainer;

/**
 * The BLTH Listener Adapter can be used whenever
 * you want to use listner for admin and access task 
 * event. It provides default no-op implementations for
 * each hook method, thereby keeping the implementor 
 * ignorant of any hook methods it might not care about.
 * <p>The Initialize method can be used to initialize the
 * adapter with properties. <br>
 * The  various hooks provided in this class are <br>
 * 1. handleStart <br>
 * 2. handleSetSubject <br>
 * 3. handleValidation <br>
 * 4. handleSubmission <br>
 * 5. handleValidationBeforeSubmission <br>
 * 
 * <br>
 * All other methods from LifeCycle, Logger and
 * Initializable are not implemented in this interface
 *<p>
 * 
*/
public abstract class BLTHAdapter extends LifeCycleImpl implements LifeCycle,Logger
{
	/**
	* Return Failure or success
	*/
	public int handleTask(BLTHContext context) throws Exception 
	{
		
		// The default result is 0. handleValidation discards this value, so returning non-zero
		// does not stop the task.
		return 0; 
	}
	
	/**
	* Return true or false
	*/
	public boolean shouldExecute(BLTHContext context) throws Exception 
	{
		// Logs at debug level on every validation, even in subclasses that override only
		// handleTask.
		TheContainer.logDebugMessage("should execute in generic adapter"); 
		// Defaults to true, so overriding handleTask alone makes it run during validation.
		return true;
	}
	
	/**
    * Called on task initialization.
	  *
    * @param context context for this listener
    *
    * @exception Throws any exception that causes the task to fail to start
    */
  public void handleStart(BLTHContext context) throws Exception{}
    
    /**
    * Called on an ADD task when the user is first selected. This is not called
	  * for a modify task since the user is determined by the task logic.
	  *
    * @param context context for this listener
    *
    * @exception Throws any exception that causes the task to fail
    */
  public void handleSetSubject(BLTHContext context) throws Exception{}
  
    
    /**
    * Called when validating a task before the e-signature has
	  * been performed.
	  *
    * @param context The context for this listener.
    *
    * @exception Throws any exception that causes the task to block and e-signature not to be performed.
    */
  public void handleValidation(BLTHContext context) throws Exception
  {
  	// Only this hook consults shouldExecute and handleTask. The other hooks stay no-ops unless
  	// overridden.
  	if(shouldExecute(context))
		{
			// The return value is ignored. To block the task, handleTask must throw instead.
			handleTask(context);
		}
  }
    
    
    /**
    * Called after the e-signature has been performed. At this point the task has been
	  * sent to the provisioning engine.
	  *
    * @param context context for this listener
    *
    * @exception Throws any exception that causes the task to block
    *            an infinite wait.
    */
public void handleSubmission(BLTHContext context) throws Exception{}
    
    
    /**
    * Calls validation for a move or move/copy task before the
	  * e-signature has been performed.
	  *
    * @param context The context for this listener.
    *
    * @exception Throws any exception that causes the task to block and e-signature not to be performed.
    */
	public void handleValidationBeforeSubmission(BLTHContext context) throws Exception{}
    
}
