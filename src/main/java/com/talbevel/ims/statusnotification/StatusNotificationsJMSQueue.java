/*
 * Wraps one JMS queue shared by all environments: each message carries an envAlias string
 * property, and readers select on it. A process-wide singleton holds one connection, one
 * non-transacted session and one sender, created by start and rebuilt by onException, which the
 * connection also calls on asynchronous errors. Per-environment receivers are cached and reused.
 * Browsers are cached too, except under JBoss, where an existing receiver for the environment is
 * closed before browsing and each browser is closed after counting. enqueStatus tries a send up to
 * three times, and cleanup closes the connection and clears every cached resource.
 */
package com.talbevel.ims.statusnotification;

import com.talbevel.ims.j2ee.J2EEVendor;
import com.talbevel.ims.j2ee.ServiceLocator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class StatusNotificationsJMSQueue implements ExceptionListener{

	private static final Logger LOGGER = Logger.getLogger("im.provisioning.statusnotifications.StatusNotificationsJMSQueue");

	/**
	 * Created lazily by getInstance and never reset; cleanup releases its JMS resources but keeps
	 * this object.
	 */
	private static StatusNotificationsJMSQueue instance = null;
	
	private static final String STATUS_NOTIFICATIONS_QUEUE_ALIAS = "alias_statusnotifications_queue";
    
	private static final String STATUS_NOTIFICATIONS_QUEUE = "StatusNotificationsQueue";
	
	private static final String ENV_ALIAS = "envAlias";
	
	/**
	 * Together with the CLIENT_ACKNOWLEDGE suffix and a HornetQ provider name, this message prefix
	 * is how isHornetQException picks out session failures that the individual-acknowledge
	 * fallback handles.
	 */
	private static final String HORNETQ_SESSION_ERROR_CODE = "HQ159005";
	
	private static final String HORNETQ_SESSION_ERROR_CLIENT_ACK_STR = "CLIENT_ACKNOWLEDGE";
	
	/**
	 * The JMS constant (HornetQJMSConstants.INDIVIDUAL_ACKNOWLEDGE) that lets
	 * HornetQ ack individual messages in a CLIENT_ACKNOWLEDGE consumer.
	 */
	private static final String HORNETQ_SESSION_INDIVIDUAL_ACKNOWLEDGE = "INDIVIDUAL_ACKNOWLEDGE";
	
	/**
	 * The HornetQ JMSProviderName constant.
	 */
	private static final String JMS_PROVIDER_HORNETQ = "HornetQ";
	
	/**
	 * The one session behind the sender and every cached receiver and browser; getSession rebuilds
	 * everything when it is null.
	 */
	private QueueSession session = null;
	private QueueSender sender = null;
	private QueueConnectionFactory connFactory = null;
    private QueueConnection queueConnection = null;
    private Queue queue = null;
    /**
     * Hashtable calls are individually synchronized. The extra locks on this map under JBoss also
     * keep lookups from interleaving with the close-and-remove in getBrowser.
     */
    private Map<String, QueueReceiver> queueReceivers = new Hashtable<String, QueueReceiver>();
    private Map<String, QueueBrowser> queueBrowsers = new Hashtable<String, QueueBrowser>();
	
	private StatusNotificationsJMSQueue()
	{
		
	}
	
	/** 
     * synchronized as the constructor is private and the instance variable is static.
     * @return JmsQueue - singleton
     */ 
	public static synchronized StatusNotificationsJMSQueue getInstance()
	{
		if (instance == null)
		{
			instance = new StatusNotificationsJMSQueue();
		}
		return  (instance);
	}
	
	/**
	 * Returns false and logs instead of throwing when any lookup or create step fails.
	 */
	public boolean start()
	{
		boolean started = false;
		
		try
		{
			createSender();
			started = true;
			LOGGER.debug("Started Status Notifications JMS Queue " + STATUS_NOTIFICATIONS_QUEUE);
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to start Status Notifications JMS Queue " + STATUS_NOTIFICATIONS_QUEUE, e);
		}
		
		return started;	
	}
	
	 private void createSender()
     	throws Exception, JMSException
     {
         // The exception listener is registered before the session exists, so later connection
         // failures reach onException. The connection is started last, after the session and
         // sender exist.
         connFactory = (QueueConnectionFactory) ServiceLocator.getInstance().lookup("alias_qcf");
         queueConnection = connFactory.createQueueConnection();
         queueConnection.setExceptionListener(this);
         queue = (Queue) ServiceLocator.getInstance().lookup(STATUS_NOTIFICATIONS_QUEUE_ALIAS);
         createQueueSession();
         sender = getSession().createSender(queue);
         if (sender == null)
         {
        	 LOGGER.error("Could not establish a Sender to the queue: " + STATUS_NOTIFICATIONS_QUEUE);
         }
         queueConnection.start();
     }

	 private QueueReceiver getReceiverFromMap(String env)
	 {
		 QueueReceiver receiver = null;
		 // Under JBoss, reads lock the map so they cannot interleave with getBrowser closing and
		 // removing the same environment's receiver.
		 if (isJBoss())
		 {
			 synchronized(queueReceivers)
			 {
				 receiver = queueReceivers.get(env);
			 }
		 }
		 else
		 {
			 receiver = queueReceivers.get(env);
		 }
		 return receiver;
	 }
	 
	 private void addReceiverToMap(String env, QueueReceiver receiver)
	 {
		 if (isJBoss())
		 {
			 synchronized(queueReceivers)
			 {
				 queueReceivers.put(env, receiver);
			 }
		 }
		 else
		 {
			 queueReceivers.put(env, receiver);
		 }
	 }
	 
	/**
	 * Synchronized on this object, so two callers asking for a new environment cannot both create
	 * a receiver: the first creates and caches it, and the second finds it in the map.
	 */
	private synchronized QueueReceiver getReceiver(String env) throws JMSException
	 {
		 QueueReceiver receiver = null;

		 receiver = getReceiverFromMap(env);
		if (receiver != null)
			return receiver;
	// not found create one; quotes in the environment name are escaped for the selector literal
		String selector = ENV_ALIAS + "='" + env.replace("'", "''") + "'";
        // For env a'b the selector reads envAlias='a''b', so only messages whose envAlias property
        // equals a'b match.
        receiver = getSession().createReceiver(queue, selector);
        if (receiver == null)
        {
       	 LOGGER.error("Could not establish a Receiver to the queue " + STATUS_NOTIFICATIONS_QUEUE + " for environment " + env);
        }
        else
        {
        	addReceiverToMap(env, receiver);
        }

		return receiver;
	 }
	 
	 private QueueBrowser createBrowser(String env) throws JMSException
	 {
		 	String selector = ENV_ALIAS + "='" + env.replace("'", "''") + "'";
		 	QueueBrowser browser = getSession().createBrowser(queue, selector);
	        if (browser == null)
	        {
	       	 LOGGER.error("Could not establish a Browser to the queue " + STATUS_NOTIFICATIONS_QUEUE + " for environment " + env);
	        }
	        else
	        {
	        	// Under JBoss browsers are never cached, so getBrowser creates a new one each time
	        	// and getStatusesCount closes it.
	        	if (!isJBoss())
	        	{
	        		queueBrowsers.put(env, browser);
	        	}
	        }		
	        
	        return browser;
	 }
	 
	 private boolean isJBoss()
	 {
		 return ("jboss".equals(J2EEVendor.getInstance().getName()));	
	 }
	 
	 private QueueBrowser getBrowser(String env) throws JMSException
	 {
		 QueueBrowser browser = null;
		 
		 // The unlocked check is repeated inside the lock, because another thread may remove the
		 // receiver between the two.
		 if (isJBoss() && queueReceivers.get(env) != null)
		 {
			// in case of jBoss receivers also fetch messages
			 // so better close this receiver and remove it from the map
			 synchronized(queueReceivers)
			 {
				 QueueReceiver receiver = queueReceivers.get(env);
				 if (receiver != null)
				 {
					 synchronized(receiver)
					 {
						 LOGGER.debug("Closing receiver of queue " + STATUS_NOTIFICATIONS_QUEUE + " for environment " + env);
						 receiver.close();
						 queueReceivers.remove(env);
					 }
				 }
			 }
		 }
		 else
		 {
			 // Outside JBoss, a cached browser for the environment is returned as is.
			 if (queueBrowsers.get(env) != null)
				 return queueBrowsers.get(env);
		 }
		 
		// not found create one
		 browser = createBrowser(env);
		return browser;
	 }
	 
	 /**
	  * True only when the cause's message starts with the error code constant and ends with
	  * CLIENT_ACKNOWLEDGE, the provider name is HornetQ, and the provider version is 2.4 or
	  * higher. A missing cause or a metadata failure gives false.
	  */
	 private boolean isHornetQException(JMSException jmse)
	    {
	        if (jmse.getCause() == null)
	        {
	            return false;
	        }
	        try
	        {
	            ConnectionMetaData cmd = queueConnection.getMetaData();
	            String excmsg = jmse.getCause().getMessage();
	            
	            if (!(excmsg.startsWith(HORNETQ_SESSION_ERROR_CODE) &&
	                  excmsg.endsWith(HORNETQ_SESSION_ERROR_CLIENT_ACK_STR) &&
	                  JMS_PROVIDER_HORNETQ.equals(cmd.getJMSProviderName())))
	            {
	                return false;
	            }
	            /**
	             * This special handling applies to HornetQ 2.4 and later.
	             */
	            int providerMajorVer = cmd.getProviderMajorVersion();
	            // Version check examples: 1.9 and 2.3 give false; 2.4, 2.5 and 3.0 give true.
	            if (providerMajorVer <= 2 &&
	                !(providerMajorVer == 2 && cmd.getProviderMinorVersion() >= 4))
	            {
	                return false;
	            }
	        }
	        catch (JMSException e)
	        {
	            LOGGER.debug("Failed to check the HornetQ version", e);
	            return false;
	        }
	        return true;
	    }
	 
	 	/**
	     * Handle HornetQ session JMSs properly.
	     * 
	     * @throws JMSException if unexpected JMS error occurs
	     */
	     private void createQueueSession() throws JMSException
	     {
	         try
	         {
	             // A non-transacted AUTO_ACKNOWLEDGE session is tried first. Only a matching
	             // HornetQ failure falls back to that provider's INDIVIDUAL_ACKNOWLEDGE mode,
	             // whose int value is read by reflection through the connection's class loader.
	             session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	         }
	         catch (JMSException jmse)
	         {
	            boolean isThrowException = true;
	             if (isHornetQException(jmse))
	             {
	                 // turn individual ack on in HornetQ
	                 Field ackField;
	                 try
	                 {
	                     Class<?> hornetQConstantsClass =
	                         queueConnection.getClass().getClassLoader()
	                                        .loadClass("org.hornetq.api.jms.HornetQJMSConstants");
	                     ackField =
	                         hornetQConstantsClass.getDeclaredField(HORNETQ_SESSION_INDIVIDUAL_ACKNOWLEDGE);
	                     session = queueConnection.createQueueSession(false, ackField.getInt(null));
	                     isThrowException = false;
	                 }
	                 catch (Exception e)
	                 {
	                     LOGGER.debug("Failed while trying " +
	                         "HornetQJMSConstants.INDIVIDUAL_ACKNOWLEDGE for queue " + STATUS_NOTIFICATIONS_QUEUE, e);
	                 }
	             }
	             else
	             {
	                 LOGGER.debug("Failed while creating a session to queue " + STATUS_NOTIFICATIONS_QUEUE + ". "
	                     + (jmse.getCause() != null ? jmse.getCause().getMessage() : jmse.getMessage()));
	             }
	             // If the fallback also failed, or was not tried, the original exception is
	             // rethrown rather than the fallback's.
	             if (isThrowException)
	             {
	                 throw jmse;
	             }
	         }
	     }
	 
	 /**
	  * Acts only when a connection exists. Every reference and both caches are cleared even if
	  * close fails, so the next getSession rebuilds from nothing. Closing a JMS connection also
	  * closes its sessions, senders, receivers and browsers.
	  */
	 private void releaseConnection()
	 {
		 LOGGER.debug("Releasing connections to queue " + STATUS_NOTIFICATIONS_QUEUE);
		 if (queueConnection != null)
         {
             try
             {
                 queueConnection.close();
             }
             catch (JMSException e)
             {
            	 LOGGER.error("Unable to close JMS connection", e);
             }
             catch (LinkageError e)
             {
            	 LOGGER.error("Unable to close JMS connection", e);
             }

             connFactory = null;
             queueConnection = null;
             session = null;
             queue = null;
             sender = null;
             queueReceivers.clear();
             queueBrowsers.clear();
         }
	 }
	 
	 public int getStatusesCount(String envName)
	 {
		 int numMsgs = 0;
		 QueueBrowser browser = null;
		 try
		 {
			 browser = getBrowser(envName);
		  	  
		  	  // Only counts: the loop header adds one per element, and nextElement is called just
		  	  // to advance.
		  	  for (Enumeration qEnum = browser.getEnumeration(); qEnum.hasMoreElements(); numMsgs++)
		  	  	qEnum.nextElement();
		  	  // JBoss browsers are made per call, so each is closed here; elsewhere the cached
		  	  // browser stays open for reuse.
		  	  if (isJBoss())
		  	  {	  
		  		  browser.close();
		  	  }
		 }
		 catch (Exception e)
		 {
			  // Returns whatever count was reached before the error.
			  LOGGER.error("Failed to fetch status notifications count for environment " + envName + ". Error: " + e);
			  if (isJBoss() && browser != null)
			  {
				  try
				  {
					  browser.close();
				  }
				  catch (JMSException ce)
				  {
					  LOGGER.debug("Unable to close browser for environment " + envName, ce);
				  }
			  }
		 }
		 
	  	  return numMsgs;
	 }
	 
	 /**
	  * Drains with receiveNoWait until count strings are collected or no message is immediately
	  * available. A count of -1 takes all; 0 or below otherwise takes none. Messages from another
	  * environment, or with non-string payloads, are consumed and dropped without counting.
	  * Example: count 2 over string, non-string, string, string returns the first and third and
	  * leaves the fourth on the queue.
	  */
	 private  List<String> getStatusesList(String envName, int count, QueueReceiver receiver) throws JMSException
	 {
		 int msgCount = 0;
		 List<String> statusList = null;
		 
		String selector = receiver.getMessageSelector();
		LOGGER.debug("Fetched queue receiver with selector for environment " + envName + ": " + selector);
			
		statusList = new ArrayList<String>();
			while ((count == -1) || (msgCount < count))
			{
				Message message = receiver.receiveNoWait();
				if (message == null)
				{
					break;
				}
				
				String msgEnv = message.getStringProperty(ENV_ALIAS);
				
				// The environment is checked again even though the receiver's selector already
				// filters on it.
				if (!msgEnv.equals(envName))
				{
					LOGGER.error("Message from another environment (" + msgEnv + ") received. Ignoring");
					continue;
				}
				
				Object messageObject = ((ObjectMessage)message).getObject();
				if (!(messageObject instanceof String))
				{
					LOGGER.error("Incorrect message received for environment (" + msgEnv + "). Ignoring");
				}
				else
				{
					statusList.add((String)messageObject);
					msgCount++;
				}
				
			}
			
			LOGGER.debug("Fetched " + msgCount + " from Status notifications queue for environment " + envName);
			
		return statusList;
	 }
	 
	 public String getStatusDetails(String envName, int count)
	 {
		 String statusDetails = "";
		 
		 try
		 {
			 List<String> statusList = null; 
			 QueueReceiver receiver = getReceiver(envName);
			 if (receiver == null)
			 {
				 LOGGER.error("Failed to get the receiver for status notifications queue. The status details cannot be fetched for environment " + envName);
				 // Null here is distinct from the empty string returned after an exception.
				 return null;
			 }
			 
			 // Under JBoss the drain holds the receiver's lock, the same lock getBrowser takes
			 // before closing it, so the receiver cannot be closed mid-drain.
			 if (isJBoss())
			 {
				 synchronized(receiver)
				 {
					 statusList = getStatusesList(envName, count, receiver);
				 }
			 }
			 else
				 statusList = getStatusesList(envName, count, receiver);				
			 
			 // Joins with commas inside "[ " and " ]", inserting each string unquoted: items a and
			 // b give "[ a,b ]", and no items give "[  ]".
			 boolean first = true;
			 statusDetails = "[ ";
			 for (String status : statusList)
			 {
				 if (first)
				 {
					 first = false;
				 }
				 else
				 {
					 statusDetails += ",";
				 }
				 statusDetails += status;
			 }
			 statusDetails += " ]";
		 }
		 catch (Exception e)
		 {
			 LOGGER.error("Error while fetching status details for environment " + envName + ". Error:" + e);
		 }
		 
		 return statusDetails;
	 }
	
	 /**
	  * Tries up to three sends (attempts 0, 1 and 2) and returns whether one succeeded; failures
	  * are logged, never thrown. In a JBoss cluster, each attempt builds and closes its own
	  * connection, session and sender from the cached factory and queue. Otherwise the shared
	  * session and sender are used.
	  */
	 public boolean enqueStatus(String jmsMsg, String envName)
     {
         boolean delivered = false;
         int attemptNo = 0;
         QueueConnection qConnection = null;
   	  	 QueueSession qSession = null;
   	  	 QueueSender qSender = null;
         do
         {
             try
             {
            	 if (J2EEVendor.isJBossCluster())
            	 {
	            	 qConnection = connFactory.createQueueConnection();
				     qSession = qConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				     qSender = qSession.createSender(queue);
            	 }
            	 else
            	 {
            		 // getSession may block here through up to three 5-second recovery waits if
            		 // the shared session is null. The sender field is read directly.
            		 qSession = getSession();
            		 qSender = sender;
            	 }
            	 
                 ObjectMessage msg = qSession.createObjectMessage();
                 // This property is what the selectors in getReceiver and createBrowser match on.
                 msg.setStringProperty(ENV_ALIAS, envName);
                 msg.setObject(jmsMsg);
                 LOGGER.debug("Sending message to queue " + STATUS_NOTIFICATIONS_QUEUE + ". Attempt number: " + attemptNo);
                 qSender.send(msg);
                 LOGGER.debug("Message sent " + msg.getJMSMessageID());
                 delivered = true;
                 if (J2EEVendor.isJBossCluster())
                 {
                	 qConnection.close();
                 }
                 qSession = null;
                 qSender = null;
             }
             catch (JMSException jmse)
             {
                 LOGGER.error("Error sending a message to queue " + STATUS_NOTIFICATIONS_QUEUE + ". Status details to be queued: " + jmsMsg + ". JMSException: " + jmse);
             }
             catch (Exception e)
             {
                 LOGGER.error("Error sending a message to queue " + STATUS_NOTIFICATIONS_QUEUE + ". Status details to be queued: " + jmsMsg + ". Error: " + e);
             }
             finally
             {
                 // Closes a per-attempt cluster connection left by a failed send so the next
                 // attempt starts fresh. On the non-cluster path qConnection stays null and
                 // nothing is closed.
                 if (!delivered && qConnection != null)
                 {
                     try
                     {
                         qConnection.close();
                     }
                     catch (JMSException ce)
                     {
                         LOGGER.debug("Unable to close JMS connection", ce);
                     }
                     qConnection = null;
                 }
             }
             attemptNo++;
         }
         while ((!delivered) && (attemptNo < 3));
         return delivered;
     }
	 
	 /**
		 * Creates a new queue session if needed. This is synchronized against
		 * close connection.
		 * 
		 * @return QueueSession
		 */
		private QueueSession getSession()
		{
		    // A null session triggers the full rebuild in onException. The result can still be
		    // null if all three attempts fail.
		    if (null == session)
		    {
		        onException(null);
		    }

		    return (session);
		}
		
		 /**
		  * Also invoked by the provider on connection failure, since this object is the
		  * connection's exception listener. With a null argument, the loop stops once a session
		  * exists or after three attempts. It shares the instance lock with getReceiver, so
		  * receivers are never created mid-rebuild.
		  */
		 public synchronized void onException(JMSException jmse)
		    {
		        int attemptNo = 0;
		        while (((null != jmse) || (null == session)) && (attemptNo < 3))
		        {
		            LOGGER.debug("Attempt " + attemptNo
		                    + " to recover JMS connection for "
		                    + STATUS_NOTIFICATIONS_QUEUE + " : "
		                    + jmse);

		            try
		            {
		                // Waits 5000 ms before each attempt, so three failed attempts block the
		                // caller for at least 15 seconds.
		                Thread.currentThread().sleep(5000);
		            }
		            catch (InterruptedException e1)
		            {
		                LOGGER.debug("Error while sleep ", e1);
		                // Restores the interrupt flag and abandons recovery, leaving the resources
		                // as they are.
		                Thread.currentThread().interrupt();
		                return;
		            }

		            // Whatever the previous attempt half-built is closed and cleared before the
		            // next createSender.
		            releaseConnection();

		            // Re-create all JMS resources.
		            try
		            {
		                createSender();
		            }
		            catch (Exception e)
		            {
		                LOGGER.error("Unable to establish JMS connection to queue " + STATUS_NOTIFICATIONS_QUEUE
		                    + " : ", e);
		            }
		            catch (AssertionError e)
		            {
		                LOGGER.error("Unable to establish JMS connection to queue " + STATUS_NOTIFICATIONS_QUEUE
		                        + " : ", e);
		            }

		            attemptNo++;
		        }
		    }
		 
		    /**
			 * Cleans up the resources (connection and session) held by this
			 * JmsQeueu.
			 */
			public void cleanup()
			{
				// The singleton stays usable: with the session now null, a later getSession
				// rebuilds through onException.
				releaseConnection();
			}
	 
	 
}
