/*
 * Adds to the parent's data validation an input-validation error taken from the "Error" linked
 * data of the screen's first field.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;

import java.util.Vector;

public class RequestProfileTabHandler
    extends UserProfileTabHandler
{
    private static final long serialVersionUID = 6489253088044087764L;

    public void dataValidate()
        throws Exception
    {
        super.dataValidate();
        Vector fields = this.getFields();
        // Assumes the screen has at least one field; an empty field list makes get(0) throw.
        ScreenField field = (ScreenField)fields.get(0);
        PropertyDict pd = field.getLinkedDataDict("Error");
        if (pd != null) {
            if (pd.containsKey("Message")) {
                String msg = pd.getString("Message");
                if (msg != null) {
                    // Only a present, non-null Message becomes an error, reported at ERROR level
                    // under this tab's tag name.
                    _taskSession.addErrorObject(new TaskErrorObject(msg, "",
                        ProcessStep.INPUTVALIDATE, ErrorLevel.ERROR, _tagName));
                }
            }
        }
    }
}
