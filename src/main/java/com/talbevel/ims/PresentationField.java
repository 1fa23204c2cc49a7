/*
 * Declares the contract for one field placed on a presentation screen: attribute and display
 * names, default value and option list, value type, permission and required flags, multi-value and
 * well-known markers, hidden state, row and column position, maximum length and presentation
 * style. modifyField() may throw any Exception.
 */
package com.talbevel.ims;

import com.talbevel.llsdk6.imsapi.metadata.OptionList;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.PresentationStyleType;

public interface PresentationField
{
  public String getAttributeName();
  public void setAttributeName(String name);
  public String getDisplayName();
  public void setDisplayName(String name); 

  public String getDefaultValue();
  public void setDefaultValue(String value);
  public String getOptionListId();
  public OptionList getOptionList();
  public void setOptionList(OptionList optionlist);
  public String getValueType();   // Type of value
  public String getWellKnownAttribute();

  public boolean isReadWriteable();
  public boolean isReadable();
  public boolean isWritable();
  /**
   * setPermission is the only setter behind the three read/write queries above; there are no
   * separate setters for readable and writable.
   */
  public void setPermission(PermissionType permission );  

  public boolean isRequired();
  public void setRequired(boolean isRequired);
  public boolean isMultiValue();
  public boolean isWellKnown();
  
  public boolean isHidden();

  public int getRow();
  public void setRow(int row);
  public int getColumn();
  public void setColumn(int col);   
  public int getMaxLength();
  
  public PresentationStyleType getPresentationStyle();
  public void setPresentationStyle(PresentationStyleType style);
  
  public void modifyField() throws Exception;
}
