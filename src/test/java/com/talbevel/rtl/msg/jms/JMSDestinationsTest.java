/*
 * Tests JMSDestinationIterator and JMSQueue against an ActiveMQ broker that runs inside the VM and
 * keeps nothing on disk. Before each test the connection factory is bound in TestNamingFactory
 * under a JNDI name. An anonymous JMSStdConnProvider is then set up to look that name up through
 * the same naming factory, and it is installed as the JMSProvider instance. The test's own queue
 * connection and session do the sending and receiving on the far side. After each test the
 * provider instance is cleared and the connection is closed.
 */
package com.talbevel.rtl.msg.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbevel.llsdk6.imsimpl.directory.TestNamingFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/** Queue destinations on the provider's shared connection, against an in-memory broker. */
public class JMSDestinationsTest {

    private final ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://rtljms?broker.persistent=false");
    private QueueConnection conn;
    private QueueSession session;

    @Before
    public void start() throws Exception {
        // The factory has to be bound before the provider needs it, because the provider only
        // knows it by the JNDI name.
        TestNamingFactory.BOUND.put("jms/rtlqcf", cf);
        // The register hooks do nothing, so no destinations come from configuration, and
        // getContext returns the naming context that holds the bound factory.
        JMSStdConnProvider provider = new JMSStdConnProvider() {
            protected void registerQueue(Element node) {}
            protected void registerTopic(Element node) {}
            protected void registerFactory(Element node) {}
            protected String getProviderName() { return "Test"; }
            protected Context getContext() { return new TestNamingFactory().getInitialContext(null); }
        };
        provider.setQueueConnectionFactory("jms/rtlqcf");
        // The instance is shared by the whole process, which is why stop resets it to null.
        JMSProvider.setInstance(provider);
        conn = cf.createQueueConnection();
        // Without start the receivers and listeners below would not be given any messages; sending
        // works either way.
        conn.start();
        session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void stop() throws Exception {
        JMSProvider.setInstance(null);
        conn.close();
    }

    /**
     * Sends count text messages "m0" to "m(count-1)" to the named queue and returns that queue.
     */
    private Queue send(String name, int count) throws Exception {
        Queue queue = new ActiveMQQueue(name);
        QueueSender sender = session.createSender(queue);
        for (int i = 0; i < count; i++)
            sender.send(session.createTextMessage("m" + i));
        return queue;
    }

    @Test
    public void iteratorReceivesNoMoreThanItsLimit() throws Exception {
        Queue queue = send("limit", 5);
        // Five messages wait and the limit is 3, so the loop must stop after three even though two
        // remain.
        JMSDestinationIterator it = new JMSDestinationIterator(session.createReceiver(queue), 1000, 3);
        int received = 0;
        // The loop also ends if next returns null.
        while (it.hasNext() && it.next() != null)
            received++;
        assertEquals(3, received);
    }

    @Test
    public void browserSeesTheWaitingMessages() throws Exception {
        JMSQueue queue = new JMSQueue(send("browse", 2), "browse");
        QueueBrowser browser = queue.createBrowser(null);
        // Browsing only looks at the messages and leaves them on the queue.
        assertTrue(browser.getEnumeration().hasMoreElements());
        queue.close();
    }

    @Test
    public void requestNoWaitReceivesTheReply() throws Exception {
        JMSQueue queue = new JMSQueue(new ActiveMQQueue("ask"), "ask");
        Message request = queue.createTextMessage("question");
        MessageConsumer reply = queue.requestNoWait(request);
        // The reply goes to whatever destination requestNoWait put into the request's reply-to
        // header, which is where the returned consumer listens.
        session.createSender((Queue) request.getJMSReplyTo()).send(session.createTextMessage("answer"));
        assertEquals("answer", ((TextMessage) reply.receive(5000)).getText());
        queue.close();
    }

    @Test
    public void closingOneQueueLeavesTheOthersSubscribed() throws Exception {
        JMSQueue closed = new JMSQueue(new ActiveMQQueue("closed"), "closed");
        JMSQueue listened = new JMSQueue(new ActiveMQQueue("listened"), "listened");
        // The list is copy-on-write because the listener adds to it on a different thread from the
        // test.
        List<Message> got = new CopyOnWriteArrayList<Message>();
        listened.subscribe(got::add, null);
        closed.close();
        send("listened", 1);
        // Polls up to 50 times at 100 ms each, about 5 s, and stops as soon as a message has
        // arrived.
        for (int i = 0; i < 50 && got.isEmpty(); i++)
            Thread.sleep(100);
        assertEquals(1, got.size());
        listened.close();
    }

    @Test
    public void listenerThatUnsubscribesItselfLeavesLaterMessagesOnTheQueue() throws Exception {
        JMSQueue queue = new JMSQueue(new ActiveMQQueue("leaving"), "leaving");
        List<Message> got = new CopyOnWriteArrayList<Message>();
        MessageListener listener = new MessageListener() {
            public void onMessage(Message msg) {
                got.add(msg);
                // The listener unsubscribes itself from inside its own callback.
                queue.unsubscribe(this);
            }
        };
        queue.subscribe(listener, null);
        send("leaving", 1);
        for (int i = 0; i < 50 && queue.getListenerCount() > 0; i++)
            Thread.sleep(100);
        assertEquals(1, got.size());
        assertEquals(0, queue.getListenerCount());
        // This second message comes after the listener has left, so it must stay on the queue for
        // the receiver below.
        send("leaving", 1);
        // the next consumer of the queue gets what was sent after the listener left
        assertNotNull(session.createReceiver(new ActiveMQQueue("leaving")).receive(5000));
        queue.close();
    }
}
