package com.talbevel.ims.db;

import com.talbevel.ims.util.I18N;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
  * DBResult represents the results from a query to a database.
  *
  *<p>
  *More specifically, DBResult returns a wrapper class for
  *		JDBC results that returns all values as e.g. String objects.
  *
  */

public class DBResult {

	public static final int VAL_INT = 1;
	public static final int VAL_LONG = 2;
	public static final int VAL_DOUBLE = 3;
	public static final int VAL_LPSTR = 4;
	public static final int VAL_DATE = 5;
	public static final int VAL_BLOB = 6;
	public static final int VAL_UNKNOWN = 7;
	/**
	 * Stays -1 until getRowCount has counted the rows once.
	 */
	int 	rowCount = -1;
	ResultSet rs = null;
	ResultSetMetaData rsmd = null;
	Statement stmt = null;
	Connection conn = null;
	int 	colcount=0;
	boolean	valid =  true;
	private boolean m_bHasData = false;
	private String qry = null;	
	private String m_lastErrorStr;
	
	/**
	  *DBResult constructor; creates a result without a ResultSet for the given query
	  *
	  * @param data is the query string.
	  */
	
	public DBResult( java.lang.String data) {
		rs = null;
		rsmd = null;
		stmt = null;
		conn = null;
		qry = data;
	}
	
	/**
	  *DBResult constructor; wraps a dbnative ResultSet and moves to its first row
	  *
	  * @param resultSet is a dbnative ResultSet object.
	  * @param data is the query string.
	  */

