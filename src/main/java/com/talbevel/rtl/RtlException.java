package com.talbevel.rtl;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;

/**
 * <p>Description: The RtlException is the general RTL exception that is thrown
 * if there is a problem with any of the RTL services.  It can also encapsulate
 * another exception and be thrown.
 * </p>
 */

public class RtlException extends Exception
{

	/**
	 * The wrapped cause is kept here, and getMessage and the printStackTrace methods defer to it
	 * whenever it is set.
	 */
	protected Throwable m_target;
	protected Object m_context;
	protected List m_errorList;
	protected boolean m_isExpected = false;

	/**
	 * Default empty constructor
	 */
	protected RtlException()
	{
	}

	/**
	 * Constructor to create a RTLException
	 * @param message The exception message
	 */
	public RtlException(String message)
	{
		this(message,null,false);
	}

	/**
	 * Constructor to create a RTLException
	 * @param message The exception message
	 * @param isExpected The exception expectation state
	 */
	public RtlException(String message, boolean isExpected)
	{
		this(message,null,isExpected);
	}

	/**
	 * Constructor to create a RTLException
	 * @param target The throwable target
	 */
	public RtlException(Throwable target)
	{
		// This path never calls super(message), so the exception's own message is null and
		// getMessage relies on the target alone.
		this(target, false);
		// Adopts the expected flag of a nested RtlException, overriding the false passed above;
		// for other throwables and null it stays false.
		checkExpected(target);
	}

	/**
	 * Constructor to create a RTLException
	 * @param target The throwable target
     * @param isExpected An indication whether or not
     * this exception could be expected to occur.
	 */
	public RtlException(Throwable target, boolean isExpected)
	{
		m_target = target;
		m_isExpected = isExpected;
	}

	/**
	 * Constructor to create a RTLException
	 * @param message The exception message
	 * @param target The throwable target
	 */
	public RtlException(String message, Throwable target)
	{
		this (message, target, false);
		// As in the target-only constructor, a nested RtlException's expected flag replaces the
		// false passed above.
		checkExpected(target);
	}


    /**
     * Constructor to create an RtlException.
     * This allows inheritance by subclasses that want to create
     * specialized exception classes that extend RtlException.
     * @param message A description of the error encountered.
     * @param target The internal exception encountered.
     * @param isExpected An indication whether or not
     * this exception could be expected to occur.
     */
    public RtlException(String message, Throwable target, boolean isExpected)
    {
        super (message);
        m_target = target;
        m_isExpected = isExpected;
    }

	/**
	 * Method return exception target
	 * @return Throwable target exception
	 */
	public Throwable getTargetException()
	{
		// The root cause of a ServletException is hidden behind its RootCause
		// reference, so it is retrieved explicitly here.
		if (m_target != null && m_target instanceof javax.servlet.ServletException) {
			// getRootCause may return null, in which case the ServletException itself is treated
			// as the target.
			Throwable rootCause 	= ((javax.servlet.ServletException)m_target).getRootCause();
			
			if (rootCause != null)
				return (rootCause);				 
		}
		return m_target;
	}

	/**
	 * Return the message for the detail exception, or of this exception
	 * @return String error message
	 */
	public String getMessage()
	{
		// When a target exists its message replaces this one, e.g. new RtlException("load failed",
		// ioe) reports ioe's message.
		if (getTargetException()==null)
		{
			return super.getMessage();
		}

		return getTargetException().getMessage();
	}

	/**
	 * Prints the stack trace to the specified print writer. If the target
	 * (nested) exception exists, prints that.
	 * @param s A print writer
	 */
	public void printStackTrace(PrintWriter s)
	{
		// Only the target's trace is printed, so this exception's own frames are left out;
		// printFullStackTrace prints both.
		if (getTargetException()!=null)
			getTargetException().printStackTrace(s);
		else
			super.printStackTrace(s);
	}

	/**
	 * Prints the stack trace to the specified print writer.
	 * Prints this exception exception, and then the target (nested)
	 * exception exists, prints that too.
	 * @param s A print writer
	 */
	public void printFullStackTrace(PrintWriter s)
	{
		// The own trace comes first and the marker line is always printed, even with no target.
		super.printStackTrace(s);
		s.println("---> Nested exception");
		if (getTargetException()!=null)
			getTargetException().printStackTrace(s);
	}


	/**
	 * Prints the stackdump to the specified print stream
	 * by recursively printing nested exception first
	 * @param s A print stream
	 */
	public void printStackTrace(PrintStream s)
	{
		if (getTargetException()!=null)
			getTargetException().printStackTrace(s);
		else
			super.printStackTrace(s);
	}

    /**
     * Prints the stack trace to the stdout
     * by recursively printing nested exceptions first
     */

    public void printStackTrace()
    {
        if (getTargetException()!=null)
            getTargetException().printStackTrace();
        else
            super.printStackTrace();
    }

	/**
	 * Prints the stackdump for this exception first,
	 * and then the stack trace of nested exception if any.
	 */
	public void printFullStackTrace()
	{
		super.printStackTrace();
		// The marker goes to System.out while both traces go to System.err, so the two streams can
		// interleave.
		System.out.println("---> Nested exception");
		if (getTargetException()!=null)
			getTargetException().printStackTrace();
	}


    public void setExpected(boolean value)
    {
        m_isExpected = value;
    }

    public boolean isExpected()
    {
        return m_isExpected;
    }

    protected void checkExpected(Throwable target)
    {
        // instanceof is false for null, so a null target leaves the flag unchanged.
        if (target instanceof RtlException)
        {
            m_isExpected = ((RtlException)target).isExpected();
        }
    }

	/**
	 * @return the context
	 */
	public Object getContext()
	{
		return m_context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Object context)
	{
		m_context = context;
	}

	/**
	 * @return the error list
	 */
	public List getErrorList()
	{
		// This never returns null; the empty list is immutable, so callers must not add to it.
		if (m_errorList == null)
		{
			return Collections.EMPTY_LIST;
		}
		else
		{
			return m_errorList;
		}
	}

	/**
	 * Construct a RTL exception indicating that the specified method is not implemented.
	 * @param methodName The name of the method that is not implemented. Expected to be a fully qualified name.
	 * @return RtlException An exception describing the error.
	 */
	public static RtlException notImplemented(String methodName)
	{
		// e.g. "a.B.run" gives the message "a.B.run -> is not implemented yet".
		return (new RtlException((methodName + " -> is not implemented yet")));
	}
}
