/*
 * Collects the managed objects handled by a certification-process tab and checks them. initialize
 * grants each subject user read-write rights on two attributes, then passes the subjects to
 * setSubjects. setSubjects checks that the administrator may run the task on the whole list and
 * that each object has the task's primary object type. Only then does it append the list both to
 * _subjects and to the container's additions. updateRawData turns UniqueName entries from request
 * data into users and records a task error for each blank or unknown id. The users it finds go
 * through setSubjects, and dataValidate later re-checks the type of every accumulated resource.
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
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * The base class for the certification process tab; can be subclassed.
 */
public abstract class CertificationProcessTabHandlerBase extends TabHandlerBase
{
    private static final long serialVersionUID = 8944698045250998104L;

    public static final String UIDNAME = "UniqueName";

    protected String            resourceParamName = "DeleteList";

    /**
     * Accumulates every list that setSubjects accepts; later calls append rather than replace, so
     * the same object can appear more than once.
     */
    protected Vector            _subjects        = new Vector();

    /**
     * Its additions are what getResources returns and what dataValidate checks.
     */
    MOContainer                 _objectContainer = new MOContainerImpl();

    public CertificationProcessTabHandlerBase()
    {
    }

    @Override
    public void initialize(TabHandlerContext ctx) throws Exception
    {
        super.initialize(ctx);
        // Each subject is cast to User below, so a subject of any other class throws
        // ClassCastException here.
        Vector subjects =  ctx.getSubjects();
				User user = null;
				// A single rights collection is built once and added to every subject user.
				AttributeRightsCollection arc = new AttributeRightsCollection();
				arc.addEntry(new AttributeRight("%CERTIFICATION_STATUS%",PermissionType.READWRITE));
				arc.addEntry(new AttributeRight("%ENABLED_STATE%",PermissionType.READWRITE));
				for(int i=0; i < subjects.size();i++)
				{
				    user = (User)subjects.elementAt(i);
				    user.addAttributes(arc);
				}

					// Any failed check in setSubjects throws out of initialize before anything is
					// stored.
					setSubjects(subjects);
    }

    /**
     * This method adds a ManagedObject to manage
     */
    public void addResource(ManagedObject obj) throws Exception
    {
        // Unlike the Vector overload, this goes through addAddition and does not pass the type
        // check in setSubjects.
        _objectContainer.addAddition(obj);
        TheContainer.logDebugMessage("Adding object for certifiction process");
    }

    /**
     * This method adds a vector of ManagedObjects to manage
     */
    public void addResource(Vector objects) throws Exception
    {
        // Appends straight into the vector returned by getAdditions instead of calling addAddition
        // for each object.
        Vector additions =  _objectContainer.getAdditions();
        additions.addAll(objects);
        TheContainer.logDebugMessage("Adding vector for the certification process");
    }    
        
    /**
     * Gets the vector of ManagedObjects added for the certification process.
     */
    public Vector getResources() throws Exception
    {
        return _objectContainer.getAdditions();
    }    
        
    protected void setSubjects(Vector subjects)
    throws WrongSubjectException, NotAuthorizedSubjectException, Exception
    {
        // The permission check covers the whole list at once, so one disallowed object rejects all
        // of them.
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        if (!sp.canAdminExecuteTaskOnObjects(_taskSession.getTSContext(), subjects))
        {
            throw new NotAuthorizedException(_taskSession.getTSContext().getTask(), _taskSession.getTSContext().getAdministrator());
        }
        // Make sure that all selected managed objects are of the
        // task's primary object type
        for (int i=0;i<subjects.size();i++)
        {
            ManagedObject obj = (ManagedObject)subjects.elementAt(i);
            if (obj.getObjectType() !=  _taskSession.getTSContext().getTask().getPrimaryObjectType())
            {
                throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
            }
        }        
        // Both stores change only after every check has passed, so a rejected list leaves
        // _subjects and the container untouched.
        _subjects.addAll(subjects);
        addResource(subjects);
    }       
    
    @Override
    public void dataValidate() throws Exception
    {
        // Repeats the type check over all additions, including objects added through addResource
        // that never went through setSubjects.
        Vector subjects = getResources();        
        for (int i=0;i<subjects.size();i++)
        {
            ManagedObject obj = (ManagedObject)subjects.elementAt(i);
            if (obj.getObjectType() !=  _taskSession.getTSContext().getTask().getPrimaryObjectType())
            {
                throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
            }
        }     
    }
    
    /**
     * Performs no checks; the administrator check happens only in setSubjects.
     */
    public void securityValiadate() throws Exception
    {
    }
    
    
    @Override
    public void updateRawData(HashMap data) throws Exception
    {
        Vector processUsers = new Vector();
        Vector attributes = new Vector();
        // An enumeration over the empty attributes vector, passed to findUser as its attribute
        // list.
        Enumeration empty = attributes.elements();

        // Convert the parameter data into a RawDataCollection
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);
        // Only entries under the UniqueName action are read; all other parameter data is ignored.
        Vector processCollection = collection.getDataByAction(UIDNAME);
        for (int i = 0; i < processCollection.size(); i++)
        {
            User user = null; 
            RawData userData = (RawData)processCollection.elementAt(i);
            String uid = userData.getValue();
            // A blank id records error 4054. A non-blank id is looked up, and a
            // NoSuchObjectException records error 4053 while the loop continues. Any other
            // exception propagates out of the method.
            if (uid.length() > 0)
            {
                UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
                try
                {
                    user = up.findUser(uid, empty);
                    TheContainer.logDebugMessage("User: " + uid + " will be associated with the certification process task");
                    processUsers.add(user);
                }
                catch(NoSuchObjectException ex)
                {
                    TheContainer.logErrorMessage("Unable to find user: " + uid + " from parameter data to associate with the certification process task");                                    
                    Object[] params = {uid};
                    _taskSession.addErrorObject(
                        new TaskErrorObject(                        
                            "4053",
                            params,
                            "", 
                            ProcessStep.DATAVALIDATE,
                            ErrorLevel.ERROR,
                            _tagName));   
                }     
            }
            else
            {
                TheContainer.logErrorMessage("Unable to find user: " + uid + " from parameter data to associate with the certification process task");            
                Object[] params = {uid};
                _taskSession.addErrorObject(
                    new TaskErrorObject(                        
                        "4054", 
                        params, 
                        "", 
                        ProcessStep.DATAVALIDATE,
                        ErrorLevel.ERROR,
                        _tagName));                                   
            }        
        }
        // setSubjects runs only when at least one user was found. For example, with three ids
        // where one is unknown, two users are passed on and one 4053 error is recorded.
        if (processUsers.size() > 0)
        {
            setSubjects(processUsers);
        }
    }
}
