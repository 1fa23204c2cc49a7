package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsimpl.DynamicKey;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

/**
 * Tab handler that exposes the secret keys of the key store and generates
 * the key store password update event.
 */

public class SecretKeysTabHandler extends TabHandlerBase
{

  /**
   * Holds the last keys fetched; starts empty.
   */
  protected Collection<DynamicKey>						_keys	= new Vector<DynamicKey>();
  /**
   * One shared list, and the same instance is returned to every caller.
   */
  static Vector	events	= new Vector<String>(Collections.singletonList("UpdateKeyStorePassEvent"));

  /**
   * Get events that are generated from this tab.
   *
   * @param mdcontext
   *          The metadata context.
   * @return The vector of event names
   * @throws Exception
   *           Failure.
   */
  public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
  {
    return events;
  }

  /**
   * Generate the events for this tab. In the case of this tab, the events are
   * always set to the primary event queue.
   *
   * @exception Exception
   *              Thrown for failure.
   */
  public void generateEvents() throws Exception
  {
    // This event does no work in execute and returns 1; it carries the event name through
    // workflow.
    IMSEvent assign = new IMSEvent(_taskSession, "UpdateKeyStorePassEvent") {

      @Override
      public int execute() 
      {
        return 1;
      }
    };
    // The workflow is set before the event is queued.
    TabHandlerHelper.setTaskWorkflow(assign, _configProperties);
    _taskSession.enqueuePrimaryEvent(assign);
  }

  /**
   * If the lookup throws, the keys held before are returned. On the first call that is an empty
   * collection.
   */
  public Collection<DynamicKey> getKeys()
  {
    try
    {
      _keys = InternalServiceAccessor.getSecretKeyStore().getSecretKeys(_taskSession.getIMSEnvironment());
    }
    catch (Exception e)
    {
    }
    return _keys;
  }

  /**
   * Create a nested task session for the task configured as AddKeyTaskTag.
   * @exception Exception
   *              Thrown on failure.
   */
  public TaskSession createNestedTaskSession(String tabTag) throws Exception
  {
    // Null is returned when AddKeyTaskTag is not configured or the task cannot be found.
    TaskSession nestedTaskSession = null;
    String taskTag = null;
    AdminTaskProvider taskProvider = InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment());
    if (_configProperties.containsKey("AddKeyTaskTag"))
    {
      taskTag = _configProperties.getString("AddKeyTaskTag");
    }
    if (taskTag != null)
    {
      AdminTask nestedTask = null;
      try
      {
        nestedTask = taskProvider.findByTag(taskTag);
      }
      catch (NoSuchObjectException e)
      {
      }
      // A NoSuchObjectException from findByTag ends up here too. It records a data validation
      // error against the tag instead of throwing.
      if (nestedTask == null)
      {
        TaskErrorObject errorObject = new TaskErrorObject(Localizer.getInstance("resourceBundles.IMSExceptions").getLocalizedString("4300"), "",
            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, taskTag);
        _taskSession.addErrorObject(errorObject);
      }
      else
      {
        nestedTaskSession = InternalServiceAccessor.getTaskService().createNestedTaskSession(_taskSession, nestedTask, 0, tabTag);
      }
    }
    return nestedTaskSession;
  }

}
