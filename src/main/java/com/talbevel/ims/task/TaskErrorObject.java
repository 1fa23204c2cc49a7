package com.talbevel.ims.task;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Object which encapsulates various task messages that can occur during
 * task processing
 */
public class TaskErrorObject implements Serializable
{
	
	private static final long serialVersionUID = 1005974609014702493L;
	
	/**
	 * Builds one object per user message of ime, then one per attribute validation message. All
	 * share the same component, step, level and tag. The attribute messages follow Hashtable key
	 * order, which is unspecified.
	 */
	public static final Vector<TaskErrorObject> createTaskErrorObjects (IMSException ime, String component, ProcessStep processStep, ErrorLevel errorLevel, String tagName){

		Vector<TaskErrorObject> errorObjects = new Vector<TaskErrorObject>();
		// Any exception is logged and the objects built so far are returned, so the result may be
		// partial or empty. Exceptions, including one from a null ime, are not passed on.
		try {
			
			for(String message : ime.getUserMessages()){
				TaskErrorObject error = new TaskErrorObject(message, component, processStep, errorLevel, tagName);
				errorObjects.add(error);
			}
			
			Hashtable<String, String> attrValidationMsgTable = ime.getAttributeValidationMessages();
			Enumeration<String> attributeIdValidations = attrValidationMsgTable.keys();
			while(attributeIdValidations.hasMoreElements()){
				String attributeID = attributeIdValidations.nextElement();
				// For example, attribute "email" with message "required" gives "email : required".
				String message = attributeID + " : " + attrValidationMsgTable.get(attributeID);
				TaskErrorObject error = new TaskErrorObject(message, component, processStep, errorLevel, tagName);
				errorObjects.add(error);
			}
			
		} catch (Exception ex) {
			TheContainer.logErrorMessage("Exception caught in IMSException.addUserMessage(Locale, String, Object[]): " + ex.toString());
		}
		
		return errorObjects;
		
	}
	
    /** The String component name corresponding to this Error Message    */
	protected String _componentName;

    /** The int process step corresponding to this Error Message         */    
    protected int    _processStep;

    /** The String Message corresponding to this Error Message */
    protected String _message;    

    /** The int Level corresponding to this Error Message */
    protected int    _errorLevel;

    /** The tag which is used to associate the task error with a tab */
    protected String _tagName;
    
    /** The marker is an identifier for internal usage of a tab, correlation is not required to an actual tab name*/
    protected String _marker = null;
    
    /**
     * Starts empty, and setMessageDetails adds to it rather than replacing it.
     */
    protected Vector _messageDetails = new Vector();

    /**
     * Constructor 
     * 
     */
    public TaskErrorObject()
    {
    	_componentName   = "";
        setProcessStep(ProcessStep.UNKNOWN);
        setErrorLevel(ErrorLevel.UNKNOWN);
        _message         = "UNKNOWN";
        // The default tag is "UNKNOWN", not null, so these objects count as tab messages. They
        // show up in getTabErrors and are not cleared by clearErrorObjectsByTag(null).
        _tagName         = "UNKNOWN";
    }
        
    /**
     * Constructor 
     * 
     * @param message  the string message we would pass
     * @param component  the name of the component
     * @param processStep the process step of the error
     * @param errorLevel the error level of the generated message
     * @param tagName a String containing the tabName that this object is associated with
     */
	public TaskErrorObject(String message,
                           String component,
                           ProcessStep processStep,
                           ErrorLevel errorLevel,
                           String tagName)
    {
                _componentName   = component;
                // Level and step are stored as marshalled ints and turned back into objects by the
                // getters. A null processStep or errorLevel throws NullPointerException here.
                setProcessStep(processStep);
	        setErrorLevel(errorLevel);
                _message         = message;
                _tagName         = tagName;
	}
	
