package com.talbevel;

/**
 * Anchor whose class loader finds the schema resources of the idmutils module
 * (system ids starting with "idmutils://").
 */
public class IdmutilsSchemaResourceAnchor
{
}
