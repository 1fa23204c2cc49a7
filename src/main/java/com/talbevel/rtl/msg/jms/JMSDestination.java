/*
 * Wraps one named JMS destination and gives each registered listener its own session and consumer,
 * while counting traffic and timing delivery. subscribe builds a Subscriber whose onMessage
 * measures queue time and service time, passes the message through processInboundMessage and then
 * hands it to the wrapped listener; unsubscribe finds a subscriber by unwrapping ListenerProxy
 * chains. Every instance adds itself to a static list that getLiveStatistics reads, and close
 * folds its counters into the static per-name history map once. Subclasses create sessions and
 * consumers and implement publish and request, with outbound messages going through
 * processOutboundMessage and a filter shared by all instances. m_subscribersLock guards the
 * subscriber list, which close sets to null for good.
 */
package com.talbevel.rtl.msg.jms;

import com.talbevel.rtl.msg.IMessageOutboundFilter;
import com.talbevel.rtl.msg.ListenerProxy;
import com.talbevel.rtl.msg.jms.message.MessageProxy;
import com.talbevel.rtl.msg.jms.statistics.ServiceTime;
import com.talbevel.rtl.msg.jms.statistics.Value;
import com.talbevel.rtl.util.Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * JMSDestination is a wrapper around JMS Destinations. It provides
 * all the core methods for querying JMS event sources.
 * close() unsubscribes all listeners, removes this destination from
 * its IJMSProvider and records its statistics.
 */

public abstract class JMSDestination implements IJMSConnectionEvent
{
  /**
   * Shared by every instance and applied in processOutboundMessage; null means outbound messages
   * pass through unfiltered.
   */
  protected static IMessageOutboundFilter s_outboundFilter=null;

  protected IJMSProvider m_provider=null;
  protected final String m_destinationName;
  protected static final String CATEGORY="ims.messaging";
  /**
   * Set to null by close, after which subscribe does nothing and getListenerCount reports 0.
   */
  private List m_subscribers=new ArrayList();
  private final Object m_subscribersLock=new Object();
  /**
   * Half of the class-load time in epoch milliseconds. onMessage treats any send time below it as
   * not genuine; for example, if the class loaded at 1,000,000 ms, the cutoff is 500,000.
   */
  private static final long s_timestamp_threshold=System.currentTimeMillis()/2L;

  public static class Statistics
  { public Counter m_ob=new Counter();
    public Counter m_ib=new Counter();
    public Counter m_rsp=new Counter();
    public Counter m_others=new Counter();
    public Counter m_listener_hiWaterMark=new Counter();
    public Counter m_listener_average=new Counter();
  }
  /**
   * Destination name to Statistics, filled by close and guarded by synchronizing on the map
   * itself.
   */
  static Map s_statistics=new HashMap();
  // each JMS Destination in its inception will add itself to this static list
  static List s_destinations=Collections.synchronizedList(new ArrayList());

  public static class LiveStatistics
  { public String m_name;
    public long m_ib_msg_count=0;
    public long m_ob_msg_count=0;
    public long m_rsp_msg_count=0;
    public long m_ob_others_count=0;
    public long m_subscriber_count=0;
    public double m_service_time=0D;
    public double m_idle_time=0D;
    public double m_queue_time=0D;
    public static class NameComparator implements Comparator
    { public int compare(Object lhs, Object rhs)
        { return ((LiveStatistics)lhs).m_name.compareTo(((LiveStatistics)rhs).m_name);}
    }
  }
  /**
   * These counters are only read or added to here; m_ib_msgs grows as subscriber deltas are folded
   * in, and the outbound counters are left to subclasses.
   */
  protected long m_ob_msgs;
  protected long m_ib_msgs;
  protected long m_rsp_msgs;
  protected long m_ob_others;
  /**
   * Given the subscriber count after each subscribe and unsubscribe, so that close can record its
   * maximum and average.
   */
  Counter m_listenerCount=new Counter();

