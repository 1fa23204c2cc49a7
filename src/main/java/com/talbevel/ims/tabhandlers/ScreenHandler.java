package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.ScreenHandlerContext;
import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A ScreenHandler takes data from the tab handler and makes it available to the screen.
 *
 */
@SuppressWarnings({ "rawtypes", "unused" })
public interface ScreenHandler extends Serializable, ObjectAdapter {
	
  // Must be called before the accessors below, which depend on the context it receives.
  public void initialize(ScreenHandlerContext context) throws Exception;

  public ScreenHandlerContext getContext();

  // The tab handler supplies the data this screen shows; both sides reach each other through this
  // link.
  public void setTabHandler(TabHandler tabHandler);
  public TabHandler getTabHandler();

  /**
   * Get the fields used for this screen
   * @return A vector of ScreenFields.
   * @throws Exception
   */
  public Vector getFields() throws Exception;
  // getAttributes and getAttributesVector offer the same screen attributes as an Enumeration or a
  // Vector. Role member lookups take the Enumeration form.
  public Enumeration getAttributes() throws Exception;
  public Vector getAttributesVector() throws Exception;
  // Role relationship lookups pass this collection to decide which attributes the admin may see.
  public AttributeRightsCollection getAttributeRightsCollection() throws Exception;

  /**
   * Get the fields used for this screen
   * @param mdcontext A ScreenHandlerMetaDataContext
   * @return A vector of ScreenFields.
   * @throws Exception
   */
  public Vector getFields(ScreenHandlerMetaDataContext mdcontext) throws Exception;

  /**
   * Get the AttributeRightsCollection used for this screen
   * @return AttributeRightsCollection
   * @throws Exception
   */
  public AttributeRightsCollection getAttributeRightsCollection(ScreenHandlerMetaDataContext mdcontext) throws Exception;


  /**
   * Get the screen template used by this screen handler
   * @return A screen.
   */
  public Screen getScreen();

  /**
   * Gets the task session
   * @return The task session.
   */
  public TaskSession getTaskSession();

  /**
   * Validate a given field value in the context of the given user.
   * @param targetUser The target user for the session
   * @param fieldName  The field name to validate.
   * @param value      The potential value
   * @return The error message that occurred during validation or null if valid.
   */
  public String validate(ManagedObject targetUser, String fieldName, String value)
  throws Exception;
  /**
   * get an attribute
   */
  public String getAttribute(Object object, String attrName);
  /**
   * get multiple attributes
   */
  public Vector getAttributeMultiValue(Object object, String attrName);
  /**
   * Set an attribute
   */
  public void setAttribute(Object object, String attrName, String value);
  /**
   * Set multiple attributes
   */
  public void setAttributeMultiValue(Object object, String attrName, java.util.Vector values);

  // Context key under which the object being managed is stored.
  public static final String SUBJECT       = "Subject";

  public SearchHandler getSearchHandler(String searchHandlerName, ObjectType objectType) throws Exception;
  // Same lookup as above, with forceCreation passed through to the implementation.
  public SearchHandler getSearchHandler(String searchHandlerName, ObjectType objectType, boolean forceCreation) throws Exception;
}
