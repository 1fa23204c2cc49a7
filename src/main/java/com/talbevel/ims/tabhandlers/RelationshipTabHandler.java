package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Relationship;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Vector;

/**
 * Interface for all relationship tab handlers.
 */
public interface RelationshipTabHandler
{
	/**
	 * Assign resource values to the user's profile.
	 *
	 * @param items      A virtual array of target ids to assign to the relationship.
	 *
	 * @exception Exception      if an error occurs when assigning resources.
	 */
	 public void assignResources(Vector items)
			throws Exception;

	/**
	 * Assign selected resources to the user's profile with expiration date
	 * information.
	 *
	 * @param values        attribute values of those associated attributes for all listed target ids.
	 * @param items        A virtual array of target ids to assign to the relationship.
	 *
	 * @exception Exception      if an error occurs when assigning resources.
	 */
	 public void assignResources(Vector items, String values)
			throws Exception;

	/**
	 * Revoke resources values from the user's profile.
	 *
	 * @param items      A virtual array of target ids to revoke from the relationship.
	 *
	 * @exception Exception      if an error occurs when revoking resources.
	 */
	 public void revokeResources(Vector items)
			throws Exception;

	/**
	 * Assign admin values to the user's profile.
	 *
	 * @param items      A virtual array of target ids to assign the admin for.
	 *
	 * @exception Exception      if an error occurs when assigning admins.
	 */
	 public void assignAdminResources(Vector items)
			throws Exception;

	/**
	 * Revoke admin values to the user's profile.
	 *
	 * @param items       A virtual array of target ids to revoke the admin from.
	 *
	 * @exception Exception      if an error occurs when revoking admins.
	 */
	 public void revokeAdminResources(Vector items)
			throws Exception;

	/**
	 * Get the set of IDs which contains all resources assigned  to the user's profile.
	 *
	 * @return      A vector which contains assigned values.
	 *
	 * @exception Exception      if an error occurs when retrieving assigned values.
	 */
	 public Vector getAssignedResources()
			throws Exception;

	/**
	 * Get the set of IDs which contains all resources revoked from the user's profile.
	 *
	 * @return      A vector which contains revoked values.
	 *
	 * @exception Exception      if an error occurs when retrieving revoked values.
	 */
	 public Vector getRevokedResources()
			throws Exception;

	/**
	 * Get the set of IDs which contains all admins assigned to the user's profile.
	 *
	 * @return      A vector which contains assigned values.
	 *
	 * @exception Exception      if an error occurs when retrieving assigned values.
	 */
	 public Vector getAssignedAdminResources()
			throws Exception;

	/**
	 * Get the set of IDs which contains all admins revoked from the user's profile.
	 *
	 * @return      A vector which contains revoked values.
	 *
	 * @exception Exception      if an error occurs when retrieving revoked values.
	 */
	 public Vector getRevokedAdminResources()
			throws Exception;

   /**
     * Get the current values of the relationship.
     *
     * @return      A vector which contains current values.
     *
     * @exception Exception      if an error occurs when retrieving current values.
     */
     public Vector getCurrentAssignments() throws Exception;

	/**
	 * Returns the current values of the relationship attribute.  Note that for
	 * some single valued attributes the result is not a collection.
	 *
	 * @exception Exception      if an error occurs when retrieving current values.
	 */
	 public Object getCurrentValues()
			throws Exception;

   /**
   * Determine if the relationship should be visible on the display.
   *
	 * @return  True if this relationship should be visible.
   */
   public boolean isVisible() throws Exception;

	/**
	 * Get the current values of the relationship for the purposes of creating
	 * related objects during a create operation.
	 *
	 * @param relatedObjectType The ObjectType of the related, or associated, object.
	 * @return Current values of the relationship
	 * @throws Exception
	 */
	public Object getCurrentValues(ObjectType relatedObjectType) throws Exception;

	/**
	* Build a valid assignments collection from the current members.
	*
	*/
	public void buildValidAssignmentCollection(AssignmentCollection invalidAssignments)
			throws Exception;

	/**
	* Get the type of object to be assigned to the relationship
	*
	* @return The ObjectType of the relationship
	*/
	public ObjectType getPrimaryObjectType();

	/**
	* Get the ObjectType of object associated with this relationship tab
	*
	* @return The ObjectType that this relationship tab handles
	*/
	public ObjectType getAssociatedObjectType();

	/**
	 * This function indicates whether a relationship tab supports nesting of a modify task,
	 * namely launching an edit relationship task when an element has been selected.
	 * @return True if nested modify task can be launched
	 */
	public boolean canNestModifyTask();

	/**
	 * This function indicates whether a create object task can be launched.
	 * @return True if nested create task can be launched
	 */
	public boolean canNestCreateTask();

	/**
	 * Nest a modify task for editing a canditate relationship on this tab
	 * @param primaryObject   The Object whose relationships are being  modified
	 * @return            A TaskSession of the nested task
	 */
	public TaskSession nestModifyTask(ManagedObject primaryObject)
			throws Exception;

	/**
	 * Nest a create task for the primary object associated to this tab
	 * @return            A TaskSession of the nested task
	 */
	public TaskSession nestCreateTask()
			throws Exception;

	/**
	 * return the relationship for this tab
	 * @return            The relationship associated to this tab
	 */
	public Relationship getRelationship();

	/**
	 * retrieve the list fields for the tab handler
	 * @param            screenTag The tag defining this screen
	 * @return            An AttributeRightsCollection of the list fields
	 */
	public AttributeRightsCollection getListFields(String screenTag)
			throws Exception;

	/**
	 * Convert the physical attributes in the assignment collection to logical
	 * attributes as specified by the task session.
	 * @param ac  The AssignmentCollection of attributes to convert from physical to logical.
	 * @param taskSession  The TaskSession to read the metadata to use for the conversion.
	 */
	public void convertPhysicalToLogical(AssignmentCollection ac, TaskSession taskSession)
	throws Exception;

	/**
	* check whether self subscribing is allowed in the tab
	*
	*/
	public boolean determineSelfSubscribing();

	/**
	* check whether non self subscribe is allowed in the tab
	*
	*/
	public boolean determineNonSelfSubscribing();

	/*
	* retrieve the currently valued assignments
	*/
   public AssignmentCollection getListDisplayCurrentlyValues();

	/*
	* assign the currently valued assignments
	*/
	public void assignListDisplayCurrentlyValues(AssignmentCollection currentlyvalued );
}
