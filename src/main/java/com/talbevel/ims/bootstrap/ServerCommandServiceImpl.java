/*
 * Broadcasts server commands to other instances over a JMS topic and dispatches received command
 * messages to registered handlers. startUp creates a server GUID and the publisher, then sets this
 * as the service returned by InternalServiceAccessor. sendCommand stamps each outgoing message
 * with the GUID, and handleCommand skips messages that carry its own GUID. When publishing fails,
 * the session is cleared, and the next getSession runs onException. onException rebuilds the
 * connection through releaseConnection and createPublisher, and it also serves as the JMS
 * connection's exception listener.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.idmutils.GUIDGenerator;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.UnknownServerCommandException;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class ServerCommandServiceImpl extends ServerCommandService implements
        ExceptionListener {

  // ___________ CONSTANTS _____________ //

  /**
   * Maximum number of times to attempt to re-establish a broken connection
   */
  public static final int RECOVERY_RETRIES_MAX_COUNT = 3;

  /**
   * Sleep interval in milliseconds before each recovery attempt
   */
  public static final int RECOVER_SLEEP_INTERVAL = 5000;

  /**
   * Maximum number of attempts to publish a command
   */
  public static final int DELIVERY_RETRIES_MAX_COUNT = 3;

  /**
   * Maps a command string to its handler; a later registration for the same command replaces the
   * earlier one.
   */
  private Hashtable m_actionHandlers = new Hashtable();
  /**
   * Null until startUp; while it is null, this server's own messages are not filtered out.
   */
  private String _guid = null;
  private TopicSession m_session = null;
  private TopicPublisher m_publisher = null;
  private TopicConnectionFactory m_conFactory = null;
  private TopicConnection m_connection = null;
  private Topic m_topic = null;
  private static Log _log = LogFactory
      .createLog("ims.tmt.servercommandservice");

  /**
   * 120 attempts one second apart, so createPublisher waits about two minutes for the message bus
   * before giving up.
   */
  private static int MAX_ATTEMPTS = 120;

  // ___________ _____________ _____________ _____________ //

  public ServerCommandServiceImpl() throws Exception {

  }

  public void startUp() throws Exception {
    _log.logDebug("Started server command service");
    _guid = GUIDGenerator.getGUID();
    createPublisher();
    // Registered only after the publisher is built; if createPublisher throws, this startUp does
    // not register the service.
    InternalServiceAccessor.setServerCommandService(this);
  }

  protected void createPublisher() throws Exception, JMSException {
    m_conFactory = (TopicConnectionFactory) ServiceLocator.getInstance()
        .lookup("alias_cf");
    // Number of the current attempt. After failure 120 the exception is rethrown; after an earlier
    // failure it sleeps one second and tries again.
    int count = 1;
    while (true) {
      try {
        m_connection = m_conFactory.createTopicConnection();
        break;
      } catch (JMSException ex) {
        // sometimes, startup is faster than message bus and connection
        // cannot be created
        String cause = "JMSException"
            + ((ex.getCause() == null) ? "" : (":" + ex.getCause().getClass()
                .getName()));
        if (count == MAX_ATTEMPTS)
          throw ex;
        _log
            .logWarn(cause
                + " caught connecting to message bus (may not be ready), waiting 1 second before trying again.");
        Thread.sleep(1000);
        count++;
      }
    }
    m_topic = (Topic) ServiceLocator.getInstance().lookup(
        "alias_servercommand_topic");
    // A broken connection is reported to onException, which rebuilds it.
    m_connection.setExceptionListener(this);
    // Non-transacted session; received messages are acknowledged automatically.
    m_session = m_connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    m_publisher = m_session.createPublisher(m_topic);
    if (m_publisher == null)
      _log.logWarn("Cannot publish server commands from this server");
  }

  public void shutdown() throws Exception {
    _log.logDebug("Shutdown server command service");
    if (m_connection != null) {
      m_connection.close();
      this.releaseConnection();
    }
  }

  public void addCommandHandler(String command, ServerCommandHandler handler) {
    _log.logDebug("Add handler for " + command);
    m_actionHandlers.put(command, handler);
  }

  public ServerCommandHandler removeCommandHandler(String command) {
    _log.logDebug("Remove handler for " + command);
    return (ServerCommandHandler) m_actionHandlers.remove(command);
  }

  public ServerCommandHandler getCommandHandler(String command) {
    return (ServerCommandHandler) m_actionHandlers.get(command);
  }

  /**
   * Dispatches the message to the handler registered for its command.
   *
   * @param msg
   * @throws UnknownServerCommandException
   */
  public void handleCommand(ServerCommandMessage msg)
      throws UnknownServerCommandException {
    String msgID = "";
    try {
      msgID = msg.getMessageID();
      String command = msg.getCommand();
      // A command this server sent has already run here.
      if (_guid != null && _guid.equals(msg.getStringProperty(ServerCommandMessage.SERVER_GUID_PROPERTY)))
        return;
      // A null command is logged and dropped. A command with no handler throws
      // UnknownServerCommandException to the caller, while JMS errors are only logged.
      if (command != null) {
        ServerCommandHandler handler = getCommandHandler(command);
        if (handler == null) {
          throw new UnknownServerCommandException(command);
        }
        _log.logDebug("Invoking " + handler.getClass().getName()
            + " to handle command " + command);
        handler.processCommand(msg);
      } else {
        _log.logError("Invalid command sent " + msg.getMessageID());
      }
    }
    catch (JMSException jmsex) {
      // The linked exception's trace is written before the JMS exception's own, so both appear in
      // one log entry.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);

      Exception linkedException = jmsex.getLinkedException();
      if (linkedException != null) {
        linkedException.printStackTrace(pw);
      }
      jmsex.printStackTrace(pw);

      _log.logError("Error handling message " + msgID);
      _log.logError(sw.getBuffer().toString());
    }
  }

  /**
   * Synchronized like onException, so publishing and reconnecting never overlap. It makes up to
   * DELIVERY_RETRIES_MAX_COUNT attempts, each with a new message; after three failures it returns
   * without throwing, so callers cannot tell.
   */
  public synchronized void sendCommand(String command, Hashtable properties)
      throws Exception {

    // if publishing a message fails, try again
    boolean delivered = false;
    int attemptNo = 0;
    do {
      try {
        // getSession reconnects first when the previous attempt cleared the session.
        ServerCommandMessage msg = new ServerCommandMessage(getSession(),
            _guid, command);
        // A missing publisher throws here. The Throwable branch catches it and clears the session,
        // so the next attempt reconnects.
        if (m_publisher == null)
          throw new RuntimeException("Cannot send messages. Initialization failed");
        msg.setProperties(properties);
        m_publisher.publish(msg.getRawMessage());
        _log.logDebug("Message published " + msg.getMessageID());
        delivered = true;
      } catch (JMSException jmse) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Exception linkedException = jmse.getLinkedException();
        if (linkedException != null) {
          linkedException.printStackTrace(pw);
        }
        jmse.printStackTrace(pw);
        _log.logError("Error sending a message for the command " + command);
        _log.logError(sw.getBuffer().toString());
        m_session = null; // force reconnect
      } catch (Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Throwable linkedException = e.getCause();
        if (linkedException != null) {
          linkedException.printStackTrace(pw);
        }
        e.printStackTrace(pw);
        _log.logError("Error sending a message for the command " + command);
        _log.logError(sw.getBuffer().toString());
        m_session = null; // force reconnect
      }
      attemptNo++;
    } while ((!delivered) && (attemptNo < DELIVERY_RETRIES_MAX_COUNT));
  }

  private TopicSession getSession() {
    // Can block during recovery, for up to three 5-second sleeps plus createPublisher's own
    // retries. It may still return null if recovery failed.
    if (m_session == null)
      onException(null);
    return m_session;
  }

  public String getServerGuid() {
    return _guid;
  }

  public synchronized void onException(JMSException exception) {
    int recoveryCount = 0;
    // When called with null from getSession, the loop ends as soon as a session exists or after
    // RECOVERY_RETRIES_MAX_COUNT tries. Each try is preceded by a sleep of RECOVER_SLEEP_INTERVAL
    // milliseconds.
    while (((exception != null) || (m_session == null))
        && (recoveryCount < RECOVERY_RETRIES_MAX_COUNT)) {
      _log.logDebug("Attempt " + recoveryCount
          + " to recover JMS connection for ServerCommandServiceImpl: " + exception);
      try {
        Thread.currentThread();
        Thread.sleep(RECOVER_SLEEP_INTERVAL);
      } catch (InterruptedException ie) {
        // Restores the interrupt status and gives up, leaving the session as it is.
        Thread.currentThread().interrupt();
        return;
      }
      // The old connection is closed and its fields cleared before a new one is built.
      releaseConnection();
      try {
        // createPublisher retries the connection itself, so one recovery try can take up to
        // MAX_ATTEMPTS seconds.
        createPublisher();
      } catch (JMSException jmse) {
        _log.logExceptionStack("Unable to recover JMS connection", jmse);
      }
      catch (Exception e) {
        _log.logExceptionStack("Unable to recover JMS connection", e);
      }
      catch (Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Throwable linkedException = t.getCause();
        if (linkedException != null) {
          linkedException.printStackTrace(pw);
        }
        t.printStackTrace(pw);
        _log.logError("Unable to recover JMS connection " );
        _log.logError(sw.getBuffer().toString());
      }
      recoveryCount++;
    }
  } // onException

  protected void releaseConnection() {
    // Fields are cleared only when a connection existed. A close failure is logged, and the fields
    // are cleared anyway.
    if (m_connection != null) {
      try {
        m_connection.close();
      } catch (JMSException jmse) {
        _log.logExceptionStack("Unable to close JMS connection", jmse);
      }
      m_conFactory = null;
      m_connection = null;
      m_session = null;
      m_topic = null;
      m_publisher = null;
    }
  } // releaseConnection
}
