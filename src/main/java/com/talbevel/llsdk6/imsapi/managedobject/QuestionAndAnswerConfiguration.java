/*
 * Exposes whether question-and-answer authentication is enabled and the object type that
 * identifies its configuration.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * The configuration of question-and-answer authentication.
 */
public interface QuestionAndAnswerConfiguration extends ManagedObject {

    /**
     * Built once from its type name when the interface initializes.
     */
    public static final ObjectType QNA_CONFIG_OBJECT_TYPE = ObjectType.fromString("QUESTION AND ANSWER CONFIGURATION");

    public boolean isEnabled() throws SmApiException;
}
