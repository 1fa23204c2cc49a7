package com.talbevel.ims.bootstrap;

import com.talbevel.rtl.msg.jms.JMSListenersContainer;

import java.util.List;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;

/**
 * Consumer of the event queue (alias_ims_queue): hands each message to the listeners that the
 * event service registered for "com.talbevel.ims.msg.queue", i.e. the IMSMessageListener.
 */
public class IMSMessageBean implements MessageListener {
    private static final Logger logger = Logger.getLogger("ims.tmt.IMSMessageBean");

    public void onMessage(Message message) {
        List listeners = JMSListenersContainer.getInstance().getListeners("com.talbevel.ims.msg.queue");
        if (listeners == null) {
            logger.error("No listener registered for com.talbevel.ims.msg.queue, message dropped");
            return;
        }
        for (Object listener : listeners) {
            ((MessageListener) listener).onMessage(message);
        }
    }
}
