/*
 * Checked exception JavaScriptUtil throws when template delimiters are misplaced.
 */
package com.talbevel.ims.util;

public class JavaScriptTemplateException extends Exception
{
	public JavaScriptTemplateException(String message)
	{
		super(message);
	}
}
