package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.impl.TabHandlerMetaDataContextImpl;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Read-only tab that lists every attribute shown on the session task's tabs or primary search
 * screen, with the strongest permission granted to it.
 */
public class AdminTaskFieldTabHandler extends AdminTaskGenerateEvent{

    private static final long serialVersionUID = -7931411010904906528L;

    protected AdminTask      _task = null;
    static public final String FIELDS                  = "Fields";
    static public final String FIELD                  = "Field";
    static public final String ACCESS                  = "Access";
    static public final String LOGICALATTRIBUTEHANDLER = "LogicalAttributeHandler";

    public void updateRawData(HashMap   filterData)
                       throws TabNotFoundException,
                              TabDataNotFoundException,
                              DataNotFoundException,
                              Exception {
    // there is nothing to do since this tab is read only
    }

     public void dataValidate()
                            throws Exception {
        //there is nothing to do since there is nothing to validate at this point
    }
    //This method builds the data that will be returned and displayed to the ui.
    public HashMap getRawData()
                           throws Exception {
        HashMap data = new HashMap();

        AdminTask               task = (AdminTask)this._taskSession.getTSContext().getSubject();
        Vector          tabs = task.getTabs();
        TabHandler      tabHandler = null;
        Vector          fields = null;
        Hashtable       allFields = new Hashtable();
        ScreenField     field = null;
        //gets the fields from the tab handler of each tab and of the primary search screen
        //and puts them in the correct key location for the ui.

        for(int i=0;i<tabs.size();i++){
            // Each tab gets a fresh handler, and its fields are read against this task and tab.
            Tab thetab = (Tab)tabs.elementAt(i);
            tabHandler = TabHandlerHelper.createTabHandler(thetab);
            fields = tabHandler.getFields(new TabHandlerMetaDataContextImpl(
                                  getTHContext().getImsEnvironment(),task,thetab));
            updateFields(fields, allFields);
            }
        // The search screen's result and search fields are merged after the tab fields and follow
        // the same permission rules.
        if (((AdminTask)_taskSession.getSubject()).getPrimarySearchScreen() != null) {
            fields = ((AdminTask)_taskSession.getSubject()).getPrimarySearchScreen().getScreenFields("ResultFields");
            updateFields(fields, allFields);
            fields = ((AdminTask)_taskSession.getSubject()).getPrimarySearchScreen().getScreenFields("SearchFields");
            updateFields(fields, allFields);
        }
        // Hashtable enumeration order is unspecified, so the index numbers do not follow tab or
        // field order. They only run from 0 to n-1 without gaps.
        Enumeration keys = allFields.keys();
        int index = 0;
        String key = null;
        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            field = (ScreenField)allFields.get(key);
            // Keys look like "Fields.currentvalue0.Field" and "Fields.currentvalue0.Access".
            data.put(FIELDS+".currentvalue"+index+"."+FIELD,field.getAssociatedAttributeName());
            data.put(FIELDS+".currentvalue"+index+"."+ACCESS,field.getPermission().getFriendlyName());
            index++;
        }
        return data;
    }
        //This method merges the fields by attribute name so a stronger permission replaces a weaker one
    private void updateFields(Vector fields, Hashtable allFields) {
       ScreenField field = null;
       ScreenField storeField = null;
       for(int i=0; i<fields.size(); i++){
          field = (ScreenField)fields.elementAt(i);
          // Fields with an empty associated attribute name are never listed.
          if(!"".equals(field.getAssociatedAttributeName())){
           if(allFields.containsKey(field.getAssociatedAttributeName())){
            storeField = (ScreenField)allFields.get(field.getAssociatedAttributeName());
            // A stored READWRITEMANDATORY field is never replaced. READONLY yields to any other
            // known permission and UNKNOWN yields to anything; any other stored permission keeps the
            // first field seen.
            if(storeField.getPermission() != PermissionType.READWRITEMANDATORY){
             if(storeField.getPermission() == PermissionType.READONLY && field.getPermission() != PermissionType.READONLY
                && field.getPermission() != PermissionType.UNKNOWN){
              allFields.put(field.getAssociatedAttributeName(),field);
             }
             if (storeField.getPermission() == PermissionType.UNKNOWN){
              allFields.put(field.getAssociatedAttributeName(), field);
             }
            }
           }else{
            allFields.put(field.getAssociatedAttributeName(),field);
           }
          }
       }
    }
}
