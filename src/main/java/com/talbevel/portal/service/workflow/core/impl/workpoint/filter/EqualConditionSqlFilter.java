package com.talbevel.portal.service.workflow.core.impl.workpoint.filter;

/**
 *
 * This class represents a filter conditional expression with an equality operation.
 *
 */
public class EqualConditionSqlFilter extends BaseSqlFilter
{
  /**
   * Constructor for the equal conditional expression which uses the field name along with a constant value
   *
   * @param field
   *           the name of the field for which the equal filter is retrieved
   * @param value
   *           the constant value used with the field name in the filter expression
   */
  public EqualConditionSqlFilter(String field, String value)
  {
    StringBuffer buffer = new StringBuffer();
    // single quotes are doubled so the value stays inside the SQL string literal
    buffer.append(field).append(" = '").append(value == null ? null : value.replace("'", "''")).append("'");
    m_sql = buffer.toString();
  }

  /**
   * Constructor for the equal conditional expression which uses the field name along with a constant value
   *
   * @param field
   *           the name of the field for which the equal filter is retrieved
   * @param value
   *           the constant integer value used with the field name in the filter expression
   */
  public EqualConditionSqlFilter(String field, int value)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(field).append(" = ").append(value);
    m_sql = buffer.toString();
  }
}
