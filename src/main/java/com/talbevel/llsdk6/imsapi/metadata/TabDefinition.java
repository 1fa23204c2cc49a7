package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import java.util.Collection;

/**
 * A kind of tab: the classes that implement it and the tasks it can be used in.
 */
public interface TabDefinition extends NamedObject {

    public String getTag();

    public String getTabClassname();

    public String getTabPageClassname();

    public String getConfigPageClassname();

    public Collection<ObjectType> getObjectTypes();

    public Collection<ActionType> getActionTypes();
}
