/*
 * Holds a query result as a Vector of rows, or a flag saying the result was too big. Rows exist
 * only when the object is built from a Vector, which is first passed through
 * SortMethods.sortVector. The other constructors and setTooBig leave rows null.
 */
package com.talbevel.ims.task;

import com.talbevel.ims.ResultSet;
import com.talbevel.ims.util.SortMethods;

import java.io.Serializable;
import java.util.Vector;

public class ResultSetImpl implements ResultSet, Serializable  {
    private static final long serialVersionUID = 5092383149041924836L;

    protected boolean resultTooBig;
    protected Vector  rows;

    public ResultSetImpl() {
        resultTooBig = false;
        rows = null;        
    }

    public ResultSetImpl(boolean isTooBig) {
        resultTooBig = isTooBig;
        rows = null;        
    }

    public ResultSetImpl(Vector result) {
        resultTooBig = false;
        rows = SortMethods.sortVector(result);        
    }

	/**
	*  returns a simple String representation
	**/
	public String toString()  {

		StringBuffer stb = new StringBuffer();
		if(resultTooBig) {
			stb.append("ResultSet is too big");
		} else {
			// Null rows count as size 0, so a result built with the no-argument constructor prints
			// as "ResultSet size[0]".
			stb.append("ResultSet size[").append(rows == null ? 0 : rows.size()).append("]");
		}

		return stb.toString();
	}


    public boolean isTooBig() {
        return resultTooBig;
    }

    /**
     * Drops any rows already held, so getRows returns null once the result is flagged too big.
     */
    public void setTooBig() {
        resultTooBig = true;
        rows = null;
    }

    public Vector getRows() {
        return rows;
    }

}