  /**
   * Closes the wrapped Session when this object is garbage collected.
   */
  private static class DelayedSessionCloser
  { private Session m_session;
    /**
     * The instance is created and kept by no reference, so the session is closed only when the
     * collector finalizes it.
     */
    DelayedSessionCloser(Session sess)
    { m_session=sess;
    }
    public void finalize() throws Throwable
    { if (m_session!=null)
      { try
        { m_session.close();
        } catch (Throwable t) {}
      }
      m_session=null;
      super.finalize();
    }
  }
  private class Subscriber implements MessageListener
  { Session m_session;
    MessageConsumer m_consumer;
    MessageListener m_listener;
    String m_selector;
    // these are used for time monitoring
    long m_msg_count=0;
    long m_last_msg_count=0;
    ServiceTime m_serviceTime=new ServiceTime();
    Value m_queueTime=new Value();

    /**
     * The session comes first, then the consumer on it, and a JMSException is thrown if either is
     * null. m_listener is set before setMessageListener(this) so that the first delivery already
     * finds it.
     */
    Subscriber(MessageListener listener, String selector) throws JMSException
    { this.m_selector=selector;
      m_session=createSession();
      if (m_session!=null)
      { m_consumer=createMessageConsumer(m_session, selector);
        if (m_consumer!=null)
        { Debug.debug("JMSDestination.Subscriber.ctor(), adding listener "+listener.getClass().getName()+" to "+m_destinationName, CATEGORY);
          this.m_listener=new ListenerProxy(listener, selector);
          m_consumer.setMessageListener(this);
        } else
          throw new JMSException("JMSDestination.Subscriber.ctor(), unable to create consumer on "+m_destinationName);
      } else
        throw new JMSException("JMSDestination.Subscriber.ctor(), unable to create session for "+m_destinationName);
    }
    public void finalize() throws Throwable
    { close();
      super.finalize();
    }
    void close()
    { // The consumer goes first, so delivery stops even where a provider refuses to close a session
      // from its own listener (unsubscribe called in onMessage): such a session is closed later.
      try
      { if (m_consumer!=null)
          m_consumer.close();
        if (m_session!=null)
          m_session.close();
      } catch (Exception ex)
      { new JMSDestination.DelayedSessionCloser(m_session);
      }
      m_listener=null;
      m_session=null;
      m_consumer=null;
    }
    /**
     * Detaches the listener, closes the old session ignoring errors, and builds a new session and
     * consumer with the same selector. A failure is only logged, which can leave the consumer
     * null; the listener and the counters are kept.
     */
    void resubscribe()
    { Debug.debug("JMSDestination resubscribing ... "+m_destinationName, CATEGORY);
      if (m_consumer!=null)
      { try
        { m_consumer.setMessageListener(null);
        } catch (Exception ignore) {}
      }
      if (m_session!=null)
      { try
        { m_session.close();
        } catch (Exception ignore) {}
      }
      m_session=null;
      m_consumer=null;
      try
      { m_session=createSession();
        if (m_session!=null)
        { m_consumer=createMessageConsumer(m_session, m_selector);
          if (m_consumer != null)
             m_consumer.setMessageListener(this);
        }
      } catch (JMSException ex)
      { Debug.warn("Unable to resubscribe on "+m_destinationName, ex, CATEGORY);
      }
    }
    /**
     * Returns the messages received since the last call, so that each caller adding it to
     * m_ib_msgs counts each message once. Example: m_msg_count 10 with last 4 gives 6 and sets
     * last to 10; if the count is 12 at the next call, it gives 2.
     */
    public long getMessageDeltaCount()
    { long delta;
      synchronized (this)
      { delta=m_msg_count;
        delta-=m_last_msg_count;
        m_last_msg_count=m_msg_count;
      }
      return delta;
    }
    public void onMessage(Message msg)
    { m_msg_count++;
      // Send time is the JMS timestamp, or the "dc_timestamp" property when the timestamp falls
      // below the cutoff; any error leaves 0, which records no queue time.
      long send_t=0;
      try
      { send_t=msg.getJMSTimestamp();
        if (send_t < s_timestamp_threshold)
            send_t=msg.getLongProperty("dc_timestamp");
      } catch (Throwable ignore)
      { send_t=0;
      }
      // Example: a message sent 1,000 ms before arrival adds 1000 to the queue time.
      if (send_t>s_timestamp_threshold)
        m_queueTime.add(System.currentTimeMillis()-send_t);
      m_serviceTime.start();
      try
      { msg=processInboundMessage(msg);
        // Read once into a local so that a concurrent close, which nulls m_listener, cannot clear
        // it between the check and the call. A null result from processInboundMessage drops the
        // message.
        MessageListener listener=m_listener;
        if (msg!=null && listener!=null)
            listener.onMessage(msg);
      } finally
      { m_serviceTime.end();
      }
    }
  } // end of Subscriber

