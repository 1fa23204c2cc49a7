/*
 * Sends enhanced audit data to a list of audit providers that startUp fills, and here that list
 * holds at most one database-backed provider. writeToAuditing builds an audit record from an event
 * profile and an audit profile. It runs the environment's audit filter to decide whether the event
 * is audited and at what severity, and only then passes the record to write. IMSEvent objects skip
 * all of this and go straight to the shared EnhancedAuditListener. startUp must run before write,
 * or the list stays empty and writes do nothing.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.adapters.EnhancedAuditListener;
import com.talbevel.ims.audit.AuditFilter;
import com.talbevel.ims.audit.AuditProfile;
import com.talbevel.ims.businesschange.EnhancedAuditProvider;
import com.talbevel.ims.dbaudit.DBAuditProvider;
import com.talbevel.ims.util.I18N;
import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;

import java.util.Iterator;
import java.util.Vector;

public class AuditProviderServiceImpl extends AuditProviderService
{

  /**
   * To hold the EnhancedAuditProvider
   */
  private Vector auditProviders = new Vector();

  /**
   * Constructor
   */
  public AuditProviderServiceImpl() throws Exception
  {
  }

  /**
   * Start up of the service
   * @see com.talbevel.ims.businessprocess.AuditProviderService#startUp()
   */
  public void startUp() throws Exception
  {
    //Load the Audit Provider classes.
    EnhancedAuditProvider ap = new DBAuditProvider();

    try
    {
      ap.init();
      // The provider is added only after init succeeds. If init throws anything, even an Error,
      // the provider is logged as not ready and left out, so later writes skip it.
      auditProviders.add(ap);
    }
    catch (Throwable e)
    {
      TheContainer.logWarningMessage("The Audit Provider "
          + ap.getClass().getName() + " is not ready:" + e.getMessage());
    }
  }

  /**
   * Shutdown the service
   * 
   * @see com.talbevel.ims.bootstrap.Service#shutdown()
   */
  public void shutdown() throws Exception
  {
  }

  /**
   * This is the entry point for all Audit Provider implementation for audit
   * data writting.
   * 
   * @param ad
   *            An AuditData objects for BCC auditing.
   * 
   */
  public void write(EnhancedAuditData ad) throws Exception
  {
    EnhancedAuditProvider ap;
    Iterator iterator = auditProviders.iterator();

    while (iterator.hasNext())
    {
      ap = (EnhancedAuditProvider) iterator.next();

      // Each provider is tried on its own. A failure is logged and the loop moves on to the next
      // provider, so write does not throw because of it.
      try
      {
        ap.write(ad);
      }
      catch (Exception e)
      {
        TheContainer.logErrorMessage(I18N.lookup(
            "ImsAudit.ErrorWritingAuditData", e.getMessage()));
        TheContainer.logDebugThrowable(e);
      }

    }

  }

  public void write(IMSEvent event) throws Exception
  {
    // forward to listener
    EnhancedAuditListener.getInstance().audit(event);
  }

  public void writeToAuditing(EventProfile eventProfile, AuditProfile auditProfile)
      throws Exception
  {

    String imeName = eventProfile.getIMSEnvName();
    // Create the AuditData object.
    EnhancedAuditData auditData = new EnhancedAuditData();

    EnhancedAuditListener auditListener = EnhancedAuditListener.getInstance();
    
    AuditDefinition auditDefinition = auditListener
        .getAuditDefinitionForIME(imeName);
    if (auditDefinition == null)
    {
      throw new Exception("Missing Audit Configuration for IME:" + imeName);
    }
    
    AuditFilter auditFilter = new AuditFilter(auditDefinition, eventProfile);
    auditData.setAuditFilter(auditFilter);

    boolean eventAuditFlag = auditFilter.filterEventSettingsAndSetSeverity();
    // The severity the filter chose is copied onto the profile before the profile is attached, so
    // the written record carries it.
    eventProfile.setEventStateSeverity(auditFilter.getAuditEventStateSeverity());

    auditData.setEventProfile(eventProfile);

    auditData.addAuditProfile(auditProfile);

    if (eventAuditFlag)
    {
      write(auditData);
    }
    else
    {
      // When the filter rejects the event, no provider receives anything and only a warning is
      // logged.
      TheContainer.logWarningMessage("Auditing for "
          + eventProfile.getEventName() + " is disabled.");
    }
  }
}// end of class
