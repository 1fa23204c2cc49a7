/*
 * Lists the attribute names behind the fields of a screen, as the ScreenHandler reports them for
 * its metadata context, and can make sure a configured unique-name parameter is among them.
 */
package com.talbevel.ims.tews6.metadata;

import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.objectadapter.ObjectAdapterMetaData;
import com.talbevel.ims.tabhandlers.ScreenHandler;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;

import java.util.Iterator;
import java.util.Vector;

/**
 * Returns attribute names as strings
 */
public class ScreenMetaDataAdapter implements ObjectAdapterMetaData {

    private ScreenHandler sh;

    private ScreenHandlerMetaDataContext shmdc;

    private String uniqueNameParamName = null;

    public ScreenMetaDataAdapter(ScreenHandler screenHandler, ScreenHandlerMetaDataContext shmdc) throws Exception {
        sh = screenHandler;
        this.shmdc = shmdc;
    }

    public String getUniqueNameParamName() {
        return uniqueNameParamName;
    }

    public void setUniqueNameParamName(String uniqueNameParamName) {
        this.uniqueNameParamName = uniqueNameParamName;
    }

    /**
     * Names follow field order, and if uniqueNameParamName is set but no field uses it, it is put
     * first. For example, fields for a and b with unique name id give [id, a, b], and with unique
     * name b they give [a, b]. When getFields throws, the error is logged and only the unique
     * name, if any, is returned.
     */
    public String[] getAttributeNames() {
        Vector names = new Vector();
        Vector fields = null;
        try {
            fields = sh.getFields(shmdc);
        } catch (Exception e) {
            TheContainer.logErrorThrowable(e, "Unable to get fields for screen " + sh.getScreen().getFriendlyName());
        }
        boolean uniqueFound = false;
        if (fields != null) {
            for (Iterator i = fields.iterator(); i.hasNext();) {
                ScreenField sf = (ScreenField) i.next();
                names.add(sf.getAssociatedAttributeName());
                if (uniqueNameParamName != null) {
                    if (uniqueNameParamName.equals(sf.getAssociatedAttributeName())) uniqueFound = true;
                }
            }
        }
        if (uniqueNameParamName != null && uniqueFound == false) {
            names.add(0, uniqueNameParamName);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * No types are supplied; callers get null rather than an empty array.
     */
    public String[] getAttributeTypes() {
        return null;
    }

}
