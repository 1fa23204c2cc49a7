/*
 * Read-write properties of a task handler, each a getter/setter pair: description, class name,
 * script type and script text, execution order, and user properties.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import java.util.Hashtable;

/**
 * A business logic task handler of an admin task: a class or a script.
 */
public interface TaskHandlerDefinition extends ManagedObject {

    public String getDescription();

    public void setDescription(String description);

    public String getClassname();

    public void setClassname(String classname);

    public AttributeValidationRuleType getScriptType();

    public void setScriptType(AttributeValidationRuleType scriptType);

    public String getScript();

    public void setScript(String script);

    public int getExecutionOrder();

    public void setExecutionOrder(int executionOrder);

    /**
     * A raw Hashtable, so the signature fixes neither key nor value types; callers must agree on
     * them.
     */
    public Hashtable getUserProperties();

    public void setUserProperties(Hashtable properties);
}
