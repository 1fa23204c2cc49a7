package com.talbevel.rtl.msg.jms;

import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Asynch queue a method invocation.
 * A QueueAMethod instance instantiates a timer task which periodically attmpts to invoke the
 * given method on the given object.
 * Access, argument and invocation target failures cancel the task; other
 * failures are retried.
 */

public class QueueAMethod
extends TimerTask
{

/**
 * 10 sec
 * @see java.util.Timer schedule method argument
 */
public static final long DELAY_TIME = 10*1000l;
/**
 * 10 sec
 */
public static final long RETRY_TIME = 10*1000l;


/**
 * One daemon timer is shared by all instances. java.util.Timer runs tasks on a single thread, so a
 * slow invocation delays the others. Pending work does not keep the JVM alive.
 */
private static Timer m_timer = null;

/**
 * if true, keep invoking periodically even after success
 */
private boolean m_periodic = false;
/**
 * object on which to invoke method
 */
private Object m_targetObject = null;
/**
 * method to invoke
 */
private Method m_method = null;
/**
 * parameters to method
 */
private Object[] m_parameters = null;

/**
 * logging category to use when logging
 */
private String m_logCategory = "ims.messaging";

/**
 * number of times this method has failed
 * to be invoked successfully
 */
private int m_errorCount = 0;
/**
 * number of times failure must occur before we
 * log this via Debug
 * IMPORTANT NOTE:  MUST NOT BE ZERO OR DIVIDE BY
 * ZERO WILL HAPPEN!
 */
private static final int ERROR_LOG_THRESHOLD = 3;

/**
 * To log or not
 */
public static boolean m_chatty = false;



public QueueAMethod(
	Object object,
	Method theMethod,
	Object[] parameters )
throws
	NoSuchMethodException
{
	this(object, theMethod, parameters, DELAY_TIME, RETRY_TIME, false);
}
public QueueAMethod(
	Object object,
	Method theMethod,
	Object[] parameters,
	long delay )
throws	
	NoSuchMethodException
{
	this(object, theMethod, parameters, delay, RETRY_TIME, false);
}

public QueueAMethod(
	Object object,
	Method theMethod,
	Object[] parameters,
	long delay,
	long retry )
throws	
	NoSuchMethodException
{
	this(object, theMethod,parameters, delay, retry,false);
}

public QueueAMethod(
	Object object,
	Method theMethod,
	Object[] parameters,
	long delay,
	long retry,
	boolean bRetryForever )
throws	
	NoSuchMethodException
{
	ctor(object,theMethod,parameters, delay, retry, bRetryForever);
}
public QueueAMethod(
	Object object,
	String theMethod,
	Object[] parameters )
throws	NoSuchMethodException
{
	this(object, theMethod, parameters, DELAY_TIME, RETRY_TIME, false);
}
public QueueAMethod(
	Object object,
	String theMethod,
	Object[] parameters,
	long delay )
throws	NoSuchMethodException
{
	this(object, theMethod,parameters,delay,RETRY_TIME, false);
}

public QueueAMethod(
	Object object,
	String theMethod,
	Object[] parameters,
	long delay,
	long retry )
throws	NoSuchMethodException
{
	this(object, theMethod, parameters, delay, retry, false);
}

public QueueAMethod(
	Object object,
	String theMethod,
	Object[] parameters,
	long delay,
	long retry,
	boolean bRetryForever )
throws	NoSuchMethodException
{
	Class[] param_cls = null;
	// Parameter types come from the runtime classes of the arguments. A null argument is looked up
	// as Object.
	if (parameters != null) {
		param_cls = new Class[parameters.length];
		for (int i = 0; i < param_cls.length; i++) {
			if (parameters[i] != null)
				param_cls[i] = parameters[i].getClass();
			else {
				//use a null object
				Object dummy = new Object();
				param_cls[i] = dummy.getClass();
			}
		}
	}

	// getMethod needs exact parameter types and finds only public methods. A mismatch throws from
	// the constructor before anything is scheduled.
	Method method = object.getClass().getMethod(theMethod,param_cls);
	init(object,method,parameters, delay, retry, bRetryForever);
}

private void
ctor(
	Object object,
	Method theMethod,
	Object[] parameters,
	long delay,
	long retry,
	boolean bRetryForever )
throws
	NoSuchMethodException
{
	if (object == null)
		throw new NullPointerException("QueueAMethod, object is null");

	// A method from an unrelated class is rejected here, not at invocation time.
	if (!theMethod.getDeclaringClass().isInstance(object))
		throw new NoSuchMethodException("method " + theMethod.getName() + " is not in object class " + object.getClass().getName());

	init(object,theMethod,parameters, delay, retry, bRetryForever);
}

private void init(
	Object object,
	Method theMethod,
	Object[] parameters,
	long delay,
	long retry,
	boolean retryForever )
{
	m_periodic = retryForever;
	m_targetObject = object;
	m_method = theMethod;
	m_parameters = parameters;

	//need to set these to valid values, if not
	//already set
	if (delay <= 0)
		delay = DELAY_TIME;
	if (retry <= 0)
		retry = RETRY_TIME;
	// The task is scheduled from inside the constructor with a fixed delay between runs.
	getTimer().schedule(this,delay,retry);
}

private static synchronized Timer 
getTimer()
{
	if (m_timer == null)
		m_timer = new Timer(true);  //it's a daemon
	return m_timer;
}

public void run()
{
	boolean ok = true;

	//make sure we can find our classes
	Thread.currentThread().setContextClassLoader(ObjectUtil.getClassLoader());

	try {
		if (m_chatty && Debug.hasDebugPriority(m_logCategory)) {
			StringBuffer buf = new StringBuffer("QueueAMethod.run() invoking ");
			buf.append(m_targetObject.getClass().getName());
			buf.append(".").append(m_method.getName());
			buf.append("(");
			if (m_parameters != null){
				for (int i = 0; i < m_parameters.length; i++) {
					if (i != 0){
						buf.append(",");
					}
					if (m_parameters[i] != null){
						buf.append(m_parameters[i]);
					}
					else {
						buf.append("null");
					}
				}
			}
			
			buf.append(")");
			
			Debug.debug(buf.toString(), m_logCategory);
		}
		
		// Exceptions thrown by the invoked method itself arrive as InvocationTargetException, so
		// they cancel rather than retry.
		m_method.invoke(m_targetObject,m_parameters);
		if (m_chatty && Debug.hasDebugPriority(m_logCategory)) {
			Debug.debug ("QueueAMethod.run(), calling " + m_targetObject.getClass().getName() + "." + m_method.getName() + "(...) succeeded", m_logCategory);
		}
	}
	catch (java.lang.IllegalAccessException ex) {
		Debug.warn("QueueAMethod.run(), " + m_targetObject.getClass().getName() + "." + m_method.getName() + 
			"() failed, non recoverable, no retry", ex, m_logCategory);
		cancel();
		return;
	}
	catch (java.lang.IllegalArgumentException ex) {
		Debug.warn("QueueAMethod.run(), " + m_targetObject.getClass().getName() + "." + m_method.getName() + 
			"() failed, non recoverable, no retry", ex, m_logCategory);
		cancel();
		return;
	}
	catch (java.lang.reflect.InvocationTargetException ex) {
		Debug.warn("QueueAMethod.run(), " + m_targetObject.getClass().getName() + "." + m_method.getName() + 
			"() failed, non recoverable, no retry", ex, m_logCategory);
		cancel();
		return;
	}
	catch (Exception ex) {
		// Any other exception is retried at the next period.
		ok = false;
	}
	
	//cancel if we don't want to retry forever
	if (!m_periodic){
		// A non-periodic task stops after its first success. A periodic task never cancels itself
		// and skips failure counting.
		if (ok) {
			cancel();
		}
		else {
			// Logs on every third failure (3, 6, 9, ...). The threshold must not be zero.
			if (++m_errorCount % ERROR_LOG_THRESHOLD == 0) {
				Debug.warn("QueueAMethod.run(), " + m_targetObject.getClass().getName() + "." + m_method.getName() + 
					"() failed " + m_errorCount + " times, will keep trying", m_logCategory);
			}
		}
	}
}
}
