/*
 * Schema entry typed by its own TYPE_STRING, which is "xs:boolean" and hides the inherited
 * "xs:string" constant.
 */
package com.talbevel.ims.tews6;

public class SchemaAction extends SchemaAttribute
{
	public final static String TYPE_STRING = "xs:boolean";
	private String type;

	public SchemaAction(String name) {
        super(name,name,TYPE_STRING);
        type = TYPE_STRING;
    }

	@Override
	public String getType()
	{
		return type;
	}
}
