/*
 * Tab handler that adds only a serialization version ID to TabHandlerBase's inherited behavior.
 */
package com.talbevel.ims.tabhandlers;

public class JSPTabHandler extends TabHandlerBase
{
	private static final long serialVersionUID = 140540725390373623L;	

}
