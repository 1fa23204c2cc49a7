package com.talbevel.rtl.util;

import com.talbevel.config.ConfigManager;
import com.talbevel.ims.j2ee.J2EEVendor;
import com.talbevel.rtl.RtlException;
import com.talbevel.rtl.debug.DebugException;
import com.talbevel.rtl.debug.StackTrace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

/**
 * A utility class used for debug purposes.
 */
public class Debug
{
    public static final String  DEFAULT_CATEGORY                 = "ims.framework";
    public static final String  DOT_SIGN                         = ".";
    public static final String  SQUARE_OPEN_BRACKET              = "[";
    public static final String  SQUARE_CLOSE_BRACKET             = "]";
    public static final String  EQUALS_SIGN                      = "=";
    public static final String  EMPTY_STRING                     = "";
    public static final String  NULL_STRING                      = "null";
    public static final String  DEFAULT_ASSERT_MSG               = "Assertion failed.";
    public static final String  DEFAULT_CAUGHT_THROWABLE_MSG     = "Caught throwable: ";
    static final String         DEFAULT_DEBUG_INITIALIZED_MSG    = "Logging configured successfully.";

    /**
     * This is a single static switch. It affects the expected-exception filtering in debug, warn
     * and fatal for every category.
     */
    private static boolean      m_ShowExpectedExceptions         = false;

    public static final String  LOGGING_DIR                      = "log4j.logging.dir";
    public static final String  LOGGING_FILE_SIZE                = "log4j.file.size";
    public static final String  LOGGING_APPEND_FILE              = "log4j.append.file";
    public static final String  LOGGING_MSG_PATTERN              = "log4j.message.pattern";
    public static final String  LOGGING_FOLDER_CLASS             = "log4j.folder.class";
    public static final String  LOGGING_FOLDER_MASK              = "log4j.folder.mask";
    public static final String  LOGGING_FOLDER_COUNT             = "log4j.folder.count";
    public static final String  LOGGING_SEND_EMAILS              = "log4j.send.emails";
    public static final String  LOGGING_TIME_PATTERN             = "log4j.time.pattern";
    public static final String  LOGGING_DATE_PATTERN             = "log4j.date.pattern";
    public static final String  LOGGING_QUIET_MODE               = "log4j.quiet.mode";
    protected static boolean    m_hasInitialized                 = false;

    public static String        lineSeparator                    = System
                                                                     .getProperty("line.separator");

    /**
     * Initializes the Logging (aka Debugging) system.
     * After this method is invoked, all the debug methods
     * (namely all the methods that start with debugXXX) can be used.
     */
    public static void initLoggingSystem()
    {
        // Runs once per class loader. The flag is set even when setup throws, so a failed setup is
        // not retried.
        if (m_hasInitialized) return;

        try
        {
        	// The properties set name combines the vendor name in lower case with the "log4j_"
        	// prefix.
        	initByProperties(ConfigManager.getInstance().getConfigProperties("log4j_" + J2EEVendor.getInstance().getName().toLowerCase()));
        	
            // Skipped when initByProperties throws, because both calls share one try block.
            configureJDKLogging();
        }
        catch (Exception exc)
        {
            // Setup failures go only to standard error. Callers cannot see them.
            exc.printStackTrace();
        }

        m_hasInitialized = true;
    }
    
    
    /**
     * Method to initialize the Logging (aka Debugging) system by properties.
     * 
     * @param logProps 			a valid log4j properties object
     * @throws RtlException 
     * 
     */
    public static void initByProperties(Properties logProps) throws RtlException {
    	try {
    		
    		// Null properties fall back to the console setup from BasicConfigurator.
    		if (logProps != null) {
    			PropertyConfigurator.configure(logProps);
    		}
    		else {
    			BasicConfigurator.configure();
    		}

    	} catch (Exception exc) 
		{
    		// Any configuration failure reaches the caller wrapped in an RtlException.
    		throw new RtlException(exc);
		}
    }

	/**
	 * Sets the java.util.logging root logger level to SEVERE
	 */
	public static void configureJDKLogging()
	{
		java.util.logging.LogManager manager = java.util.logging.LogManager
				.getLogManager();
		java.util.logging.Logger rootLogger = manager.getLogger("");
		rootLogger.setLevel(java.util.logging.Level.SEVERE);
	}

    /**
     * Prints to <code>System.out</code> current CLASS FILE and LINE NUMBER
     */
    public static void printLocation()
    {
        StackTrace stackTrace = new StackTrace(new Exception());
        System.out.println("Current location: " + stackTrace.location(2));
        stackTrace.clear();
    }

