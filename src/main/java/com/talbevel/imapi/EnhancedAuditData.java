/*
 * Collects audit profiles for one enhanced audit event. A caller sets an AuditFilter and then adds
 * objects, parent organizations, managed objects or relationships; the filter turns each one into
 * an AuditProfile appended to a shared Vector. Roles and tasks are wrapped in audit adapters
 * before extraction. setAuditFilter must run before any add call, because addObject uses the
 * filter directly.
 */
package com.talbevel.imapi;

import com.talbevel.ims.EventProfile;
import com.talbevel.ims.audit.AuditFilter;
import com.talbevel.ims.audit.AuditProfile;
import com.talbevel.ims.audit.HashtableAuditAdapter;
import com.talbevel.ims.audit.RoleAuditAdapter;
import com.talbevel.ims.audit.TaskAuditAdapter;
import com.talbevel.llsdk6.imsapi.abstractinterface.AttributeCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class allows for logging multiple levels of audit data within an
 * enhanced auditing event.  This class is a wrapper around the audit profile.
 *
 * This class allows item or parent/child relationships to be captured through the addManagedObject() or
 * addRelationship() methods.  These both support items being role
 * or tasks and correctly captured the state.
 */
public class EnhancedAuditData
{
  /**
   * Keys for the Hashtable that addRelationship builds to describe the item and its container.
   */
  public static final String PROPERTY_ITEM           = "%ITEM%";
  public static final String PROPERTY_ITEM_NAME      = "%ITEM_NAME%";
  public static final String PROPERTY_ITEM_TYPE      = "%ITEM_TYPE%";
  public static final String PROPERTY_CONTAINER_TYPE = "%CONTAINER_TYPE%";
  public static final String PROPERTY_CONTAINER      = "%CONTAINER%";
  public static final String PROPERTY_CONTAINER_NAME = "%CONTAINER_NAME%";

  //
  // class attributes
  //

  private EventProfile m_eventProfile = null;
  /**
   * Grows in call order; getAuditProfiles returns this same Vector, so callers see later
   * additions.
   */
  private Vector       m_auditProfiles = new Vector();
  private AuditFilter  m_auditFilter  = null;

  //
  // public api's
  //


  public void setAuditFilter( AuditFilter auditFilter )
  {
    m_auditFilter  = auditFilter;
  }

  public EventProfile getEventProfile()
  {
    return m_eventProfile;
  }

  public void setEventProfile(EventProfile profile)
  {
    m_eventProfile = profile;
  }

  public Vector getAuditProfiles()
  {
    return m_auditProfiles;
  }

  public void addAuditProfile( AuditProfile profile )
  {
    // A null profile is skipped rather than stored.
    if (profile != null)
    {
      m_auditProfiles.add( profile );
    }
  }

  public void addObject(String profileName, ObjectType objType, AttributeCollection obj)
  {
    addAuditProfile( m_auditFilter.extractAuditProfile( profileName, objType, obj ) );
  }

  public void addParentOrganization(Organization org)
  {
    addObject(org.getFriendlyName(), ObjectType.PARENTORG, org);
  }

  public void addManagedObject(ManagedObject obj)
  {
    Object             auditedObject = obj;
    // Role is checked before Task, so an object that is both gets the role adapter. Any other
    // object is passed as is and must already be an AttributeCollection, or the cast below fails.
    if (obj instanceof Role)
    {
      auditedObject = new RoleAuditAdapter(null, (Role)obj);
    }
    else if (obj instanceof Task)
    {
      auditedObject = new TaskAuditAdapter((Task)obj);
    }

    addObject(obj.getFriendlyName(), obj.getObjectType(), (AttributeCollection)auditedObject);
  }

  public void addRelationship(ManagedObject item, ManagedObject container, boolean remove)
  {
    Hashtable        ht = new Hashtable();
    ht.put(PROPERTY_ITEM, item.getUniqueName());
    ht.put(PROPERTY_ITEM_NAME, item.getFriendlyName());
    ht.put(PROPERTY_ITEM_TYPE, item.getObjectType().getFriendlyName());
    ht.put(PROPERTY_CONTAINER_TYPE, container.getObjectType().getFriendlyName());
    ht.put(PROPERTY_CONTAINER, container.getUniqueName());
    ht.put(PROPERTY_CONTAINER_NAME, container.getFriendlyName());
    // The remove flag decides where the table goes: a removal passes it as the first adapter
    // argument with null second, and an addition does the reverse.
    addObject(ObjectType.RELATIONSHIP.getFriendlyName(), ObjectType.RELATIONSHIP, new HashtableAuditAdapter(remove?ht:null, remove?null:ht));

    // Item and container are then audited on their own, so one call adds up to three profiles.
    addManagedObject(item);
    addManagedObject(container);
  }
}
