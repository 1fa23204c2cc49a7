/*
 * Takes a JMS message with its destination and returns a message, possibly throwing JMSException.
 */
package com.talbevel.rtl.msg;

import com.talbevel.rtl.msg.jms.JMSDestination;

import javax.jms.JMSException;
import javax.jms.Message;

public interface IMessageOutboundFilter
{
    Message onMessage(Message msg, JMSDestination dest) throws JMSException;
}