    /**
     * Prints to debugger a log entry having first "aTitle" on its first line,
     * then <code>Debug.lineSeparator</code> followed by second "aContent"
     * -one the next line
     *@param aTitle a title for the entry
     *@param aContent entry content
     */
    public static void info(String aTitle, String aContent, String aCategory)
    {
        // A null content is concatenated as the text "null".
        info(aTitle + lineSeparator + aContent, aCategory);
    }

    /**
     * Prints to log file a string defined by "aMessage" parameter
     *@param aMessage log entry message
     */
    public static void info(String aMessage, String aCategory)
    {
        org.apache.log4j.Logger logger = createLog(aCategory);
        logger.info(aMessage);
    }

    /**
     * Prints to log file calling string and callers stack trace
     *@param aCategory logging category
     */
    public static void info(Throwable aThrowable, String aCategory)
    {
        org.apache.log4j.Logger logger = createLog(aCategory);
        logger.info(DEFAULT_CAUGHT_THROWABLE_MSG, aThrowable);
    }

    /**
     * Logs "aMessage" and "aThrowable" at info level
     */
    public static void info(String aMessage, Throwable aThrowable,
            String aCategory)
    {
        org.apache.log4j.Logger logger = createLog(aCategory);
        logger.info(aMessage, aThrowable);
    }

    /**
     * Prints to log file "aTitle", followed by "aContent" on the next line
     * when "aContent" is not null
     *@param aTitle a title for the entry
     *@param aContent entry content
     */
    public static void debug(String aTitle, String aContent, String aCategory)
    {
        // A null content logs only the title, with no trailing line separator.
        if (aContent == null)
        {
            createLog(aCategory).debug(aTitle);
        }
        else
        {
            createLog(aCategory).debug(aTitle + lineSeparator + aContent);
        }
    }

    public static void debug(Throwable aThrowable, String aCategory)
    {
        debug(getThrowableMessage(aThrowable), aThrowable, aCategory);
    }

    public static void debug(String aMessage, Throwable aThrowable,
            String aCategory)
    {
        // Expected RtlExceptions are dropped unless setShowExpectedExceptions(true) was called.
        if (needToSkipThrowable(aThrowable))
        {
            return;
        }

        createLog(aCategory).debug(aMessage, aThrowable);
    }

    /**
     * Logs calling string if "aCondition" is not met
     */
    public static void assert0(boolean aCondition, String aMessage,
            String aCategory)
    {
        // A null category skips logging, but a false condition still throws below.
        if (aCategory != null)
            createLog(aCategory).assertLog(aCondition, aMessage);

        // Throws on failure whatever the log level is, so an assertion can never be silenced by
        // configuration.
        if (!aCondition) // throw exception to comply with debug implementation
            // that may actually interrupt program execution upon
            // assertion failure
            throw new DebugException(aMessage);
    }

    /**
     * Logs calling string if "aCondition" is not met
     */
    public static void assert0(Object anInstance, String aMessage,
            String aCategory)
    {
        assert0(anInstance != null, aMessage, aCategory);
    }

    public static boolean isValidStr(String aString)
    {
        // An empty string counts as invalid, the same as null.
        return (aString != null && aString.length() > 0);
    }

    public static boolean isValidCollection(Collection collection)
    {
        // An empty collection or map counts as invalid, the same as null.
        return (collection != null && collection.size() > 0);
    }

    public static boolean isValidMap(Map map)
    {
        return (map != null && map.size() > 0);
    }

    /**
     * Logs calling string if "aString" is not a valid string
     */
    public static void assertStr(String aString, String aMessage,
            String aCategory)
    {
        assert0(isValidStr(aString), aMessage, aCategory);
    }

    public static void assertCollection(Collection collection, String message, String category)
    {
        assert0(isValidCollection(collection), message, category);
    }

    public static void assertMap(Map map, String message, String category)
    {
        assert0(isValidMap(map), message, category);
    }

    /**
     * Prints to log file a string defined by "aMessage" parameter.
     *@param aMessage log entry message
     */
    public static void fatal(String aMessage, String aCategory)
    {
        org.apache.log4j.Logger logger = createLog(aCategory);
        logger.fatal(aMessage);
    }

    private static String getThrowableMessage(Throwable aThrowable)
    {
        if (aThrowable == null)
        {
            // Both a null throwable and a throwable without a message log the default text.
            return DEFAULT_CAUGHT_THROWABLE_MSG;
        }

        String result = aThrowable.getMessage();

        if (result != null)
        {
            return result;
        }

        return DEFAULT_CAUGHT_THROWABLE_MSG;
    }

