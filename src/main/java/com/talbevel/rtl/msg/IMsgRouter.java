/*
 * Declares a messaging contract addressed by destination name. Publish variants take a property
 * map with an optional Serializable, String or byte payload, or a ready Message. Request variants
 * return a Message, an Iterator, or a MessageConsumer. Listeners are added with an optional
 * selector, removed, counted per destination, and a topic can be disconnected by name.
 */
package com.talbevel.rtl.msg;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public interface IMsgRouter
{

    Message publish(String destination, HashMap messageProperties);
    Message publish(String destination, HashMap messageProperties, Serializable object);
    Message publish(String destination, HashMap messageProperties, String string);
    Message publish(String destination, HashMap messageProperties, byte[] bytes);
    Message publish(String destination, Message msgReq);
    Message request(String destination, HashMap msgProperties, Serializable object);
    Message request(String destination, HashMap msgProperties, String string);
    Message request(String destination, Message msgReq);
    /**
     * This variant takes a time interval and a message count and returns an Iterator instead of
     * one Message.
     */
    Iterator request(String destination, Message requestMessage, long timeInterval, int msgCount );
    MessageConsumer requestNoWait(String destination, Message message);
    void subscribe(MessageListener listener, String destination);
    void subscribe(MessageListener listener, String destination, String selector);
    void unsubscribe(MessageListener listener, String destination);
    int getListenerCount(String destination);
    void disconnect(String topicName);

}