  public JMSDestination(String name)
  { m_destinationName=name;
    m_provider=JMSProvider.getJMSProvider();
    s_destinations.add(this);
  }

  protected void finalize() throws Throwable
  {
    close();
    super.finalize();
  }

  /**
   * Each subscriber's last delta is folded into m_ib_msgs before the totals are recorded.
   * s_destinations.remove is true only the first time, so a second close, such as from finalize,
   * records no statistics again.
   */
  public void close()
  {
    synchronized(m_subscribersLock)
    { if (m_subscribers!=null)
      { Subscriber sub;
        for (Iterator it=m_subscribers.iterator(); it.hasNext();)
        { sub=(Subscriber)it.next();
          sub.close();
          m_ib_msgs+=sub.getMessageDeltaCount();
        }
        m_subscribers.clear();
        m_subscribers=null;
      }
    }
    // Calls the provider's remove, then drops the reference so that a later close skips this step.
    if (m_provider!=null)
    { m_provider.remove(this);
      m_provider=null;
    }
    if (s_destinations.remove(this))
    { JMSDestination.Statistics stat;
      synchronized(s_statistics)
      { stat= (JMSDestination.Statistics)s_statistics.get(m_destinationName);
        if (stat==null)
        { stat=new JMSDestination.Statistics();
          s_statistics.put(m_destinationName, stat);
        }
        stat.m_ib.add(m_ib_msgs);
        stat.m_ob.add(m_ob_msgs);
        stat.m_rsp.add(m_rsp_msgs);
        stat.m_others.add(m_ob_others);
        stat.m_listener_hiWaterMark.add(m_listenerCount.max());
        stat.m_listener_average.add(m_listenerCount.average());
      }
    }
  }

  /**
   * CAUTION: Use this call CAREFULLY. This concerns all JMSDestination
   * currently in use.
   * @param filter IMessageOutboundFilter
   */
  static void setOutboundFilter(IMessageOutboundFilter filter)
  {
    s_outboundFilter=filter;
  }

  public void onReconnect()
  {
    Debug.debug("JMSDestination onReconnect for "+m_destinationName, CATEGORY);
    // Each subscriber rebuilds its session and consumer under the lock, so subscribe and
    // unsubscribe wait until it finishes.
    synchronized(m_subscribersLock)
    { if (m_subscribers!=null)
      { for (Iterator it=m_subscribers.iterator(); it.hasNext();)
          ((JMSDestination.Subscriber)it.next()).resubscribe();
      }
    }
  }

  public void onDisconnect()
  {
    // nothing
  }

  /**
   * Constructing the Subscriber can throw JMSException, in which case nothing is added. After
   * close the call does nothing.
   */
  public void subscribe(MessageListener listener, String selector) throws JMSException
  {
    synchronized(m_subscribersLock)
    { if (m_subscribers!=null)
      { JMSDestination.Subscriber sub=new JMSDestination.Subscriber(listener, selector);
        m_subscribers.add(sub);
        m_listenerCount.add(m_subscribers.size());
      }
    }
  }

  public void subscribe(MessageListener listener) throws JMSException
  {
    subscribe(listener, null);
  }

  public boolean unsubscribe(MessageListener listener)
  {
    if (listener!=null)
    { synchronized(m_subscribersLock)
      { if (m_subscribers!=null)
        { JMSDestination.Subscriber sub;
          MessageListener in_place;
          for (Iterator it=m_subscribers.iterator(); it.hasNext();)
          { sub=(JMSDestination.Subscriber)it.next();
            in_place=sub.m_listener;
            // Subscriber wraps the given listener in a ListenerProxy, so the chain is unwrapped
            // and compared by identity. Only the first match is removed.
            while (in_place instanceof ListenerProxy)
                in_place=((ListenerProxy)in_place).getMessageListener();
            if (listener==in_place)
            { it.remove();
              sub.close();
              m_ib_msgs+=sub.getMessageDeltaCount();
              // Returns false for a null listener, after close, or when no subscriber wraps the
              // listener.
              m_listenerCount.add(m_subscribers.size());
              return true;
            }
          }
          return false;
        }
      }
      return false;
    }
    return false;
  }

