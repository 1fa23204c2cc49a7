/*
 * Message router that creates JMSQueue destinations with the given acknowledgement mode and always
 * sets the queue connection factory name from JMSQueue.
 */
package com.talbevel.rtl.msg.jms;

import javax.jms.Session;

public class JMSQueueMsgRouter
    extends JMSBaseMsgRouter {
    public JMSQueueMsgRouter () {
        super (Session.AUTO_ACKNOWLEDGE);
        setConnectionFactory(JMSQueue.CONNECTION_FACTORY);
    }

    public JMSQueueMsgRouter (int ackMode) {
        super(ackMode);
        setConnectionFactory(JMSQueue.CONNECTION_FACTORY);
    }

    protected JMSDestination instantiateDestination (String name, int ack_mode) {
        return new JMSQueue (name, ack_mode);
    }
}
