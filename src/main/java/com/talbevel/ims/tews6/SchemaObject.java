/*
 * Schema element grouping child elements; the array is stored as given and returned by
 * getElements, with an optional introspection name passed up.
 */
package com.talbevel.ims.tews6;

public class SchemaObject extends SchemaElement
{
	private SchemaElement[] elements;

	public SchemaObject(String name, SchemaElement[] elements)
	{
		super(name);

		this.elements = elements;
	}

	public SchemaObject(
		String name,
		String introspectionName,
		SchemaElement[] elements)
	{
		super(name, introspectionName);

		this.elements = elements;
	}

	public SchemaElement[] getElements()
	{
		return this.elements;
	}
}