  private void resubscribe()
  {
    synchronized(m_subscribersLock)
    { JMSDestination.Subscriber sub;
      Iterator it;
      for (it=m_subscribers.iterator(); it.hasNext();)
      { sub=(JMSDestination.Subscriber)it.next();
        sub.resubscribe();
      }
    }
  }

  public int getListenerCount()
  {
    synchronized(m_subscribersLock)
    { return m_subscribers==null ? 0 : m_subscribers.size();
    }
  }

  /**
   * @return Map of destination names, with their respective statistics.
   */
  public static Map getHistoricStatistics()
  {
    // Copied under the lock so callers can iterate without holding it; the copy shares the same
    // Statistics objects.
    synchronized(s_statistics)
    { return new HashMap(s_statistics);
    }
  }

  public static LiveStatistics[] getLiveStatistics()
  { LiveStatistics[] stats;
    // Iterating a synchronized list requires holding its lock; each destination's subscriber lock
    // is taken inside it.
    synchronized(s_destinations)
    { stats=new LiveStatistics[s_destinations.size()];
      JMSDestination dest;
      Iterator it=s_destinations.iterator();
      for (int i=0; i<stats.length; i++)
      { dest=(JMSDestination)it.next();
        stats[i]= dest.getStatistics();
      }
    }
    return stats;
  }

  /**
   * Service, idle and queue times are summed over subscribers and then averaged when there are
   * more than one. Example: two subscribers with service times 4 and 6 give 5. Reading folds
   * pending deltas into m_ib_msgs.
   */
  private LiveStatistics getStatistics()
  { LiveStatistics stat=new LiveStatistics();
    synchronized(m_subscribersLock)
    { if (m_subscribers!=null)
      { Subscriber s;
        for (Iterator it=m_subscribers.iterator(); it.hasNext();)
        { s=(Subscriber)it.next();
          m_ib_msgs+=s.getMessageDeltaCount();
          stat.m_service_time+=s.m_serviceTime.getServiceTime();
          stat.m_idle_time+=s.m_serviceTime.getIdleTime();
          stat.m_queue_time+=s.m_queueTime.getValue();
        }
      }
      stat.m_ib_msg_count=m_ib_msgs;
      stat.m_subscriber_count=m_subscribers==null ? 0 : m_subscribers.size();
    }
    if (stat.m_subscriber_count>1)
    { stat.m_service_time/=(double)stat.m_subscriber_count;
      stat.m_idle_time/=(double)stat.m_subscriber_count;
      stat.m_queue_time/=(double)stat.m_subscriber_count;
    }
    stat.m_ob_msg_count=m_ob_msgs;
    stat.m_rsp_msg_count=m_rsp_msgs;
    stat.m_ob_others_count=m_ob_others;
    stat.m_name=m_destinationName;
    return stat;
  }

  /**
   * Strips any MessageProxy wrapper first, then lets the shared filter replace the message.
   */
  protected Message processOutboundMessage(Message msg) throws JMSException
  { msg = MessageProxy.peelOffProxy(msg);
    if (s_outboundFilter != null)
        msg = s_outboundFilter.onMessage(msg, this);
    return msg;
  }

  /**
   * A hook for subclasses; the Subscriber drops a message when this returns null.
   */
  protected Message processInboundMessage(Message msg)
  { return msg;
  }

  public abstract Message createBytesMessage(byte[] bytes) throws JMSException;
  public abstract Message createTextMessage(String text) throws JMSException;
  public abstract Message createObjectMessage(Serializable obj) throws JMSException;

  public abstract Message publish(Message msg) throws JMSException;

  public abstract Message publish(Destination dst, Message msg) throws JMSException;

  public abstract Message request(Message msg) throws JMSException;

  public abstract Iterator request(Message msg, long timeout, int maxMessages) throws JMSException;

  public abstract MessageConsumer requestNoWait(Message msg) throws JMSException;

  protected abstract MessageConsumer createMessageConsumer(Session sess, String selector) throws JMSException;
  protected abstract Session createSession() throws JMSException;
}
