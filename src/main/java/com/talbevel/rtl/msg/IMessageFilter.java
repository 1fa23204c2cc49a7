package com.talbevel.rtl.msg;

import javax.jms.Message;

/**
 * The returned message is what ListenerProxy hands to the listener, so a filter may replace it or
 * return null.
 */
public interface IMessageFilter 
{

/*****************************************************************************************************************
 * Filters an inbound message before it is handed to the listener.
 *
 * see ListenerProxy.setDefaultMessageFilter
 * see ListenerProxy.getDefaultMessageFilter
 *****************************************************************************************************************
 */
  Message onMessage(Message msg);
}
