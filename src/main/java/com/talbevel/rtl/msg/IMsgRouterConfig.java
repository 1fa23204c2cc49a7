/*
 * Router settings: an async subscribe flag and a connection factory name.
 */
package com.talbevel.rtl.msg;

public interface IMsgRouterConfig
{
  void setAsyncSubscribe(boolean asyncSubscribe);
  boolean getAsyncSubscribe();
  String getConnectionFactory();
  void setConnectionFactory(String name);

}
