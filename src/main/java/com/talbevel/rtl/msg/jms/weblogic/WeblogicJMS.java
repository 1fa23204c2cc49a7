package com.talbevel.rtl.msg.jms.weblogic;

import com.talbevel.rtl.msg.jms.JMSStdConnProvider;
import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.xml.XML2Object;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.w3c.dom.Element;

public class WeblogicJMS extends JMSStdConnProvider {

  protected XML2Object XML = new XML2Object();

  public WeblogicJMS() {
    setQueueProviderInfo("[Weblogic]");
    setTopicProviderInfo("[Weblogic]");
  }

  /**
   * Dynamic creation of queues is not done for Weblogic.
   * So this method does nothing.
   */
  protected void registerQueue(Element destination) throws JMSException,
      NamingException, Exception {
    return;
  }

  /**
   * Dynamic creation of topics is not done for Weblogic.
   * So this method does nothing.
   */
  protected void registerTopic(Element destination) throws JMSException,
      NamingException, Exception {

    return;
  }

  /**
   * Registers a JMS connection factory.  This implementation simply does a lookup on a well
   * known/formatted JNDI name.  E.g for registering a topic connection factory, the
   * implementation does a lookup on a JNDI name "javax.jms.TopicConnectionFactory".
   */
  protected void registerFactory(Element factory) throws NamingException,
      JMSException {

    String name = XML.getStringProperty(factory, "JNDIName");
    String type = XML.getStringProperty(factory, "type");

    if ("topic".equals(type)) {
      // Looks up the server's factory under a fixed well-known name and rebinds it under the
      // configured JNDIName, so lookups by that name resolve to it.
      Object o = getContext().lookup("javax.jms.TopicConnectionFactory");

      bindObject(name, o);
      // The factory is recorded by its well-known name, not by the configured JNDIName.
      setTopicConnectionFactory("javax.jms.TopicConnectionFactory");

    } else if ("queue".equals(type)) {
      Object o = getContext().lookup("javax.jms.QueueConnectionFactory");

      bindObject(name, o);
      setQueueConnectionFactory("javax.jms.QueueConnectionFactory");

    } else {

      // Any other type, including a missing one, is only logged. Nothing is bound and no factory
      // is set.
      Debug.warn("WebLogicJMS.registerFactory() : ERROR : unknown JMS destination type " + type,
                 "ims.messaging" );
    }
  }

  protected String getProviderName(){
  	return "Weblogic";
  }

}
