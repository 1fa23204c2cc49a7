package com.talbevel.ims.events;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BindingRelationship;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Relationship;

/**
 *  An event for adding a object to a relationship.
 *
 *  @see Relationship
 *
 */
public class AddToRelationshipEvent extends IMSEvent implements AddResourceEvent
{
	private static final long serialVersionUID = 8749562451404155655L;

	/**
	 * Class Constructor.
	 *
	 * Construct an add relationship object event for the given
	 * object. Note that this constructor does not specifically
	 * connect the event to the relationship. Instead, the <i>relationshipName</i>
	 * is used to obtain an attribute rights collection that
	 * is used to persist the change. Thus, the relationship
	 * name must be valid but no check is generally performed.
	 *
	 * @param ts the task session we are currently running in.
	 * @param primaryObject the primary object to which the <i>relatedObject</i>
	 *											is being added.
	 * @param relationshipName the name of the relationship attribute
	 * @param relatedObject the object being added to <i>primaryObject</i>
	 *
	 * 
	 */
	public AddToRelationshipEvent(
		TaskSession ts, 
		ManagedObject primaryObject,
		String relationshipName,
		ManagedObject relatedObject)
		throws Exception
	{
		// A null relationship makes getSecondaryRelatedManagedObject look it up later from
		// relationshipName on primaryObject.
		this(ts, primaryObject, relationshipName, relatedObject, null);
	}


	/**
	 * Class Constructor.
	 *
	 * Construct an add relationship object event for the given
	 * object. Note that this constructor does not specifically
	 * connect the event to the relationship. Instead, the <i>relationshipName</i>
	 * is used to obtain an attribute rights collection (unless
	 * the relationship is passed in). That is then used to 
	 * persist the change. Thus, the relationship
	 * name must be valid but no check is generally performed.
	 *
	 * @param ts the task session we are currently running in.
	 * @param primaryObject the primary object to which the <i>relatedObject</i>
	 *											is being added.
	 * @param relationshipName the name of the relationship attribute
	 * @param relatedObject the object being added to <i>primaryObject</i>
	 * @param relationship the relationship
	 *
	 */
	public AddToRelationshipEvent(
		TaskSession ts, 
		ManagedObject primaryObject,
		String relationshipName,
		ManagedObject relatedObject,
		Relationship relationship)
		throws Exception
	{
		// The name always comes from AddToRelationshipEvent.class, so subclasses using this
		// constructor share that name. Subclasses that need their own name use the constructors
		// that take one.
		this(ts, IMEventName.getName(AddToRelationshipEvent.class), 
				 primaryObject, relationshipName, relatedObject, relationship);
	}

	/**
	 * Class Constructor.
	 *
	 * Construct an add relationship object event for the given
	 * object. Note that this constructor does not specifically
	 * connect the event to the relationship. Instead, the <i>relationshipName</i>
	 * is used to obtain an attribute rights collection that
	 * is used to persist the change. Thus, the relationship
	 * name must be valid but no check is generally performed.
	 *
	 * @param ts the task session we are currently running in.
	 * @param name name to use for this event
	 * @param primaryObject the primary object to which the <i>relatedObject</i>
	 *											is being added.
	 * @param relationshipName the name of the relationship attribute
	 * @param relatedObject the object being added to <i>primaryObject</i>
	 *
	 * 
	 */
	public AddToRelationshipEvent(
		TaskSession ts, 
		String name,
		ManagedObject primaryObject,
		String relationshipName,
		ManagedObject relatedObject)
		throws Exception
	{
		this(ts, name, primaryObject, relationshipName, relatedObject, null);
	}


	/**
	 * Class Constructor.
	 *
	 * Construct an add relationship object event for the given
	 * object. Note that this constructor does not specifically
	 * connect the event to the relationship. Instead, the <i>relationshipName</i>
	 * is used to obtain an attribute rights collection (unless
	 * the relationship is passed in). That is then used to 
	 * persist the change. Thus, the relationship
	 * name must be valid but no check is generally performed.
	 *
	 * @param ts the task session we are currently running in.
	 * @param name name to use for this event
	 * @param primaryObject the primary object to which the <i>relatedObject</i>
	 *											is being added.
	 * @param relationshipName the name of the relationship attribute
	 * @param relatedObject the object being added to <i>primaryObject</i>
	 * @param relationship the relationship
	 *
	 */
	public AddToRelationshipEvent(
		TaskSession ts, 
		String name,
		ManagedObject primaryObject,
		String relationshipName,
		ManagedObject relatedObject,
		Relationship relationship)
		throws Exception
	{
		super(ts, name);
		this.primaryObject = primaryObject;
		this.relationshipName = relationshipName;
		this.relatedObject = relatedObject;
		this.relationship = relationship;
		if ((primaryObject != null) && (relatedObject != null))
		{
			// The description names the related object first, then the primary object. It is
			// skipped when either is null.
			super.setLocalizedDescription(_name, new Object[]{relatedObject.getFriendlyName(), primaryObject.getFriendlyName()});
		}
	}


