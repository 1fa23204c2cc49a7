package com.talbevel.ims.statusDetail;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.j2ee.ServiceLocator;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Logger;

public class RuntimeStatusDetailMessageBean implements MessageDrivenBean,
		MessageListener {
	private transient MessageDrivenContext m_ctx = null;
	private transient RuntimeStatusDetailService m_statusDetailService = null;
	private static Logger _log = RuntimeStatusDetailService._log;
	
	/**
	 *  Constructor for the RuntimeStatusDetailMessageBean object
	 */
	public RuntimeStatusDetailMessageBean() {
	}

	/**
	 *  Looks up the status detail queue and logs a failure to find it
	 */
	public void ejbCreate() {
		try {
			Queue queue = (Queue) ServiceLocator.getInstance().lookup("alias_statusdetail_queue");
		}
		catch (NameNotFoundException exp) {
			_log.error("Name not found: alias_statusdetail_queue");
		}
		catch (Exception ex) {
			_log.error("ejbCreate: Failed getting queue: alias_statusdetail_queue");
		}
	}

	/**
	 *  Releases the message driven context
	 */
	public void ejbRemove()
			throws EJBException {
		m_ctx = null;
	}

	/**
	 *  Sets the messageDrivenContext attribute of the RuntimeStatusDetailMessageBean object
	 *
	 *@param  messageDrivenContext  The new messageDrivenContext value
	 */
	public void setMessageDrivenContext(MessageDrivenContext messageDrivenContext)
			throws EJBException {
		m_ctx = messageDrivenContext;
	}

	/**
	 *  Writes a received RuntimeStatusDetail through the status detail service
	 *
	 *@param  message  The message
	 */
	public void onMessage(Message message) {
		init();
		try {
			Object messageObject = ((ObjectMessage) message).getObject();
			_log.debug("Received message ID:" + messageObject);
			if (messageObject instanceof RuntimeStatusDetail) {
				m_statusDetailService.writeRuntimeStatusDetail((RuntimeStatusDetail) messageObject);
			}			
			else {
				_log.error("Message of wrong type received: " + messageObject.getClass().getName() + " expecting RuntimeStatusDetailImpl");
			}
		} catch (JMSException jmxes) {
			_log.error(jmxes.toString(), jmxes);
		} catch (Throwable te) {
			_log.error(te.toString(), te);
		}
	}

	private void init() {
		if (m_statusDetailService == null) {
			m_statusDetailService = InternalServiceAccessor.getRuntimeStatusDetailService();
		}
	}
}
