/*
 * A final class with no members, holding neither state nor behaviour.
 */
package com.talbevel.portal.service.workflow.core.impl;

public final class WorkflowEventUtil
{
}
