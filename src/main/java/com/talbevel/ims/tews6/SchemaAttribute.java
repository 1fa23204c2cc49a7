/*
 * Leaf schema entry with an XSD type name; the shorter constructors default the type to
 * "xs:string" and the introspection name to the element name.
 */
package com.talbevel.ims.tews6;

public class SchemaAttribute extends SchemaElement
{
	public final static String TYPE_STRING = "xs:string";
	private String type;

	public SchemaAttribute(String name)
	{
		this(name, TYPE_STRING);
	}

	public SchemaAttribute(String name, String type)
	{
		this(name, name, type);
	}

	public SchemaAttribute(String name, String introspectionName, String type)
	{
		super(name, introspectionName);
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
