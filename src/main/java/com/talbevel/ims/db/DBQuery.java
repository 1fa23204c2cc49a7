package com.talbevel.ims.db;

/**
  * DBQuery represents a pending database Query for sending to the database server.
  *
  * <p>
  *	The developer should use the admin methods to construct the queries.  If no SQL
  *	verb is given, SELECT is used.
  *</p>
  *
  * <p>	
  * Queries are assembled in the following order.
  *
  * <ul>
  *	<li>SQL (or SELECT)</li>
  *	<li>WHAT</li>
  *	<li>TABLENAME</li>
  *	<li>WHERE</li>
  *	<li>GROUP</li>
  *	<li>HAVING</li>
  *	<li>ORDER</li>
  * </ul>
  *</p>
  *
  *<p>
  * Note: All values must conform to the database's query format.
  *</p>
  *@see DBConn
  */



public class DBQuery {
	
	/**
	 * Part selectors for addQueryData; each value picks which clause slot the data fills.
	 */
	public final int TABLENAME	= 1;
	public final int WHERE		= 2;
	public final int SQL		= 3;
	public final int WHAT		= 4;
	public final int ORDER		= 5;
	public final int GROUP		= 6;
	public final int HAVING		= 7;

	/**
	 * Each slot holds its clause keyword and a trailing blank; null means the clause is left out.
	 */
	String groupby			= null;
	String having			= null;
	String orderby			= null;
	StringBuffer query		= null;
	String sql				= null;
	String table			= null;
	String what				= null;
	String where			= null;
	
	static String sblank = " ";
	static String sfrom = "FROM ";
	static String sgroupby = "GROUP BY ";
	static String shaving = "HAVING ";
	static String sorderby = "ORDER BY ";
	static String swhere = "WHERE ";
	

	/**
	  * returns this query in its native, datastore representation.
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
		// The text is rebuilt on every call, so parts added later are included on the next call.
		query = new StringBuffer();
		
		// An SQL part replaces the default SELECT, and no other keyword is added for it.
		if(sql != null) {
			query.append(sql);
		} else {
			query.append("SELECT ");
		}
		
		if(what != null) {
			query.append(what);
		}
		
		if(table != null) {
			query.append(table);
		}
		
		if(where != null) {
			query.append(where);
		}
		
		
		if(groupby != null) {
			query.append(groupby);
		}
		
		if(having != null) {
			query.append(having);
		}
		
		if(orderby != null) {
			query.append(orderby);
		}
		// Every part ends in a blank, so trim drops only the last one. Example: WHAT "a, b",
		// TABLENAME "t", WHERE "x=1" gives "SELECT a, b FROM t WHERE x=1".
		return query.toString().trim();	
	}
	



	/**
	  * inserts data into a query.
	  * <p>
	  * The contents of this query have <strong>not</strong> been vetted so the 
	  * developer must ensure that they are appropriate for this datastore.
	  * </p>
	  * 
	  *	@param tbl must be one of the part integers defined above; it determines
	  *			where the data is placed in the query
	  *	@param data is the data queried.  The syntax of this string should follow
	  *		the appropriate SQL string.	
	  */
	public void addQueryData(int tbl,String data) {
		
		// Setting a part again replaces its earlier value; an unknown selector is ignored.
		switch(tbl) {
			case TABLENAME:
				table = new String(sfrom+ data + sblank);
				break;
			case WHERE:
				where = new String(swhere + data + sblank);
				break;
			case SQL:
				sql = new String( data + sblank);
				break;
			case WHAT:
				what = new String(data + sblank);
				break;
			case ORDER:
				orderby = new String(sorderby+data + sblank);
				break;
			case GROUP:
				groupby = new String(sgroupby+data + sblank);
				break;
			case HAVING:
				having = new String(shaving+data + sblank);
				break;
		}
		
	}
}
