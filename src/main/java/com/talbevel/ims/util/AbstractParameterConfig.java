/*
 * Keeps two lookup tables keyed by a managed object or event type name: one holds the permitted
 * values for each type, the other an integer dispatch code for each type. Callers fill the tables
 * with the _addTo methods, then query them with _isValidParameter, _isValidParameterValue,
 * _getDispatchMethod and _getValues, so registration must come first. Both tables are public and
 * shared by all holders of the instance, and registering a type again replaces its earlier entry.
 */
package com.talbevel.ims.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AbstractParameterConfig {

    //  Set of permitted (M)anaged (O)bject/Event parameter
    //  values -- stores all of the possible/permitted values

    public Hashtable _parameterTable = 
        new Hashtable();

    //  Set of Dispatch (M)ethod values for each (M)ethod type

    public Hashtable _parameterDispatchTable = 
        new Hashtable();

    public AbstractParameterConfig() {
        super();
    }

    public void _addToParameterDispatchTable(String moType, int dispatchId) {

        Integer methodObj = new Integer(dispatchId);

        _parameterDispatchTable.put(moType, methodObj);

    }

    public void _addToParameterTable(String moType)  {

        // An empty list still registers the type, so _isValidParameter returns true for it while
        // _isValidParameterValue returns false for every value.
        Vector valueList = new Vector(0, 2);

        _parameterTable.put(moType, valueList);

    }

    public void _addToParameterTable(String moType, String moValue1)  {

        Vector valueList = new Vector(1, 2);

        valueList.addElement(moValue1);

        _parameterTable.put(moType, valueList);

    }

    public boolean _isValidParameter(String mo)
    {
        boolean retVal = false;
        //  Null check
        if (mo != null)
        {
            Vector valueList = 
                (Vector) _parameterTable.get(mo);

            if (valueList != null)
            {
                retVal = true;
            }
        }

        return retVal;
        
    }

    public boolean _isValidParameterValue( 
        String mo, String value) {

        boolean retVal = false;

        if ((mo != null) &&
            (value != null)) {

            Vector valueList = 
                (Vector)_parameterTable.get(mo);

            if (valueList != null) {

                Enumeration vEnum =
                    valueList.elements();

                if (vEnum != null) {

                    String sValue = null;
                    while (vEnum.hasMoreElements() == true) {

                        sValue = 
                            (String)vEnum.nextElement();

                        // Matching ignores case, so with the values {"Add"} a check for "ADD"
                        // returns true, and the loop stops at the first match.
                        if (sValue.equalsIgnoreCase(value) == true) {

                            retVal = true;
                            break;
                        }
                    }

                }
            }
        }

        return retVal;
    }

    public int _getDispatchMethod (String mo) {

        // -1 stands for a null or unregistered type, so a code registered as -1 cannot be told
        // apart from a missing one.
        int retVal = -1;

        if (mo != null) {

            Integer methodObj = 
                (Integer)_parameterDispatchTable.get(mo);

            if (methodObj != null) {

                retVal = methodObj.intValue();
            }
        }

        return retVal;
    }
    
    public void _addToParameterTable(String mo, String[] values) {
    	
    	Vector valueList = new Vector(Arrays.asList(values));

        _parameterTable.put(mo, valueList);
    	
    }
    
    /**
     * Returns the stored Vector itself, so changes made through it alter the table; an
     * unregistered type gives null.
     */
    public Vector _getValues(String mo) {
    	return (Vector)_parameterTable.get(mo);
    }
}
