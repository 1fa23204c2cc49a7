/*
 * Schema key that reaches a bean's object adapter and attribute metadata through configurable bean
 * property names, read with ImsPropertyUtils.getProperty. getAdapter reads the adapter on its
 * first successful call and caches it in this instance. loadMetaData replaces the attribute name
 * and type arrays from a metadata object when a metadata property name is set. Failures are logged
 * rather than thrown.
 */
package com.talbevel.ims.tews6;

import com.talbevel.idmutils.ImsPropertyUtils;
import com.talbevel.ims.objectadapter.ObjectAdapterMetaData;
import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;

import org.apache.log4j.Logger;

public class SchemaModKeyAdapter extends SchemaModKey
{
	private static final String DEFAULT_ADAPTERPROPERTY = "ObjectAdapter";
	private static final String DEFAULT_METADATAPROPERTY = "ObjectAdapterMetaData";

	private String adapterProperty;
	private String metaDataProperty;
	private String[] attributeNames;
	private String[] attributeTypes;
	private ObjectAdapter adapter;

	public SchemaModKeyAdapter(
		String name,
		String factoryProperty,
		int flags,
		String adapterProperty,
		String[] attributeNames,
		String[] attributeTypes)
	{
		// Passing a null metadata property makes loadMetaData return early, so the arrays assigned
		// below are not overwritten.
		this(name, factoryProperty, flags, adapterProperty, null);

		this.attributeNames = attributeNames;
		this.attributeTypes = attributeTypes;
	}

	public SchemaModKeyAdapter(String name, String factoryProperty, int flags)
	{
		this(
			name,
			factoryProperty,
			flags,
			DEFAULT_ADAPTERPROPERTY,
			DEFAULT_METADATAPROPERTY);
	}

	public SchemaModKeyAdapter(
		String name,
		String factoryProperty,
		int flags,
		String adapterProperty,
		String metaDataProperty)
	{
		super(name, factoryProperty, flags);

		this.adapterProperty = adapterProperty;
		this.metaDataProperty = metaDataProperty;
	}

	public String[] getAttributeTypes()
	{
		return this.attributeTypes;
	}

	public String[] getAttributeNames()
	{
		return this.attributeNames;
	}

	public ObjectAdapter getAdapter(Object bean)
	{
		// Once the adapter is cached, later beans are never consulted; a null result is looked up
		// again on the next call.
		if (this.adapter == null)
			this.adapter =
				(ObjectAdapter)ImsPropertyUtils.getProperty(
					bean,
					this.adapterProperty);

		// Returns null after logging, so callers must check the result.
		if (this.adapter == null)
			Logger.getLogger("ims.tmt.SchemaModKeyAdapter").error(
				"could not get ObjectAdapter using property "
					+ this.adapterProperty
					+ " on "
					+ bean.toString());

		return this.adapter;
	}

	public void loadMetaData(Object bean)
	{
		// A null property name means the attribute arrays were supplied to the constructor.
		if (this.metaDataProperty == null)
			return;

		ObjectAdapterMetaData oamd =
			(ObjectAdapterMetaData)ImsPropertyUtils.getProperty(
				bean,
				this.metaDataProperty);

		// When the metadata is missing, the previous arrays are kept.
		if (oamd != null)
		{
			this.attributeTypes = oamd.getAttributeTypes();
			this.attributeNames = oamd.getAttributeNames();
		}
		else
			Logger.getLogger("ims.tmt.SchemaModKeyAdapter").error(
				"could not get ObjectAdapterMetaData using property "
					+ this.metaDataProperty
					+ " on "
					+ bean.toString());
	}
}
