package com.talbevel.ims.tews6;

/**
 *
 * class SchemaHandlerAction
 *
 * an action supported by a tab handler
 *
 */

public class SchemaHandlerAction extends SchemaAttribute
{
	public SchemaHandlerAction(String name) {
		// TYPE_STRING here resolves to SchemaAttribute's "xs:string", not SchemaAction's
		// "xs:boolean".
		super(name, name, TYPE_STRING);
	}
}
