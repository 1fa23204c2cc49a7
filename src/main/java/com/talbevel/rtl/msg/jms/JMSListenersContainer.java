/*
 * Holds MessageListeners grouped by destination name in a single lazily created shared instance.
 * addListener appends under the map's lock, and deleteListener drops a whole destination's list.
 */
package com.talbevel.rtl.msg.jms;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.MessageListener;

/**
 * JMSListenersContainer is a simple place for storing JMS MessageListeners
 *
 */
public class JMSListenersContainer
{
  /**
   * Map of destinations->list of listeners intended for that destination
   */
  protected Map m_listenerMap = new Hashtable(5);

  protected static JMSListenersContainer s_ourInstance=null;

  public synchronized static JMSListenersContainer getInstance()
  {
    if (s_ourInstance==null)
      { s_ourInstance = new JMSListenersContainer();
      }
     return s_ourInstance;
  }

  protected JMSListenersContainer()
  {
  }

  public List getListeners(String aDestination)
  {
    // Returns the stored list itself, not a copy, or null if the name has none.
    return (List)m_listenerMap.get(aDestination);
  }

  public void addListener(String aDestination, MessageListener listener)
  {
    synchronized (m_listenerMap)
    {
      List lst = getListeners(aDestination);
      if (lst == null)
      {
        lst = new ArrayList(2);
      }
      lst.add(listener);
      // Put back every time so that a newly made list is stored; for an existing list it is the
      // same object.
      m_listenerMap.put(aDestination, lst);
    }
  }

   public void deleteListener(String aDestination)
   {
      m_listenerMap.remove(aDestination);
   }

}
