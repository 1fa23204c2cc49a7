package com.talbevel.rtl.msg.jms.websphere;

import com.talbevel.rtl.msg.jms.JMSStdConnProvider;
import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.xml.XML2Object;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.w3c.dom.Element;

/**
 * JMS connection provider for Websphere.
 */


public class WebsphereJMS extends JMSStdConnProvider {

  protected XML2Object XML = new XML2Object();

  public WebsphereJMS() {
    setQueueProviderInfo("[Websphere]");
    setTopicProviderInfo("[Websphere]");
  }

  protected String getProviderName(){
  	return "Websphere";
  }

  // feature 1 is reported as unsupported
  public boolean isFeatureSupported(int feature) {
    switch (feature) {
      // Feature 1 is reported as unsupported. All other features use the base class answer.
      case JMS_FEATURE_CONNECTION_EXCEPTION:
        return false;
      default:
        return super.isFeatureSupported(feature);
    }
  }

  /**
   * Dynamic creation of queues is not done for Websphere.
   * So this method does nothing.
   */
  protected void registerQueue(Element destination) throws JMSException,
       NamingException, Exception {
    return;
  }

  /**
   * Dynamic creation of topics is not done for Websphere.
   * So this method does nothing.
   */
  protected void registerTopic(Element destination) throws JMSException,
       NamingException, Exception {
    return;
  }

  /**
   * Sets the well known connection factory name for the factory type.
   * The JNDI name is read but not bound.
   */
  protected void registerFactory(Element factory) throws NamingException,
       JMSException {

    // The value is read and then discarded. Unlike the Weblogic provider, nothing is bound under
    // the configured name.
    XML.getStringProperty(factory, "JNDIName");
    String type = XML.getStringProperty(factory, "type");

      // Only the exact strings "topic" and "queue" are recognised, and the match is case
      // sensitive.
      if ("topic".equals(type)) {
          setTopicConnectionFactory("javax.jms.TopicConnectionFactory");
      } else if ("queue".equals(type)) {
          setQueueConnectionFactory("javax.jms.QueueConnectionFactory");
      } else {

        // An unknown or missing type is only logged, so neither connection factory is set.
        Debug.warn("WebLogicJMS.registerFactory() : ERROR : unknown JMS destination type " + type,
                   "ims.messaging" );
      }
  }

}
