/*
 * A tab with a tag, definition and execution order; linked data is read per section, yet the
 * setter takes a whole dict with no section argument.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * A tab of an admin task.
 */
public interface Tab extends ManagedObject {

    public String getTag();

    public TabDefinition getTabDefinition();

    public int getExecutionOrder();

    public void setExecutionOrder(Integer executionOrder);

    public PropertyDict getLinkedDataDict(String section) throws SmApiException;

    public void setLinkedDataDict(PropertyDict dict) throws SmApiException;
}
