/*
 * Home interface whose create() returns a WorkFlowCallBack remote reference for making callback
 * calls.
 */
package com.talbevel.ejb.workflow.callbacks;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface WorkFlowCallBackHome extends EJBHome
{
	public WorkFlowCallBack create()
                 throws RemoteException, CreateException;
           
}
