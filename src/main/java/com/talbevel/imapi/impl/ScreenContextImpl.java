/*
 * Gives screen code a context tied to one managed object (the profile object) and one screen, for
 * reading and writing that object's attributes and for hiding or disabling the screen's fields.
 * Each field accessor first maps a display name to a physical attribute name through a Fields
 * mapping. It then makes sure the profile object holds a read or write right for that attribute,
 * adding one and logging a debug message when it does not, and only then calls the object. The
 * overriding setters also record the value in a table that getOverridingValues returns. Visibility
 * calls find the screen field through a map from associated attribute name to screen field, built
 * on first use, and set a boolean in that field's Config dictionary.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.ScreenContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Fields;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScreenContextImpl
  extends TabControllerContextImpl
  implements ScreenContext
{
  private static final long serialVersionUID = -5309145600951847282L;
  private ManagedObject profileObject;
  private Screen screen;
  private PropertyDict screenConfig;
  private Fields fields;
  /**
   * Stays null until the first getScreenField call builds it, then is never rebuilt; volatile so a
   * thread that sees it non-null also sees the fully filled map. Keys are attribute names
   * associated with screen fields in the FIELD_GROUP group.
   */
  private volatile Map attrScreenFields = null;
  /**
   * Maps physical attribute name to the String or Vector last passed to an overriding setter, and
   * a later call for the same attribute replaces the entry. Hashtable rejects null values, so a
   * null newValue throws NullPointerException only after the attribute has already been set on the
   * profile object.
   */
  private Hashtable overrideValues = new Hashtable();

  /**
   * FIELD_GROUP names the screen-field group scanned by getScreenField; CONFIG_HIDE and
   * CONFIG_DISABLE are the boolean keys written into a field's Config dictionary.
   */
  public static final String FIELD_GROUP = "Fields";
  public static final String CONFIG_HIDE = "Hide";
  public static final String CONFIG_DISABLE = "Disable";

  /**
   * Constructor.
   * 
   * @param taskSession
   * @param profileObject
   * @param screen
   * @throws Exception
   */
  public ScreenContextImpl(
    TaskSession taskSession,
    ManagedObject profileObject,
    Screen screen)
    throws Exception
  {
    super(taskSession);
    this.profileObject = profileObject;
    this.screen = screen;
    // Read once here; getScreenConfig returns this same dictionary, so a failure to read it makes
    // the constructor throw.
    screenConfig = screen.getLinkedDataDict("Config");
    // The parent constructor has already built a Fields mapping for the task's primary object
    // type. When the profile object is of another type that mapping would translate names for the
    // wrong type, so a mapping for the profile object's own type is fetched from the environment
    // instead.
    if (taskSession.getTSContext().getTask().getPrimaryObjectType()
      != profileObject.getObjectType())
    {
      fields =
        ManagedObjectUtil.getResultFields(
          InternalServiceAccessor.getEnvironmentService()
            .getIMSEnvironmentObject(taskSession.getIMSEnvironment()),
          profileObject.getObjectType());
    } else
    {
      fields = super.getFields();
    }
  }

  /**
   * @param taskSession
   * @param profileObject
   * @param screen
   * @param fields
   * @throws Exception
   */
  protected ScreenContextImpl(
    TaskSession taskSession,
    ManagedObject profileObject,
    Screen screen,
    Fields fields)
    throws Exception
  {
    // The caller's Fields goes to the parent as well, so both classes translate names the same way
    // and no environment lookup is made.
    super(taskSession, fields);
    this.profileObject = profileObject;
    this.screen = screen;
    this.screenConfig = screen.getLinkedDataDict("Config");
    this.fields = fields;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.ScreenContext#getProfileObject()
   */
  @Override
  public ManagedObject getProfileObject()
  {
    return profileObject;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.ScreenContext#getScreen()
   */
  @Override
  public Screen getScreen()
  {
    return screen;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.ScreenContext#getScreenConfig()
   */
  @Override
  public PropertyDict getScreenConfig()
  {
    return screenConfig;
  }

  /**
   * Same logic as the parent's private helper, but it uses this class's fields, which may belong
   * to the profile object's type rather than the primary type. A name that
   * convertDisplayToPhysical cannot map, for example one that is already physical, comes back
   * unchanged.
   */
  protected String getPhysicalField(String screenName)
  {
    //Convert the display name to physical name. If the mapping can 
    //not be found, just use that name.
    String rslt = fields.convertDisplayToPhysical(screenName);
    if (rslt == null)
    {
      rslt = screenName;
    }
    return rslt;
  }

  /**
   * Ensures we have access to the specified attribute. Creates the attribute rights if necessary
   * 
   * @param isWrite
   * @param attributeName
   *            -- Physical attribute name
   * @param screenName
   *            -- Display friendly name as shown on the relation fields screen.
   * @throws SmApiException
   */
  protected void ensureAttributeAccess(
    boolean isWrite,
    String attributeName,
    String screenName)
    throws SmApiException
  {
    // Starts true so that an attribute the profile object does not yet contain always gets a right
    // added.
    boolean needsUpdate = true;
    PermissionType permissionType = null;
    PermissionType newPermissionType = null;
    if (profileObject.containsAttribute(attributeName))
    {
      //Get what is currently allowed.
      permissionType = profileObject.getAttributePermission(attributeName);
      newPermissionType = permissionType;
      //Ensure, we have the requested access.
      if (isWrite)
      {
        newPermissionType = PermissionType.addWriteSupport(permissionType);
      } else
      {
        newPermissionType = PermissionType.addReadSupport(permissionType);
      }
      // Reference comparison: an update is needed only when the add call returns a PermissionType
      // other than the current one, that is, when the existing permission was widened.
      needsUpdate = newPermissionType != permissionType;
    }
    if (needsUpdate)
    {
      AttributeRightsCollection attributeRightsCollection =
        new AttributeRightsCollection();
      // newPermissionType is non-null only when the attribute already existed, so its right is
      // widened. Otherwise a new right is made: READWRITE for a write, READONLY for a read. For
      // example, reading an absent attribute adds READONLY, and a later write widens it through
      // addWriteSupport.
      if (newPermissionType != null)
      {
        attributeRightsCollection.addEntry(
          new AttributeRight(attributeName, newPermissionType));
      } else if (isWrite)
      {
        attributeRightsCollection.addEntry(
          new AttributeRight(attributeName, PermissionType.READWRITE));
      } else
      {
        attributeRightsCollection.addEntry(
          new AttributeRight(attributeName, PermissionType.READONLY));
      }
      // Must run before the caller's get or set so that the profile object allows that access.
      profileObject.addAttributes(attributeRightsCollection);
      // Log that we have added the access.
      logMessage(attributeName, screenName, isWrite);
    }
  }

  /**
   * Logs the attribute, the screen name exactly as the caller passed it, the task's friendly name,
   * the profile object type's friendly name and "reading" or "writing", all under the
   * "ui.FieldContextImpl" category.
   */
  protected void logMessage(
    String attributeName,
    String screenName,
    boolean isWriting)
  {
    String type = isWriting ? "writing" : "reading";
    String msg =
      "Attribute:'"
        + attributeName
        + "'  "
        + "ScreenField:'"
        + screenName
        + "' has been dynamically added to the ManagedObject.  The task is '"
        + getTaskFriendlyName()
        + "', the subject ObjectType is '"
        + profileObject.getObjectType().getFriendlyName()
        + "' for "
        + type;
    TheContainer.logDebugMessage(msg, "ui.FieldContextImpl");
  }

  public void logDebugMessage(String msg)
  {
    TheContainer.logDebugMessage(msg, "ui.FieldContextImpl");
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#getFieldValue(java.lang.String)
   */
  @Override
  public String getFieldValue(String attributeName) throws Exception
  {
    // Keeps the caller's name for the log message, because attributeName is replaced by the
    // physical name. The other accessors below follow the same pattern.
    String sName = attributeName;
    attributeName = getPhysicalField(attributeName);
    ensureAttributeAccess(false, attributeName, sName);
    // Reads from the profile object, not from the session subject that the parent's getFieldValue
    // uses.
    return profileObject.getAttribute(attributeName);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#getFieldMultiValue(java.lang.String)
   */
  @Override
  public Vector getFieldMultiValue(String attributeName) throws Exception
  {
    String sName = attributeName;
    attributeName = getPhysicalField(attributeName);
    ensureAttributeAccess(false, attributeName, sName);
    return profileObject.getAttributeMultiValue(attributeName);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#setFieldValue(java.lang.String, java.lang.String)
   */
  @Override
  public void setFieldValue(String attributeName, String newValue)
    throws Exception
  {
    String sName = attributeName;
    attributeName = getPhysicalField(attributeName);
    // Asks for write access, which may widen an existing read-only right, before the value is set.
    ensureAttributeAccess(true, attributeName, sName);
    profileObject.setAttribute(attributeName, newValue);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#setFieldMultiValue(java.lang.String,
   *      java.util.Vector)
   */
  @Override
  public void setFieldMultiValue(String attributeName, Vector newValues)
    throws Exception
  {
    String sName = attributeName;
    attributeName = getPhysicalField(attributeName);
    ensureAttributeAccess(true, attributeName, sName);
    profileObject.setAttributeMultiValue(attributeName, newValues);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#setOverridingFieldValue(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void setOverridingFieldValue(String attributeName, String newValue)
    throws Exception
  {
    String sName = attributeName;
    attributeName = getPhysicalField(attributeName);
    ensureAttributeAccess(true, attributeName, sName);
    profileObject.setAttribute(attributeName, newValue);
    // Unlike setFieldValue, the value is also recorded under the physical name for
    // getOverridingValues.
    overrideValues.put(attributeName, newValue);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#setOverridingFieldMultiValue(java.lang.String,
   *      java.util.Vector)
   */
  @Override
  public void setOverridingFieldMultiValue(
    String attributeName,
    Vector newValues)
    throws Exception
  {
    String sName = attributeName;
    attributeName = getPhysicalField(attributeName);
    ensureAttributeAccess(true, attributeName, sName);
    profileObject.setAttributeMultiValue(attributeName, newValues);
    // The Vector itself is stored, so later changes to it by the caller show up in the recorded
    // value.
    overrideValues.put(attributeName, newValues);
  }

  @Override
  public Map getOverridingValues()
  {
    // Returns the live table rather than a copy.
    return overrideValues;
  }

  /**
   * Returns the screen field associated with the given attribute name.
   * 
   * @param attrName
   */
  public ScreenField getScreenField(String attrName)
  {
    // Double-checked initialisation. The check outside the lock skips locking once the map exists,
    // and the check inside stops two threads from both building it. The map is filled completely
    // before it is assigned to the volatile field.
    if (attrScreenFields == null)
    {
      synchronized (this)
      {
        if (attrScreenFields == null)
        {
          Map builtFields = new HashMap();
          try
          {
            List screenFields = screen.getScreenFields(FIELD_GROUP);
            for (int i = 0; i < screenFields.size(); i++)
            {
              ScreenField screenField = (ScreenField) screenFields.get(i);
              String attr =
                screenField.getAssociatedAttributeName();
              // Screen fields with no associated attribute are skipped; when two fields share an
              // attribute, the later one in the list wins.
              if (!StringUtil.isEmpty(attr))
              {
                builtFields.put(attr, screenField);
              }
            }
          } catch (SmApiException e)
          {
            // After the error is logged, whatever was collected is still published, so the scan is
            // not retried and lookups for fields it missed return null.
            logErrorMessage(
              "Exception getting screen fields: " + e.toString(),
              true);
          }
          attrScreenFields = builtFields;
        }
      }
    }
    // Expects a physical attribute name; the visibility methods below convert their argument with
    // getPhysicalField first.
    return (ScreenField) attrScreenFields.get(attrName);
  }

  /**
   * {@inheritDoc}
   * 
   * @param attrName
   * @see com.talbevel.imapi.ScreenContext#hideField(java.lang.String)
   */
  @Override
  public void hideField(String attrName)
  {
    // Nothing happens when no screen field is associated with the attribute.
    ScreenField screenField =
      getScreenField(getPhysicalField(attrName));
    if (screenField != null)
    {
      try
      {
        PropertyDict fieldConfig =
          screenField.getLinkedDataDict("Config");
        // showField writes false to the same key; disableField and enableField do the same with
        // CONFIG_DISABLE.
        fieldConfig.setBool(CONFIG_HIDE, true);
      } catch (SmApiException e)
      {
        logErrorMessage(
          "Exception hiding field: " + e.toString(),
          true);
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @param attrName
   * @see com.talbevel.imapi.ScreenContext#showField(java.lang.String)
   */
  @Override
  public void showField(String attrName)
  {
    ScreenField screenField =
      getScreenField(getPhysicalField(attrName));
    if (screenField != null)
    {
      try
      {
        PropertyDict fieldConfig =
          screenField.getLinkedDataDict("Config");
        fieldConfig.setBool(CONFIG_HIDE, false);
      } catch (SmApiException e)
      {
        logErrorMessage(
          "Exception showing field: " + e.toString(),
          true);
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @param attrName
   * @see com.talbevel.imapi.ScreenContext#disableField(java.lang.String)
   */
  @Override
  public void disableField(String attrName)
  {
    ScreenField screenField =
      getScreenField(getPhysicalField(attrName));
    if (screenField != null)
    {
      try
      {
        PropertyDict fieldConfig =
          screenField.getLinkedDataDict("Config");
        fieldConfig.setBool(CONFIG_DISABLE, true);
      } catch (SmApiException e)
      {
        logErrorMessage(
          "Exception hiding field: " + e.toString(),
          true);
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @param attrName
   * @see com.talbevel.imapi.ScreenContext#enableField(java.lang.String)
   */
  @Override
  public void enableField(String attrName)
  {
    ScreenField screenField =
      getScreenField(getPhysicalField(attrName));
    if (screenField != null)
    {
      try
      {
        PropertyDict fieldConfig =
          screenField.getLinkedDataDict("Config");
        fieldConfig.setBool(CONFIG_DISABLE, false);
      } catch (SmApiException e)
      {
        logErrorMessage(
          "Exception showing field: " + e.toString(),
          true);
      }
    }
  }
}
