/*
 * Wires ServerCommandServiceImpl to an in-memory ActiveMQ broker through a test naming factory. It
 * registers a handler that records each command it receives, then hands the service two messages:
 * one carrying the service's own server GUID and one from another server. Only the message from
 * the other server may reach the handler.
 */
package com.talbevel.ims.bootstrap;

import static org.junit.Assert.assertEquals;

import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.llsdk6.imsimpl.directory.TestNamingFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Test;

/** A server runs a command another server sent, and not again one it sent itself. */
public class ServerCommandServiceTest {

    @Test
    public void ownCommandsAreNotRunTwice() throws Exception {
        // Set, and the names below bound, before startUp, which the test expects to look up the
        // connection factory and topic by these names.
        System.setProperty("java.naming.factory.initial", TestNamingFactory.class.getName());
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://servercommandtest?broker.persistent=false");
        TestNamingFactory.BOUND.put("jms/ConnectionFactory", cf);
        TestNamingFactory.BOUND.put("jms/topic/servercommand", new ActiveMQTopic("servercommand"));
        ServerCommandServiceImpl service = new ServerCommandServiceImpl();
        service.startUp();
        List<ServerCommandMessage> run = new ArrayList<ServerCommandMessage>();
        service.addCommandHandler("restartenv", new ServerCommandHandler() {
            public void processCommand(ServerCommandMessage scm) {
                run.add(scm);
            }
        });
        // A non-transacted session, used here only to build the two messages.
        Session session = cf.createConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        // handleCommand is called directly, so the filtering is tested without delivery over the
        // topic.
        service.handleCommand(new ServerCommandMessage(session, service.getServerGuid(), "restartenv"));
        service.handleCommand(new ServerCommandMessage(session, "other-server", "restartenv"));
        assertEquals(1, run.size());
        // The recorded message's GUID property must name the other server, so the one that got
        // through is the foreign message.
        assertEquals("other-server", run.get(0).getStringProperty(ServerCommandMessage.SERVER_GUID_PROPERTY));
        service.shutdown();
    }
}
