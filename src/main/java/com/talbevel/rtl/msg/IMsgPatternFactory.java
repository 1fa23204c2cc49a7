/*
 * Builds an IMsgPattern from one string of pattern properties.
 */
package com.talbevel.rtl.msg;

public interface IMsgPatternFactory
{

	public IMsgPattern getPattern(String patternProperties);
}