    /**
     * Prints to log file calling string and callers stack trace.
     */
    public static void fatal(Throwable aThrowable, String aCategory)
    {
        fatal(getThrowableMessage(aThrowable), aThrowable, aCategory);
    }

    /**
     * If throwable is expected (that can occur only if
     * the throwable is an instance of RtlException) and m_ShowExpectedExceptions is
     * set to false, than the throwable may be skipped
     */
    private static boolean needToSkipThrowable(Throwable aThrowable)
    {
        // Only RtlException can be skipped. A null throwable fails instanceof and is always
        // logged.
        if (aThrowable instanceof RtlException)
        {
            RtlException rtlExc = (RtlException) aThrowable;

            if (rtlExc.isExpected())
            {
                if (m_ShowExpectedExceptions == false)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Logs "aMessage" and "aThrowable" at fatal level
     */
    public static void fatal(String aMessage, Throwable aThrowable,
            String aCategory)
    {
        if (needToSkipThrowable(aThrowable))
        {
            return;
        }

        org.apache.log4j.Logger logger = createLog(aCategory);
        logger.fatal(aMessage, aThrowable);
    }

    /**
     * Prints to log file a string defined by "aMessage" parameter
     * at warn level.
     */
    public static void warn(String aMessage, String aCategory)
    {
        org.apache.log4j.Logger logger = createLog(aCategory);
        logger.warn(aMessage);
    }

    public static void warn(Throwable aThrowable, String aCategory)
    {
        warn(getThrowableMessage(aThrowable), aThrowable, aCategory);
    }

    /**
     * Logs "aMessage" and "aThrowable" at warn level
     */
    public static void warn(String aMessage, Throwable aThrowable,
            String aCategory)
    {
        if (needToSkipThrowable(aThrowable))
        {
            return;
        }

        org.apache.log4j.Logger logger = createLog(aCategory);
        logger.warn(aMessage, aThrowable);
    }

    public static String getStackTrace(Throwable t)
    {
        try
        {
            // toString is overridden to decode the bytes with the platform default charset.
            ByteArrayOutputStream exceptOutputStream = new ByteArrayOutputStream()
            {

                public String toString()
                {
                    return new String(toByteArray());
                }
            };

            PrintWriter printWriter = new PrintWriter(exceptOutputStream);

            t.printStackTrace(printWriter);

            printWriter.flush();

            return exceptOutputStream.toString();
        }
        catch (Exception e)
        {
            // Any failure, including a null throwable, gives null instead of an exception.
            return null;
        }
    }

    public static String getFullStackTrace(Throwable t)
    {
        try
        {
            ByteArrayOutputStream exceptOutputStream = new ByteArrayOutputStream()
            {

                public String toString()
                {
                    return new String(toByteArray());
                }
            };

            PrintWriter printWriter = new PrintWriter(exceptOutputStream);

            // An RtlException prints its own full trace instead of the standard one.
            if (t instanceof RtlException)
            {
                RtlException rtlExc = (RtlException) t;
                rtlExc.printFullStackTrace(printWriter);
            }
            else
            {
                t.printStackTrace(printWriter);
            }

            printWriter.flush();

            return exceptOutputStream.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }


    public static boolean hasPriority(String logCategory, Priority priority)
    {
        if (logCategory == null)
        {
            // A null category counts as enabled for every level.
            return true;
        }

        // getLevel returns only a level set on this logger itself. An inherited level reads as
        // null and counts as enabled.
        org.apache.log4j.Level logPriority = createLog(logCategory).getLevel();
        if (logPriority == null)
        {
            return true;
        }

        int iCategoryPriority = logPriority.toInt();
        int iComparePriority = priority.toInt();

        // log4j level values rise with severity: DEBUG 10000, INFO 20000, WARN 30000, FATAL 50000.
        // A logger set to WARN asked about INFO gives 30000 <= 20000, which is false.
        return (iCategoryPriority <= iComparePriority);
    }


    /**
     * checks if logger assigned to category has info priority
     * @return true if logger has info priority, false otherwise.
     * If logger priority is not assigned, true is returned,
     * @param  logCategory logging category
     */
    public static boolean hasInfoPriority(String logCategory)
    {
        return hasPriority(logCategory, Priority.INFO);
    }

    /**
     * checks if logger assigned to category has warn priority
     * @return true if logger has warn priority, false otherwise.
     * If logger priority is not assigned, true is returned,
     * @param  logCategory logging category
     */
    public static boolean hasWarnPriority(String logCategory)
    {
        return hasPriority(logCategory, Priority.WARN);
    }

    /**
     * checks if logger assigned to category has fatal priority
     * @return true if logger has fatal priority, false otherwise.
     * If logger priority is not assigned, true is returned,
     * @param  logCategory logging category
     */
    public static boolean hasFatalPriority(String logCategory)
    {
        return hasPriority(logCategory, Priority.FATAL);
    }


    /**
     * checks if logger assigned to category has debug priority
     * @return true if logger has debug priority, false otherwise.
     * If logger priority is not assigned, true is returned,
     * @param  logCategory logging category
     */
    public static boolean hasDebugPriority(String logCategory)
    {
        return hasPriority(logCategory, Priority.DEBUG);
    }

    public static final String INDENT = "\t";

    /**
     * Used for easier logging dumps of deep object hierarchies
     * @param depth number of tabs to output
     * @param out used stream
     */
    public static void indent(int depth, Writer out) throws IOException
    {
        // A depth of zero or less writes nothing.
        for (int index = 0; index < depth; index++)
        {
            out.write(INDENT);
        }
    }

    public static String toString(Map map)
    {
        // Lines are sorted with the default-locale collator, so the output order does not depend
        // on map iteration order. A null map throws.
        Collator comparator = Collator.getInstance();
        ArrayList stringLines = new ArrayList();

        Map.Entry thisEntry = null;
        for (Iterator entryIter = map.entrySet().iterator(); entryIter
                .hasNext();)
        {
            thisEntry = (Map.Entry) entryIter.next();
            // Each line has the form "key = value". Null keys and values print as "null".
            stringLines.add(thisEntry.getKey() + " = "
                    + thisEntry.getValue());
        }

        Collections.sort(stringLines, comparator);

        StringBuffer buffer = new StringBuffer();
        for (Iterator entryIter = stringLines.iterator(); entryIter.hasNext();)
        {
            buffer.append((String) entryIter.next() + lineSeparator);
        }

        return buffer.toString();
    }

    public static String toString(String arrayName, Object[] array)
    {
        // A null array gives an empty string, not the text "null".
        if (array == null)
        {
            return EMPTY_STRING;
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < array.length; i++)
        {
            buffer.append(arrayName);

            buffer.append(SQUARE_OPEN_BRACKET + i + SQUARE_CLOSE_BRACKET
                    + EQUALS_SIGN);

            if (array[i] != null)
            {
                buffer.append(array[i].toString());
            }
            else
            {
                buffer.append(NULL_STRING);
            }

            // No separator follows the last element, so an empty array gives an empty string.
            if (i < array.length - 1)
                buffer.append(lineSeparator);
        }

        return buffer.toString();
    }

    public static String toString(String itemName, Collection collection)
    {
        if (collection == null)
        {
            return EMPTY_STRING;
        }

        // Delegates so that collections and iterators share one numbering and format.
        return toString(itemName, collection.iterator());
    }

    public static String toString(String itemName, Iterator iterator)
    {
        if (iterator == null)
        {
            return EMPTY_STRING;
        }

        Object dataItem = null;

        StringBuffer buffer = new StringBuffer();

        int i = 0;

        while (iterator.hasNext())
        {
            dataItem = iterator.next();

            buffer.append(itemName);

            buffer.append(SQUARE_OPEN_BRACKET + i + SQUARE_CLOSE_BRACKET + EQUALS_SIGN);

            if (dataItem != null)
            {
                buffer.append(dataItem.toString());
            }
            else
            {
                buffer.append(NULL_STRING);
            }

            // Checked again after next() so the last item has no trailing separator.
            if (iterator.hasNext())
            {
                buffer.append(lineSeparator);
            }

            i++;
        }

        return buffer.toString();
    }

    public static void setShowExpectedExceptions(boolean value)
    {
        m_ShowExpectedExceptions = value;
    }

    public static void printLog4JState()
    {

        StringBuffer buffer = new StringBuffer(2048);

        Category thisCategory = null;
        AppenderSkeleton thisAppender = null;

        for (Enumeration categoryEnum = org.apache.log4j.Logger.getRootLogger()
                .getLoggerRepository().getCurrentLoggers(); categoryEnum
                .hasMoreElements();)
        {
            thisCategory = (org.apache.log4j.Category) categoryEnum
                    .nextElement();

            buffer.append("Category: ");

            buffer.append(thisCategory.getName());

            org.apache.log4j.Level mainPriority = thisCategory.getLevel();

            buffer.append(", priority: " + mainPriority);

            buffer.append(lineSeparator);

            for (Enumeration appendersEnum = thisCategory.getAllAppenders(); appendersEnum
                    .hasMoreElements();)
            {
                // Assumes every appender extends AppenderSkeleton. Any other appender type throws
                // ClassCastException here.
                thisAppender = (AppenderSkeleton) appendersEnum.nextElement();

                buffer.append("Appender: ");

                buffer.append(thisAppender.getName());

                buffer.append(", threshold: ");

                if (thisAppender.getThreshold() != null)
                {
                    buffer.append(thisAppender.getThreshold().toString());
                }
                else
                {
                    // the category level is null when it is inherited
                    buffer.append(String.valueOf(mainPriority));
                }

                buffer.append(lineSeparator);
            }
        }

        // Logged at debug level, so it appears only when the default category has debug enabled.
        debug("Log4J state:", buffer.toString(), DEFAULT_CATEGORY);
    }

    public static void warn(Throwable aThrowable)
    {
        warn(getThrowableMessage(aThrowable), aThrowable);
    }

    public static void warn(String aMessage, Throwable aThrowable)
    {
        warn(aMessage, aThrowable, DEFAULT_CATEGORY);
    }

    public static boolean hasInfoPriority()
    {
        return hasInfoPriority(DEFAULT_CATEGORY);
    }

    public static boolean hasWarnPriority()
    {
        return hasWarnPriority(DEFAULT_CATEGORY);
    }

    public static boolean hasFatalPriority()
    {
        return hasFatalPriority(DEFAULT_CATEGORY);
    }

    public static boolean hasDebugPriority()
    {
        return hasDebugPriority(DEFAULT_CATEGORY);
    }

    public static void assert0(boolean aCondition, String aMessage)
    {
        assert0(aCondition, aMessage, DEFAULT_CATEGORY);
    }

    public static void assert0(Object anInstance, String aMessage)
    {
        assert0(anInstance != null, aMessage);
    }

    public static void assertStr(String aString, String aMessage)
    {
        assert0(isValidStr(aString), aMessage);
    }

    public static void fatal(String aMessage)
    {
        fatal(aMessage, DEFAULT_CATEGORY);
    }

    /**
     * Prints to debugger a log entry having first "aTitle" on its first line,
     * then <code>Debug.lineSeparator</code> followed by second "aContent"
     * -one the next line
     *@param aTitle a title for the entry
     *@param aContent entry content
     */
    public static void fatal(String aTitle, String aContent, String aCategory)
    {
        fatal(aTitle + lineSeparator + aContent, aCategory);
    }

    public static void fatal(Throwable aThrowable)
    {
        fatal(getThrowableMessage(aThrowable), aThrowable);
    }

    public static void fatal(String aMessage, Throwable aThrowable)
    {
        fatal(aMessage, aThrowable, DEFAULT_CATEGORY);
    }

    public static void warn(String aMessage)
    {
        warn(aMessage, DEFAULT_CATEGORY);
    }

    /**
     * Prints to debugger a log entry having first "aTitle" on its first line,
     * then <code>Debug.lineSeparator</code> followed by second "aContent"
     * -one the next line
     *@param aTitle a title for the entry
     *@param aContent entry content
     */
    public static void warn(String aTitle, String aContent, String aCategory)
    {
        warn(aTitle + lineSeparator + aContent, aCategory);
    }

    public static void info(Throwable aThrowable)
    {
        info(getThrowableMessage(aThrowable), aThrowable);
    }

    public static void info(String aMessage, Throwable aThrowable)
    {
        info(aMessage, aThrowable, DEFAULT_CATEGORY);
    }

    public static void debug(String aMessage)
    {
        // Unlike the throwable variants, plain messages are never filtered.
        createLog(DEFAULT_CATEGORY).debug(aMessage);
    }


    public static void debug(String message, String category){
        createLog(category).debug(message);
    }

    public static void debug(Throwable aThrowable)
    {
        debug(getThrowableMessage(aThrowable), aThrowable);
    }

     public static void debug(String aMessage, Throwable aThrowable)
    {
        debug(aMessage, aThrowable, DEFAULT_CATEGORY);
    }

    public static void info(String aMessage)
    {
        info(aMessage, DEFAULT_CATEGORY);
    }

    public static org.apache.log4j.Logger createLog(String category)
    {
        // A null or empty category maps to the default category.
        if (category == null || category.length() == 0)
        {
            category = DEFAULT_CATEGORY;
        }
        // log4j returns the same logger instance for a given name, so repeated calls share one
        // configuration.
        return org.apache.log4j.Logger.getLogger(category);
    }
}
