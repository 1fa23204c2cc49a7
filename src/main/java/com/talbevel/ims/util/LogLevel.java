package com.talbevel.ims.util;

/**
 * Loglevel enumeration
 */
public final class LogLevel  implements Comparable
{	
	/** All task tracking categories are children of "tasktrack".
     */
    public static final String TASK_CATEGORY = "tasktrack";

    /** The task tracking category to hold TMT Monitoring Framework (TMF) task details */ 
    public static final String TMT_CATEGORY = "tasktrack.tmt";

    /** The task tracking category to hold TMT Monitoring Framework Validation (TMF_VALIDATION) task validation details */ 
    public static final String TMT_VALIDATION_CATEGORY = "tasktrack.tmt.validation";
    
    /** The task tracking category to hold Custom task details */ 
    public static final String CUSTOM_CATEGORY = "tasktrack.custom";

    /** Notification/Event logging handler **/
    public static final String EVENTS = "events";
    
    /** Business Events to be logged for JMS producers **/
    public static final String ANALYTICS = "analytics";
	/**
	 * Ordinals are distinct powers of two: DEBUG 1, INFO 2, WARNING 4, ERROR 8. So compareTo
	 * orders by severity.
	 */
	public static final LogLevel LOG_LEVEL_ERROR = new LogLevel(1 << 3, "ERROR");
	public static final LogLevel LOG_LEVEL_WARNING = new LogLevel(1 << 2, "WARNING");
	public static final LogLevel LOG_LEVEL_INFO = new LogLevel(1 << 1, "INFO");
	public static final LogLevel LOG_LEVEL_DEBUG = new LogLevel(1, "DEBUG");
	
	private int ordinal;
	private String name;
	
	/**
	 * Private, so the four constants above are the only instances.
	 */
	private LogLevel(int ordinal, String name)
	{
		super();
		this.ordinal = ordinal;
		this.name = name;
	}
	
	public int getOrdinal() 
	{
		return ordinal;
	}

	public String getName() 
	{
		return name;
	}
	
	public String toString()
	{
		return this.name;
	}
	
	/**
	 * Compares by ordinal only. Any argument that is not a LogLevel throws ClassCastException from
	 * the cast.
	 */
	public int compareTo(Object obj) throws ClassCastException 
	{
		LogLevel other = (LogLevel)obj;
		
		if( this.getOrdinal() < other.getOrdinal() )
		{
			return -1;
		}
		if( this.getOrdinal() == other.getOrdinal() )
		{
			return 0;
		}
		return 1;
	}
	
	@Override
    public int hashCode()
    {
    	final int prime = 31;
    	int result = 1;
    	
    	result = prime * result + ((name == null ) ? 0 : name.hashCode());
    	result = prime * result + ordinal;
    	
    	return result;
    }
	
	/**
	 * Equality needs both ordinal and name to match, the same two fields hashCode uses.
	 */
	@Override
    public boolean equals(Object obj)
    {
		if ( !(obj instanceof LogLevel) )
			return false;
		
		LogLevel other = (LogLevel)obj;
		
		return (this.getOrdinal() == other.getOrdinal() && this.getName().equals(other.getName()));
    }
}
