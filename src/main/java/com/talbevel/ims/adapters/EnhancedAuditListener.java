/*
 * Receives IMS event state callbacks and writes audit records for events whose environment has an
 * audit definition. Each state handler screens the event with isAuditedEvent, then passes it with
 * its state name to extractInfo, which skips events whose task is not marked auditable and hands
 * the rest to filterData. filterData looks up the audit definition cached under the environment
 * name in imeToAuditDefinitionMap, lets an AuditFilter decide whether this event state is audited
 * and at what severity, and only then has the event fill the audit data and sends it to the audit
 * provider service. The map is filled and emptied by the environment start and stop callbacks, so
 * events from an environment with no cached definition raise an exception.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.audit.AuditFilter;
import com.talbevel.ims.audit.EventProfileAdapter;
import com.talbevel.ims.bootstrap.IMSEventListenerAdapter;
import com.talbevel.ims.businessprocess.AuditProviderService;
import com.talbevel.ims.businessprocess.EnvironmentListener;
import com.talbevel.ims.businessprocess.IMSAfterStateListener;
import com.talbevel.ims.businessprocess.IMSEventAuditListener;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.I18N;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class EnhancedAuditListener extends IMSEventListenerAdapter implements IMSEventAuditListener, EnvironmentListener, IMSAfterStateListener {

  private static final Logger logger = Logger.getLogger("ims.tmt.EnhancedAuditListener");

  //Audit
  private AuditProviderService auditProviderService;

  //EventStates
  public static final String BEGIN = IMSState.BEGIN.toString();
  public static final String PRE = IMSState.PRE.toString();
  public static final String INVALID = IMSState.INVALID.toString();
  public static final String PENDING = IMSState.PENDING.toString();
  public static final String EXECUTING = IMSState.EXECUTING.toString();
  public static final String APPROVED = IMSState.APPROVED.toString();
  public static final String REJECTED = IMSState.REJECTED.toString();
  public static final String POST = IMSState.POST.toString();
  public static final String COMPLETED = IMSState.COMPLETED.toString();
  public static final String CANCELLED = IMSState.CANCELLED.toString();
  
  /**
   * Maps an environment's friendly name to its AuditDefinition; being a Hashtable it rejects null
   * keys, so a null environment name passed to get, put or remove throws NullPointerException.
   */
  private Hashtable imeToAuditDefinitionMap = null;

  //Single instance of the listener
  private static EnhancedAuditListener instance = null;

  /**
   * Creates new Audit listener
   */
  public EnhancedAuditListener() throws Exception
  {
    // The static field is overwritten on every construction, so getInstance returns the most
    // recently built listener, or null before any has been built; it is set before the service
    // calls below, so it is already assigned even if they throw.
    instance = this;
    imeToAuditDefinitionMap = new Hashtable();
    logger.debug("ImsAudit.Listener.StartupMessage");
    // Any exception from the service accessors propagates out of the constructor, which is why it
    // declares throws Exception.
    auditProviderService = InternalServiceAccessor.getAuditProviderService();
    // subscribe this class as an environment listener
    InternalServiceAccessor.getEnvironmentService().addListener(this);
  }

  /**
   * Returns the single instance of the Listener 
   * @return EnhancedAuditListener instance
   */
  public static EnhancedAuditListener getInstance()
  {
    return instance;
  }

  /**
   * IMSState handler for BEGIN
   */
  public void begin(IMSEvent evt) throws Exception {
    // Every state handler follows this pattern: skip events isAuditedEvent rejects, log, and pass
    // the matching state name; exceptions from extractInfo propagate to the caller.
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "BEGIN"));
	  extractInfo(evt, BEGIN);
	}
  }

  /**
   * IMSState handler for PRE
   */
  public void pre(IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "PRE"));
	  extractInfo(evt, PRE);
	}
  }

  /**
   * IMSState handler for INVALID
   */
  public void invalid(IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
    	// Unlike the other handlers, INVALID swallows any failure, including a null task session
    	// or a missing audit definition, and only logs a warning.
    	try {
			logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "INVALID"));
      		extractInfo(evt, INVALID);
		} 
		catch (Exception e) {
	      	logger.warn(I18N.lookup("ImsAudit.Listener.ErrorExtractingAuditData", e.getMessage()));
		}
    }
  }

  /**
   * IMSState handler for PENDING
   */
  public void pending(IMSEvent evt) throws Exception  {
  	if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "PENDING"));
	  extractInfo(evt, PENDING);
	}
  }

  /**
   * IMSState handler for EXECUTING
   */
  public void executing(IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "EXECUTING"));
	  extractInfo(evt, EXECUTING);
  	}
  }

  /**
   * IMSState handler for APPROVED
   */
  public void approved (IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "APPROVED"));
	  extractInfo(evt, APPROVED);
	}
  }

  /**
   * IMSState handler for REJECTED
   */
  public void rejected (IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "REJECTED"));
	  extractInfo(evt, REJECTED);
	}
  }

  /**
   * IMSState handler for POST
   */
  public void post (IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "POST"));
	  extractInfo(evt, POST);
	}
  }

  /**
   * IMSState handler for COMPLETE
   */
  public void complete (IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "COMPLETED"));
	  extractInfo(evt, COMPLETED);
	}
  }

  /**
   * IMSState handler for CANCELLED
   */
  public void cancelled (IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "CANCELLED"));
	  extractInfo(evt, CANCELLED);
	}
  }

  /**
   * IMSState handler for AUDIT
   */
  public void audit (IMSEvent evt) throws Exception {
    if (isAuditedEvent(evt)) {
	  logger.debug(I18N.lookup("ImsAudit.Listener.EventStateHandled", getEventName(evt), "AUDIT"));
	  // No constant is declared for AUDIT, so the state name is taken from IMSState here.
	  extractInfo(evt, IMSState.AUDIT.toString());
	}
  }

    //  ////////////////////////////////////////////////////////////////////////  //
    //                          EnvironmentListener                               //
    //  ////////////////////////////////////////////////////////////////////////  //

  /**
   * called when the environment is started
   * @param env - the environment
   */
  public void startEnvironment(ImsEnvironment env)
  {
    String imeName = env.getFriendlyName();
    logger.info(I18N.lookup("ImsAudit.Listener.IMEAuditSettingsInfo", imeName));
    EnvironmentSettingsProvider envProvider = env.getEnvironmentSettingsProvider();
    AuditDefinition auditDefinition = null;
    try {
      // A lookup failure is logged at info level and leaves auditDefinition null, which leads to
      // the removal below.
      auditDefinition = envProvider.getAuditDefinition();
    }
    catch (SmApiException smexpn) {
      logger.info(I18N.lookup("ImsAudit.IMEAuditSettingsInfo.AuditDefinition.SMAPIExceptionError", imeName, smexpn.getMessage()));
    }

    // Removing on null drops any definition cached by an earlier start of the same environment, so
    // later events from it fail in filterData instead of using stale settings.
    if (auditDefinition != null)
      imeToAuditDefinitionMap.put(imeName, auditDefinition);
    else
      imeToAuditDefinitionMap.remove(imeName);

    logger.info(I18N.lookup("ImsAudit.Listener.AuditConfiguration.SummaryEnd", imeName));
  }

  /**
   * called when an environment is stopped
   * @param env - the environment
   */
  public void stopEnvironment(ImsEnvironment env)
  {
    String imeName = env.getFriendlyName();
    // After a stop, events from this environment find no definition and filterData throws.
    imeToAuditDefinitionMap.remove(imeName);
  }

    //  ////////////////////////////////////////////////////////////////////////  //
    //                              Private Methods                               //
    //  ////////////////////////////////////////////////////////////////////////  //

  private String getEventName(Object o) {
    String longName = o.getClass().getName();
    // Short event name used only in log messages, derived from the event's runtime class name.
    return EventHelper.getShortName(longName);
  }

  /**
   * Extract the information from the given TaskEvent
   * @param evt - the event to be parsed
   * @param eventState the current IMSState
   */
  private void extractInfo(IMSEvent evt, String eventState) throws Exception {
    TaskSession ts = evt.getTaskSession();

    // A null task session is treated as an error; a task that is not auditable is skipped with
    // only a debug line.
    if(ts != null)
    {
      Task taskObj = ts.getTask();
      if (!taskObj.isAuditable())
        logger.debug(I18N.lookup("ImsAudit.Listener.AuditingDisabledForTask", taskObj.getFriendlyName()));
      else
        this.filterData(evt, eventState);
    }
    else
    {
    	throw(new Exception("Task session is null"));
    }
  }

  /**
   * Filter the Audit data and write it to the audit provider service
   * @param evt  the TaskEvent
   * @param eventState the current IMSState
   */
  private void filterData(IMSEvent evt, String eventState) throws Exception {
    EnhancedAuditData ad = new EnhancedAuditData();
    EventProfileAdapter evtAdapter = new EventProfileAdapter(evt, eventState);
	EventProfile eventProfile = evtAdapter.getEventProfile();
    String imeKey = eventProfile.getIMSEnvName();
    // Returns null for an environment never started, stopped, or whose definition lookup failed;
    // that case ends in the exception below.
    AuditDefinition auditDefinition = getAuditDefinitionForIME(imeKey);
    if(auditDefinition != null) {
      AuditFilter audFilter = new AuditFilter(auditDefinition, evtAdapter.getEventProfile());
      ad.setAuditFilter(audFilter);
      // The filter returns whether this event state is audited and computes its severity; the
      // severity is stored on the profile even when the flag is false, but only a true flag makes
      // the event copy its data in and the record get written.
      boolean eventAuditFlag = audFilter.filterEventSettingsAndSetSeverity();
      eventProfile.setEventStateSeverity(audFilter.getAuditEventStateSeverity());
      ad.setEventProfile(eventProfile);
      if (eventAuditFlag) {
        evt.extractAuditData(ad);
        auditProviderService.write(ad);
      }
      else
        logger.info(I18N.lookup("ImsAudit.LogData.EventAuditingDisabled"));
    }
    else {
      // There is no audit definition registered for this environment.
      throw new Exception(I18N.lookup("ImsAudit.LogData.MissingAuditConfiguration", imeKey));
    }
  }

  /**
   * Public lookup into the per-environment cache; returns null for unknown names.
   */
  public AuditDefinition getAuditDefinitionForIME(String imeName) {
    return (AuditDefinition)imeToAuditDefinitionMap.get(imeName);
  }

  private boolean isAuditedEvent(IMSEvent evt) {
  	// Starts true and can only be cleared: a task event is never audited here, nor is an
  	// AuditEvent that already carries a state. Example: an AuditEvent with a null state that is
  	// not a task event returns true; the same event with a state set returns false.
  	boolean retVal = true;
  	if (evt.isTaskEvent())
  		retVal = false;
  	if (evt instanceof AuditEvent) {
  		if (evt.getState() != null)
			retVal = false;
  	}
  	return retVal;
  }
  
}
