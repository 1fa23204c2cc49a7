/*
 * Turns one web-service request into work on an admin task. handleTask splits the operation name
 * into a task tag and an operation kind: execute, query, search or task-status query. It then
 * looks the task up, refuses it with a no-service SOAP fault when it is missing or excluded, and
 * routes it to either the approval path or the regular path. The regular path gets a TaskSession,
 * resuming a cached one for stateful tasks, and runs search, query or execute logic that picks
 * subject objects and feeds request tab data into tab handlers. The approval path loads the
 * workflow work item and its task session and applies the named workflow action. Results and
 * faults go to the shared Response object, while errors of the processed session are kept in m_tec
 * for getTaskErrors and getTaskSuccessMessages.
 */
package com.talbevel.ims.tews6;

import com.talbevel.imapi.impl.ScreenHandlerMetaDataContextImpl;
import com.talbevel.imapi.impl.TabHandlerMetaDataContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.analytics.AnalyticsHelper;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.businessprocess.WorkflowManager;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.events.AccumulatedProvisioningRolesEvent;
import com.talbevel.ims.events.ProvisioningRoleAction;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.persistence.DBDAOFactory;
import com.talbevel.ims.persistence.EventDetailsResultRow;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.persistence.TaskSearchResultRow;
import com.talbevel.ims.tabhandlers.AssignmentCollection;
import com.talbevel.ims.tabhandlers.RawData;
import com.talbevel.ims.tabhandlers.RawDataCollection;
import com.talbevel.ims.tabhandlers.SearchHandler;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.task.ImpersonatedTaskData;
import com.talbevel.ims.task.TaskErrorCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.TaskSessionSequence;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.WebServiceDefinition;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.ProvisioningRoleActionType;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.utility.SubmitWFActionButtonImpl;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Fields such as m_tec, taskValidationFailed, needToWriteResponse and m_isExceptionNoItemsEnabled
 * are filled while handleTask runs and are read afterwards through the getters, so they describe
 * the last request this instance handled.
 */
public class TaskHandler
{
  private static Logger LOGGER = Logger.getLogger("tews6");

  /**
   * Transaction id that processTask compares case-insensitively for stateful tasks: it starts a
   * new session that is then saved in the cache, instead of looking up an existing one.
   */
  public static final String BEGIN_TRANSACTION_ID = "new";
  /**
   * Key under which the request's user session spec is stored on a task session, both for newly
   * created sessions and for workflow sessions.
   */
  public static final String SMSERVERSESSIONSPEC = "SMSERVERSESSIONSPEC";
  /**
   * HTTP header read when a new task session is created; its value, parsed as a boolean, switches
   * task-status tracking notifications on that session, and an absent header means false.
   */
  private static final String TRACK_TASK_STATUS = "TrackTaskStatus";

  private final ServletContext    		m_servletCtx;
  private final HttpServletRequest      m_httpReq;
  private final HttpServletResponse     m_httpResp;
  private final Response                m_imsResp;
  /**
   * Taken from the web service definition at the start of handleTask; when true, empty search or
   * query results raise an IMSException instead of producing an empty result.
   */
  private boolean                       m_isExceptionNoItemsEnabled;
  /**
   * When false, only tasks flagged as web service tasks pass the exclusion check in handleTask;
   * when true, that check lets any task through.
   */
  private final boolean				 			m_bServiceAll;
  /**
   * Set only by the six-argument constructor; when true, tasks that are not flagged public are
   * refused with a no-service fault.
   */
  private boolean				 				m_bPublic;
  /**
   * Error collection of the last processed task session; it stays null until a task runs, which is
   * why both getters fall back to new empty vectors.
   */
  private TaskErrorCollection					m_tec;

  /**
   * Operation kinds derived from the suffix of the operation name in handleTask; EXECUTE_OPERATION
   * is the default when neither a Search nor a Query suffix matches.
   */
  private static final int 				EXECUTE_OPERATION = 1;
  private static final int				QUERY_OPERATION = 2;
  private static final int				SEARCH_OPERATION = 3;
  private static final int        STATUSQUERY_OPERATION = 4;
  /**
   * Markers inside a search operation name: text after TAB_SEPARATOR names a tab for a secondary
   * search, and text after OBJECT_SEPARATOR names an object type inside that tab. For example,
   * "MyTask-Tab-Groups-Object-GroupSearch" gives task tag "MyTask", tab "Groups" and object type
   * "Group".
   */
  private static final String TAB_SEPARATOR = "-Tab-";
  private static final String OBJECT_SEPARATOR = "-Object-";

  /**
   * Set when execution stops on recorded errors or on a submit result of 5, and for approval tasks
   * when validation records errors; read through isTaskValidationFailed.
   */
  boolean taskValidationFailed = false; 
  /**
   * Set by checkNeedToWriteResponse when an immediate response was requested. The response is then
   * written right after the task session is created, and checkTaskEvent audits the task event only
   * while this is true.
   */
  private boolean needToWriteResponse = false;
  /**
   * Set by checkNeedToWriteResponse when a response after validation was requested; in that case
   * createTaskSession receives true for its immediateResponse argument, but the response is not
   * written here.
   */
  private boolean needToWriteResponseAfterValidation = false;

  /**
   * With this constructor public-only filtering is off, because m_bPublic keeps its default value
   * false.
   */
  public TaskHandler(ServletContext servletCtx, HttpServletRequest httpRequest,
                     HttpServletResponse httpResponse, Response imsResponse,
                     boolean bServiceAll)
  {
    m_servletCtx = servletCtx;
    m_httpReq = httpRequest;
    m_httpResp = httpResponse;
    m_imsResp = imsResponse;
    m_bServiceAll = bServiceAll;
  }

  /**
   * Delegates to the five-argument constructor first, then adds the public-only switch.
   */
  public TaskHandler(ServletContext servletCtx, HttpServletRequest httpRequest,
                     HttpServletResponse httpResponse, Response imsResponse,
                     boolean bServiceAll, boolean bPublic)
  {
    this(servletCtx,httpRequest,httpResponse,imsResponse, bServiceAll);
    m_bPublic = bPublic;
  }

  /**
   * Handles one request. It classifies the operation, finds the task, checks that the task may be
   * served, and dispatches it. An unknown or excluded task becomes a SOAP fault set on the
   * response and the method returns normally, while errors during processing propagate as
   * exceptions to the caller.
   */
  public void handleTask(ImsEnvironment env, Request request) throws Exception
  {
    String operation = request.getOperation();

    // Determine whether we are to throw an exception when there are no results
    m_isExceptionNoItemsEnabled = isExceptionNoItemsEnabled(env);

    // Read here only for debug logging; the criteria actually used for processing come from
    // request.getSearchHashMap().
    Vector search = request.getSearch();

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("TaskHandler.handleTask admin_id: "+request.getAdminId()+" IME OID: " + env.getUniqueName() + " operation: " + operation + " search:");
        for (int i=0; i<search.size(); i++)
       {
         LOGGER.debug("\t"+(String)search.get(i));
       }
    }

    // taskTag is the tag looked up in the task provider; operationTaskTag keeps the whole search
    // name, including any tab part, so that the response carries the name the caller used.
    String taskTag = null;
    String operationTaskTag = null;  
    // Default for operations without a Search or Query suffix: the operation name itself is the
    // task tag and the task is executed.
    int iOperationType = EXECUTE_OPERATION;

    // must look for the search condition before the query
    // condition
    if (operation.equals("TaskStatusQuery") || operation.equals("TaskStatusSearch"))
    {
      // Both status operations are tested before the generic suffix checks, because
      // "TaskStatusSearch" and "TaskStatusQuery" would otherwise be read as a search or query of a
      // task tagged "TaskStatus".
      m_imsResp.setTaskName("TaskStatusQuery");
      iOperationType = STATUSQUERY_OPERATION;
    }
    else if (operation.endsWith("Search"))
    {
      // Example: "MyTask-Tab-GroupsSearch" gives operationTaskTag "MyTask-Tab-Groups" and, after
      // cutting at the tab separator, the task tag "MyTask".
      taskTag = operation.substring(0, operation.length() - "Search".length());
      operationTaskTag = taskTag;
      int indexTab = taskTag.indexOf(TAB_SEPARATOR);      
      if(indexTab!=-1){
    	  taskTag = taskTag.substring(0, indexTab);  
      }

      iOperationType = SEARCH_OPERATION;
    }
    else if (operation.endsWith("Query"))
    {
      // Example: "MyTaskQuery" gives the task tag "MyTask"; query names are not checked for a tab
      // separator.
      taskTag = operation.substring(0, operation.length() - "Query".length());
      iOperationType = QUERY_OPERATION;
    }
    else
    {
      taskTag = operation;
    }
    
