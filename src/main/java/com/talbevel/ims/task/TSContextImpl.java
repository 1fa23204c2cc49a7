/*
 * Holds the context of one admin task run: the administrator, the task, its subject, the
 * environment ID, and groups the subject is to be added to or removed from. Authorization is
 * enforced as fields are set. setTask checks that the administrator may run the task, and
 * setSubject checks the subject's type and scope against that task, throwing instead of storing
 * the value. setTask reads _admin, _envOID and _TEWSContext, and setSubject reads _task, so every
 * constructor sets those fields first. The proposed changes collection is transient, so after
 * deserialization getProposedChangesCollection builds a new one.
 */
package com.talbevel.ims.task;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Iterator;
import java.util.Vector;

public class TSContextImpl
    implements TSContext
{
    static final long serialVersionUID = -7994242152549176938L;
    protected User _admin;
    protected ManagedObject _subject;
    protected AdminTask _task;
    protected String _envOID;
    /**
     * Only the first two constructors create this list; the constructor taking a subject leaves it
     * null.
     */
    protected Vector _subjects;
    protected Vector _groupsAdd;
    protected Vector _groupsRemove;
    /**
     * Returned by checkSecurityAgainstTSContext; every constructor ends by setting it false.
     */
    protected boolean bCheckLocal;
    protected transient ProposedChangesCollection _proposedChangesCollection;

    /**
     * When true, setTask runs the security check even when the task's configuration disables it.
     */
    private boolean _TEWSContext;

    public TSContextImpl(AdminTask task, User admin, String envOID)
        throws Exception
    {
        bCheckLocal = false;

        _TEWSContext = false;

        _envOID = envOID;
        _admin = admin;
        setTask(task);
        _subject = null;
        _subjects = new Vector();
        _groupsAdd = new Vector();
        _groupsRemove = new Vector();
        setCheckSecurityAgainstTSContextFlag(false);
    }

    public TSContextImpl(AdminTask task, User admin, String envOID, boolean TEWSContext)
        throws Exception
    {
        bCheckLocal = false;
        // _TEWSContext must hold its final value before setTask runs, because setTask reads it to
        // decide whether DisableUISecurityCheck may skip the check.
        _TEWSContext = false;
        _envOID = envOID;
        _admin = admin;
        _TEWSContext = TEWSContext;
        setTask(task);
        _subject = null;
        _subjects = new Vector();
        _groupsAdd = new Vector();
        _groupsRemove = new Vector();
        setCheckSecurityAgainstTSContextFlag(false);
    }

    /**
     * setTask comes before setSubject because the subject checks read _task. If either throws, the
     * constructor fails and no context is created.
     */
    public TSContextImpl(AdminTask task, User admin, ManagedObject subject, String envOID)
        throws WrongSubjectException, NotAuthorizedException, Exception
    {
        bCheckLocal = false;

        _TEWSContext = false;

        _envOID = envOID;
        _admin = admin;
        setTask(task);
        setSubject(subject);
        _groupsAdd = new Vector();
        _groupsRemove = new Vector();
        setCheckSecurityAgainstTSContextFlag(false);
    }

    public User getAdministrator()
    {
        return _admin;
    }

    public AdminTask getTask()
    {
        return _task;
    }

    public ManagedObject getSubject()
    {
        return _subject;
    }

    public void setTask(AdminTask task)
        throws SmApiException, NotAuthorizedException, Exception
    {
        // A null task is logged and rejected with a plain Exception, not a NotAuthorizedException.
        if(task == null)
        {
            TheContainer.logErrorMessage("in TSContext.setAdminTask - task passed in is NULL");
            throw new Exception("Unable to setAdminTask - task is null");
        }

        // the task configuration may disable the UI security check, except for TEWS contexts
        PropertyDict dict = task.getConfigPropertyDict();
        String value = null;
        if(null != dict && dict.containsKey("DisableUISecurityCheck"))
            value = dict.get("DisableUISecurityCheck");
        // A missing dictionary, a missing key, or any text other than "true" in any letter case
        // leaves the flag off.
        boolean _value = null != value ? value.equalsIgnoreCase("true") : false;
        // The check runs only for non-approval tasks whose configuration does not disable it, or
        // for any non-approval task in a TEWS context. For example, an approval task is never
        // checked, and a task with DisableUISecurityCheck=true is checked only when _TEWSContext
        // is true.
        if(!task.getActionType().isApproval() && (!_value || _TEWSContext) && !InternalServiceAccessor.getSecurityProvider(_envOID).canEntityPerformAdminTask(_admin, task))
        {
            TheContainer.logErrorMessage((new StringBuilder()).append("Administrator ").append(_admin.getFriendlyName()).append(" is not authorized to exercise task ").append(task.getFriendlyName()).toString());
            throw new NotAuthorizedException(task, _admin);
        }
        // Assigned only after the check passes, so a rejected task leaves any earlier task in
        // place.
        _task = task;
    }

    private boolean isTaskInRole(Role role)
        throws SmApiException
    {
        for(Iterator taskIterator = role.getTasks().iterator(); taskIterator.hasNext();)
        {
            Object task = taskIterator.next();
            // Tasks are matched by unique name, and each element of the role's task list is cast
            // to Task.
            if(((Task)task).getUniqueName().equals(_task.getUniqueName()))
                return true;
        }

        return false;
    }

    public void setSubject(ManagedObject obj)
        throws SmApiException, WrongSubjectException, NotAuthorizedSubjectException
    {
        setSubject(obj, false);
    }

    public void setSubject(ManagedObject obj, boolean ignoreScopingCheck)
        throws SmApiException, WrongSubjectException, NotAuthorizedSubjectException
    {
        TheContainer.logDebugMessage("SetSubject - checking the security - can admin execute task on objects");
        // Subjects of tasks whose primary object type is admin task are stored with no type or
        // scope check.
        if(_task.getPrimaryObjectType() == ObjectType.ADMIN_TASK)
        {
            TheContainer.logDebugMessage("setSubject - not performing security check for object - object type is admin task", "tasktrack.tmt");
            _subject = obj;
        } else
        {
            // Self-subject, approval and create tasks accept any object, even one of a different
            // type, with no scope check.
            if(_task.getActionType().isSelfSubject() || _task.getActionType().isApproval() || _task.getActionType().isCreate())
            {
                _subject = obj;
                return;
            }
            // From here on, the object's type must equal the task's primary object type.
            if(obj.getObjectType() != _task.getPrimaryObjectType())
                throw new WrongSubjectException(_task, obj);
            // ignoreScopingCheck skips only the scope checks below, not the type check above.
            if(ignoreScopingCheck)
            {
                _subject = obj;
                return;
            }
            SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_envOID);
            // The security provider takes a list of objects, so the single subject is wrapped in a
            // one-element Vector.
            Vector objects = new Vector();
            objects.add(obj);
            // Admin, access and provisioning roles go to checkRoleScoping. Access tasks and users
            // go to the security provider, groups to checkGroupScoping, and identity policy sets
            // to checkIdentityPolicyScoping. Any other type is accepted with no scope check.
            if(_task.getPrimaryObjectType() != ObjectType.ADMIN_ROLE && _task.getPrimaryObjectType() != ObjectType.ACCESS_ROLE && _task.getPrimaryObjectType() != ObjectType.PROVISIONING_ROLE)
            {
                if(_task.getPrimaryObjectType() == ObjectType.ACCESS_TASK)
                    checkBaseScoping(obj, sp, objects);
                else
                if(_task.getPrimaryObjectType() == ObjectType.USER)
                    checkBaseScoping(obj, sp, objects);
                else
                if(_task.getPrimaryObjectType() == ObjectType.GROUP)
                    checkGroupScoping((Group)obj, sp, objects);
                else
                if(_task.getPrimaryObjectType() == ObjectType.IDENTITY_POLICYSET)
                    checkIdentityPolicyScoping(obj);
            } else
            {
                checkRoleScoping((Role)obj);
            }
            // Reached only when no check threw, so a rejected subject leaves _subject unchanged.
            _subject = obj;
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect this context.
     */
    public Vector getGroupsToAddSubjectTo()
    {
        return _groupsAdd;
    }

    public Vector getGroupsToRemoveSubjectFrom()
    {
        return _groupsRemove;
    }

    public boolean checkSecurityAgainstTSContext()
    {
        return bCheckLocal;
    }

    /**
     * Copies the given Vector, so later changes to the caller's list do not reach this context.
     */
    public void setGroupsToAddSubjectTo(Vector groups)
    {
        _groupsAdd = new Vector(groups);
    }

    public void setGroupsToRemoveSubjectFrom(Vector groups)
    {
        _groupsRemove = new Vector(groups);
    }

    public void setCheckSecurityAgainstTSContextFlag(boolean b)
    {
        bCheckLocal = b;
    }

    /**
     * Clears the lists in place, so any Vector obtained earlier from the group getters is emptied
     * too.
     */
    public void clearGroup()
    {
        _groupsAdd.clear();
        _groupsRemove.clear();
    }

    /**
     * Replaces the subject without any security check. It does so only when both objects are
     * non-null and the fresh object's class is the current subject's class or a subclass of it. A
     * fresh object of an unrelated class is ignored.
     */
    void updateSubject(ManagedObject freshSubject)
    {
        if(_subject != null && freshSubject != null && ((Object) (_subject)).getClass().isAssignableFrom(((Object) (freshSubject)).getClass()))
            _subject = freshSubject;
    }

    /**
     * Created on first use; because the field is transient, this also rebuilds it after
     * deserialization.
     */
    public ProposedChangesCollection getProposedChangesCollection()
    {
        if(_proposedChangesCollection == null)
            _proposedChangesCollection = new ProposedChangesCollection();
        return _proposedChangesCollection;
    }

    /**
     * The decision rests with the security provider, given this context and the one-element list;
     * obj is used only for the log message and the exception.
     */
    private void checkBaseScoping(ManagedObject obj, SecurityProvider sp, Vector objects)
        throws SmApiException
    {
        if(!sp.canAdminExecuteTaskOnObjects(this, objects))
        {
            TheContainer.logErrorMessage((new StringBuilder()).append("Administrator is NOT authorized to perform task on subject:").append(obj.getUniqueName()).toString());
            throw new NotAuthorizedException(_task, _admin, obj);
        }
    }

    private void checkRoleScoping(Role role)
        throws SmApiException
    {
        // ALL_OBJECTS_INSCOPE passes with only a debug log. ROLES_OWNER_OF requires role
        // ownership, with one fallback. ROLES_ADMIN_OF requires the administrator to administer
        // the role. Any other scope type passes unchecked.
        if(_task.getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE)
            TheContainer.logDebugMessage("setsubject - not performing security check for role - scope rule is ALL OBJECTS IN SCOPE");
        else
        if(_task.getScopeSecurityType() == ScopeSecurityType.ROLES_OWNER_OF)
        {
            // A non-owner still passes if it is a member of the admin role named "Provisioning
            // Synchronization Manager" and that role includes the current task.
            if(!_admin.isRoleOwner(role))
                try
                {
                    // The provider is looked up by the task's own environment name, not by
                    // _envOID.
                    AdminRoleProvider adminRoleProvider = InternalServiceAccessor.getAdminRoleProvider(_task.getImsEnvironment().getUniqueName());
                    AdminRole adminRole = adminRoleProvider.findAdminRole("Provisioning Synchronization Manager");
                    if(!_admin.isRoleMember(adminRole) || !isTaskInRole(adminRole))
                    {
                        TheContainer.logErrorMessage((new StringBuilder()).append("Administrator is NOT authorized to perform task on subject:").append(role.getUniqueName()).toString());
                        throw new NotAuthorizedException(_task, _admin, role);
                    }
                }
                catch(NoSuchObjectException ex)
                {
                    // If that admin role cannot be found, the administrator is treated as not
                    // authorized.
                    TheContainer.logErrorMessage((new StringBuilder()).append("Administrator is NOT authorized to perform task on subject:").append(role.getUniqueName()).toString());
                    throw new NotAuthorizedException(_task, _admin, role);
                }
        } else
        if(_task.getScopeSecurityType() == ScopeSecurityType.ROLES_ADMIN_OF && !_admin.isRoleAdministrator(role))
        {
            TheContainer.logErrorMessage((new StringBuilder()).append("Administraotr is NOT authorized to perform task on subject:").append(role.getUniqueName()).toString());
            throw new NotAuthorizedException(_task, _admin, role);
        }
    }

    private void checkGroupScoping(Group group, SecurityProvider sp, Vector objects)
        throws SmApiException
    {
        // ALL_OBJECTS_INSCOPE defers to the security provider. GROUPS_ADMIN_OF requires the
        // administrator to appear in the group's admin list, matched by equals. Other scope types
        // pass unchecked.
        if(_task.getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE)
            checkBaseScoping(group, sp, objects);
        else
        if(_task.getScopeSecurityType() == ScopeSecurityType.GROUPS_ADMIN_OF)
        {
            Vector admins = group.getAdmins(new Vector().elements());
            if(!admins.contains(_admin))
            {
                TheContainer.logErrorMessage((new StringBuilder()).append("Administraotr is NOT authorized to perform task on subject:").append(group.getUniqueName()).toString());
                throw new NotAuthorizedException(_task, _admin, group);
            }
        }
    }

    private void checkIdentityPolicyScoping(ManagedObject obj)
        throws SmApiException
    {
        // ALL_OBJECTS_INSCOPE passes. ROLES_OWNER_OF requires the administrator to own the object,
        // cast to BusinessPolicySet. Other scope types pass unchecked.
        if(_task.getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE)
            TheContainer.logDebugMessage("setsubject - not performing security check for identity policy set - scope rule is ALL OBJECTS IN SCOPE");
        else
        if(_task.getScopeSecurityType() == ScopeSecurityType.ROLES_OWNER_OF && !_admin.isOwner((BusinessPolicySet)obj))
        {
            TheContainer.logErrorMessage((new StringBuilder()).append("Administrator is NOT authorized to perform task on subject:").append(obj.getUniqueName()).toString());
            throw new NotAuthorizedException(_task, _admin, obj);
        }
    }
}
