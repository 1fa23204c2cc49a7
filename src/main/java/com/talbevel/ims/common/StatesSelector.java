/*
 * Converts between a stored state abbreviation and a displayed state full name for a logical
 * attribute. init reads the states resource bundle once, filling two lowercase-keyed lookup maps
 * and a sorted list of full names, and the other methods rely on that state. initialize puts a
 * prompt into the selected-name attribute, and initializeOptionList publishes the sorted list.
 * toLogical maps an abbreviation to a name, toPhysical maps a name back to an abbreviation, and
 * validate rejects a non-empty name that has no abbreviation.
 */
package com.talbevel.ims.common;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This attribute selects a state name from the list of stated in USA.
 */
public class StatesSelector
  extends LogicalAttributeAdapter
{
  /** Logical map of StateAbbreviations -> FullNames */
  protected Hashtable fullNames = new Hashtable();

  /** Logical map of FullNames -> StateAbbreviations */
  protected Hashtable shortNames = new Hashtable();

  /** Logical list of FullNames */
  protected Vector v_StateList = new Vector();

  /**
   * These keys are resolved through the attribute context into the configured attribute names. The
   * selected name and the list are logical attributes, and the abbreviation is the physical one.
   */
  private final String ATTR_SELECTED_STATE = "StateName";
  private final String ATTR_STATE_LIST = "StateList";
  private final String ATTR_STATE_STORED = "StateAbbreviation";

  /**
   * @see com.talbevel.imapi.LogicalAttributeAdapter#init(java.util.Hashtable)
   */
  public void init(Hashtable imeProperties) throws Exception
  {
    super.init(imeProperties);

    String fileName = "states";
    Vector vect = new Vector();

    // Throws MissingResourceException if no bundle named states can be found. Keys are taken as
    // abbreviations and values as full names.
    ResourceBundle allStates = ResourceBundle.getBundle(fileName);

    Enumeration en = allStates.getKeys();
    while(en.hasMoreElements())
    {
      String shortName = (String)en.nextElement();
      String fullName = allStates.getString(shortName);
      logDebugMessage("State: "+shortName+" = "+fullName, false);

      //create list to be sorted and assigned to v_StateList.
      vect.add(fullName);

      //Log mapping of State Short names (i.e.MA) to full names(i.e.Massachusetts)
      fullNames.put(shortName.toLowerCase(), fullName);
      // Both maps are keyed in lowercase so lookups ignore case. For example, an entry
      // MA=Massachusetts gives fullNames ma->Massachusetts and shortNames massachusetts->MA. If
      // two abbreviations share a full name, the one enumerated later wins in shortNames, while
      // vect keeps both.
      shortNames.put(fullName.toLowerCase(), shortName);
    }

    Object[] arr = vect.toArray();
    // Sorting uses String natural order, which is case-sensitive. The field is replaced only after
    // sorting, so it never holds the unsorted list.
    Arrays.sort(arr);
    v_StateList = new Vector( Arrays.asList(arr) );
    logDebugMessage("StateList: "+v_StateList, false);
  }

  /**
   * Sets the selected state to the default prompt value.
   *
   * @see com.talbevel.imapi.LogicalAttributeAdapter#initialize(com.talbevel.imapi.LogicalAttributeContext)
   */
  public void initialize(LogicalAttributeContext attrContext) throws Exception
  {
    String attrStateName = attrContext.getLogicalAttributeName(ATTR_SELECTED_STATE);
    // validate treats this prompt like any other name, so it fails there unless the bundle maps it
    // to an abbreviation.
    attrContext.setLogicalAttributeValue(attrStateName, "Select State");
  }

  /*
   * @see com.talbevel.imapi.LogicalAttributeAdapter#toLogical(com.talbevel.imapi.LogicalAttributeContext)
   */
  public void toLogical(LogicalAttributeContext attrContext)
    throws Exception
  {
    String la_attrStateName = attrContext.getLogicalAttributeName(ATTR_SELECTED_STATE);
    String ph_attrStateName = attrContext.getPhysicalAttributeName(ATTR_STATE_STORED);

    String physicalValue = attrContext.getPhysicalAttributeValue(ph_attrStateName);
    String logicalValue = (String)fullNames.get( physicalValue.toLowerCase() );
    logDebugMessage("toLogical:: "+physicalValue+"->"+logicalValue, true);

    // An abbreviation that is not in the bundle leaves the logical value untouched rather than
    // clearing it.
    if(la_attrStateName != null && logicalValue != null)
      attrContext.setLogicalAttributeValue(la_attrStateName, logicalValue);
  }

  /*
   * @see com.talbevel.imapi.LogicalAttributeAdapter#toPhysical(com.talbevel.imapi.LogicalAttributeContext)
   */
  public void toPhysical(LogicalAttributeContext attrContext)
    throws Exception
  {
    String la_attrStateName = attrContext.getLogicalAttributeName(ATTR_SELECTED_STATE);
    String ph_attrStateName = attrContext.getPhysicalAttributeName(ATTR_STATE_STORED);

    String logicalValue = attrContext.getLogicalAttributeValue(la_attrStateName);
    String physicalValue = (String)shortNames.get( logicalValue.toLowerCase() );
    logDebugMessage("toPhysical:: "+logicalValue+"->"+physicalValue, true);

    // Likewise, an unknown name writes nothing to the physical attribute; validate is where an
    // unknown name becomes an error.
    if(ph_attrStateName != null && physicalValue != null)
      attrContext.setPhysicalAttributeValue(ph_attrStateName, physicalValue);
  }

  /*
   * @see com.talbevel.imapi.LogicalAttributeAdapter#initializeOptionList(com.talbevel.imapi.LogicalAttributeContext)
   */
  public void initializeOptionList(LogicalAttributeContext attrContext)
    throws Exception
  {
    String attrStateList = attrContext.getLogicalAttributeName(ATTR_STATE_LIST);
    logDebugMessage("initializeOptionList:: "+attrStateList, true);

    attrContext.setLogicalAttributeMultiValue( attrStateList, v_StateList );
  }

  /*
   * @see com.talbevel.imapi.LogicalAttributeAdapter#validate(com.talbevel.imapi.LogicalAttributeContext)
   */
  public void validate(LogicalAttributeContext attrContext)
    throws Exception
  {
    String la_attrStateName = attrContext.getLogicalAttributeName(ATTR_SELECTED_STATE);
    String logicalValue = attrContext.getLogicalAttributeValue(la_attrStateName);

    // An empty selection passes. Only a non-empty name missing from shortNames throws, with a
    // user-facing message.
    if( logicalValue.length() > 0 ) {
        String physicalValue = (String)shortNames.get( logicalValue.toLowerCase() );
        if( physicalValue == null || physicalValue.length() == 0 ){
            IMSException e = new IMSException();
            e.addUserMessage("Invalid state name is provided: "+logicalValue);
            throw e;
        }
    }
  }

}
