/*
 * Activity definition type; adds nothing beyond identity and data-field access.
 */
package com.talbevel.portal.service.workflow.core;

public interface IProcessActivity extends IWFObject, IDataAccessor {

}
