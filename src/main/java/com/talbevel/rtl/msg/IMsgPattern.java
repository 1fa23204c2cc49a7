/*
 * Matches JMS messages or identity objects and derives an object from a message.
 */
package com.talbevel.rtl.msg;

import javax.jms.Message;

public interface IMsgPattern
{
    public Object prepareMessage(Message msgJMS);
    public boolean matches(Message msgJMS);
    public boolean matches(Object pfIdentity);
}
