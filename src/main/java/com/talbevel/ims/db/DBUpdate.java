package com.talbevel.ims.db;

/** 
  * DBUpdate represents a pending change request to the datastore.
  * <p> This class constructs an insert statement from a table name,
  *	a column list and a value list.
  * </p>
  *
  *<p>
  * 	Example
  * </p>
  * <blockquote><pre>
  * DBUpdate update=new DBUpdate(DBUpdate.INSERT);<br/>
  * update.addUpdateData(DBUpdate.TABLENAME,"SomeTableName");<br/>
  * update.addUpdateData(DBUpdate.COLUMNS,"SomeColumns");<br/>
  * update.addUpdateData(DBUpdate.VALUES,"SomeValues");<br/>
  * </pre></blockquote>
  *
  *@see DBConn
  *@see DBQuery
*/


public class DBUpdate {
	
	public static final int INSERT		= 10;
	public static final int UPDATE		= 20;

	public final static int TABLENAME 	= 1;
	public final static int COLUMNS 	= 2;
	public final static int VALUES 		= 3;
	
	/**
	 * The default is INSERT.
	 */
	int m_updateType = INSERT;
	
	String m_table = null;
	String m_columns = null;
	String m_values = null;
	
	StringBuffer m_stmnt = null;

	static String sinsert  = "INSERT INTO  ";
	static String sliststart  = " ( ";
	static String slistend  = " ) ";
	static String svalues  = " VALUES  ";
	
	
	public DBUpdate(int updateType) {
		m_updateType = updateType;
	}
	
	/**
	  * returns this update in its native, datastore representation.
	  *	<p>
	  *	This method should <strong>only</strong> be used by a IConnection 
	  *	implementation.  
	  *	</p>
	  * <p>
	  * To maintain a layer of abstraction, applications should <strong>not</strong> 
	  * depend on or rely on this representation!
	  *	</p>
	  *
	  */
	public Object getNative() {
		
		// The statement is rebuilt on every call, in the order table, columns, values.
		m_stmnt = new StringBuffer();
		
		if(m_table != null) {
			m_stmnt.append(m_table);
		}
		if(m_columns != null) {
			m_stmnt.append(m_columns);
		}
		
		if(m_values != null) {
			m_stmnt.append(m_values);
		}
		
		// Example: TABLENAME "t", COLUMNS "a, b", VALUES "1, 2" gives "INSERT INTO  t ( a, b )
		// VALUES   ( 1, 2 )".
		return m_stmnt.toString().trim();
	}


	/**
	  * inserts data into an update statement.
	  * <p>
	  * The contents of this statement have <strong>not</strong> been vetted so the 
	  * developer must ensure that they are appropriate for this datastore.
	  * </p>
	  *	@param tbl must be one of the part integers defined above; it determines
	  *			the location to add these values
	  * 
	  *	@param data is the data to add.  The syntax of this string should follow
	  *		the appropriate SQL string.	
	  */	
	public void addUpdateData(int tbl, String data) {
		
		// Setting a part again replaces it; unknown selectors are ignored.
		switch(tbl) {
			case TABLENAME:
				m_table = new String(sinsert+ data);
				break;
			case COLUMNS:
				m_columns = new String(sliststart+ data + slistend);
				break;
			case VALUES:
				// The value list gets the VALUES keyword and its own brackets, so data holds only
				// the bare items.
				m_values = new String(svalues + sliststart+ data + slistend);
				break;
		}
		
	}
}
