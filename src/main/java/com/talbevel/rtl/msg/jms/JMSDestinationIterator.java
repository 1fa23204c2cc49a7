package com.talbevel.rtl.msg.jms;

import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * JMSDestinationIterator iterates over the messages received by a
 * MessageConsumer, waiting up to a timeout for each one.
 */

public class JMSDestinationIterator implements Iterator
{
  private Session m_session;
  MessageConsumer consumer;
  long timeout;
  int maxMessages;
  int nMessages;
  Message nextMsg;


  /**
   * Use this constructor when there is no session to manage;
   * close() closes the consumer itself.
   * @param consumer MessageConsumer reply listener
   * @param timeout long
   * @param maxMessages int
   */
  public JMSDestinationIterator(MessageConsumer consumer, long timeout, int maxMessages)
  { this(null, consumer, timeout, maxMessages);
  }

  /**
   * The given session is closed by close().
   * @param sess Session
   * @param consumer MessageConsumer reply listener
   * @param timeout long
   * @param maxMessages int
   */
  public JMSDestinationIterator(Session sess, MessageConsumer consumer, long timeout, int maxMessages)
  { m_session=sess;
    this.consumer=consumer;
    this.timeout=timeout;
    this.maxMessages=maxMessages;
    nMessages=0;
  }

  public void close()
  { try {
       if (consumer!=null)
       {
         if (consumer instanceof QueueReceiver)
         { Queue q = ((QueueReceiver) consumer).getQueue();
           if (q instanceof TemporaryQueue)
             ((TemporaryQueue) q).delete();
         }
         else if (consumer instanceof TopicSubscriber)
         { Topic t = ((TopicSubscriber) consumer).getTopic();
           if (t instanceof TemporaryTopic)
             ((TemporaryTopic) t).delete();
         }
       }
     } catch (Exception ignore) { }
    try
    { if (m_session!=null)
      { m_session.close();
        m_session=null;
        consumer=null;
      }
      if (consumer!=null)
      { consumer.close();
        consumer=null;
      }
    } catch (Exception ignore) { }
  }

  public void finalize() throws Throwable
  { close();
    super.finalize();
  }

  public void setTimeout(long timeout)
  { this.timeout=timeout;
  }
  public long getTimeout()
  { return timeout;
  }

  public void setMaxMessages(int maxMessages)
  { this.maxMessages=maxMessages;
  }
  public int getMaxMessages()
  { return maxMessages;
  }
  public int getNumReceived()
  { return nMessages;
  }

  public Message receive() throws JMSException
  {
    // A maxMessages of 0 or less means no limit. The count is checked before receiving. Example:
    // with 3, three receive calls reach the consumer.
    if (maxMessages>0 && nMessages>=maxMessages)
      return null;
    if (consumer==null)
      return null;
    // Returns null when the timeout expires; a timeout of 0 blocks until a message arrives. The
    // call is counted either way.
    Message msg=consumer.receive(timeout);
    nMessages++;
    return msg;
  }

  /**
   * Acts only on a message fetched by hasNext and not yet returned by next.
   */
  public void remove()
  { if (nextMsg!=null)
    { try
      { nextMsg.acknowledge();
      } catch (JMSException ignore) {}
      nextMsg=null;
    }
  }

  /**
   * next() never fetches, so it returns null unless hasNext() buffered a message.
   */
  public Object next()
  { Message temp=nextMsg;
    nextMsg=null;
    return temp;
  }

  public boolean hasNext()
  { if (nextMsg==null)
    { try
      { nextMsg=receive();
      } catch (JMSException e)
      { throw new RuntimeException(e);
      }
    }
    return nextMsg!=null;
  }

}
