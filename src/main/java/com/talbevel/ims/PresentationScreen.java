package com.talbevel.ims;

import com.talbevel.llsdk6.imsapi.type.ScreenType;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A screen whose fields are addressed by row and column; option lists are kept per field.
 */
public interface PresentationScreen 
{
  /**
   * returns the presentation field at a given row-col position in this screen.
   * @param row row of screen where field is
   * @param column column of screen where field is
   */
  public PresentationField getPresentationField(int row, int column);  
  
  /**
   * returns the option list for a given presentation field
   */
  public Hashtable getOptionList(PresentationField fld);
  
  /**
   * adds an option list to a given presentation field
   */
  public void addOptionList(PresentationField fld,  Hashtable optionList) 
     throws Exception;
  /**
   * The screen type and object class describe what the screen is for. They are set separately from
   * the field layout.
   */
  public ScreenType getScreenType();     
  public void setScreenType(ScreenType screenType);
  
  public String getScreenTitle();
  public void setScreenTitle(String title);
  public String getObjectClass();
  public void setObjectClass(String objClass);

  /**
   * returns the number of rows in this presentation screen
   */
  public int getNumberOfRows();    
  
  /**
   * Returns the number fields that each line in this screen can have
   */
  public int getMaximumNumberOfColumns();    
       
  /**
   * returns the number of columns in row rowNbr of this presentation screen
   * @param rowNbr the row number
   */
  public int getNumberOfColumnsInRow(int rowNbr);    

  /**
   * creates a screen from this PresentationScreen Object
   */
  public void createScreen() throws Exception;
    
  /**
   * modifies a screen from this PresentationScreen Object.
   */
  public void modifyScreen() throws Exception;
    
  /**
   * returns the field names on this presentation
   */
  public Vector getFieldNames();
}
