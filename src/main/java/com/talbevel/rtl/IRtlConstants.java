package com.talbevel.rtl;

/**
 * IRtlConstants - all the constants used by the RTL library.
 */

public interface IRtlConstants
{
	/**
	 * Logging category names for the messaging, event service and ims areas.
	 */
	public  static final String LOG_CATEGORY_MESSAGING             = "messaging";
	public  static final String LOG_CATEGORY_EVENT_SERVICE         = "eventService";
	public  static final String LOG_CATEGORY_IMS                   = "ims";

	/** Constant defining the system line seperator. */
	public static final String SYSTEM_LINE_SEPERATOR = "line.separator";

    /** Constant for an empty string. */
    public static final String EMPTY_STRING = "";

    /** Constant for white space. */
    public static final String SPACE = " ";

	/** Constant to represent the number of milliseconds in a second. */
	public static final int SEC_PER_MS = 1000;

	/** Constant to represent the forward slash */
	public static final String FORWARD_SLASH = "/";

	/**
	 * The Java escape makes this a single backslash character.
	 */
	public static final String BACKWARD_SLASH = "\\";

	/** Constant to represent protocol source in file URL. */
	public static final String PROTOCOL_MARK =":/";

	public static final String LOGGING_CONFIG_FILE = "rtl.util.Logging.config";
	public static final String LOGGING_OVERRIDE_FILE = "rtl.util.Logging.override";

	// Default name of the schedule configuration file.
	public static final String SCHEDULED_CONFIG_FILE = "rtl.util.Time.config";
	/**
	 * This is the key of the FileUtil buffer size setting; the size is read under this key and is
	 * not the key itself.
	 */
	public static final String UTIL_FILEUTIL_BUFSIZE = "rtl.util.FileUtil.bufSize";

	public static final String UTIL_XSL_PROCESSOR_IMPL = "rtl.util.IXSLProcessor.impl";
	public static final String UTIL_XSL_CACHE = "rtl.util.xsl.cache";

	public static final String RTL_SCRIPT_UTIL_CONFIG = "rtl.util.ScriptUtil.config";

	public static final String MIME_CONFIG_FILE = "rtl.util.mime.config";
	public static final String ICON_MAP_CONFIG_FILE = "rtl.util.iconMap.config";

	public static final String PATTERNS_CONFIG_FILE = "rtl.patterns.config";

	/**  Constant indicating the value of the ENABLED property */
	public static final String ENABLED = "enabled";

	/**
	 * TRUE and FALSE are string forms, for comparing property text with equals rather than parsing
	 * a boolean.
	 */
	public static final String TRUE = "true";

	public static final String FALSE = "false";

	/** Constant indicating the value of the NAME property. */
	public static final String NAME = "name";

	/** Constant indicating the value of the CLASS property. */
	public static final String CLASS = "class";

	/** Constant indicating the value of the TYPE property. */
	public static final String TYPE = "type";

	/** Constant indicating the value of INTERVAL property. */
	public static final String INTERVAL = "interval";

	/** Constant indicating the value of the START_TIME property. */
	public static final String START_TIME = "startTime";

	/** Constant indicating the value of the property representing File entries. */
	public static final String FILE = "file";

	/** Tag defining a config element. */
	public static final String TAG_CONFIG = "CONFIG";

	/** Tag defining a SCRIPTS element. */
	public static final String TAG_SCRIPTS = "SCRIPTS";

	/** Tag defining a SCRIPT element. */
	public static final String TAG_SCRIPT = "SCRIPT";

	  /** Constants for Logging (must be in string form) */
	  public final static String LOG4J_FILE_SIZE             = "log4j.file.size";
	  /**
	   * These are the append, pattern and backup settings followed by JMS settings: connection
	   * factory, topic or queue, client id and timer delay.
	   */
	  public final static String LOG4J_APPEND_FILE           = "log4j.append.file";
	  public final static String LOG4J_MESSAGE_PATTERN       = "log4j.message.pattern";
	  public final static String LOG4J_BACKUP_INDEX          = "log4j.backup.index";
	  public final static String LOG4J_JMS_FACTORY           = "log4j.jms.factory";
	  public final static String LOG4J_JMS_TOPIC             = "log4j.jms.topic";
	  public final static String LOG4J_JMS_QUEUE             = "log4j.jms.queue";
	  public final static String LOG4J_JMS_CLIENT_ID         = "log4j.jms.clientId";
	  public final static String LOG4J_JMS_TIMER_DELAY       = "log4j.jms.timerDelay";

	  public final static String LOG4J_IMMEDIATE_FLUSH       = "log4j.immediate.flush";


}
