/*
 * Home interface whose create() yields a CAWFRules remote reference, backed by CAWFRulesBean.
 */
package com.talbevel.ejb.workflow.callbacks;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CAWFRulesHome extends EJBHome
{
    public CAWFRules create() throws CreateException, RemoteException;

}
