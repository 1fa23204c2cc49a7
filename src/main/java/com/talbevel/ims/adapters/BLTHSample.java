/*
 * Checks that a task has what it needs before it proceeds: an administrator name, a task-session
 * context, a task, a user provider, and an administrator the provider can find. shouldExecute lets
 * the handler run on every task. handleTask runs the checks in order and stops at the first
 * failure. Each failure logs an error, adds an IMSException with code 5000 at the DATAVALIDATE
 * step with ERROR level, and returns 0. Passing all checks adds a 5001 message with SUCCESS level.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

import java.util.Vector;

public class BLTHSample extends BLTHAdapter
{

    /**
     * Returns true unconditionally, so handleTask runs for every task this handler is attached to.
     */
    public boolean shouldExecute(BLTHContext ctx) throws Exception
    {
        TheContainer.logDebugMessage("BLTHSample shouldExecute - returning TRUE");
		return true;
    }

    /**
     * Returns 0 on every path. Pass or fail is reported only through the message object added to
     * ctx.
     */
    public int handleTask(BLTHContext ctx) throws Exception
    {
		TheContainer.logDebugMessage("BLTHSample - handleTask being executed");
		
		if(ctx.getAdminFriendlyName().equals(""))
		{
			TheContainer.logErrorMessage("BLTHSample: FAILED - NO ADMINISTRATOR is present");
			Object[] params = { "No ADMINISTRATOR in BLTHContext" };
            IMSException imsx = new IMSException ("5000", params);
            ctx.addMessageObject(imsx, "BLTHSample", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR);
			return 0;
		} else {
			TheContainer.logDebugMessage("BLTHSample: PASSED - ADMINISTRATOR executing the task is " + ctx.getAdminFriendlyName());
		}
			
			
		if (ctx.getTSContext() == null)
		{
			TheContainer.logErrorMessage("BLTHSample FAILED - TSCONTEXT is NULL");
			Object[] params = { "TSCONTEXT is NULL" };
            IMSException imsx = new IMSException ("5000", params);
            ctx.addMessageObject(imsx, "BLTHSample", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR);
			return 0;
			
		} else {
		  Task task = ctx.getTSContext().getTask();
          if (task == null)
          {
			TheContainer.logErrorMessage("BLTHSample FAILED - TASK is NULL");
			Object[] params = { "TASK is NULL" };
            IMSException imsx = new IMSException ("5000", params);
            ctx.addMessageObject(imsx, "BLTHSample", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR);
			return 0;
          } else {
			UserProvider up = ctx.getUserProvider();
			if (up == null)
			{
				TheContainer.logErrorMessage("BLTHSample FAILED - UserProvider is null");
				Object[] params = { "User Provider is null" };
				IMSException imsx = new IMSException ("5000", params);
				ctx.addMessageObject(imsx, "BLTHSample", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR);
				return 0;
			} else {
				// The empty vector asks for no attributes, so the lookup only tests whether the
				// administrator exists, and the returned user is discarded. Only
				// NoSuchObjectException becomes an error message; any other exception from
				// findUser propagates out of handleTask.
				Vector attrs = new Vector();
				// check if we can find the admin in the provider
				try
				{
					up.findUser(ctx.getTSContext().getAdministrator().getUniqueName(), attrs.elements());
				} catch (NoSuchObjectException ex)
				{
					TheContainer.logErrorMessage("BLTHSample FAILED - Unable to find admin using provider  " + 
					  ctx.getTSContext().getAdministrator().getUniqueName() );
					Object[] params = { "BLTHSample FAILED - Unable to find admin using provider " };
					IMSException imsx = new IMSException ("5000", params);
					ctx.addMessageObject(imsx, "BLTHSample", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR);				
					return 0;
				}
				
				
			}
		  }
		}
		
        // Reached only after every check above has passed.
        Object[] params = { "BLTHSample SUCCEEDED " };
        IMSException imsx = new IMSException ("5001", params);
        ctx.addMessageObject(imsx, "BLTHSample", ProcessStep.DATAVALIDATE, ErrorLevel.SUCCESS);
		return 0;
        
	}	
}
