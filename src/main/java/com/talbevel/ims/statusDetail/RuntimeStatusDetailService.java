/*
 * Sends runtime status detail records to a JMS queue, keeps encrypted copies on disk when sending
 * fails, and can also write records straight to the audit provider and the persistence store.
 * startUp opens the shared connection, session and sender that postStatusDetailToJMS uses. When
 * that session is lost it is set to null, and getSession then calls onException, which rebuilds it
 * through releaseConnection and createSender. Records that could not be sent stay as files under
 * RSD_TMP_DIR; _writeRSD writes them, and postLostRSD resends them through _readRSD. Static
 * factory methods build records from an IM context, an event context or a task session, and static
 * lookups read stored records back.
 */
package com.talbevel.ims.statusDetail;

import com.talbevel.crypto.IAMCrypto;
import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.IMContext;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.imapi.impl.IMContextImpl;
import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.adapters.EnhancedAuditListener;
import com.talbevel.ims.audit.AuditFilter;
import com.talbevel.ims.audit.RuntimeStatusDetailProfileAdapter;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.ims.businessprocess.AuditProviderService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.j2ee.J2EEVendor;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Posts runtime status details to a JMS queue and writes them to auditing and persistence.
 */
public
class RuntimeStatusDetailService extends Service implements ExceptionListener {

    //
    //  Class members
    //

    public static Logger                     _log = null;
    /**
     * Directory where unsent records are kept as encrypted files; it is set once in the static
     * block below and the test case uses it too.
     */
    protected static final String            RSD_TMP_DIR;
    
    //
    // Static initialization
    //
    static {
        _log = Logger.getLogger("ims.RuntimeStatusDetail");
        // The path is the working directory, then iam, then the application user context with each
        // '/' turned into the platform separator, then rsd; a context of a/b gives
        // <user.dir>/iam/a/b/rsd.
        RSD_TMP_DIR = System.getProperty("user.dir")
                        + File.separator + "iam" + File.separator
                        + ApplicationInfoHelper.getInstance().getUserContext().replace('/', File.separatorChar)
                        + File.separator + "rsd";
    }

    /**
     * Shared JMS state that createSender builds and releaseConnection clears all together; a null
     * m_session is the signal getSession uses to start a reconnect.
     */
    private QueueSession m_session = null;
    private QueueSender  m_sender = null;
    /**
     * Set in startUp; filterData writes audit data through it, so auditing depends on startUp
     * having found the service.
     */
    private AuditProviderService auditProviderService = null;
    private QueueConnectionFactory m_conFactory = null;
    private QueueConnection m_connection = null;
    private Queue m_queue = null;

    /**
     * Host name found in startUp and stamped on each record that createRuntimeStatusDetail builds;
     * it stays null until startUp runs and becomes "Unknown" if the lookup fails.
     */
    private static String   servername     = null;

    public
    RuntimeStatusDetailService() throws Exception {
        super("RuntimeStatusDetailService");
    }


    /*
    * (non-Javadoc)
    * @see com.talbevel.ims.bootstrap.Service#startUp()
    */
    @Override
    public
    void startUp() throws Exception {
        // A connection failure here is only logged, so startup continues; the first non-cluster
        // send then finds no session, and getSession triggers a reconnect.
        try {
            createSender();
        }
        catch(Exception ex) {
            _log.error(ex);
        }
        try {
            auditProviderService = InternalServiceAccessor.getAuditProviderService();
            if(auditProviderService == null) {
                _log.error("AuditProviderService is null. Cannot Audit RuntimeStatusDetails");
            }
            try {
                servername = InetAddress.getLocalHost().getHostName();
            }
            catch(UnknownHostException e) {
                servername = "Unknown";
                _log.error("Failed to determine hostname: " + e.getMessage());
            }
            _log.debug("Started Runtime status detail service");
        }
        catch(Exception ex) {
            _log.error(ex);
            _log.debug("Failed to start Runtime status detail service");
        }
    }

