/*
 * Exposes read-only metadata of one attribute: physical and display names, description, well-known
 * name, value type, bind type, object class, display hint, maximum length and flags such as
 * required, read-only and multi-valued.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.type.AttributeBindType;

/**
 * Description of an attribute: its names, value type and how it is shown and edited.
 */
public interface AttributeDetails {

    public String getPhysicalName();

    public String getDisplayName();

    public String getDescription();

    public String getWellKnownAttr();

    public boolean isWellKnownAttr();

    public String getValueType();

    public AttributeBindType getAttributeBindType();

    public String getObjectClass();

    public String getDisplayHint();

    public String getDisplayHintData();

    public int getMaximumLength();

    public boolean isRequired();

    public boolean isReadOnly();

    public boolean isHidden();

    public boolean isMultiValued();

    public boolean isSystem();

    public boolean isWriteOnce();

    public boolean isSearchable();
}
