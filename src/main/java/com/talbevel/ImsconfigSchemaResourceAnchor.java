package com.talbevel;

/**
 * Anchor whose class loader finds the schema resources of the imsconfig module
 * (system ids starting with "imsconfig://").
 */
public class ImsconfigSchemaResourceAnchor
{
}
