/*
 * Tab handler declaring no members of its own; all behavior comes from TabHandlerBase.
 */
package com.talbevel.ims.tabhandlers;

public class JobViewTabHandler extends TabHandlerBase
{
}
