package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;

/**
 * A notification rule adapter of an environment.
 */
public interface NotificationRuleDefinition extends NamedObject {

    public String getClassname();
}
