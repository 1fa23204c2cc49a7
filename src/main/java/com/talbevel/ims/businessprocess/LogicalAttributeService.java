package com.talbevel.ims.businessprocess;

import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Collection;
import java.util.Set;
import java.util.Vector;

/**
 * Base class for the logical attribute service
 *
 *
 */
public abstract class LogicalAttributeService extends Service
{
    /** This interface defines a handler that is notifed of any change in the logical attributes */
    public interface IChangeListener
    {
        public void changed();
    }


    /**
     * Logical Attribute Service constructor.
     *
     * @exception Exception  If it fails, an exception is thrown describing
     *                       the cause.
     */
    public LogicalAttributeService() throws Exception
    {
        super("LogicalAttributeService");
    }

    public abstract void startUp() throws Exception;
    public abstract void shutdown() throws Exception;


    /**
     *  Returns a Vector of all of the logical attribute definitions defined for a specified environment and managed object type.
     *
     * @param  imsEnvOID  OID of the environment whose logical attributes are returned.
     * @param  ot  <code>ObjectType</code> whose logical attributes are returned.
     * @return   A Vector of logical attributes belonging to the environment and the specified object type.
     */
    public abstract Vector getLogicalAttributeDefsByObjectType(String imsEnvOID, ObjectType ot);

    /**
     *  Returns a Vector of all of the LogicalAttribute objects defined for a specified environment.
     *
     * @param  imsEnvOID  OID of the environment whose logical attributes are returned.
     * @return   A Vector of logical attributes belonging to the environment.
     */
    public abstract Vector getLogicalAttributesByImsEnv(String imsEnvOID);

    /**
     *  Returns the logical attribute definition for the specified physical attribute of the specified <code>ObjectType</code>
     *  defined for a specified environment.
     * @param imsEnvOID the oid of the environment.
     * @param physicalAttributeName the physical attribute name.
     * @param ot the managed object <code>ObjectType</code>.
     * @return the logical attribute definition.
     */
    public abstract LogicalAttributeDef getLogicalAttributeDefForPhysicalAttribute(String imsEnvOID, String physicalAttributeName, ObjectType ot);

    public abstract Vector getLogicalAttributeNames(String co, ObjectType ot);

    public abstract LogicalAttributeDef getLogicalAttributeDefByLogicalAttributeName(String imsEnvOID, String logicalAttributeName, ObjectType ot);

    public abstract void convertLogicalToPhysical(Vector logicalAttributes, ManagedObject mo, TaskSession ts) throws Exception;

    public abstract void convertLogicalToPhysical(Vector logicalAttributes, Vector physicalAttributes, TaskSession ts) throws Exception;

    public abstract void convertPhysicalToLogical(ManagedObject mo, TaskSession ts) throws Exception;

    public abstract void convertPhysicalToLogical(Vector logicalAttributes, ManagedObject mo, TaskSession ts) throws Exception;

    public abstract void convertPhysicalToLogicalByAttributes(Set<String> physicalAttributes, ManagedObject mo, TaskSession ts) throws Exception;

    public abstract void convertPhysicalToLogicalByAttributes(Set<String> physicalAttributes, Collection<? extends ManagedObject> moList, TaskSession ts) throws Exception;

    public abstract void convertPhysicalToLogical(Collection<? extends ManagedObject> moList, TaskSession ts) throws Exception;

    public abstract void convertPhysicalToLogical(Vector logicalAttributes, Collection<? extends ManagedObject> moList, TaskSession ts) throws Exception;

    public abstract void validate(Vector logicalAttributes, ManagedObject mo, TaskSession ts) throws Exception;

    /**
     * Validates the set of attributes given to be used in creation of object by registered logical attribute handlers defined for those objects
     * @param logicalAttributes the set of attributes
     * @param physicalAttributes the physical attributes the logical attributes will be used with
     * @param ts the task session
     * @throws Exception in case of failure
     */
    public abstract void validate(Vector logicalAttributes, Vector physicalAttributes, TaskSession ts) throws Exception;

    public abstract void initializeOptionList(Vector logicalAttributes, ManagedObject mo, TaskSession ts) throws Exception;

    public abstract void initializeOptionListByAttributes(Set<String> logicalAttributes, ManagedObject mo, TaskSession ts) throws Exception;

    public abstract void initialize(Vector logicalAttributes, ManagedObject mo, TaskSession ts) throws Exception;

    public abstract void initializeByAttributes(Set<String> attributeNames, ManagedObject mo, TaskSession ts) throws Exception;

    public abstract boolean isLogical(String logicalAttributes);

    public abstract Organization getSelectedOrg(TaskSession ts, ManagedObject mo) throws Exception;

    public abstract Vector getLogicalAttributeDetails(String imsEnvOID, ObjectType ot) throws Exception;

    public abstract AttributeRightsCollection updateAttributeRightsCollection(AttributeRightsCollection arc, Vector logicalAttributes, ObjectType ot, String envOID) throws Exception;

    public abstract void updateAttributeVector(Vector vectorToUpdate, Vector logicalAttributes, ObjectType ot, String envOID)  throws Exception;

    public abstract void reinitLAHandler(String imsEnvOID, String logicalAttributeName, LogicalAttributeHandlerDefinition lahd)  throws Exception;

    public abstract void removeLAHandler(String imsEnvOID, String logicalAttributeName, String classname)  throws Exception;

    public abstract void addChangeListener(IChangeListener listener);
}