	public DBResult( Connection connection, Statement statement, ResultSet resultSet, java.lang.String data) {
		// The connection is only kept; release never closes it.
		rs = resultSet;
		stmt = statement;
		conn = connection;
		qry = data;
		try {
			if(rs != null) {
				rsmd = rs.getMetaData();
				if(rsmd != null) {
					colcount = rsmd.getColumnCount();
				}
			}
			else
				rsmd = null;
		}
		catch(Exception e) {
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingMetaData", qry, e.getMessage()));
		}
		try
		{
			// This moves the cursor onto the first row, so callers read row 1 before their first
			// nextRow. A null ResultSet makes this throw, and the result is marked invalid.
			m_bHasData = rs.next();
		}
		catch(SQLException e)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingMetaData", qry, e.getMessage()));
			valid = false;
		}
		catch(Exception ee)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingMetaData", qry, ee.getMessage()));
			valid = false;
		}
	}

	/**
	  *returns the native ResultSet object
	  */
	public ResultSet getResultSet() {
		return rs;
	}
	
	/**
	  *Returns a boolean indication if their were any
	  * errors performed on the database object
	  */
	public boolean isNoError()
	{
		boolean retVal = false;
		if(getLastError() == null)
			retVal = true;
		return retVal;
	}

	
	/**
	  * returns the CURRENT row.
	  */
	public int getCurrentRow()
	{
		// Every public call clears the error first, so getLastError reports only the most recent
		// call.
		clearLastError();
		int nRow = 0;
		try
		{
			// JDBC returns 0 when there is no current row, such as before the first row or after
			// the last.
			nRow = rs.getRow();
		}
		catch(java.sql.SQLException se)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingCurrentRow", qry, se.getMessage()));
		}
		catch(Exception e)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingCurrentRow", qry, e.getMessage()));
		}
		return nRow;
	}
	
	/**
	  * returns the number of rows in this ResultSet.
	  * This function is not efficient, as it scrolls to the last row and back.
	  */
	
	public int getRowCount() {
		
		clearLastError();
		if(rowCount == -1) {
			int nCurrentRow = getCurrentRow();
			// With no current row the count is not taken and -1 is returned; the position could
			// not be restored afterwards.
			if(nCurrentRow != 0) 
			{
				try {
					// last() needs a scrollable ResultSet; a forward-only one throws, and rowCount
					// stays -1.
					if(rs.last()) {
						rowCount = rs.getRow();
						// Puts the cursor back where it was, so the count does not disturb
						// iteration.
						moveTo(nCurrentRow);
					}
				}
				catch(SQLException e)
				{
					setLastError(I18N.lookup("Db.QueryResult.ErrorGettingCurrentRow", qry, e.getMessage()));
				}
				catch(Exception e) {
				}
			}
		}
		return rowCount;
	}
	
	/**
	  * returns the value type of the column based on the native sql datatype
	  * 
	  */	
	public static int getValType(int col_type)
	{
		int result;
		switch (col_type)
		{
			case Types.BIT:
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				result = VAL_INT;
				break;
			case Types.BIGINT:
				result = VAL_LONG;
				break;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				result = VAL_BLOB;
				break;
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				result = VAL_LPSTR;
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				result = VAL_DOUBLE;
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				result = VAL_DATE;
				break;
			default:
				result = VAL_UNKNOWN;
		}
		return result;		
	}	
	/**
	  * Checks to see if the resultset is in a valid state.
	  */	
	public boolean isValid() {
                return valid;
	}

	/**
	 * Returns true if result set is not empty else it returns false.
	 * @return true if result set is not empty else it returns false.
	 */
	public final boolean hasData()
	{
		return m_bHasData;
	}
	
	/**
	  * returns the index of the named column, or -1 if it cannot be found
	  */	
	int getColNum(String name)
	{
		try
		{
			// JDBC columns start at 1; -1 signals an unknown name, and later calls with it fail
			// and record an error.
			return rs.findColumn(name);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	  * Releases the result set and statement of this object
	  */	
	public void release()
	{
		// The ResultSet is closed before its Statement. If both closes fail, only the statement
		// error remains.
		clearLastError();
		if(rs != null)
		{
			try
			{
				rs.close();
			}
			catch(SQLException sqle)
			{
				setLastError(I18N.lookup("Db.QueryResult.ErrorClosingResultSet", qry, sqle.getMessage()));
			}
			catch(Exception e)
			{
			}
		}
		if(stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch(SQLException sqle)
			{
				setLastError(I18N.lookup("Db.QueryResult.ErrorClosingStatement", qry, sqle.getMessage()));
			}
			catch(Exception e)
			{
			}
		}
		rs = null;
		rsmd = null;
		stmt = null;
		conn = null;
	}
	
	/**
	  * returns the number of columns in this result set
	  */	
	public int getNumCols()
	{
		return colcount;
	}

	/**
	  * returns the column type in this result set
	  * 
	  *	@param name is the column name from which the column is queried.
	  */	

	public int getColType(String name)
	{
		return getColType(getColNum(name));
	}
	
	public int getColType( int i)
	{
		clearLastError();
		int colType = VAL_UNKNOWN;
		try
		{
			colType = getValType(rsmd.getColumnType(i));
		}
		catch(SQLException sqle)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingColType", qry, sqle.getMessage()));
		}
		catch(Exception e)
		{
		}
		return colType;
	}


	/**
	  * returns the column name in this result set
	  * 
	  *	@param i the index of the requested column.
	  */	
	public String getColName( int i )
	{
		clearLastError();
		String name = null;
		try {
			name = rsmd.getColumnName(i);
		}
		catch(SQLException sqle) {
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingColName", qry, sqle.getMessage()));
			
			
		}
		catch(Exception e) {
		}
		return name;
	}


	/**
	  * returns a string constructed of the colum value
	  * 
	  *	@param name contains the name of the column
	  */	
	public String getColumnValueString(String name)
	{
		return getColumnValueString(getColNum(name));
	}


	/**
	  * returns a string constructed of the colum value
	  * 
	  *	@param col contains the number of the column
	  */	
	
	public String getColumnValueString( int col)
	{
		
		clearLastError();
		String result = null;
		try
		{
			switch (rsmd.getColumnType(col))
			{
				case java.sql.Types.CHAR: 
				
					if ( (result= rs.getString(col)) != null)
					{
						// Values longer than the column's display size are cut to that size.
						if (rsmd.getColumnDisplaySize(col) < result.length())
							result = result.substring(0,rsmd.getColumnDisplaySize(col));
					}
					break;
				case java.sql.Types.DOUBLE:
				case java.sql.Types.FLOAT:
				case java.sql.Types.REAL:
					result =rs.getString(col);
					if(result != null)
					{
						try
						{
							// normalize values in exponent notation
							if ((result.indexOf('e') > 0) || (result.indexOf('E') > 0))
							{
								double value = rs.getDouble(col);
								if (Double.valueOf(result).doubleValue() == value) 
									 result = Double.toString(value);
							}
						}
						catch (Exception e) {}
					}
					break;
				case java.sql.Types.DATE:
					java.sql.Date oDate;
					if ((oDate = rs.getDate(col)) != null)
					{
						result = oDate.toString();
					}
					break;					
				case java.sql.Types.TIME:
					java.sql.Time oTime;
					if ((oTime = rs.getTime(col)) != null)
					{
						result = oTime.toString();
					}
					break;					
				case java.sql.Types.TIMESTAMP:
					java.sql.Timestamp oTimestamp;
					if ((oTimestamp = rs.getTimestamp(col)) != null)
					{
						result = oTimestamp.toString();
						// strip the fractional seconds
						int nIndex;
						// Cuts at the last dot. Example: a timestamp ending "12:30:45.0" ends
						// "12:30:45".
						if((nIndex = result.lastIndexOf('.')) > 0)
						{
							result = result.substring(0, nIndex);
						}
					}
					break;					
				case Types.CLOB:
					Clob clob;
					if ((clob = rs.getClob(col)) != null)
					{
						long lSize = clob.length();
						// Clob positions start at 1; the whole value is read in one call.
						result = clob.getSubString(1L,(int) lSize);
					}
					break;
				default: 
					result = rs.getString(col);
			}
			// wasNull reports on the value just read, so SQL NULL always comes back as null.
			if(rs.wasNull()) result = null;
		}
		catch(SQLException sqle)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingColValueString", Integer.toString(col), sqle.getMessage()));
		}
		catch(Exception e)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingColValueString", Integer.toString(col), e.getMessage()));
		}
		return result;
	}

	/**
	  * returns true if the column value is SQL NULL
	  *
	  *	@param colnum
	  */
	public boolean columnEmpty( int colnum)
	{
		clearLastError();
		boolean b = false;
		try
		{
			// The column must be read first, because wasNull only describes the last value read.
			getColumnValueString(colnum);
			b = rs.wasNull();
		}
		catch(SQLException sqle)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorCheckingColumnEmpty", Integer.toString(colnum), sqle.getMessage()));
		}
		catch(Exception e)
		{
			
		}
		return b;
	}

	/**
	  * returns true if the column value is SQL NULL
	  *
	  *	@param colname
	  */
	public boolean columnEmpty( String colname)
	{
		return columnEmpty(getColNum(colname));
	}

	/**
	  * sets the row pointer to the next row in the ResultSet and returns 0 on success, -1 otherwise
	  *
	  */
	public int nextRow()
	{
		clearLastError();
		int val = -1;
		try
		{
			// Returns 0 on success and -1 both at the end and on error; only an SQLException sets
			// an error.
			if(rs.next()) val = 0;
		}
		catch(java.sql.SQLException sqle)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorGettingNextRow", sqle.getMessage()));
		}
		catch(Exception e)
		{
		}
		return val;
	}

	/**
	  * moves the row pointer to a specified row; on failure the previous row is restored
	  *
	  * 	@param row is the index to the row to which to move.
	  */
	public int moveTo(int row)
	{
		clearLastError();
		// Only positive rows are accepted, so negative offsets from the end are refused.
		if(row <= 0) return -1;
		int val = -1;
		int nCurrentRow = 0;
		try
		{
			nCurrentRow = getCurrentRow();
			if(rs.absolute(row)) {
				val = 0;
				return val;
			}
		}
		catch(java.sql.SQLException sqle)
		{
			setLastError(I18N.lookup("Db.QueryResult.ErrorMovingToRow", Integer.toString(row), sqle.getMessage()));
		}
		catch(Exception e)
		{
			
		}
		try
		{
			// Restores the earlier row after a failed move, but only if there was one; a failed
			// absolute() leaves the cursor outside the rows.
			if(nCurrentRow != 0) rs.absolute(nCurrentRow);
		}
		catch(Exception e)
		{
		}
		return val;
	}
	
	/** 
	  * Clears the last error that was set
	  */
	private void clearLastError()
	{
		m_lastErrorStr = null;
	}

	/** 
	  *	Sets the last error
	  *	@param sError a string 
	  */
	private void setLastError(String sError)
	{
		m_lastErrorStr = sError;		
	}
	
	/**
	  *Returns the last error of this object
	  */
	public String getLastError()
	{
		return m_lastErrorStr;
	}

}
