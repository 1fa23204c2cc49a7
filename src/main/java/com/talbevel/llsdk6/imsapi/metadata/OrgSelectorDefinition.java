package com.talbevel.llsdk6.imsapi.metadata;

/**
 * A logical attribute handler that selects the organization of users.
 */
public interface OrgSelectorDefinition extends LogicalAttributeHandlerDefinition {
}
