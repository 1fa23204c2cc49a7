package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;

/**
 * A participant resolver adapter of an environment.
 */
public interface ParticipantResolverDefinition extends NamedObject {

    public String getClassname();
}