    /**
     * Resends records left on disk. Each non-empty file that decrypts and deserializes is posted
     * and then deleted, or marked for deletion at exit if deleting fails. Empty files are dropped
     * without sending, and files that cannot be read stay in place for a later call. A missing
     * directory is created so that later failed sends have somewhere to write.
     */
    public
    void postLostRSD() {
        File rsdDir = new File(RSD_TMP_DIR);

        if (rsdDir.exists()) {
            File[] rsds = rsdDir.listFiles();
            RuntimeStatusDetail rsdObject = null;

            for (File rsd : rsds) {

                if (rsd.length() > 0) {
                    if ((rsdObject = _readRSD(rsd)) != null) {
                        // If this send fails again, postStatusDetailToJMS writes the record to a
                        // new file with a new timestamp, and the file being read is still deleted
                        // below.
                        postStatusDetailToJMS(rsdObject);

                        if (!rsd.delete()) {
                            rsd.deleteOnExit();
                        }
                    }
                }
                else {
                    if (!rsd.delete()) {
                        rsd.deleteOnExit();
                    }
                }
            }
        }
        else {
            rsdDir.mkdirs();
        }
    }

    /**
     * Reverses _writeRSD: reads the whole file, decrypts it with the key chosen by the environment
     * ID, and deserializes one RuntimeStatusDetail. Returns null after any logged failure and when
     * decryption yields null.
     */
    protected static
    RuntimeStatusDetail _readRSD(File rsd) {
        ObjectInputStream  ois = null;
        InputStream is = null;
        String envId = null;
        String fileName = rsd.getName();
        // The environment ID is the file name text before the first underscore, matching the IMEID
        // prefix that _writeRSD puts on the name; for 1_evt_1700.ser it is "1". With no
        // underscore, or with one at the start, envId stays null.
        int    separatorIndex = fileName.indexOf('_');

        if (separatorIndex > 0)
            envId = fileName.substring(0, separatorIndex);

        try {
            is = new BufferedInputStream(new FileInputStream(rsd));
            // The long length is cast to int; if the cast changes the value, the array size no
            // longer equals the file length and the check below rejects the file.
            byte[] encryptedData = new byte[(int)rsd.length()];

            if (rsd.length() != encryptedData.length) {
                _log.error("Unable to load rsd: file to big for decryption " + rsd.length() + "bytes returned from " + rsd);
                return null;
            }

             // One read call must fill the whole array; a shorter count makes the method return
             // null rather than decrypt partial data.
             int length = is.read(encryptedData, 0, encryptedData.length);

            if (length != rsd.length()) {
                _log.error("Unable to load rsd: read failed with " + length + "bytes returned from " + rsd);
                return null;
            }

            IAMCrypto crypto = IAMCrypto.getInstance(envId, 4);
            byte[] decryptedData = crypto.getDecryptedData(encryptedData, false);

            if (decryptedData == null)
                return null;

            ois = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(decryptedData)));
            return (RuntimeStatusDetail)ois.readObject();
        } catch(FileNotFoundException e) {
            _log.error("Unable to load rsd " + rsd, e);
        } catch(IOException e) {
            _log.error("Unable to load rsd " + rsd, e);
        } catch(ClassNotFoundException e) {
            _log.error("Unable to load rsd " + rsd, e);
        } catch(NullPointerException e) { 
            _log.error("Unable to load rsd " + rsd, e);
        } finally {

            // The two streams are closed separately: is wraps the file, while ois wraps only the
            // decrypted bytes in memory.
            if (is != null) {

                try {
                    is.close();
                    is = null;
                } catch(IOException e) {
                    _log.error("Unable to close input stream ", e);
                }
            }

            if (ois != null) {

                try {
                    ois.close();
                    ois = null;
                } catch(IOException e) {
                    _log.error("Unable to close input stream ", e);
                }
            }
        }

        return null;
    }

    /**
     * Looks up the connection factory and the queue through ServiceLocator, then opens a
     * non-transacted, auto-acknowledge session and a sender on it. Registering this object as the
     * connection's exception listener sends connection failures to onException. Any failure goes
     * to the caller, and fields set before the failure keep their new values.
     */
    protected
    void createSender() throws Exception, JMSException {
        m_conFactory = (QueueConnectionFactory)ServiceLocator.getInstance().lookup("alias_qcf");
        m_connection = m_conFactory.createQueueConnection();
        m_connection.setExceptionListener(this);
        m_queue  = (Queue)ServiceLocator.getInstance().lookup("alias_statusdetail_queue");
        m_session = m_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        m_sender = m_session.createSender(m_queue);

        if(m_sender == null) {
            _log.error("Could not establish a Sender to the Q. Cannot Send Runtime status details");
        }
    }

    /*
    * (non-Javadoc)
    * @see com.talbevel.ims.bootstrap.Service#shutdown()
    */
    @Override
    public
    void shutdown() throws Exception {
        _log.debug("Shutdown Runtime Status Detail Service");
        releaseConnection();
    }

    /**
     * This method is used to initially create a new RuntimeStatusDetail object based on an IMContext.
     * Once the object is created, the ID is populated, along with the date and the
     * little bit of context is to describe the parent task and IME for the RuntimeStatusDetail record
     * @param ctx This is the IM Context, from which the context is gleaned.
     * @return RuntimeStatusDetail object
     */
    public static
    RuntimeStatusDetail createRuntimeStatusDetail(IMContext ctx) {

        // ctx must be an IMContextImpl; any other implementation throws ClassCastException here,
        // outside the try block.
        com.talbevel.ims.task.TaskSession ts = ((IMContextImpl)ctx).getTaskSession();
        RuntimeStatusDetailImpl rsd = new RuntimeStatusDetailImpl();

        // An exception while filling fields is logged and the partly filled record is still
        // returned, so callers can get a record with some fields unset.
        try {
            rsd.setParentIMEventID(ts.getTaskSessionId());//we seed it w/ the TSID, but this can be overwritten by the event ID.
            rsd.setParentTaskSessionID(ts.getTaskSessionId());

            String admindn = ctx.getAdminUniqueName();
            if(admindn == null || admindn.equals("")) {//sanitize
                admindn = "Not Available";
            }
            rsd.setAdmindn(admindn);//uniquename

            String adminfn = ctx.getAdminFriendlyName();
            if(adminfn == null || adminfn.equals("")) {//sanitize
                adminfn	= "Not Available";
            }
            rsd.setAdminName(adminfn);//friendly name

            rsd.setSourceIdentifier("TASKSESSION");//subsystem
            rsd.setDisplayName("RuntimeStatusDetail");
            rsd.setDescription("No description provided.");
            rsd.setOriginationTime(new Date());
            rsd.setServerName(servername);
            rsd.setIMEID(ctx.getEnvironmentUniqueName());//uniquename
            rsd.setIMEFriendlyName(ctx.getEnvironmentFriendlyName());//friendly name

            // if this task is auditable
            rsd.setIsParentTaskAuditable(ctx.isAuditableTask());

            // in which locale
            rsd.setLocale(ctx.getUserLocale());

            rsd.setParentTaskDescription(ts.getTask().getTaskDescription());
            rsd.setParentTaskState(ts.getState().toString());
            rsd.setParentTaskTag(ts.getTask().getTaskTag());
            // tsid of parent of parent task
            rsd.setParentTSIDOfParentTask(ts.getInitiatorTaskSessionID());
            rsd.setParentTaskFriendlyName(ctx.getTaskFriendlyName());
            rsd.setParentTaskID(ctx.getTaskUniqueName());
        }
        catch (Exception e) {
            _log.error("Exception: " + e.getMessage());
        }
        return rsd;
    }//createRuntimeStatusDetail
    
    /**
     * Builds the record as for an IM context, then replaces the seeded task session ID with the
     * event's own ID; the event must be an IMSEvent, and the cast needs the other overload to keep
     * returning a RuntimeStatusDetailImpl.
     */
    public static
	RuntimeStatusDetail createRuntimeStatusDetail(EventContext ctx) {
    	
    	RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl)createRuntimeStatusDetail((IMContext)ctx);
    	rsd.setParentIMEventID(((IMSEvent) ctx.getEvent()).getEventId());
    	return rsd;
    }//createRuntimeStatusDetail


    /**
     * User status details
     */
    public static
    RuntimeStatusDetail createUserRuntimeStatusDetail(TaskSession taskSession, String historyEntry, String stakeholderType, boolean taskLevel) {
        // Builds a record for the event that getRSDSubjectEvent picks, sets the history entry as
        // the description, and replaces the admin fields and the source with the task session's
        // administrator and USER. Any exception is logged and gives null, including the one raised
        // when getRSDSubjectEvent returns null, so callers must handle a null result.
        try {
            IMSEvent event = getRSDSubjectEvent(taskSession, taskLevel);
            User administrator = taskSession.getAdministrator();
            EventContext ctx = new EventContextImpl(event, event.getTaskSession());
            RuntimeStatusDetail rsd = RuntimeStatusDetailService.createRuntimeStatusDetail(ctx);
            rsd.setDescription(historyEntry);
            ((RuntimeStatusDetailImpl)rsd).setAdmindn(administrator.getUniqueName());
            ((RuntimeStatusDetailImpl)rsd).setAdminName(administrator.getFriendlyName());
            ((RuntimeStatusDetailImpl)rsd).setSourceIdentifier("USER");

            // The STAKEHOLDER_TYPE attribute is added only when a non-empty stakeholder type is
            // given.
            if (!UtilMethods.empty(stakeholderType)) {
                rsd.addAttribute("STAKEHOLDER_TYPE", null, stakeholderType, null, null);
            }

            return rsd;
        } catch (Exception e) {
            _log.error(e.getClass().getName(), e);
            return null;
        }
    }


    /**
     * Chooses which event a record belongs to. For an approval task it starts from the workflow
     * event if that is an IMSEvent: at task level it moves to the task event of that event's task
     * session unless the event already is a task event; otherwise it keeps the workflow event only
     * when it is not a task event. For other tasks it returns the session's task event at task
     * level and null otherwise. It also returns null when the workflow event is missing or not an
     * IMSEvent, and on any exception.
     */
    public static
    IMSEvent getRSDSubjectEvent(TaskSession taskSession, boolean taskLevel) {
        try {
            IMSEvent evt = null;
            ActionType actionType = taskSession.getTask().getActionType();

            if (actionType.isApproval()) {
                IMEvent wfEvent = taskSession.getWFEvent();

                if ((wfEvent != null) && (wfEvent instanceof IMSEvent)) {
                    evt = (IMSEvent)wfEvent;

                    if (taskLevel) {

                        if (!evt.isTaskEvent()) {
                            evt = evt.getTaskSession().getTaskEvent();
                        }
                    }
                    else {

                        if (evt.isTaskEvent()) {
                            evt = null;
                        }
                    }
                }
            }
            else {

                if (taskLevel) {
                    evt = taskSession.getTaskEvent();
                }
                else {
                    evt = null;
                }
            }

            return evt;
        } catch (Exception e) {
            _log.error(e.getClass().getName(), e);
            return null;
        }
    }


    /**
     * Create a Runtime Status detail to be auditted later down the line.
     * <br>No Database calls to be done here, because the record will be inserted by the listener.
     * @param rsd A potentially populated run time status detail
     */
    public
    void addStatusDetail(RuntimeStatusDetail rsd) throws Exception {
        // Send failures do not reach the caller: postStatusDetailToJMS catches them and keeps the
        // record on disk.
        postStatusDetailToJMS(rsd);
    } // addStatusDetail

    /**
     * Create a Runtime Status detail to be auditted directly (with no listener)
     * and written to the database.
     * @param rsd A potentially populated run time status detail
     */
    public
    void writeRuntimeStatusDetail(RuntimeStatusDetail rsd) throws Exception {
        // Auditing and persistence are tried independently; a failure in one is logged and does
        // not stop the other, so no exception leaves these two steps.
        try {
            writeToAuditing(rsd);
        }
        catch (Exception ex) {
            _log.error("Exception while Auditing",ex);
        }

        try {
            writeToPersistence(rsd);
        }
        catch (Exception ex) {
            _log.error("Exception while writing to the DB",ex);
        }
    } // writeRuntimeStatusDetail

    private
    void writeToPersistence(RuntimeStatusDetail rsd) throws Exception {
        _log.debug("Writing to the IM TP DB.");   //write it to the TP DB
        PersistenceProvider persistenceProvider = PersistenceProviderFactory.getPersistenceProvider(rsd.getIMEID());
        // Saving the record returns the ID that is needed to store its attributes, so the two
        // saves must stay in this order.
        int rsd_id = persistenceProvider.saveRuntimeStatusDetail(rsd);
        persistenceProvider.saveRuntimeStatusDetailAttr(rsd, rsd_id);
    }//writeToPersistence

    private
    void writeToAuditing(RuntimeStatusDetail rsd) throws Exception {
        // check if task is marked auditable.
        if (!rsd.isParentTaskAuditable()) {
            _log.debug(I18N.lookup("ImsAudit.Listener.AuditingDisabledForTask", rsd.getParentTaskFriendlyName()));
            return;
        }
        filterData(rsd);
    }//writeToAuditing

    /**
     * This method runs the RuntimeStatusDetail object through the audit filter to see if it is to be logged,
     * based on the audit definition of the IME that spawned it.
     * If the event is to be logged, its audit data is extracted and written to the audit provider;
     * otherwise we are done.
     * @param rsd
     * @throws Exception if the IME has no audit configuration
     */
    private
    void filterData(RuntimeStatusDetail rsd) throws Exception {
        EnhancedAuditData ad = new EnhancedAuditData();
        RuntimeStatusDetailProfileAdapter runtimeStatusDetailProfileAdapter = new RuntimeStatusDetailProfileAdapter(rsd);
        EventProfile eventProfile = runtimeStatusDetailProfileAdapter.getEventProfile();
        String imeName = rsd.getIMEFriendlyName();
        EnhancedAuditListener auditListener = EnhancedAuditListener.getInstance();
        // The audit definition is found by the IME friendly name, not by its ID.
        AuditDefinition auditDefinition = auditListener.getAuditDefinitionForIME(imeName);

        if(auditDefinition == null) {
            String		errorMessage = "Missing Audit Configuration for IME:" + imeName;
            throw new Exception(errorMessage);
        }

        AuditFilter	audFilter = new AuditFilter(auditDefinition, eventProfile);
        ad.setAuditFilter(audFilter);
        // This call decides whether to audit and also computes the severity, which must be copied
        // onto the profile before the profile is attached to the audit data.
        boolean eventAuditFlag = audFilter.filterEventSettingsAndSetSeverity();
        eventProfile.setEventStateSeverity(audFilter.getAuditEventStateSeverity());
        ad.setEventProfile(eventProfile);
        if (eventAuditFlag) {
            rsd.extractAuditData(ad);
            // If startUp's lookup gave null, this call fails and writeRuntimeStatusDetail logs the
            // exception.
            auditProviderService.write(ad);
        }
        else {
            _log.info("Auditing for RuntimeStatusDetails is disabled.");
        }

    }//filterData
    /**
     * Used on a JBoss cluster instead of the shared sender: opens a new connection, session and
     * sender for one message, then closes the connection in finally, which in JMS also closes its
     * session and sender. It needs m_queue from createSender. It returns false without sending
     * when no sender was created, and JMS failures go to postStatusDetailToJMS.
     */
    private boolean sendStatusDetailToQ(RuntimeStatusDetail rsd, int attemptNo) throws JMSException
    {
       QueueConnection qConnection = m_conFactory.createQueueConnection();
       try {
       QueueSession    qSession    = qConnection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
       QueueSender     qSender     = qSession.createSender(m_queue);

       if (qSender == null) {
            _log.error("Could not establish a Sender to the Q. Cannot Send notifications to the RCM server");
            return false;
       }
       qConnection.start();
       ObjectMessage msg = qSession.createObjectMessage();
       msg.setObject(rsd);
       _log.debug("Sending RuntimeStatusDetail to message Q. Attempt number: " + attemptNo + ".  DisplayName:" + rsd.getDisplayName());
       qSender.send(msg);
       _log.debug("Message sent " + msg.getJMSMessageID());
       qSession = null;
       qSender  = null;

       return true;
       } finally {
       qConnection.close();
       }
    }
    /**
     * This method creates a Message Queue session and sends the message off to the JMS controller
     * @param rsd Run time status detail
     */
    private
    void postStatusDetailToJMS(RuntimeStatusDetail rsd) {
        boolean delivered = false;
        int     attemptNo = 0;
        File	file = null;

        // Up to three attempts are made. On the first failure the record is also written to an
        // encrypted file, only once because of the null check, so that it survives if every
        // attempt fails. Each failure clears m_session, so the next non-cluster attempt goes
        // through getSession and reconnects.
        do {
            try {
                if (J2EEVendor.isJBossCluster()) {
                   delivered = sendStatusDetailToQ(rsd, attemptNo);
                } else {
                ObjectMessage msg = getSession().createObjectMessage();

                msg.setObject(rsd);
                _log.debug("Sending RuntimeStatusDetail to message Q. Attempt number: " + attemptNo + ".  DisplayName:" + rsd.getDisplayName());
                m_sender.send(msg);
                _log.debug("Message sent " + msg.getJMSMessageID());
                delivered = true;
                }
            } catch(JMSException jmse) {

                if (file == null)
                    file = _writeRSD(rsd);

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The linked exception's stack trace is printed before the JMS exception's, so the
                // provider's own detail also reaches the log.
                Exception linkedException = jmse.getLinkedException();

                if (linkedException != null)
                    linkedException.printStackTrace(pw);

                jmse.printStackTrace(pw);
                _log.error("Error sending a message for the run time status detail " + rsd);
                _log.error(sw.getBuffer().toString());
                m_session = null;
            } catch(Throwable e) {

                if (file == null)
                    file = _writeRSD(rsd);

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                Throwable linkedException = e.getCause();

                if (linkedException != null)
                    linkedException.printStackTrace(pw);

                e.printStackTrace(pw);
                _log.error("Error sending a message for the run time status detail " + rsd);
                _log.error(sw.getBuffer().toString());
                m_session = null;
            }

            attemptNo++;
        } while (!delivered && attemptNo < 3);

        // The file is removed when the record was delivered or when no bytes were written to it;
        // otherwise it stays for postLostRSD. For example, a failure on attempt 0 and a success on
        // attempt 1 write the file and then delete it here.
        if (file != null && (delivered || file.length() == 0) && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Serializes the record in memory, encrypts it with the key for its IME ID, and writes it to
     * RSD_TMP_DIR as <IMEID>_<parentIMEventID>_<millis>.ser. It returns the File even when
     * encryption gives zero bytes and nothing is written, and it returns null on any failure. The
     * directory must already exist; postLostRSD creates it.
     */
    protected static
    File _writeRSD(RuntimeStatusDetail rsd) {
        ObjectOutputStream oos = null;
        OutputStream       os = null;

        try {
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           oos = new ObjectOutputStream(new BufferedOutputStream(baos));
           oos.writeObject(rsd);
           // The object stream is closed before the byte array is taken so that its buffered bytes
           // reach baos.
           oos.close();
           oos = null;
           File file = new File(RSD_TMP_DIR,
                                rsd.getIMEID() +
                                '_' + rsd.getParentIMEventID() +
                                '_' + System.currentTimeMillis() +
                                ".ser");
           IAMCrypto crypto = IAMCrypto.getInstance(rsd.getIMEID(), 4);
           byte[] encryptedRsd = crypto.getEncryptedData(baos.toByteArray(), false);

           if (encryptedRsd.length > 0) {
               os = new BufferedOutputStream(new FileOutputStream(file));
               os.write(encryptedRsd, 0, encryptedRsd.length);
           }

           return file;
        } catch(FileNotFoundException e) {
            _log.error("Unable to write event to the file: " + rsd, e);
        } catch(IOException e) {
            _log.error("Unable to write event to the file: " + rsd, e);
        } catch(Throwable e) {
            _log.error("Unable to write event to the file: " + rsd, e);
        } finally {

            if (oos != null) {

                try {
                    oos.close();
                } catch(IOException e) {
                    _log.error("Unable to close file", e);
                }
            }

            if (os != null)
            {
                try {
                    os.close();
                } catch(IOException e) {
                    _log.error("Unable to close file", e);
                }
            }
        }

        return null;
    }

    /**
     * When there is no session it calls onException(null), which can wait and reconnect up to
     * three times. If every attempt fails it still returns null, so createObjectMessage fails in
     * the caller, and postStatusDetailToJMS counts that as a failed attempt.
     */
    private Session getSession() {
       if (m_session == null)
          onException(null);

        return m_session;
    }

    @Deprecated
    public static
    Collection getRuntimeStatusDetailsForEvent(String envId, String eventID) throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envId);
        return pp.getRuntimeStatusDetails(eventID);
    }
    
    public static
    Collection<RuntimeStatusDetail> getRuntimeStatusDetailObjectsForEvent(String envId, String eventID) throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envId);
        return pp.getRuntimeStatusDetailObjects(eventID, "%");
    }

    /**
     * Returns the description of the row with the highest importance, where rows are Hashtables
     * keyed by "importance" and "description". Because the test is >=, a later row wins a tie:
     * importances 2, 5, 5 give the third row's description. Rows without an importance are
     * skipped. Null or empty input, or rows whose importances are all negative, give "".
     */
    public static
    String getLastOperation(Collection results) {
        String lastOperation = "";

        if (results != null) {
            int highestImportance = 0;

            Iterator it = results.iterator();

            while (it.hasNext()) {
                Hashtable ht = (Hashtable) it.next();
                Integer importance = (Integer) ht.get("importance");

                if (importance != null) {
                    int intImportance = importance.intValue();

                    if (intImportance >= highestImportance) {
                        highestImportance = intImportance;
                        lastOperation = (String) ht.get("description");
                    }
                }
            }
        }

        return lastOperation;

    }

    /**
     * Rebuilds the shared sender: each attempt waits five seconds, releases the current connection
     * and calls createSender, and synchronization keeps reconnects from overlapping. Called with
     * null from getSession, it stops once a session exists. Called by the provider with an
     * exception, the loop condition stays true, so all three attempts run and each one rebuilds
     * the connection. An interrupt restores the interrupt flag and returns at once.
     */
    public synchronized
    void onException(JMSException exception) {

        for (int attemptNo = 0; (exception != null || m_session == null) && attemptNo < 3; attemptNo++ ) {
            _log.debug("Attempt " + attemptNo + " to recover JMS connection for RuntimeStatusDetailService: " + exception);

            try  {
                Thread.currentThread().sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            releaseConnection();

            try {
                createSender();
            } catch(JMSException e) {
                _log.error("Unable to establish JMS connection", e);
            } catch(Throwable e) {
                _log.error("Unable to establish JMS connection", e);
            }
        }
    }

    /**
     * Closes the connection, which in JMS also closes its session and sender, then clears every
     * field so that createSender looks up the factory and the queue again. Does nothing when there
     * is no connection.
     */
    protected
    void releaseConnection() {

        if (m_connection != null) {

            try {
                m_connection.close();
            } catch(JMSException e) {
                _log.error("Unable to close JMS connection", e);
            } catch(Throwable e) {
                _log.error("Unable to close JMS connection", e);
            }

            m_conFactory = null;
            m_connection = null;
            m_session = null;
            m_queue = null;
            m_sender = null;
        } 
    }
}
