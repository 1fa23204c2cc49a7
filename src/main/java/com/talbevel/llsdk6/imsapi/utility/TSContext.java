package com.talbevel.llsdk6.imsapi.utility;

import java.io.Serializable;

import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * The context an admin task runs in: who runs it, the task and its subject, and the changes it
 * proposes.
 */
public interface TSContext extends Serializable {

    User getAdministrator();

    AdminTask getTask();

    ManagedObject getSubject();

    /** Sets the subject after checking that the administrator may run the task on it. */
    void setSubject(ManagedObject subject) throws Exception;

    ProposedChangesCollection getProposedChangesCollection();
}
