package com.talbevel.ims.exception;

import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.Localizer;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Use this class to define the scheme for handling errors. The whole
 * purpose of this class is to allow the gathering of multiple errors and
 * handling them all simultaneously at a higher level in the programming stack
 * instead of one at a time all through the construction.
 * 
 */
public class IMSException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used whenever a constructor gets no bundle name or a null one.
	 */
	private static final String DEFAULT_BUNDLE_NAME = "resourceBundles.IMSExceptions";

	private Localizer localizer;
	/**
	 * Every constructor runs init, so these collections are never null when getMessage or the
	 * addUserMessage methods use them.
	 */
	private Vector<String> messages = null;
	private Hashtable<String, String> attributeValidationMessages = null;

	public IMSException()
	{
		init(null, null);
	}

	public IMSException(Throwable t)
	{
		// The cause is recorded, but getMessage is overridden, so the cause's message is not
		// reported through it.
		super(t);
		init(null, null);
	}

	public IMSException(String bundleName)
	{
		init(null, bundleName);
	}

	public IMSException(Locale locale)
	{
		init(locale, null);
	}

	public IMSException(Locale locale, String bundleName)
	{
		init(locale, bundleName);
	}
	
	/**
	 * Subclasses that call super.addUserMessage in their constructors rely on init having already
	 * run in the implicit no-arg super constructor.
	 */
	public IMSException(String key, Object[] param) {
		init(null, null);
		addUserMessage(key, param);
	}

	public IMSException(Locale locale, String bundleName, String key,
			Object[] param)
	{
		init(locale, bundleName);
		addUserMessage(key, param);
	}

	/**
	 * Sets up the exception object to register user-defined messages
	 */
	private void init(Locale locale, String bundleName)
	{
		messages = new Vector<String>();
		attributeValidationMessages = new Hashtable<String, String>();

		if (bundleName == null)
		{
			bundleName = DEFAULT_BUNDLE_NAME;
		}

		// A null locale is passed on to Localizer unchanged. All later formatting uses this
		// localizer.
		localizer = Localizer.getInstance(locale, bundleName);
	}

	/**
	 * This interface allows a caller to track the messages for the
	 * exception by passing in a message id for the error that occured which
	 * will then be read in and intelligently formatted using the MessageFormat
	 * class.
	 */
	public void addUserMessage(String key, Object[] param) {
		// Localize the message, if appropriate
		String message = formatMessage(key, param);
		messages.add(message);
	}

	/**
	 * Overload for locale-specific requests
	 */
	public void addUserMessage(Locale locale, String key, Object[] param)
	{
		// The locale argument is ignored. The localizer chosen at construction decides the
		// language.
		addUserMessage(key, param);
	}

	/**
	 * Allows a caller to add a message to the exception without reference to
	 * the bundle lookup style of the localizer or without the parameter array
	 * filled
	 */
	public void addUserMessage(String message)
	{
		messages.add(message);
	}

	/**
	 * This method returns a vector of user defined messages that were reported
	 * through the use of the addUserMessage() methods.
	 */
	public Vector<String> getUserMessages()
	{
		// Returns the live vector, not a copy.
		return messages;
	}

	/**
	 * Adds user messages related to attribute validation
	 */
	public void addUserMessage(String attributeName, String key, Object[] param)
	{
		String message = formatMessage(key, param);
		// Keyed by attribute name, so a second message for the same attribute replaces the first.
		// Hashtable throws NullPointerException on a null name or message.
		attributeValidationMessages.put(attributeName, message);
	}

	/**
	 * Adds messages based on a locale
	 */
	public void addUserMessage(Locale locale, String attributeName, String key,
			Object[] param)
	{
		// The locale argument is ignored, as in the other overloads.
		addUserMessage(attributeName, key, param);
	}

	/**
	 * Returns the attributeValidationMessages.
	 */
	public Hashtable<String, String> getAttributeValidationMessages()
	{
		return attributeValidationMessages;
	}

	/**
	 * Returns null if there are no messages, otherwise there will be some
	 * message generated which memorializes the exceptions
	 */
	public String getMessage()
	{
		// Null, not an empty string, when nothing was added. toString then prints "null".
		if (messages.isEmpty() && attributeValidationMessages.isEmpty())
		{
			return null;
		}

		StringBuffer sb = new StringBuffer();
		// Add all the user generated messages
		for (String message : messages)
		{
			sb.append(message).append("\n");
		}

		// Add all the attribute validation messages
		Enumeration<String> e = attributeValidationMessages.keys();
		// Hashtable enumeration order is unspecified, so attribute lines need not follow the order
		// they were added.
		while (e.hasMoreElements())
		{
			String attrName = e.nextElement();
			// An empty attribute name gives the bare message. Otherwise the line reads, for
			// example, "mail->Value required".
			if (!attrName.isEmpty())
			{
				sb.append(attrName).append("->").append(
						attributeValidationMessages.get(attrName))
						.append("\n");
			}
			else
			{
				sb.append(attributeValidationMessages.get(attrName)).append(
						"\n");
			}
		}
		return sb.toString();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getName());
		sb.append(":\n");
		// With no messages this appends the text "null".
		sb.append(this.getMessage());
		return sb.toString();
	}

	/**
	 * This interface allows the server to map from an exception to a
	 * TaskErrorObject
	 */
    public TaskErrorObject createTaskErrorObject(String key, Object[] param, String component,
            ProcessStep processStep, ErrorLevel errorLevel, String tagName)
    {
        return new TaskErrorObject(key, param, component, processStep, errorLevel, tagName);
	}

	public TaskErrorObject createTaskErrorObject(Locale locale, String key,
			Object[] param, String component, ProcessStep processStep,
			ErrorLevel errorLevel, String tagName)
	{

		// The locale is ignored, as in the other overloads.
		return createTaskErrorObject(key, param, component, processStep,
				errorLevel, tagName);
	}

	/**
	 * This method is identical to the TaskErrorObject factory method except
	 * that this one is object-specific.
	 */
	public Vector<TaskErrorObject> createTaskErrorObjects(String component,
			ProcessStep processStep, ErrorLevel errorLevel, String tagName)
	{

		return TaskErrorObject.createTaskErrorObjects(this, component,
				processStep, errorLevel, tagName);
	}

	/**
	 * This method is identical to the TaskErrorObject factory method except
	 * that this one is object-specific.
	 */
	public Vector<TaskErrorObject> createTaskErrorObjects(Locale locale,
			String component, ProcessStep processStep, ErrorLevel errorLevel,
			String tagName)
	{

		// The locale is ignored. The result is the same as the overload without a locale.
		return TaskErrorObject.createTaskErrorObjects(this, component,
				processStep, errorLevel, tagName);
	}

	/**
	 * Fills in the parameters using a MessageFormat object
	 */
	private String formatMessage(String key, Object[] param)
	{
		String message = localizer.getLocalizedString(key);
		// With null or empty params the bundle text is used as is. For "Task {0} failed", params
		// {"Create"} give "Task Create failed"; with no params the text stays "Task {0} failed",
		// and doubled apostrophes stay doubled.
		if((param != null) && (param.length != 0)) {
			MessageFormat formatter = new MessageFormat("");
			// The locale must be set before applyPattern, because number and date subformats are
			// created while the pattern is parsed.
			formatter.setLocale(localizer.getLocale());
			formatter.applyPattern(message);
			message = formatter.format(param);
		}
		return message;
	}
}
