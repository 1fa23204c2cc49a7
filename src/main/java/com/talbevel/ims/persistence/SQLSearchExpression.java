package com.talbevel.ims.persistence;

import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.DatabaseVendor;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.SQLStatement;

public class SQLSearchExpression
{

	private SearchExpression _searchexpression = null;
    private static final String TO_CHAR = "TO_CHAR";

	/**
	* Constructor for SQLSearchExpression
	* @param SearchExpression searchExpression - the search expression that defines
	* this part of the where clause.
	*/
	public SQLSearchExpression(SearchExpression searchExpression)
	{
		_searchexpression = searchExpression;
	}

	/**
	* String representation of this SQL where clause expression
	* @return String a String representation of this SQL where clause expression
	*/
	public String toString()
	{
		final StringBuffer buffer = new StringBuffer(1024);
      boolean useSingleQuote = shouldUseSingleQuote();
      String filter = useSingleQuote ? escapeQuotes(_searchexpression.getSearchFilter()) : _searchexpression.getSearchFilter();

		buffer.append(DBDAOFactory.SQL_OPENPAREN_CHAR);
		buffer.append(_searchexpression.getAttribute());
		buffer.append(" ");

		if (_searchexpression.getOperator().equals(OperatorType.CONTAINS))
		{
			buffer.append(DBDAOFactory.SQL_LIKE);
			buffer.append(" ");
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
			buffer.append(DBDAOFactory.SQL_LIKE_WILDCARD_CHAR + filter + DBDAOFactory.SQL_LIKE_WILDCARD_CHAR);
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
		}
		else if (_searchexpression.getOperator().equals(OperatorType.STARTSWITH))
		{
			buffer.append(DBDAOFactory.SQL_LIKE);
			buffer.append(" ");
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
			buffer.append(filter + DBDAOFactory.SQL_LIKE_WILDCARD_CHAR);
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
		}
		else if (_searchexpression.getOperator().equals(OperatorType.ENDSWITH))
		{
			buffer.append(DBDAOFactory.SQL_LIKE);
			buffer.append(" ");
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
			buffer.append(DBDAOFactory.SQL_LIKE_WILDCARD_CHAR + filter);
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
		}
		else if (_searchexpression.getOperator().equals(OperatorType.NOT_EQUAL_TO))
		{
			buffer.append(DBDAOFactory.SQL_NOT_EQUAL);
			buffer.append(" ");
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
			buffer.append(filter);
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
		}
		else
		{
			buffer.append(_searchexpression.getOperator().marshall());
			buffer.append(" ");
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
			buffer.append(filter);
			if (useSingleQuote) buffer.append(DBDAOFactory.SQL_SINGLEQUOTE_CHAR);
		}
		buffer.append(" ");
		buffer.append(DBDAOFactory.SQL_CLOSEPAREN_CHAR);

		return buffer.toString();
	}

   /**
    * Doubles single quotes so the value stays a single SQL string literal.
    */
   private static String escapeQuotes(String value)
   {
      return (value == null) ? null : value.replace("'", "''");
   }

   /**
   * Don't use single quotes around the filter if the attribute is in the timeList
   * and the value is ?,
   * or if the attribute is nesting_type
   *
    */
   private boolean shouldUseSingleQuote()
   {
      boolean shouldUse = true;
      if ((DBDAOFactory.timeList.contains(_searchexpression.getAttribute())) &&
          (_searchexpression.getSearchFilter().equals("?")))
      {
         shouldUse = false;
      }
      else if (("nesting_type".equals(_searchexpression.getAttribute())))
         shouldUse = false;
      else if (PersistenceProvider.isDerby() && "state".equals(_searchexpression.getAttribute()))
         shouldUse = false; // Derby compares no integer column with a quoted text

      return shouldUse;
   }

   /**
    * Embeds an attribute in a TO_CHAR() call.
    * For databases other than Oracle, just returns the attribute.
    */
   private String formatToChar(String attribute)
   {
      if(PersistenceProvider.isOracle())
         return TO_CHAR + DBDAOFactory.SQL_OPENPAREN_CHAR + attribute + DBDAOFactory.SQL_CLOSEPAREN_CHAR;
      else
         return attribute;
   }

    protected String formatLIKE(String attribute)
    {
        String upperAttr;
        final DatabaseVendor databaseVendor = PersistenceProvider.getDatabaseVendor();
        {
            upperAttr = "{ fn LCASE(" + formatToChar(attribute) + ") } LIKE ? " + SQLStatement.getLikeSuffix(databaseVendor);
        }
        return(upperAttr);

    }
}
