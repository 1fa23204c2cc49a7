package com.talbevel.portal.service.workflow.core.impl.workpoint.filter;

import com.talbevel.portal.service.workflow.core.IFilter;
import com.talbevel.portal.service.workflow.core.WorkflowException;

/**
 * 
 * SQL implementation of the IFilter interface.
 *
 */
public class BaseSqlFilter implements IFilter
{
  /**
   * The SQL statement holding the filter conditions of the current object.
   */
  protected String m_sql = null;
  
  /**
   * Leaves m_sql null; subclasses set it in their own constructors.
   */
  public BaseSqlFilter()
  {
  }
  
  public BaseSqlFilter(String sql)
  {
    m_sql = sql;
  }
  
  public String toString()
  {
    return m_sql;
  }

  /**
   * Extends the current filter object with an "AND" conditional expression.
   * 
   * @param filter
   *           the filter for adding the current filter expression to an "AND" conditional expression
   * @return the filter containing the "and" expression
   * @throws WorkflowException
   */
  public IFilter and(IFilter filter) throws WorkflowException
  {
    // A null operand adds no condition, so this filter is returned as is.
    if (filter == null)
    {
        return this;
    }
    // Only SQL filters can be combined, because their text is concatenated.
    if (!(filter instanceof BaseSqlFilter))
    {
        throw new WorkflowException("Invalid filter type: " + filter.getClass());
    }
    return new BaseSqlFilter(applyCondition(m_sql, ((BaseSqlFilter)filter).m_sql, " AND "));
  }

  /**
   * Extends the current filter object with an "OR" conditional expression.
   * 
   * @param filter
   *           the filter for adding the current filter expression to an "OR" conditional expression
   * @return the filter containing the "or" expression
   * @throws WorkflowException
   */
  public IFilter or(IFilter filter) throws WorkflowException
  {
    if (filter == null)
    {
        return this;
    }
    if (!(filter instanceof BaseSqlFilter))
    {
        throw new WorkflowException("Invalid filter type: " + filter.getClass());
    }
    return new BaseSqlFilter(applyCondition(m_sql, ((BaseSqlFilter)filter).m_sql, " OR "));
  }
  
  /**
   * Extends the current filter object with a "NOT" conditional expression.
   * 
   * @return the filter containing the "not" expression
   * @throws WorkflowException
   */
   
  public IFilter not() throws WorkflowException
  {
      // The parentheses keep NOT applied to the whole expression, e.g. "NOT (A = 1 OR B = 2)".
      return new BaseSqlFilter("NOT (" + m_sql + ")");
  }
  
  /**
   * Both sides are wrapped so operator precedence survives nesting, e.g. "A = 1" and "B IS NULL"
   * give "(A = 1) AND (B IS NULL)".
   */
  protected static String applyCondition(String sql1, String sql2, String condition)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("(").append(sql1).append(")");
    buffer.append(condition);
    buffer.append("(").append(sql2).append(")");
    return buffer.toString();    
  }
}
