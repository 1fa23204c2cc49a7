package com.talbevel.rtl.msg.jms;

  /** An interface used by IJMSProvider to notify listeners of JMS connection events. */
public interface IJMSConnectionEvent
{
   /** Called when the JMS connection has been re-established. */
   void onReconnect();
   /** Called when the JMS connection has been dropped. */
   void onDisconnect();
}