	/**
	 *  Get the primary object to which the related object is being added.
	 *
	 * @return the primary object
	 */
	public ManagedObject getPrimaryManagedObject()  throws Exception
	{
		return primaryObject;
	}


	/**
	 *  Get the object being added to the target.
	 *
   * <p>If the relationship is a binding relationship this will return
   * the previously fetched RelationshipObject. 
   * <p>If that is not available it will simply return the
   * related object.
   * 
	 * @return the secondary object
	 */
	public ManagedObject getSecondaryManagedObject()  throws Exception
	{
    // A binding relationship's secondary object takes precedence; the plain related object is
    // returned only when there is none.
    ManagedObject mo = getSecondaryRelatedManagedObject();
    if(mo != null)
      return mo;
		return relatedObject;
	}   

  /**
   *  Retrieve the relationship object.
   *  <p>This will only return a value for binding relationship sub-classes.
   *  @return the object
   */
  public ManagedObject getSecondaryRelatedManagedObject()
    throws Exception
  {
    // The relationship is looked up lazily and cached in a transient field. After deserialization
    // it is null and is fetched again. A null primaryObject throws here.
    if(relationship == null)
      relationship = (Relationship)primaryObject.getExtendedAttribute(relationshipName);
    
    // Only binding relationships have a secondary related object; for any other relationship this
    // returns the cached value, normally null. The fetch runs once, unless it returned null, in
    // which case it runs again on the next call.
    if(relationship instanceof BindingRelationship
       && secondaryRelatedObject == null)
    {
      BindingRelationship brel = (BindingRelationship)relationship;
      
      //determine related object
      AttributeRightsCollection arc = new AttributeRightsCollection();
      // The object is fetched with its default attributes so that it is usable in descriptions and
      // audit data.
      arc.setFetchDefaultAttrs(true);
      secondaryRelatedObject = brel.getSecondaryRelatedObject(relatedObject, arc);
    }

    return secondaryRelatedObject;
  }

  /**
   *  extract the audit data.
   */
  public void extractAuditData(EnhancedAuditData data)
    throws Exception
  {
    super.extractAuditData(data);

    // the secondary object is the relationship object, so add the related object as well
    ManagedObject mo = getSecondaryRelatedManagedObject();
    // When a binding object exists, the secondary object is that object rather than relatedObject.
    // relatedObject is therefore added here so the audit still names it.
    if(mo != null)
    {
      data.addManagedObject(relatedObject);
    }     
  }


	/**
	 *  Get the name of relationship attribute being added to.
	 *
	 * @return the relationship attribute name
	 */
	public String getRelationshipName()
	{
		return relationshipName;
	}


	/**
	 * Carries out the work of the event.
	 *
	 */
	public int execute()
			throws EventExecuteStateException
	{
		int retVal = 1;
		
		try
		{		
			// get the relationship
			Relationship rel = (Relationship)primaryObject.getExtendedAttribute(relationshipName);
			if (rel == null)
			{
				// InternalError is an Error, not an Exception, so it escapes the catch below and
				// is not wrapped in EventExecuteStateException.
				throw new InternalError("relationship attribute " + relationshipName + " not present on " + 
					primaryObject.getObjectType());
			}
			
			// perform the add
			rel.persistAddRelatedObject(relatedObject);
			
			return retVal;
			
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
	}


	protected ManagedObject primaryObject = null;
	protected String relationshipName = null;
	protected ManagedObject relatedObject = null;
  /**
   * This field is not serialized; getSecondaryRelatedManagedObject rebuilds it when needed.
   */
  protected transient ManagedObject secondaryRelatedObject = null;
  protected transient Relationship relationship = null;
}
