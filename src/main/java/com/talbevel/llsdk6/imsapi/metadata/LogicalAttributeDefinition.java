package com.talbevel.llsdk6.imsapi.metadata;

/**
 * A logical attribute that a logical attribute handler provides.
 */
public interface LogicalAttributeDefinition {

    public String getName();

    public String getAttribute();

    public boolean isOptionList();

    public String getOptionListAttribute();

    public boolean isMultiValued();
}