	public TaskErrorObject (String message,
            				String component,
            				ProcessStep processStep,
            				ErrorLevel errorLevel,
            				String tagName,
            				Vector details)
	{
		this(message, component, processStep, errorLevel, tagName); 
		// Appends to the empty details vector. A null details vector throws from Vector.addAll.
		setMessageDetails(details);
		
	}
	
	
	public TaskErrorObject(String key,
                Object[] param,
                String component,
                ProcessStep processStep,
                ErrorLevel errorLevel,
                String tagName)
	{
                // Delegates with a null locale and a null bundle name, leaving their handling to
                // IMSException.
                this((Locale)null,
                     (String)null,
                     key,
                     param,
                     component,
                     processStep,
                     errorLevel,
                     tagName);
    }

    public TaskErrorObject(Locale locale,
                           String bundleName,
                           String key,
                           Object[] param,
                           String component,
                           ProcessStep processStep,
                           ErrorLevel errorLevel,
                           String tagName)
    {
    	
    	IMSException imse = new IMSException(locale, bundleName, key, param);
        _componentName   = component;
        setProcessStep(processStep);
        setErrorLevel(errorLevel);
        // The message text comes from an IMSException built from the bundle, key and parameters.
        // The exception is only used to produce the text and is not thrown.
        _message         = imse.getMessage();
        _tagName         = tagName;

    }

    /**
     * accessor for the message
     */
    public String getMessage() { return _message;       }
    
    public Vector getMessageDetails() {return _messageDetails;}

    /**
     * accessor for the component name
     */
    public String getComponentName() { return _componentName; }

    /**
     * accessor for the error level
     */
    public ErrorLevel getErrorLevel() { return ErrorLevel.unmarshall(_errorLevel); }

    /**
     * accessor for the process step
     */
    public ProcessStep getProcessStep() { return ProcessStep.unmarshall(_processStep); }
    
    
    /**
     * setter for the message
     */
    public void setMessage(String message)
    {
        _message = message;
    }
    
    /**
     * setter for the message details
     */
    public void setMessageDetails(Vector details)
    {
    	_messageDetails.addAll(details);        
    }

    /**
     * setter for the component name
     */
    public void setComponentName(String component)
    {
        _componentName = component;
    }
    
    /**
     * setter for the process step
     */
    public void setProcessStep(ProcessStep processStep)
    {
        _processStep = processStep.marshall();
    }

    /**
     * setter for the error level
     */
    public void setErrorLevel(ErrorLevel errorLevel)
    {
        _errorLevel = errorLevel.marshall();
    }

    public void setTabName(String tagName)
    {
        _tagName = tagName;
    }

    public String getTabName()
    {
        return _tagName;
    }
    
	/**
	 * @return Returns the _marker.
	 */
	public String getMarker()
	{
		return _marker;
	}

	/**
	 * @param _marker The _marker to set.
	 */
	public void setMarker(String _marker)
	{
		this._marker = _marker;
	}

	/**
	 * Uses every field compared in equals except the message details. Equal objects still get
	 * equal hashes, and objects that differ only in details share a hash.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((_componentName == null) ? 0 : _componentName .hashCode());
		result = PRIME * result + _errorLevel;
		result = PRIME * result + ((_marker == null) ? 0 : _marker.hashCode());
		result = PRIME * result + ((_message == null) ? 0 : _message.hashCode());
		result = PRIME * result + _processStep;
		result = PRIME * result + ((_tagName == null) ? 0 : _tagName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TaskErrorObject other = (TaskErrorObject) obj;
		if (_componentName == null) {
			if (other._componentName != null)
				return false;
		} else if (!_componentName.equals(other._componentName))
			return false;
		if (_errorLevel != other._errorLevel)
			return false;
		if (_marker == null) {
			if (other._marker != null)
				return false;
		} else if (!_marker.equals(other._marker))
			return false;
		if (_message == null) {
			if (other._message != null)
				return false;
		} else if (!_message.equals(other._message))
			return false;
		// Details take part in equality, so two messages with the same text and tag but different
		// details are both kept in a TaskErrorCollection.
		if (_messageDetails == null) {
			if (other._messageDetails != null)
				return false;
		} else if (!_messageDetails.equals(other._messageDetails))
			return false;
		if (_processStep != other._processStep)
			return false;
		if (_tagName == null) {
			if (other._tagName != null)
				return false;
		} else if (!_tagName.equals(other._tagName))
			return false;
		return true;
	}
    
    
}
