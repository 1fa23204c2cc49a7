package com.talbevel.portal.service.workflow.core.impl.workpoint.filter;

/**
 *
 * This class represents a filter conditional expression which matches fields with a null value.
 *
 */
public class NullConditionSqlFilter extends BaseSqlFilter
{
  /**
   * Constructor for the null conditional expression
   *
   * @param field
   *           the name of the field to which null filter is applied
   */
  public NullConditionSqlFilter(String field)
  {
    m_sql = field.concat(" IS NULL");
  }
}
