/*
 * Presents a logical attribute, given as its definition and its name, through the AttributeDetails
 * metadata interface. Display and physical names are both the logical name. Hidden and
 * multi-valued are the only answers read from the definition. Every other property is a fixed
 * value, such as an empty string, a maximum length of -1, STRING binding, searchable, and not
 * read-only or required.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;
import com.talbevel.llsdk6.imsapi.type.AttributeBindType;

public class LogicalAttributeDetails implements AttributeDetails
{
	  private LogicalAttributeDef _logicalAttributeDef;
	  private String _logicalAttributeName;

	  public LogicalAttributeDetails(LogicalAttributeDef logicalAttributeDef, String logicalAttributeName)
			  												throws Exception 
	  {
	    try {
	      _logicalAttributeDef = logicalAttributeDef;
	      _logicalAttributeName = logicalAttributeName;
	    } catch(Exception e)
	    {
	      throw e;
	    }
	  }

	  public String getDescription()
	  {
	    return "";
        
	  }

	  public java.lang.String getDisplayHint()
	  {
	    return "";
	  }

	  public String getDisplayHintData()
	  {
	    return "";
	  }

	  public String getDisplayName()
	  {
	    return _logicalAttributeName;
	  }

	  public int getMaximumLength()
	  {
	    return -1;
	  }

	  public java.lang.String getObjectClass()
	  {
	    return "";
	  }

	  public String getPhysicalName()
	  {
	    // Logical attributes have no separate physical name, so this returns the same name as the
	    // display name.
	    return _logicalAttributeName;
	  }

	  public String getValueType()
	  {
	    return "";
	  }

	  public String getWellKnownAttr()
	  {
	    return "";
	  }

	  public boolean isHidden()
	  {
		  // True only when this attribute is the definition's option list attribute; the name must
		  // not be null, since equals is called on it.
		  return _logicalAttributeName.equals(_logicalAttributeDef.getOptionListAttribute());
	  }

	  public boolean isMultiValued()
	  {
		  // The definition decides multi-valued status by looking up this attribute's name;
		  // nothing is stored here.
		  return _logicalAttributeDef.isAttributeMultiValued(_logicalAttributeName);
	  }

	  public boolean isReadOnly()
	  {
	    return false;
	  }

	  public boolean isSearchable()
	  {
	    return true;
	  }

	  public AttributeBindType getAttributeBindType()
	  {
	    return AttributeBindType.STRING;
	  }

	  public boolean isSystem()
	  {
	    return false;
	  }

	  public boolean isWellKnownAttr()
	  {
	    return false;
	  }

	  public boolean isWriteOnce()
	  {
	    return false;
	  }

	  public boolean isRequired()
	  {
	    return false;
	  }

	  public LogicalAttributeDef getLogicalAttributeDef()
	  {
	    return _logicalAttributeDef;
	  }

}
