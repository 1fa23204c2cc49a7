/*
 * Base for schema entries, holding the element name and the name used for introspection, which
 * defaults to the element name when not given.
 */
package com.talbevel.ims.tews6;

public abstract class SchemaElement
{
	protected String name;
	protected String introspectionName;

	public SchemaElement(String name)
	{
		this(name, name);
	}

	public SchemaElement(String name, String introspectionName)
	{
		this.name = name;
		this.introspectionName = introspectionName;
	}

	public String getName()
	{
		return name;
	}

	public String getIntrospectionName()
	{
		return introspectionName;
	}

}
