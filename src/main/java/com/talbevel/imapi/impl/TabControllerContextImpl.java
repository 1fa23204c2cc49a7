/*
 * Gives a tab controller the current task's tabs by index or by tag, the task's action type, and
 * the subject's attribute values. The constructors load the tab list from the task once and index
 * each tab by tag. disableTab and enableTab look a tab up by tag and set a "Disabled" flag in its
 * Config dictionary. Field reads turn display names into physical names with a Fields mapping,
 * built for the primary object type or supplied by a subclass, and read them from the session's
 * subject.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.TabControllerContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Fields;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TabControllerContextImpl
  extends BLTHContextImpl
  implements TabControllerContext
{
  private static final long serialVersionUID = -1726029942737639973L;
  /**
   * Kept in the task's order; getTab and getTabDefinition index into it directly, so an index
   * outside 0 to getTabCount() minus one throws ArrayIndexOutOfBoundsException.
   */
  private Vector<Tab> tabs = null;
  /**
   * When two tabs share a tag, the later one in the list replaces the earlier.
   */
  private Map<String, Tab> tabsbytag = new HashMap<String, Tab>();
  // Fields for the object type created/displayed in this task
  private Fields fields;

  /**
   * Constructor.
   * 
   * @param taskSession
   * @throws Exception
   */
  public TabControllerContextImpl(TaskSession taskSession)
    throws Exception
  {
    super(taskSession);
    tabs = taskSession.getTask().getTabs();
    for (int i = 0; i < tabs.size(); i++)
    {
      Tab tab = tabs.get(i);
      tabsbytag.put(tab.getTag(), tab);
    }
    // Built for the primary object type; ScreenContextImpl's public constructor reuses it through
    // getFields when the profile object has that type.
    fields = ManagedObjectUtil.getResultFields(
        InternalServiceAccessor.getEnvironmentService()
            .getIMSEnvironmentObject(taskSession.getIMSEnvironment()),
        taskSession.getTSContext().getTask().getPrimaryObjectType());
  }

  /**
   * Constructor for ScreenContextImpl
   * 
   * @param taskSession
   * @param fields
   * @throws Exception
   */
  public TabControllerContextImpl(TaskSession taskSession, Fields fields)
      throws Exception
  {
    // Uses the given fields without an environment lookup; a null here makes every field read
    // throw NullPointerException inside getPhysicalField.
    super(taskSession);
    tabs = taskSession.getTask().getTabs();
    for (int i = 0; i < tabs.size(); i++)
    {
      Tab tab = tabs.get(i);
      tabsbytag.put(tab.getTag(), tab);
    }
    this.fields = fields;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.TabControllerContext#getTab(int)
   */
  @Override
  public Tab getTab(int index)
  {
    return tabs.get(index);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.TabControllerContext#getTabDefinition(int)
   */
  @Override
  public TabDefinition getTabDefinition(int index) throws SmApiException
  {
    Tab rslt = tabs.get(index);
    return rslt.getTabDefinition();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.TabControllerContext#isObjectBeingCreated()
   */
  @Override
  public boolean isObjectBeingCreated() throws Exception
  {
    // A create action means the subject object does not exist yet.
    return ts.getTask().getActionType().isCreate();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.TabControllerContext#isTaskReadOnly()
   */
  @Override
  public boolean isTaskReadOnly()
  {
    return ts.getTask().getActionType().isView();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.TabControllerContext#getTabCount()
   */
  @Override
  public int getTabCount()
  {
    return tabs.size();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#getFieldValue(java.lang.String)
   */
  @Override
  public String getFieldValue(String attributeName) throws Exception
  {
    // Reads from the session's subject; ScreenContextImpl overrides this to read from its profile
    // object.
    return getTSContext().getSubject().getAttribute(
        getPhysicalField(attributeName));
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.FieldContext#getFieldMultiValue(java.lang.String)
   */
  @Override
  public Vector getFieldMultiValue(String attributeName) throws Exception
  {
    return getTSContext().getSubject().getAttributeMultiValue(
        getPhysicalField(attributeName));
  }

  /**
   * Convert the display name to physical name. If the mapping can not
   * be found, just use that name.
   * 
   * @param screenName
   * @return the attribute/physical name.
   */
  private String getPhysicalField(String screenName)
  {
    // Private, so calls made from this class always use this class's fields, even in a subclass
    // that has its own mapping.
    String rslt = fields.convertDisplayToPhysical(screenName);
    if (rslt == null)
    {
      rslt = screenName;
    }
    return rslt;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.TabControllerContext#disableTab(java.lang.String)
   */
  @Override
  public void disableTab(String tabTag)
  {
    // An unknown tag leaves every tab unchanged.
    Tab tab = tabsbytag.get(tabTag);
    if (tab != null)
    {
      PropertyDict config = null;
      // If the Config dictionary cannot be read, the SmApiException is dropped and the call does
      // nothing.
      try
      {
        config = tab.getLinkedDataDict("Config");
      } catch (SmApiException e)
      {
      }
      if (config != null)
      {
        config.setBool("Disabled", true);
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.talbevel.imapi.TabControllerContext#enableTab(java.lang.String)
   */
  @Override
  public void enableTab(String tabTag)
  {
    Tab tab = tabsbytag.get(tabTag);
    if (tab != null)
    {
      PropertyDict config = null;
      try
      {
        config = tab.getLinkedDataDict("Config");
      } catch (SmApiException e)
      {
      }
      if (config != null)
      {
        config.setBool("Disabled", false);
      }
    }
  }

  /**
   * Returns the fields for the object type of this task.
   */
  public Fields getFields()
  {
    return fields;
  }
}
