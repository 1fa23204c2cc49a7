package com.talbevel.rtl.debug;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <p>
 * Title: DebugException
 * </p>
 * <p>
 * Description: Framework specific exception to handle wide range of occurrences
 * during the development of the framework.
 * </p>
 */
public class DebugException extends RuntimeException
{
	/**
	 * This exception is unchecked, so callers need not declare it; the nested cause is held here
	 * rather than as the Throwable cause.
	 */
	protected Throwable target;

	/**
	 * Default empty constructor
	 */
	protected DebugException()
	{
	}

	/**
	 * Constructor to create a DebugException
	 *
	 * @param message
	 *            The exception message
	 */
	public DebugException(String message)
	{
		super(message);
	}

	/**
	 * Constructor to create a DebugException
	 *
	 * @param message
	 *            The exception message
	 * @param nextexception
	 *            The nested throwable
	 */
	public DebugException(String message, Throwable nextexception)
	{
		super(message);
		target = nextexception;
	}

	/**
	 * Method return exception target
	 *
	 * @return Throwable target exception
	 */
	public Throwable getTargetException()
	{
		return target;
	}

	/**
	 * Return the message for the detail exception, or of this exception
	 *
	 * @return String error message
	 */
	public String getMessage()
	{
		// With a target set, the target's message replaces the one given to the constructor.
		if (target == null)
		{
			return super.getMessage();
		}

		return target.getMessage();
	}

	/**
	 * Prints the stack trace to the specified print writer. If the target
	 * (nested) exception exists, prints that.
	 *
	 * @param s
	 *            A print writer
	 */
	public void printStackTrace(PrintWriter s)
	{
		// Only the target's trace is printed, and this exception's own frames are omitted.
		if (target != null)
			target.printStackTrace(s);
		else
			super.printStackTrace(s);
	}

	/**
	 * Prints the stackdump to the specified print stream
	 *
	 * @param s
	 *            A print stream
	 */
	public void printStackTrace(PrintStream s)
	{
		if (target != null)
			target.printStackTrace(s);
		else
			super.printStackTrace(s);
	}
}
