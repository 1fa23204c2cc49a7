package com.talbevel.ims.exception;

/**
 * TabDataNotFoundException is thrown if the value parameter asked for
 * cannot be found in a tag.
 * Callers may wish to catch this exception since it may be an non error situation,
 * depending upon what is expected for handling.
 */
public class TabDataNotFoundException extends IMSException {
	
	protected String _tagName;
	protected String _paramName;
	
	/**
	 * Constructs a new instance of this error based on the name of the tab
	 * from which the TaskData was extracted.
	 */
	public TabDataNotFoundException(String tagName, String paramName) {
		_tagName = tagName;
		_paramName = paramName;
		// Only the tag name goes into the text. The parameter name is kept for
		// getMissingParameterName, and this shares id "2039" with TabNotFoundException.
		Object[] params = { _tagName };
		super.addUserMessage("2039", params);
	}
	
	/**
	 * Returns the name of the tag for which there was not encoded data.
	 */
	public String getTagName() {
		return _tagName;
	}
	
	/**
	 * Returns the name of the missing parameter.
	 */
	
	public String getMissingParameterName(){
		// Returns the paramName given to the constructor, possibly null.
		return _paramName;
	}
	
	/**
	 * Returns the string to be used for displaying to the user the error
	 * that occured.
	 */
	public String getMessage() {
		return super.getMessage();
	}
	
	public String toString() {
		return "TabDataNotFoundException: " + getMessage();
	}
}