    // Read once so that both fault branches below hide or keep exception details in the same way.
    boolean removeExceptionDetails = env.getEnvironmentSettingsProvider().getWebServiceDefinition().isRemoveExceptionDetailsEnabled();

    if (iOperationType != STATUSQUERY_OPERATION)
    {
      if(operationTaskTag!=null)
      {
         // For a secondary search the response is named after the full tab-qualified name rather
         // than the bare task tag.
         m_imsResp.setTaskName(operationTaskTag);
      }
      else
      {
         m_imsResp.setTaskName(taskTag);
      }

      AdminTaskProvider taskProvider = env.getAdminTaskProvider();

      // A null result means no task has this tag; that case gets the same no-service fault as an
      // excluded task, plus an error log that names the tag.
      AdminTask task = taskProvider.findByTag(taskTag);
      if (task != null)
      {
        boolean bIsPublicTask = task.isPublic();
        boolean bIsWsTask = task.isWebserviceTask();

        // If this is not a web services task and
        // we are not to service all, then return.
        // Or if we are servicing public only tasks and
        // this is not a public task then return.
        boolean bExclude = !(bIsWsTask || m_bServiceAll) ||
                            (m_bPublic && !bIsPublicTask);
        // Example: a task that is not a web service task, with m_bServiceAll false, is excluded.
        // With m_bServiceAll true it passes, unless m_bPublic is set and the task is not public.
        if (bExclude)
        {
          SoapFault fault = SoapFault.makeNoServiceFault(m_httpResp);
          String msg = Localizer.getInstance().getLocalizedString("tews6.taskhandler.serviceNotAvailable");
          fault.addException(new Tews6Exception(msg, 200));
          fault.setRemoveExceptionDetails(removeExceptionDetails);
          m_imsResp.setSoapFault(fault);
          return;
        }
        // Stays null unless the response uses a single namespace. A null value tells processTask
        // and processExec to work out statefulness themselves through isStatefulTewsTask.
        Boolean isStateFulTask = null;
        if(m_imsResp.isSingleNamespace())
        {
           // May throw when an approval task lacks its action or work item id, and may clear a
           // transaction id sent for a stateless task, all before any processing starts.
           isStateFulTask = checkForRequiredContextAttributes(iOperationType, request, env, task); 
        }
        // Searches on approval tasks take the regular path; only their query and execute
        // operations go through the workflow work item.
        if (task.getActionType().isApproval() && iOperationType!=SEARCH_OPERATION)
        {
          processApprovalTask(env, request, task, iOperationType, isStateFulTask);
        }
        else
        {
          processTask(env, request, task, iOperationType, isStateFulTask);
        }
      } else {
        SoapFault fault = SoapFault.makeNoServiceFault(m_httpResp);
        String msg = Localizer.getInstance().getLocalizedString("tews6.taskhandler.serviceNotAvailable");
        fault.addException(new Tews6Exception(msg, 200));
        fault.setRemoveExceptionDetails(removeExceptionDetails);
        m_imsResp.setSoapFault(fault);
        LOGGER.error("Unable to find an admin task with the tag '" + taskTag + "' to execute");
      }
    }
    else
    {
      // Process a task status request
      processTaskStatusQuery(env.getUniqueName(), request.getSearchHashMap());
    }
  }

  /**
   * Errors recorded by the session of the last processed task, or an empty vector before any task
   * ran.
   */
  public Vector getTaskErrors()
  {
    if (m_tec != null)
    {
      return m_tec.getErrors();
    }
    // never return null, an empty vector at least
    return new Vector();
  }

  /**
   * Success messages from the same collection that getTaskErrors reads.
   */
  public Vector getTaskSuccessMessages()
  {
    if (m_tec != null)
    {
      return m_tec.getSuccessMessages();
    }

    // never return null, an empty vector at least
    return new Vector();
  }
  
  /**
   * True after processTask or processExecApprovalTask stopped because errors were recorded.
   */
  public boolean isTaskValidationFailed(){
	  return taskValidationFailed;
  }

  /**
   * Runs the task's primary search with the request criteria and puts the resulting return-data
   * iterator on the response.
   */
  private void processSearch(TaskSession ts, HashMap searchHm) throws Exception
  {
    SearchHandler sh = ts.getSearchHandler();
    // A search handler may delegate to an internal handler chosen from the criteria; when none is
    // returned, the outer handler searches itself.
    if ( sh.isInternalSearchHandlerRequired() && (sh.getSearchHandler(searchHm)!=null))
    {
      sh = sh.getSearchHandler(searchHm);
    }
    // The raw match object goes back to the same handler, which turns it into the list iterator
    // the response expects.
    Object matches = sh.search(searchHm);

    ListIterator returnData = sh.getSearchReturnData(matches);

    // A null iterator is passed to the response unchanged; only an empty, non-null iterator can
    // raise the no-items exception.
    if (returnData != null && ! returnData.hasNext() &&
        m_isExceptionNoItemsEnabled)
    {
      IMSException ex = new IMSException();
      String[] subs = new String[2];
      subs[0] = Localizer.getInstance().getLocalizedString("tews6.taskhandler.secondarySearch");
      subs[1] = Localizer.getInstance().getFormattedString("tews6.taskhandler.noSubjectReturned", new Object[] {ts.getTask().getFriendlyName()});
      ex.addUserMessage("2029", subs);
      throw ex;
    }
    m_imsResp.setSearchReturnData(returnData);
  }

  /**
   * Searches within one tab of a task. It first finds a single subject from the criteria whose
   * keys start with "Subject", then hands the remaining criteria to the tab's search handler and
   * puts its results on the response.
   */
  private void processSecondarySearch(TaskSession ts, HashMap searchHm, String operation) throws Exception{
    boolean invalid = false;
    Object matches = null;
    HashMap searchSubject = new HashMap();
    // A create task has no existing subject to look up, so setSubject() without arguments is used
    // and the tab search always follows.
    if (ts.getTSContext().getTask().getActionType() == ActionType.CREATE)
    {
      ts.setSubject();
    }
    else
    {
      SearchHandler sh = ts.getSearchHandler();
      int numMatches = 0;
      if (sh != null)
      {
        // Only criteria whose keys start with "Subject" select the subject; they are also
        // collected so they can be removed before the tab search.
        Set keys = searchHm.keySet();
        Iterator iter = keys.iterator();
        String key;
        while (iter.hasNext())
        {
          key = (String)iter.next();
          if(key.startsWith("Subject")){
            searchSubject.put(key, searchHm.get(key));
          }
        }
        // With no Subject criteria numMatches stays 0, so the request is treated as having no
        // subject.
        if(!searchSubject.isEmpty()){
          matches = sh.search(searchSubject);
          // The handler's result is either a Vector or a SearchResults; the size is read from
          // whichever type it is.
          if (matches instanceof Vector){
            numMatches = ((Vector) matches).size();
          }
          else{numMatches = ((SearchResults) matches).size();}
        }
      }

      int idx = 0;
      // More than one subject is an error, because the tab search needs exactly one object to look
      // inside.
      if (numMatches > 1)
      {
        IMSException ex = new IMSException();
        String[] subs = new String[2];
        subs[0] = Localizer.getInstance().getLocalizedString("tews6.taskhandler.secondarySearch");
        subs[1] = Localizer.getInstance().getFormattedString("tews6.taskhandler.tooManyObjects", new Object[] {ts.getTask().getFriendlyName()});
        ex.addUserMessage("2029", subs);
        throw ex;
      }

      if (numMatches == 1)
      {
        Object obj = null;
        if (matches instanceof Vector){
          obj = ((Vector) matches).get(idx);
        }
        else{obj = ((SearchResults) matches).next();}
        ManagedObject mo = null;
        // A match that is not a ManagedObject leaves the subject unset but still lets the tab
        // search run.
        if (obj instanceof ManagedObject)
        {
          mo = (ManagedObject)obj;
          if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug("TaskHandler.processSecondary TaskName: " + mo.getFriendlyName());
          }
          ts.setSubject(mo);
        }
      }
      else
      {
        // Zero matches skip the tab search. This includes a missing search handler and the absence
        // of Subject criteria.
        invalid = true;
      }
    }

    if (!invalid)
    {
      // processTask only calls this method when the operation contains TAB_SEPARATOR, so pos is
      // not -1 here.
      int pos = operation.indexOf(TAB_SEPARATOR);

      String tabName = null;
      String objectType = null;
      if(operation.contains(OBJECT_SEPARATOR)){
        int posObjectSeparator = operation.indexOf(OBJECT_SEPARATOR);
        objectType = operation.substring(posObjectSeparator + OBJECT_SEPARATOR.length(), operation.length() - "Search".length());
        tabName = operation.substring(pos + TAB_SEPARATOR.length(), posObjectSeparator);
      }
      else{
        // Example: "MyTask-Tab-GroupsSearch" has its tab part start after "-Tab-" and end before
        // "Search", giving the tab name "Groups".
        tabName = operation.substring(pos + TAB_SEPARATOR.length(), operation.length() - "Search".length());
      }

      if (LOGGER.isDebugEnabled())
      {
	LOGGER.debug("TaskHandler.processSecondarySearch Using tab name: " + tabName);
      }
      TabHandler th = ts.getTabHandler(tabName);
      SearchHandler tsh = null;
      if(operation.contains(OBJECT_SEPARATOR)){
        // With an object part, the tab supplies a search handler for that object type instead of
        // its default one.
        tsh = th.getSearchHandler(objectType);
      }
      else{
        tsh = th.getSearchHandler();
      }
      Iterator keys = searchSubject.keySet().iterator();

      // Subject criteria are removed from the caller's map, so the tab search sees only its own
      // criteria; this modifies searchHm itself.
      while (keys.hasNext())
      {
        searchHm.remove(keys.next());
      }
      Object ret = tsh.search(searchHm);
      matches = null;
      // Assignment results are reduced to their managed objects, so they go through the same
      // return-data step as other results.
      if(ret instanceof AssignmentCollection){
        matches = ((AssignmentCollection)ret).getManagedObjects();
      }
      else{
        matches = ret;
      }

      // A null result becomes an empty Vector, so the handler builds an empty return iterator
      // instead of receiving null.
      if (matches == null)
      {
        matches = new Vector();
      }
      ListIterator returnData = null;
      // Works as in processSearch: an internal handler, when one exists for these criteria, shapes
      // the return data.
      if( tsh.isInternalSearchHandlerRequired() && (tsh.getSearchHandler(searchHm)!=null))
      {
        SearchHandler internalSearchHandler = tsh.getSearchHandler(searchHm);
        returnData = internalSearchHandler.getSearchReturnData(matches);
      }
      else
      {
        returnData = tsh.getSearchReturnData(matches);
      }
      m_imsResp.setSearchReturnData(returnData);
    }
    else
    {
      // Without a subject and with the no-items setting off, nothing is written to the response.
      if (m_isExceptionNoItemsEnabled)
      {
        IMSException ex = new IMSException();
        String[] subs = new String[2];
        subs[0] = Localizer.getInstance().getLocalizedString("tews6.taskhandler.secondarySearch");
        subs[1] = Localizer.getInstance().getFormattedString("tews6.taskhandler.noSubjectReturned", new Object[] {ts.getTask().getFriendlyName()});
        ex.addUserMessage("2029", subs);
        throw ex;
      }
    }
  }

  /**
   * Prepares a task session for execution. It chooses the subject or subjects from the
   * administrator, a new object or the primary search, then applies the request data of each tab
   * through its tab handler; the caller performs the submit.
   */
  private void processExec(TaskSession ts, HashMap searchHm,
      HashMap tabDataHm, ImsEnvironment env, Boolean isStateFulTask) throws Exception
  {
    ActionType at = ts.getTask().getActionType();

    SearchHandler sh = ts.getSearchHandler();
    User user = ts.getAdministrator();
    // The administrator is dropped as candidate subject when the criteria name a subject or a
    // filter, or when a stateful public task other than self-create runs; the search handler then
    // decides the subject. A null isStateFulTask means statefulness is computed here.
    if (TabHandlerHelper.containsSubjectKey(searchHm) || TabHandlerHelper.containsFilter(searchHm) || ((isStateFulTask==null?isStatefulTewsTask(env, ts.getTask()):isStateFulTask.booleanValue()) && (ts.getTask().isPublic() && ts.getTask().getActionType() != ActionType.SELFCREATE)))
    {
      if(LOGGER.isDebugEnabled())
      {
        LOGGER.debug("TaskHandler:: search hash contains subject key");
      }
      user = null;
    }

    if ((at == ActionType.SELFMODIFY ||     // for selfmodify, selfview, and approval,
        at == ActionType.SELFVIEW ||          // automatically set the subject to the admin
        at.isApproval()) && user != null)        // IF the administrator is a user object
    {                                         // otherwise use the search handler
      ts.setSubject(ts.getAdministrator());
    }
    else if (at == ActionType.SELFCREATE)
    {
      // Self-create starts from a new user built by the provider with an empty attribute table and
      // empty attribute rights.
      final UserProvider up = InternalServiceAccessor.getUserProvider(ts.getIMSEnvironment());
      ts.setSubject(up.createUser(null, new Hashtable(), new AttributeRightsCollection()));
    }
    else
    {
      int numMatches = 0;
      Iterator<ManagedObject> matches = null;
      if (sh != null)
      {
        try {
            // Handlers may return a single object, a paging iterator or a Vector; each is turned
            // into an iterator plus a match count.
            Object search = sh.search(searchHm);
            if(search instanceof ManagedObject)
            {
                List<ManagedObject> list = new ArrayList<ManagedObject>();
                list.add((ManagedObject)search);
                matches = list.iterator();
                numMatches = list.size();
            }
            else if(search instanceof Iterator)
            {
                matches = (Iterator)search;
                // An iterator result is cast to SearchResults to read its size.
                numMatches = ((SearchResults)search).size();            
            }
            else
            {
                matches = ((Vector)search).iterator();
                numMatches = ((Vector)search).size();
            }
        } catch(IMSException ime)
        {
            // A failed search still has its task event audited when an immediate response was
            // already written, and then the same exception is rethrown.
            checkTaskEvent(ts);
            throw ime;
        }
      }

      if (numMatches > 0)
      {
        // Only delete and multi-modify accept several matches. Every ManagedObject match becomes a
        // subject, and other entries are skipped.
        if ((at == ActionType.DELETE) || (at == ActionType.MULTIMODIFY))
        {
          // if we are performing a delete operation, we can instantiate a
          // list of subjects for the search results.
          Vector subjects = new Vector(numMatches);

          while (matches.hasNext())
          {
            Object obj = matches.next();
            ManagedObject mo = null;
            if (obj instanceof ManagedObject)
            {
              mo = (ManagedObject)obj;
              subjects.add(mo);
            }
          }
          ts.setSubjects(subjects);
        }
        else
        {
          // Any other action type needs exactly one match; more than one raises an error after the
          // task event is audited.
          if (numMatches > 1)
          {
            IMSException ex = new IMSException();
            String[] subs = new String[2];
            subs[0] = "TEWS task exec";
            subs[0] = Localizer.getInstance().getLocalizedString("tews6.taskhandler.processExec");
            subs[1] = Localizer.getInstance().getFormattedString("tews6.taskhandler.tooManyObjects", new Object[] {ts.getTask().getFriendlyName()});
            ex.addUserMessage("2029", subs);
            checkTaskEvent(ts);
            throw ex;
          }

          // numMatches is positive and not above one here, so this reads the single match.
          Object obj = matches.next();
          ManagedObject mo = null;
          if (obj instanceof ManagedObject)
          {
            mo = (ManagedObject)obj;
            if (LOGGER.isDebugEnabled())
            {
              LOGGER.debug("TaskHandler.processExec TaskName: " + mo.getFriendlyName());
            }
            ts.setSubject(mo);
          }
        }
      }
      else
      {
        /*
         *  No matching object: throw NoSuchElementException unless there
         *  were no search criteria or a create task asked for a new object.
         */
        if (searchHm.isEmpty() || (at == ActionType.CREATE && searchHm.containsKey("CreateNew")))
        {
          ts.setSubject();
        }
        else
        {
          IMSException ex = new IMSException();
          String[] subs = new String[2];
          subs[0] = "java.util.NoSuchElementException";
          subs[1] = Localizer.getInstance().getFormattedString("tews6.taskhandler.noSubjectReturned", new Object[] {ts.getTask().getFriendlyName()});
          ex.addUserMessage("2029", subs);
          checkTaskEvent(ts);
          throw ex;
        } 
      }
    }
    // Tab data is applied only after the subject or subjects have been set on the session.
    Set keySet = tabDataHm.keySet();
    Iterator iter = keySet.iterator();
    String tabName;
    HashMap tabHash;
    while (iter.hasNext())
    {
      tabName = (String)iter.next();
      tabHash = (HashMap)tabDataHm.get(tabName);
      String taskTag = ts.getTask().getTaskTag();
      // Tab keys may carry the task tag as a prefix. Example: with tag "MyTask", the key
      // "MyTaskProfile" becomes the tab name "Profile".
      if(tabName.startsWith(taskTag))
      {
        tabName = tabName.substring(taskTag.length());
      }
      TabHandler th = ts.getTabHandler(tabName);
      if (th != null)
      {
        th.updateRawData(tabHash);
      }
      else
      {
        // Unknown tab names are logged and skipped; the request does not fail because of them.
        LOGGER.error("TaskHandler.processExec no TabHandler for: " + tabName);
      }
    }
  }

  /**
   * Saves the task event under the audit state only when an immediate response was already
   * written. Any failure is swallowed, so the caller's original error keeps propagating.
   */
  private void checkTaskEvent(TaskSession ts)
  {
    try
    {
      // audit the task event
      if(needToWriteResponse){
        PersistenceProviderFactory.getPersistenceProvider(ts.getIMSEnvironment()).saveObject(ts.getTaskEvent(), IMSState.AUDIT, ts.getTaskSessionId());
      }
    }
    catch (Exception e)
    {
      // do nothing 
    }
  }

  /**
   * Answers a query. It finds the subjects, applies any request tab data to each one, and collects
   * per-tab raw data into one map per subject, in tab-handler order, for the response.
   */
  private void processQuery(TaskSession ts, HashMap searchHm,
      Vector tabData, HashMap tabDataHm, boolean stateful) throws Exception
  {
    ActionType at = ts.getTask().getActionType();
    Iterator<ManagedObject> matches = null;
    int numMatches = 0;
    int idx = 0;
    Vector tabHandlers = ts.getTabHandlers();
    
    ManagedObject admin = ts.getAdministrator();
    // Same rule as in processExec: for a stateful public task other than self-create, the
    // administrator is not used as subject.
    if(stateful && (ts.getTask().isPublic() && ts.getTask().getActionType() != ActionType.SELFCREATE))
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("TaskHandler:: admin set to null for stateful Public task.");
        }
        admin = null;
    }
    
    if ((at == ActionType.SELFMODIFY ||     // for selfmodify, selfview, and approval,
        at == ActionType.SELFVIEW ||          // automatically set the subject to the admin
        at.isApproval()) && admin != null)       // IF the administrator is a user object
    {                                         // otherwise use the search handler
      // Self-modify, self-view and approval tasks read the administrator's own data as the only
      // match.
      Vector<ManagedObject> moColl = new Vector<ManagedObject>(1);
      moColl.add(admin);
      matches = moColl.iterator();
      numMatches = moColl.size();
    }
    else
    {
      SearchHandler sh = ts.getSearchHandler();

      // Without a search handler there is no match, except for tasks whose primary object type is
      // NONE; these get a new object with empty attributes so that their tabs still run.
      if (sh == null)
      {
        Vector<ManagedObject> moColl = new Vector<ManagedObject>(1);
        // Check if the Task has a primary MO of type None
        // If so create a dummy MO so that tabs may be processed
        if(ObjectType.NONE.equals(ts.getTask().getPrimaryObjectType()))
        {
          ManagedObjectProvider dataProvider = ts.getTask().getImsEnvironment().getManagedObjectProvider(ObjectType.NONE);
          moColl.add(dataProvider.createManagedObject(new Hashtable(), new AttributeRightsCollection()));
        }
        matches = moColl.iterator();
        numMatches = moColl.size();
      }
      else
      {
        Object search = sh.search(searchHm);
        if(search instanceof ManagedObject)
        {
            List<ManagedObject> list = new ArrayList<ManagedObject>();
            list.add((ManagedObject)search);
            matches = list.iterator();
            numMatches = list.size();
        }
        else if (search instanceof SearchResults)
        {
            matches = (Iterator)search;
            numMatches = ((SearchResults)search).size();
        }
        else
        {
            matches = ((Vector)search).iterator();
            numMatches = ((Vector)search).size();
        }
      }
    }

    // With the no-items setting off, an empty result still writes an empty Query result; with the
    // setting on, zero matches lead to the exception below.
    if (numMatches > 0 || (! m_isExceptionNoItemsEnabled))
    {
      Vector returnData = new Vector(numMatches);
      while (matches.hasNext())
      {
        Object obj = matches.next();

        ManagedObject mo = null;
        if (obj instanceof ManagedObject)
        {
          mo = (ManagedObject)obj;
          if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug("TaskHandler.processQuery TaskName: " + mo.getFriendlyName());
          }
          // Each match becomes the session subject before its tabs are updated and read.
          ts.setSubject(mo);
        }

        Set keySet = tabDataHm.keySet();
        Iterator iter = keySet.iterator();
        String tabName;
        HashMap tabHash;
        while (iter.hasNext())
        {
          tabName = (String)iter.next();
          tabHash = (HashMap)tabDataHm.get(tabName);
          String taskTag = ts.getTask().getTaskTag();
          // For the tag ViewSubmittedTasks, a TaskDetails.TaskId value must pass
          // DBDAOFactory.validTaskId; otherwise the query fails before that tab's data is applied.
          if("ViewSubmittedTasks".equals(taskTag))
          {
            if(tabHash != null && tabHash.get("TaskDetails.TaskId") != null)
            {
              String taskIdFilter = tabHash.get("TaskDetails.TaskId").toString();
              if (taskIdFilter != null && !DBDAOFactory.validTaskId(taskIdFilter))
              {
                IMSException ex = new IMSException();
                ex.addUserMessage("5514", new Object[] {taskIdFilter});
                throw ex;
              }
            }
          }
          if(tabName.startsWith(taskTag))
          {
            tabName = tabName.substring(taskTag.length());
          }
          TabHandler th = ts.getTabHandler(tabName);
          if (th != null)
          {
            th.updateRawData(tabHash);
          }
          else
          {
            LOGGER.error("TaskHandler.processQuery no TabHandler for: " + tabName);
          }
        }

        // The LinkedHashMap keeps the order of getTabHandlers. Tabs with empty raw data are left
        // out, and tabs whose getRawData throws are only logged at debug level.
        Map tabsData = new LinkedHashMap();
        for (int i=0; i<tabHandlers.size(); i++)
        {
          TabHandler th = (TabHandler)tabHandlers.get(i);
          String sTag = th.getTagName();

          if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug("TaskHandler.processQuery tabTag: " + sTag);
          }

          HashMap tagData = null;

          try
          {
            tagData = th.getRawData();
            // only put the tab info if there's something to put in
            if(! tagData.isEmpty())
            {
              tabsData.put(sTag, tagData);
            }
          }
          catch (Exception e)
          {
            if (LOGGER.isDebugEnabled())
            {
              LOGGER.debug("TaskHandler.processQuery exception: " + e.getMessage());
            }
          }
        }
        // idx counts the subjects added so far, so entries stay in match order.
        returnData.add(idx++, tabsData);
        // Single-subject action types stop after the first match even when the search returned
        // more.
        if (at.isSingleSubject())
        {
          // we don't need MO data for every object for these types of tasks
          break;
        }
      }
      m_imsResp.setReturnData(returnData, "Query");

    }
    else
    {
      if (m_isExceptionNoItemsEnabled)
      {
        IMSException ex = new IMSException();
        String[] subs = new String[2];
        subs[0] = "java.util.NoSuchElementException";
        subs[1] = Localizer.getInstance().getFormattedString("tews6.taskhandler.noSubjectReturned", new Object[] {ts.getTask().getFriendlyName()});
        ex.addUserMessage("2029", subs);
        throw ex;
      }
    }
  }

  /**
   * Looks up stored tasks by id, or by task number when task sequences are enabled for the
   * environment, and returns each task with its event details as maps.
   */
  private void processTaskStatusQuery(String imeOid, HashMap search) throws Exception
  {
    Vector returnData = null;
    boolean taskSeqEnabled = TaskSessionSequence.isTaskSequenceEnabled(imeOid);
    try
    {
      PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(imeOid);

      Vector filters = new Vector();
      // Every criterion becomes an equality filter, and all filters go to one searchTasks call.
      OperatorType opType = OperatorType.fromString("EQUALS");
      Set set = search.keySet();
      Iterator iter = set.iterator();
      String key;
      String taskId;
      SearchExpression exp = null;
      while (iter.hasNext())
      {
        key = (String)iter.next();
        taskId = (String)search.get(key);
        
        // Example: with sequences enabled, a key ending in TaskNumber compares against the numeric
        // sequence column; any other key, or any key when sequences are off, compares against the
        // task id.
        if(taskSeqEnabled && key.endsWith("TaskNumber"))
        {
          exp = new SearchExpression(DBDAOFactory.TS_NUMERIC_SEQ, opType, taskId);
        }
        else
        {
          exp = new SearchExpression(DBDAOFactory.TS_ID, opType, taskId);
        }
        filters.add(exp);
      }
      Vector indexOrder = new Vector();
      // no id to look for: no task, not an arbitrary one
      Vector results = filters.isEmpty() ? new Vector() : pp.searchTasks(imeOid, filters, indexOrder, 1);

      // Each row becomes a map with Name, Id, Description, State, SubmittedBy, SubmittedTime and
      // CompletedTime. TaskNumber is added when a non-empty sequence value exists, and
      // EventDetails when the task has events.
      returnData = new Vector(results.size());
      for (int i=0; i<results.size(); i++)
      {
        HashMap taskData = new HashMap();
        TaskSearchResultRow tsr = (TaskSearchResultRow)results.get(i);
        String name = tsr.getTaskName();
        taskData.put("Name", name);
        String id = tsr.getId();
        taskData.put("Id", id);
        
        if(taskSeqEnabled)
        {
          String seq = tsr.getNumSeq();
          if(seq!=null && !seq.isEmpty())
          {
            taskData.put("TaskNumber", seq);
          }
        }
        
        String desc = tsr.getPrimaryObjValue();
        taskData.put("Description", desc);
        String state = tsr.getState();
        taskData.put("State", state);
        String by = tsr.getSubmittedBy();
        taskData.put("SubmittedBy", by);
        String when = tsr.getSubmittedTime();
        taskData.put("SubmittedTime", when);
        String comp = tsr.getCompletedTime();
        taskData.put("CompletedTime", comp);

        Vector events = null;
        events = pp.getEventsDetailsResultForTask(id);

        if(events.size() > 0)
        {
          Vector evtData = new Vector(events.size());
          for(int j=0; j<events.size(); j++)
          {
            HashMap evt = new HashMap();
            EventDetailsResultRow er = (EventDetailsResultRow)events.get(j);
            String eName = er.getEventName();
            evt.put("Name", eName);
            String eId = er.getId();
            evt.put("Id", eId);
            StringBuilder eDesc = new StringBuilder();
            // For accumulated provisioning-role events the description starts with one
            // Role-Action-State segment per action, each ending in a colon, followed by the
            // event's parameter value.
            if(eName.equals("AccumulatedProvisioningRolesEvent"))
            {
              IMSEvent evtActions = pp.getEvent(eId);
              if(evtActions!=null)
              {
                Vector roleactions = ((AccumulatedProvisioningRolesEvent)evtActions).getProvisioningRoleActions();
                Iterator rolesActionsIterator = roleactions.iterator();
                while (rolesActionsIterator.hasNext())
                {
                  ProvisioningRoleAction pRA = (ProvisioningRoleAction)rolesActionsIterator.next();
                  eDesc.append(pRA.getProvisioningRole().getFriendlyName());
                  eDesc.append("-");
                  eDesc.append(ProvisioningRoleActionType.unmarshall(pRA.getAction()).getFriendlyName());
                  eDesc.append("-");
                  eDesc.append(EventHelper.mapState(pRA.getState()));
                  eDesc.append(":");
                }
              }
            }
            eDesc.append(er.getParamValue());
            evt.put("Description", eDesc.toString());
            String eState = er.getState();
            evt.put("State", eState);
            String eStatus = er.getStatus();
            evt.put("Status", eStatus);
            String eTime = er.getSubmittedTime();
            evt.put("SubmittedTime", eTime);
            String eComp = er.lastModifiedTime();
            evt.put("CompletedTime", eComp);
            evtData.add(evt);
          }
          taskData.put("EventDetails", evtData);
        }
        returnData.add(i, taskData);
      }
    }
    catch (Exception e)
    {
      // The stack trace is printed and the same exception is rethrown, so no return data is set on
      // the response when the lookup fails.
      e.printStackTrace();
      // pass the exception on...
      throw e;
    }
    m_imsResp.setTaskQueryReturnData(returnData);
  }

  /**
   * Process a regular or web services task
   * @param env Environment
   * @param request Tews6 Request
   * @param task Task to process
   * @param iOperation Operation type
   * @throws Exception
   */
  private void processTask(ImsEnvironment env, Request request, AdminTask task,
                           int iOperation, Boolean isStatefulTask) throws Exception
  {
    TaskService taskService = InternalServiceAccessor.getTaskService();
    TaskSession taskSession = null;
    // For stateful tasks, transaction id "new" starts a session that is cached afterwards, another
    // id resumes a cached session, and a missing id is refused for public tasks other than
    // self-create.
    boolean beginStatefulTransaction = false;
    String transaction_id = request.getTransactionId();
    boolean stateful = (isStatefulTask==null?isStatefulTewsTask(env, task):isStatefulTask);
    if (stateful)
    {
      if (transaction_id != null && BEGIN_TRANSACTION_ID.equalsIgnoreCase(transaction_id))
      {
        beginStatefulTransaction = true;
      }
      if (transaction_id != null && (! beginStatefulTransaction))
      {
        // A cache miss leaves taskSession null, so a fresh session is created below, as for
        // stateless tasks.
        taskSession = TaskSessionCache.getInstance(env).getTaskSession(transaction_id);
      }
      if (transaction_id == null && (task.isPublic() && task.getActionType() != ActionType.SELFCREATE))
      {
        IMSException ex = new IMSException();
        ex.addUserMessage("Transaction ID was not passed in this request for a stateful task.");
        throw ex;
      }
    }
    if (taskSession == null)
    {
      // A new session takes its transaction id from SmContext rather than from the id the caller
      // sent.
      transaction_id = SmContext.getTransId(m_httpReq);
      m_imsResp.setTransactionId(transaction_id);
      // checkNeedToWriteResponse must run before createTaskSession, because it sets
      // needToWriteResponse, which decides whether the response is written right after the session
      // exists.
      boolean immediateResponse = checkNeedToWriteResponse(task,iOperation);
      taskSession = taskService.createTaskSession(env, task, request.getAdminId(),transaction_id, true, immediateResponse);
      if(needToWriteResponse){
	m_imsResp.write();  
      }
      // Tracking is set only on newly created sessions; a resumed session keeps its earlier
      // setting.
      taskSession.setTrackTaskStatusNotifications(hasTrackTaskStatustHeader(m_httpReq));
      String sessionspec = request.getUserSessionSpec();
      if (sessionspec != null)
      {
        taskSession.setSiteMinderData(SMSERVERSESSIONSPEC, sessionspec);
      }
    }
    
    // reset impersonated task session
    checkForImpersonation(taskSession, env);
    
    // Set again here so that a resumed stateful session also reports the transaction id in the
    // response.
    m_imsResp.setTransactionId(transaction_id);

    if (beginStatefulTransaction)
    {
      // Only sessions started with "new" are saved to the cache; resumed sessions were read from
      // it.
      TaskSessionCache.getInstance(env).saveTaskSession(taskSession);
    }

    if (iOperation == SEARCH_OPERATION)
   {
    // A tab separator in the operation name selects the secondary search within that tab instead
    // of the primary search.
    if(request.getOperation().indexOf(TAB_SEPARATOR)>-1){
      processSecondarySearch(taskSession, request.getSearchHashMap(), request.getOperation());
    }
    else{
      processSearch(taskSession, request.getSearchHashMap());
    }
    m_tec = taskSession.getErrorObjects();
   }
    else if (iOperation == QUERY_OPERATION)
    {
      processQuery(taskSession, request.getSearchHashMap(), request.getTabData(),
          request.getTabDataHashMap(),stateful);
      m_tec = taskSession.getErrorObjects();
    }
    else if (iOperation == EXECUTE_OPERATION)
    {
      // clear out the combined error collection before processExec
      taskSession.clearCombinedErrorCollection();
      processExec(taskSession, request.getSearchHashMap(), request.getTabDataHashMap(), env, stateful);
      
      //If auto analytics check this is the place to trigger analytics
      if (AnalyticsHelper.getForceAnalytics(taskSession, task.getTabControllerConfig())
          && AnalyticsHelper.analyticsPresent(taskSession, task.getTabControllerConfig()))
      {
        // Analytics run only when they are both forced and present in the task's tab controller
        // configuration, and they run before the errors are read.
        AnalyticsHelper.performAnalytics(taskSession, 
                         AnalyticsHelper.getComplianceSeverity(taskSession, task.getTabControllerConfig()), 
                         AnalyticsHelper.getComplianceScoreCutoff(taskSession, task.getTabControllerConfig()), 
                         false);
      }
      m_tec = taskSession.getErrorObjects();
     
      // Any error from processExec or analytics stops the task before submit, and the session is
      // not removed from the cache.
      if ((m_tec != null) && (m_tec.getErrors().size() != 0)){  
          taskValidationFailed = true; // flag that the validation failed.
          checkTaskEvent(taskSession);
          return;
      }
     
      Integer ret = taskService.submit(taskSession);
      // After submit, the combined error collection, which was cleared before processExec,
      // replaces the session's own error objects in m_tec.
      m_tec = taskSession.getCombinedErrorCollection(); 
      // if we are validating, don't flush the task session
      if (ret.intValue() == 5){
          // A submit result of 5 is flagged like a validation failure and returns before the
          // session is removed from the cache.
          taskValidationFailed = true; // flag that the validation failed.
          checkTaskEvent(taskSession);
          return;
      }
     
      
      // keep the task session in the cache for a self-modify task that failed validation
      if(!(task.getActionType() == ActionType.SELFMODIFY && ret.intValue() == 5)){
    	  TaskSessionCache.getInstance(env).removeTaskSession(taskSession.getTaskSessionId());
      }
      // A submit result of 3 has its task event audited when the response was already written
      // early.
      if(ret.intValue() == 3 && needToWriteResponse){
    	  checkTaskEvent(taskSession);
      }
    }
    else
    {
      // An operation kind this method does not handle, such as the status query, raises user
      // message 5501.
      IMSException ex = new IMSException();
      ex.addUserMessage("5501");
      throw ex;
    }
  }
  
  /**
   * Only non-public execute operations can respond early. The ImmediateTEWSResponse header or task
   * Config entry, when it equals "true" in any case, is checked first; otherwise
   * ImmediateTEWSResponseAfterValidation is checked the same way. Either one returns true, but
   * they set different flags.
   */
  private boolean checkNeedToWriteResponse(Task task, int iOperation) throws Exception
  {
    if(!(task.isPublic()) && (iOperation == EXECUTE_OPERATION)){
      String configValue=null;
      String headerValue = m_httpReq.getHeader("ImmediateTEWSResponse");
      // Config is a linked data dictionary of the task; when it is null, only the header decides.
      Map<String, String> config = task.getLinkedDataDict("Config");
      if(null != config)
      {
        if(config.containsKey("ImmediateTEWSResponse"))
        {
          configValue = config.get("ImmediateTEWSResponse");
        }
      }

      // if either the header or the config says true, respond immediately
      if((headerValue != null && headerValue.equalsIgnoreCase("true")) || (configValue != null && configValue.equalsIgnoreCase("true"))){
        needToWriteResponse = true;
        return true;
      }
      // Both values are reset so that the second pair of lookups cannot reuse the first pair's
      // results.
      headerValue = null;
      configValue = null;
      headerValue = m_httpReq.getHeader("ImmediateTEWSResponseAfterValidation");
      if(null != config)
      {
        if(config.containsKey("ImmediateTEWSResponseAfterValidation"))
        {
          configValue = config.get("ImmediateTEWSResponseAfterValidation");
        }
      }
      // if either the header or the config says true, respond after validation
      if((headerValue != null && headerValue.equalsIgnoreCase("true")) || (configValue != null && configValue.equalsIgnoreCase("true"))){
        needToWriteResponseAfterValidation = true;
        return true;
      }
      else{
        return false;
      }
    }
    else{
      return false;
    }
  }

  /**
   * Process an approval task
   * @param env Environment
   * @param request Tews6 Request
   * @param task Task to process
   * @param iOperation Operation type
   * @throws Exception
   */
  private void processApprovalTask(ImsEnvironment env, Request request, AdminTask task,
                           int iOperation, Boolean isStateFulTask) throws Exception
  {
    // Approval Task processing
    TaskService taskService = InternalServiceAccessor.getTaskService();

    String ownerId = null;

    // The requesting administrator is wrapped as a workflow user built from the environment name,
    // the user's unique and friendly names, and a workflow user id derived from the friendly name.
    User tempUser = taskService.getAdministrator(request.getAdminId(), env.getUniqueName());
    WorkflowUser admin = new WorkflowUser(env.getUniqueName(),
                                          tempUser.getUniqueName(),
                                          tempUser.getFriendlyName(),
                                          I18N.getWFUserID(tempUser.getFriendlyName(), env.getUniqueName()));

    ownerId = request.getWorkitemOwnerId();
    WorkflowUser workitemOwner;

    // A blank or missing owner id means the administrator acts on their own work item; otherwise
    // the named owner's work item is used.
    if (ownerId == null || ownerId.trim().length() == 0)
    {
      workitemOwner = admin;
    }
    else
    {
      tempUser = taskService.getAdministrator(ownerId, env.getUniqueName());
      workitemOwner = new WorkflowUser(env.getUniqueName(),
                                              tempUser.getUniqueName(),
                                              tempUser.getFriendlyName(),
                                              I18N.getWFUserID(tempUser.getFriendlyName(), env.getUniqueName()));
    }

    // The work item is read through the owner's workflow session and then its task session is
    // built; a null work item raises an error inside getWorkflowTaskSession.
    IWorkItem workItem = getWorkItem(request, workitemOwner);

    TaskSession taskSession = getWorkflowTaskSession(env, request, workItem);

    if (taskSession != null)
    {
      // reset impersonated task session
      checkForImpersonation(taskSession, env);
      
      if (iOperation == QUERY_OPERATION)
      {
        processQueryApprovalTask(taskSession, request);
      }
      else if (iOperation == EXECUTE_OPERATION)
      {
        processExecApprovalTask(env, request, taskSession, admin, workitemOwner, workItem, isStateFulTask);

        m_tec = taskSession.getErrorObjects();

        // The session leaves the cache only when no errors were recorded; when there are errors it
        // stays.
        if ((m_tec == null) || (m_tec.getErrors().size() == 0))
        {
          TaskSessionCache.getInstance(env).removeTaskSession(taskSession.getTaskSessionId());
        }
      }
      else
      {
        IMSException ex = new IMSException();
        ex.addUserMessage("5501");
        throw ex;
      }
      // Read again after both branches, so that getTaskErrors reports this session's errors after
      // a query too.
      m_tec = taskSession.getErrorObjects();
    }
    else
    {  // null (not set) from the above method call...
      // Reached when the workflow service returns no task session for the work item.
      IMSException ex = new IMSException();
      ex.addUserMessage("5508");

      LOGGER.debug(ex.toString());

      throw ex;
    }
  }

  /**
   * Returns the approval task's tab data as one result: request tab data is applied first, then
   * the raw data of every tab is collected.
   */
  private void processQueryApprovalTask(TaskSession ts, Request request) throws Exception
  {
    // Set subject on query
    ManagedObject mo = ts.getSubject();
    if (LOGGER.isDebugEnabled())
    {
      // The subject comes from the workflow task session as it was loaded; no search runs for
      // approval queries.
      LOGGER.debug("TaskHandler.processQueryApprovalTask TaskName: " + mo.getFriendlyName());
    }

    Map tabsData = new LinkedHashMap();
    Vector tabHandlers = ts.getTabHandlers();

    // Do updates (if any) for all tabs affected...
    HashMap tabDataHm = request.getTabDataHashMap();
    Set keySet = tabDataHm.keySet();
    Iterator iter = keySet.iterator();
    String tabName;
    HashMap tabHash;
    while (iter.hasNext())
    {
      tabName = (String)iter.next();
      tabHash = (HashMap)tabDataHm.get(tabName);
      String taskTag = ts.getTask().getTaskTag();
      if(tabName.startsWith(taskTag))
      {
        tabName = tabName.substring(taskTag.length());
      }
      TabHandler th = ts.getTabHandler(tabName);
      if (th != null)
      {
        th.updateRawData(tabHash);
      }
      else
      {
        LOGGER.error("TaskHandler.processQuery no TabHandler for: " + tabName);
      }
    }

    for (int i=0; i<tabHandlers.size(); i++)
    {
      TabHandler th = (TabHandler)tabHandlers.get(i);
      String sTag = th.getTagName();

      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("TaskHandler.processQueryApprovalTask tabTag: " + sTag);
      }

      HashMap tagData = null;

      try
      {
        tagData = th.getRawData();
        // Unlike processQuery, tabs with empty raw data are still included here.
        tabsData.put(sTag, tagData);
      }
      catch (Exception e)
      {
          if (LOGGER.isDebugEnabled())
          {
            LOGGER.debug("TaskHandler.processQueryApprovalTask exception: " + e.getMessage());
          }
      }

      if (LOGGER.isDebugEnabled() && tagData != null)
      {
        Set keySet2 = tagData.keySet();
        Iterator it = keySet2.iterator();
        while (it.hasNext())
        {
          String sTagDataKey = (String)it.next();
          String sValue = (String)tagData.get(sTagDataKey);
          LOGGER.debug("TaskHandler.processQueryApprovalTask TagDataKey: " + sTagDataKey + " Value: " + sValue);
        }
      }
    }
    // The result always holds exactly one map, which covers all tabs.
    Vector returnData = new Vector();
    returnData.add(tabsData);

    m_imsResp.setReturnData(returnData, "Query");
  }

  /**
   * Applies the request to the approval task session, validates it and, when no errors were
   * recorded, passes the chosen action to the workflow. It returns the workflow result, or null
   * when errors were recorded or no button matched a multi-action request.
   */
  private Integer processExecApprovalTask(
        ImsEnvironment env, Request request, TaskSession taskSession, WorkflowUser admin, WorkflowUser workitemOwner, IWorkItem workItem, Boolean isStateFulTask)
        throws Exception
  {
    Integer ret = null;

    HashMap tabDataHm = request.getTabDataHashMap();
    processExec(taskSession, request.getSearchHashMap(), tabDataHm, env, isStateFulTask);

    // Validation runs before any action, and any error it records blocks every action.
    taskSession.dataValidate();

    m_tec = taskSession.getErrorObjects();

    if ((m_tec != null) && (m_tec.getErrors().size() != 0))
    {
      taskValidationFailed = true;
    }
    else
    {
      TaskService taskService = InternalServiceAccessor.getTaskService();

      final String action = request.getAction();

      // Action names are compared case-insensitively; approve and reject use the default buttons
      // rather than the task's own buttons.
      if (action.equalsIgnoreCase("approve"))
      {
        ret = taskService.notifyWorkflow(taskSession, admin,  workItem, SubmitWFActionButtonImpl.getDefaultApproveButton());
      }
      else if (action.equalsIgnoreCase("reject"))
      {
        ret = taskService.notifyWorkflow(taskSession, admin, workItem, SubmitWFActionButtonImpl.getDefaultRejectButton());
      }
      else if(action.equalsIgnoreCase("multiactionapprovereject"))
      {
        Set keySet = tabDataHm.keySet();
        Iterator iter = keySet.iterator();
        boolean approveWorkitem = false;
        while (iter.hasNext())
        {
          String tabName = (String)iter.next();
          HashMap tabHash = (HashMap)tabDataHm.get(tabName);
          RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(tabHash);
          Vector rawDataSet = collection.getDataByParamName("ProvisioningRolesActions");
          for(int i = 0;i<rawDataSet.size();i++){
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            if(rawData.getModKey().equals("approveactions")){
              approveWorkitem = true;
            }
          }
        }
        
        AdminTask atask = taskSession.getTask();
  
        // The task's buttons are matched by exact, case-sensitive action text. The first match
        // notifies the workflow, and no match leaves ret null, which is only logged.
        List approvalButtons = atask.getSubmitWFActionButtons();
        SubmitWFActionButton button = null;
        for (int i=0;i<approvalButtons.size();i++)
        {
          button = (SubmitWFActionButton)approvalButtons.get(i);
          final String approveAction = button.getAction();
  
          if (approveAction.equals(action))
          {
            ret = taskService.notifyWorkflow(taskSession, admin, workItem, button);
            break;
          }
        }
        if (ret == null)
        {
          if(LOGGER.isDebugEnabled())
          {
            LOGGER.debug("Invalid action '" + action + "' specified");
          }
        }
      }
      else if (action.equalsIgnoreCase("submit_action"))
      {
        // The task button whose action equals the submit action is used. Unlike the multi-action
        // case, no match raises an error here.
        String submitAction = request.getSubmitAction();

        AdminTask atask = taskSession.getTask();

        List approvalButtons = atask.getSubmitWFActionButtons();

        for (int i=0;i<approvalButtons.size();i++)
        {
          SubmitWFActionButton button = (SubmitWFActionButton)approvalButtons.get(i);
          final String approveAction = button.getAction();

          if (approveAction.equals(submitAction))
          {
            ret = taskService.notifyWorkflow(taskSession, admin, workItem, button);
            break;
          }
        }

        if (ret == null)
        {
          if(LOGGER.isDebugEnabled())
          {
            LOGGER.debug("Invalid submit action '" + submitAction + "' specified");
          }
          IMSException ex = new IMSException();
          ex.addUserMessage("Invalid submit action '" + submitAction + "' specified");
          throw ex;
        }
      }
      else if (action.equalsIgnoreCase("reserve"))
      {
        // Reserve and release return the fixed value 2 instead of a workflow result.
        taskService.reserve(taskSession, admin, workitemOwner, workItem, true, true, false);
        ret = new Integer(2);
      }
      else if (action.equalsIgnoreCase("release"))
      {
        taskService.release(taskSession, admin, workitemOwner, workItem, true);
        ret = new Integer(2);
      }
      else if (action.equalsIgnoreCase("reassign"))
      {
        // Reassign passes the owner first and the administrator second.
        ret = taskService.reassign(taskSession, workitemOwner, admin);
      }
      else
      {
        if(LOGGER.isDebugEnabled())
        {
          LOGGER.debug("Invalid action '" + action + "' specified");
        }
        IMSException ex = new IMSException();
        ex.addUserMessage("Invalid action '" + action + "' specified");
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Get the WorkItem associated with this request for the corresponding caller
   * @param request
   * @param user
   * @return WorkItem object
   * @throws Exception thrown if the work item cannot be retrieved.
   */
  private IWorkItem getWorkItem(Request request, WorkflowUser user) throws Exception
  {
    // Any failure while opening the session or reading the work item becomes an IMSException with
    // message 4122. The finally block releases the session on every path.
    IWFSession wfSession = null;
    IWorkItem workItem = null;
    try {
      wfSession = WorkflowManager.getUserWFSession(user);
      workItem = wfSession.getWorkItem(request.getWorkItemId());
    }
    catch (Exception e)
    {
      throw new IMSException("4122",
      new Object[0]);
    }
    finally {
      WorkflowManager.releaseSession(wfSession);
    }

    // Null when no work item has this id; getWorkflowTaskSession turns that into an error.
    return workItem;
  }

  /**
   * A task is stateful when its primary search screen handler or any of its tab handlers requires
   * stateful TEWS; the tab loop stops at the first one that does. Any exception is logged and
   * counts as not stateful.
   */
  private boolean isStatefulTewsTask(ImsEnvironment env, Task task)
  {
    boolean result = false;

    try {
      Screen screen = task.getPrimarySearchScreen();
      if (screen != null) {
        SearchHandler sh = (SearchHandler)TabHandlerHelper.createScreenHandler(screen);
        if (sh.requiresStatefulTEWS(new ScreenHandlerMetaDataContextImpl(env, (AdminTask)task, screen)))
        {
          result = true;
        }
      }

      if (! result)
      {
        Iterator iter = task.getTabs().iterator();
        Tab tab;
        TabHandler th;
        while (iter.hasNext() && (! result))
        {
          tab = (Tab)iter.next();
          th = TabHandlerHelper.createTabHandler(tab);
          if (th.requiresStatefulTEWS(new TabHandlerMetaDataContextImpl(env, (AdminTask)task, tab)))
          {
            result = true;
          }
        }
      }
    }
    catch (Exception e)
    {
      LOGGER.error(e.getMessage());
    }
    return result;
  }


  /**
   * Same scan as isStatefulTewsTask, applied to the admin-credentials requirement; exceptions are
   * logged and yield false.
   */
  private boolean requiresAdminCredentials(ImsEnvironment env, Task task)
  {
    boolean result = false;

    try {
      Screen screen = task.getPrimarySearchScreen();
      if (screen != null) {
        SearchHandler sh = (SearchHandler)TabHandlerHelper.createScreenHandler(screen);
        if (sh.requiresAdminCredentials(new ScreenHandlerMetaDataContextImpl(env, (AdminTask)task, screen)))
        {
          result = true;
        }
      }

      Iterator iter = task.getTabs().iterator();
      Tab tab;
      TabHandler th;
      while (iter.hasNext() && (! result))
      {
        tab = (Tab)iter.next();
        th = TabHandlerHelper.createTabHandler(tab);
        if (th.requiresAdminCredentials(new TabHandlerMetaDataContextImpl(env, (AdminTask)task, tab)))
        {
          result = true;
      }
      }
    }
    catch (Exception e)
    {
      LOGGER.error(e.getMessage());
    }
    return result;

  }
  /**
   * Check to see if necessary context are set in the request
   * @param iOperationType Operation Type
   * @param request Tews6 Request
   * @param task Task
   * @return true if this is a transactional service
   * @throws IMSException thrown if any required attributes are missing.
   */
  private boolean checkForRequiredContextAttributes(
        int iOperationType,
        Request request,
        ImsEnvironment env,
        AdminTask task) throws IMSException
  {
    // Messages are gathered on one exception so that all missing attributes are reported together;
    // it is thrown only when a message was added.
    IMSException ex = new IMSException();
    if (task.getActionType().isApproval())
    {
      // Approval tasks need an action when executed and a work item id for every operation.
      if (iOperationType == EXECUTE_OPERATION && request.getAction() == null)
      {
        ex.addUserMessage("5504",
          new Object[] { task.getFriendlyName() });
      }
      if (request.getWorkItemId() == null)
      {
        ex.addUserMessage("5505",
          new Object[] { task.getFriendlyName() });
      }
    }
    else if (isRequestParameterNotEmpty(request.getAction()) || isRequestParameterNotEmpty(request.getWorkItemId()))
    {
      // A non-approval task given an action or a work item id only logs a warning, and the request
      // continues.
      IMSException wex = new IMSException("5506",
      new Object[] {task.getFriendlyName()});
      LOGGER.warn(wex.getMessage());
    }

    // Statefulness is computed here once and returned, so handleTask can pass it on and the later
    // steps do not compute it again.
    boolean isStateful = isStatefulTewsTask(env, task);
    // A transaction id sent for a stateless task is logged as a warning and cleared from the
    // request before processing.
    if ((!isStateful) && isRequestParameterNotEmpty(request.getTransactionId())) {
        // the caller set the TransactionId
        IMSException wex = new IMSException("5503",
        new Object[] { task.getFriendlyName(), request.getTransactionId()});
        LOGGER.warn(wex.getMessage());
        request.setTransactionId(null);  // not necessary for stateless tasks.
    }


    if (ex.getMessage() != null)
    {
      throw ex;
    }
    else
    {
      return isStateful;
    }
  }

  /**
   * Treats null and the empty string alike; a string of spaces counts as a value.
   */
  private boolean isRequestParameterNotEmpty(String value)
  {
    return (value != null) && (value.length() > 0);
  }

  /**
   * Get the workflow TaskSession
   * @param env ImsEnvironment
   * @param request Request
   * @param workItem Workflow work item
   * @return TaskSession
   * @throws Exception
   */
  private TaskSession getWorkflowTaskSession(ImsEnvironment env, Request request, IWorkItem workItem)
    throws Exception
  {
    if (workItem == null)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(request.getWorkItemId() + " This item is no longer available." );
        }

      // if this item is null, the ID either doesn't represent a valid work item or
      // the work item is no longer available.
      IMSException e = new IMSException();
      e.addUserMessage("4122", new Object[] {});
      throw e;
    }

    // The session is built for the requesting administrator, not for the work item owner.
    String envOID = env.getUniqueName();
    TaskService taskService = InternalServiceAccessor.getTaskService();
    WorkflowService ws = InternalServiceAccessor.getWorkflowService();
    TaskSession taskSession;
    
    taskSession = ws.getWorkflowTaskSession(
        taskService.getAdministrator(request.getAdminId(), envOID),
        envOID,
        workItem,
        null);

    if (taskSession != null)
    {
      String sessionspec = request.getUserSessionSpec();
      if (sessionspec != null)
      {
        taskSession.setSiteMinderData(SMSERVERSESSIONSPEC, sessionspec);
      }

      //Check to see if this is an admin task session
      String workitemOwner = request.getWorkitemOwnerId();
      // A blank owner means the administrator. When the owner differs, the session is flagged as
      // an admin session acting for that owner, and a worklist task tag must be provided.
      if (workitemOwner == null || workitemOwner.trim().length() == 0)
      {
          workitemOwner = request.getAdminId();
      }
     
      if(!workitemOwner.equals(request.getAdminId())) {
          taskSession.setAttribute("workflow.adminTaskSession", Boolean.TRUE.toString());
          taskSession.setAttribute("workflow.effectiveAdmin.dn", workitemOwner);

          String wltt = request.getWorklistTaskTag();
          if (wltt == null || wltt.trim().length() == 0)
          {
              if(LOGGER.isDebugEnabled())
              {
                  LOGGER.debug(request.getWorkItemId() + " A worklist task tag was required, but not provided." );
              }

                      IMSException e = new IMSException();
                      e.addUserMessage("5509", new Object[] {});
                      throw e;
          }
          taskSession.setAttribute("workflow.worklist.task.tag", wltt);
      }
      // Delegation records the delegator and the effective owner as the delegate.
      String delegatedFrom = request.getDelegatorId();
      if (delegatedFrom != null && delegatedFrom.length() > 0) {
          taskSession.setAttribute("workflow.isDelegated", Boolean.TRUE.toString());
          taskSession.setAttribute("workflow.delegatedFrom.dn", delegatedFrom);
          taskSession.setAttribute("workflow.delegatedTo.dn", workitemOwner);
      }

      // The work item and its id in string form are both stored on the session.
      UtilMethods.setWorkItem(taskSession, workItem);
      UtilMethods.setWorkItemID(taskSession, workItem.getId().toString());
    }
    return taskSession;
  }

  /**
   * Determines whether we are to throw an exception when we do not have any results
   * for a query operation
   * @return
   * @throws Exception
   */
  private boolean isExceptionNoItemsEnabled(ImsEnvironment env) throws Exception
  {
    // A missing web service definition counts as disabled.
    EnvironmentSettingsProvider prov = env.getEnvironmentSettingsProvider();
    boolean isExceptionNoItemsEnabled = false;
    WebServiceDefinition def = prov.getWebServiceDefinition();
    if (def != null)
    {
      isExceptionNoItemsEnabled = def.isExceptionNoItemsEnabled();
    }
    return isExceptionNoItemsEnabled;
  }


  /**
   * Boolean.parseBoolean gives true only for "true" in any case; any other value, or a missing
   * header, gives false.
   */
  private boolean hasTrackTaskStatustHeader(HttpServletRequest req)
  {
    String trackTaskStatusHeader = req.getHeader(TRACK_TASK_STATUS);
    return (trackTaskStatusHeader == null ? false : Boolean.parseBoolean(trackTaskStatusHeader));
  }
  
  
  /**
   * Runs after the session is obtained and before any operation. Impersonation applies only when
   * both the IMTrust-Signature and Impersonated headers are present, and an empty Impersonated
   * value is an error. The entity name fills the first and last fields of the task data, with
   * empty strings in between.
   */
  private void checkForImpersonation(TaskSession taskSession, ImsEnvironment env) throws Exception {
    if(m_httpReq.getHeader("IMTrust-Signature") != null && m_httpReq.getHeader("Impersonated") != null && taskSession != null) {
      String impersonationEntityName = m_httpReq.getHeader("Impersonated");
      if (StringUtil.isEmpty(impersonationEntityName)) {
        IMSException ex = new IMSException();
        String[] subs = new String[2];
        subs[0] = Localizer.getInstance().getFormattedString("tews6.impersonation.task", new Object[]{taskSession.getTask().getFriendlyName()});
        subs[1] = Localizer.getInstance().getLocalizedString("tews6.impersonation.invalid.value");
        ex.addUserMessage("2029", subs);
        throw ex;
      }
      taskSession.setImpersonated(true);
      taskSession.setImpersonatedTaskData(new ImpersonatedTaskData(impersonationEntityName, "", "", "", taskSession.getTask().getFriendlyName(), impersonationEntityName));
    }
  }
}
