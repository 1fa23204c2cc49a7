/*
 * Shared base for delete tab handlers: it validates the objects a task is asked to delete and
 * queues them in a deletion container that subclasses turn into events. On initialization the
 * context's subjects go through setSubjects. That method picks security checks by the task's
 * primary object type and, for role and group tasks, also by the task's scope security type.
 * Non-role subjects that pass are type-checked, then added to _subjects and to the container.
 * dataValidate repeats the type check over everything queued.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.task.MOContainer;
import com.talbevel.ims.task.MOContainerImpl;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;

import java.util.Vector;

public abstract class DeleteTabHandlerBase extends TabHandlerBase implements DeleteTabHandler
{
	private static final long serialVersionUID = 5882946369942137910L;
	
	protected String resourceParamName = "DeleteList";
	// Data members
	protected Vector _subjects = new Vector();
	/**
	 * Holds the objects queued for deletion. deleteResource writes to it and getDeletedResources
	 * reads from it, so a subclass's event generation sees whatever setSubjects queued.
	 */
	MOContainer _deleteContainer = new MOContainerImpl();

	public DeleteTabHandlerBase()
	{
		super();
	}
	
	public void initialize(TabHandlerContext context) throws Exception
	{
		// By default the context's subjects are run through setSubjects.
		this.initialize(context, true);
	}
	
	public void initialize(TabHandlerContext context, boolean bSetSubjects) throws Exception
	{
		super.initialize(context);
		// With false, the context's subjects are neither checked nor queued here.
		if(bSetSubjects)
		{
			this.setSubjects(context.getSubjects());
		}
	}
	
	/**
	 * Methods from DeleteTabHandler
	 */
	public void deleteResource(ManagedObject obj) throws Exception
	{
		_deleteContainer.addDeletion(obj);
		TheContainer.logDebugMessage("Adding object to be deleted");
	}

	public void deleteResource(Vector objects) throws Exception
	{
		Vector deletions = _deleteContainer.getDeletions();
		// Appends to the vector returned by the container's getDeletions, without going through
		// addDeletion.
		deletions.addAll(objects);
		TheContainer.logDebugMessage("Adding vector to be deleted");
	}

	public Vector getDeletedResources() throws Exception
	{
		return _deleteContainer.getDeletions();
	}
	
	/**
	 * Methods overloaded from TabHandlerBase.
	 */

	protected void setSubjects(Vector subjects) throws WrongSubjectException,
                                                       NotAuthorizedSubjectException,
                                                       Exception
	{
		// An empty vector returns before any lookup, so no security or type check runs and nothing
		// is queued.
		if(subjects.isEmpty())	{return;}
		// verify that the admin can execute this type of task
		SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
		// Role tasks go only to validateRoleDeletions; in this branch the subjects are not
		// type-checked, added to _subjects or queued by this method.
		if ( this._taskSession.getTask().getPrimaryObjectType() == ObjectType.ADMIN_ROLE ||
		     this._taskSession.getTask().getPrimaryObjectType() == ObjectType.ACCESS_ROLE)
		{
			// perform Role Delete Security Checks
			validateRoleDeletions(subjects);
		}
		else
		{
			// all other task types
			if (this._taskSession.getTask().getPrimaryObjectType() == ObjectType.GROUP)
			{
				// perform Group Security Checks
				validateGroupDeletions(subjects);
			}
			else if ( this._taskSession.getTask().getPrimaryObjectType() == ObjectType.USER ||
			          this._taskSession.getTask().getPrimaryObjectType() == ObjectType.ORG ||
			          this._taskSession.getTask().getPrimaryObjectType() == ObjectType.ACCESS_TASK)
			{
				// verify that the admin can execute the task on the subjects
				if (! sp.canAdminExecuteTaskOnObjects(this._taskSession.getTSContext(), subjects))
				{
					throw new NotAuthorizedException(this._taskSession.getTSContext().getTask(),
			                                 this._taskSession.getTSContext().getAdministrator());
				}			 
			}

			// Task types other than group, user, org and access task reach this loop with no
			// security check in this method. Recording comes after the whole loop, so one object
			// of the wrong type throws before anything is added to _subjects or the container.
			for (int i=0; i<subjects.size(); i++)
			{
				ManagedObject obj = (ManagedObject)subjects.elementAt(i);
				// check if the subject is the same type as the task
				if (obj.getObjectType() != this._taskSession.getTSContext().getTask().getPrimaryObjectType())
				{
					throw new WrongSubjectException(this._taskSession.getTSContext().getTask(), obj);
				}
			}
			this._subjects.addAll(subjects);
			this.deleteResource(subjects);
		}
	}
	
	public void dataValidate() throws Exception
	{
		// Rechecks every queued object, including any added by direct deleteResource calls that
		// bypass setSubjects; the first mismatch throws.
		Vector subjects = getDeletedResources();
		for (int i=0; i<subjects.size(); i++)
		{
			ManagedObject obj = (ManagedObject)subjects.elementAt(i);
			// check if the subject is the same type as the task
			if (obj.getObjectType() != this._taskSession.getTSContext().getTask().getPrimaryObjectType())
			{
				throw new WrongSubjectException(this._taskSession.getTSContext().getTask(), obj);
			}
		}
	}
	
	public void securityValiadate() throws Exception
	{
		
	}
	
	/**
	 * Utility Methods
	 */
	private void validateGroupDeletions(Vector subjects) throws Exception
	{
		// The check is chosen by the task's scope security type. All objects in scope asks the
		// security provider about the whole vector. Groups admin of requires the administrator to
		// be listed among each group's admins. Any other scope type passes with no check. Each
		// subject is cast to Group, so a subject that is not a group fails with a
		// ClassCastException.
		SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());

		if(this._taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE)
		{
			// verify that the admin can execute the task on the subjects
			if (! sp.canAdminExecuteTaskOnObjects(this._taskSession.getTSContext(), subjects))
			{
				TheContainer.logErrorMessage("Administrator is NOT authorized to perform task on subject");
				throw new NotAuthorizedException(this._taskSession.getTask(), this._taskSession.getTSContext().getAdministrator());
			}			 
		}
		else if (this._taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.GROUPS_ADMIN_OF)
		{
			// empty attribute list for the admin lookup
			Vector attrs = new Vector();
			// for each subject - check if group admin
			for (int i=0; i<subjects.size(); i++)
			{
				ManagedObject obj = (ManagedObject)subjects.elementAt(i);
				// The empty attribute enumeration is passed to getAdmins, and membership is
				// decided by Vector.contains, that is by equals against the administrator object.
				Vector admins = ((Group)obj).getAdmins(attrs.elements());
				if (!admins.contains(this._taskSession.getTSContext().getAdministrator()))
				{
					TheContainer.logErrorMessage("Administrator is NOT authorized to perform task on subject:" + obj.getUniqueName());
					// The first group the administrator does not administer throws, naming that
					// group; groups after it are not checked.
					throw new NotAuthorizedException(this._taskSession.getTask(),
					                      this._taskSession.getTSContext().getAdministrator(),
					                      obj);
				}
			}
		}
	}

	/**
	 * Works like the group checks, but for roles. All objects in scope uses the security provider
	 * on the whole vector. Roles owner of requires ownership of each role, and roles admin of
	 * requires administrator rights on each role. Other scope types pass unchecked. Each subject
	 * is cast to Role, and the first failing role throws with that object.
	 */
	@SuppressWarnings("unchecked")
	private void validateRoleDeletions(Vector subjects) throws Exception
	{
		// perform Role Security Checks
		if(this._taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE)
		{
			// verify that the admin can execute the task on the subjects
			TheContainer.logDebugMessage("setsubject - performing scope check for role - scope rule is ALL OBJECTS IN SCOPE");
			SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
			if (! sp.canAdminExecuteTaskOnObjects(this._taskSession.getTSContext(), subjects))
			{
				TheContainer.logErrorMessage("Administrator is NOT authorized to perform task on subject");
				throw new NotAuthorizedException(this._taskSession.getTask(), this._taskSession.getTSContext().getAdministrator());
			}
		}
		else if (this._taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ROLES_OWNER_OF)
		{
			// for each subject - check role owner
			for (int i=0; i<subjects.size(); i++)
			{
				ManagedObject obj = (ManagedObject)subjects.elementAt(i);
				
				if (! this._taskSession.getTSContext().getAdministrator().isRoleOwner((Role)obj)) 
				{
					TheContainer.logErrorMessage("Administrator is NOT authorized to perform task on subject:" + obj.getUniqueName());
					throw new NotAuthorizedException(this._taskSession.getTask(),
					                              this._taskSession.getTSContext().getAdministrator(),
					                              obj);
				} 
			}
		}
		else if (this._taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ROLES_ADMIN_OF)
		{
			// for each subject - check role admin
			for (int i=0; i<subjects.size(); i++)
			{
				ManagedObject obj = (ManagedObject)subjects.elementAt(i);
				
				if (! this._taskSession.getTSContext().getAdministrator().isRoleAdministrator((Role)obj)) 
				{
					TheContainer.logErrorMessage("Administrator is NOT authorized to perform task on subject:" + obj.getUniqueName());
					throw new NotAuthorizedException(this._taskSession.getTask(),
					                                 this._taskSession.getTSContext().getAdministrator(),
					                                 obj);
				} 
			}
		}
	}
	
}	/* End of DeleteTabHandlerBase */
