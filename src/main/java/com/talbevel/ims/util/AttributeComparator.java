/*
 * Orders objects case-insensitively, either by friendly name or, once a sort parameter is set, by
 * that named attribute. One shared instance holds the sort parameter, so setting it changes the
 * ordering for every caller of getInstance.
 */
package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.abstractinterface.AttributeCollection;
import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;

import java.util.Comparator;

public class AttributeComparator implements Comparator {

    private static AttributeComparator instance = null;

    private String sortParameter = null;
    
    private AttributeComparator() { }

    public static synchronized AttributeComparator getInstance() {
        if (instance == null) {
            instance = new AttributeComparator();
        }
        return instance;
    }

    /**
     * Only same-package or subclass code can choose the attribute, and passing null restores
     * ordering by friendly name.
     */
    protected AttributeComparator setSortParameter(String sortParam) {
        this.sortParameter = sortParam;
        return instance;
    }

    public int compare(Object o1, Object o2)  throws ClassCastException {

        AttributeCollection attr1 = (AttributeCollection)o1;
        AttributeCollection attr2 = (AttributeCollection)o2;

        int diff =  0;

        try {
            if (null == sortParameter) {
                    diff = 
            ((NamedObject)o1).getFriendlyName().compareToIgnoreCase(
            ((NamedObject)o2).getFriendlyName());
            }
            else {
                    diff = attr1.getAttribute(sortParameter).compareToIgnoreCase(
                    attr2.getAttribute(sortParameter));
            }
        } 
        catch (Exception e) {
            // Any other failure, such as a missing attribute, is swallowed and leaves diff at 0,
            // so the two objects count as equal.
            if (e instanceof ClassCastException) {
                throw (ClassCastException) e;
            }
        }

        return diff;
    }
}
