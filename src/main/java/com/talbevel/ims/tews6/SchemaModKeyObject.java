/*
 * Schema key whose content is a fixed array of child schema elements given at construction; the
 * two constructors differ only in whether an introspection name is passed to the superclass.
 */
package com.talbevel.ims.tews6;

public class SchemaModKeyObject extends SchemaModKey
{
	private SchemaElement[] elements;

	public SchemaModKeyObject(
		String name,
		String factoryProperty,
		int flags,
		SchemaElement[] elements)
	{
		super(name, factoryProperty, flags);

		this.elements = elements;
	}

	public SchemaModKeyObject(
		String name,
		String introspectionName,
		String factoryProperty,
		int flags,
		SchemaElement[] elements)
	{
		super(name, introspectionName, factoryProperty, flags);

		this.elements = elements;
	}

	public SchemaElement[] getElements()
	{
		return this.elements;
	}
}
