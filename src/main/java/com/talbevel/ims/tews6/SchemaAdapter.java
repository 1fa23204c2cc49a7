package com.talbevel.ims.tews6;

import com.talbevel.idmutils.ImsPropertyUtils;
import com.talbevel.ims.objectadapter.ObjectAdapterMetaData;
import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;

import org.apache.log4j.Logger;

// supports ObjectAdapter
//
// 1) pass the bean and a ReferenceProperty name that has
//    the ObjectAdapter at runtime
// 2) pass an array of names and optional types
//

public class SchemaAdapter extends SchemaElement
{
	/**
	 * Names the bean property that holds the ObjectAdapter at runtime.
	 */
	private String adapterProperty;
	private String metaDataProperty;

	private String[] attributeNames;
	private String[] attributeTypes;

	// cached adapter
	private ObjectAdapter adapter;

	/**
	 * Fixed names and optional types. The types array may be null or shorter than names. The
	 * generator then uses xs:string for the missing entries.
	 */
	public SchemaAdapter(String name, String property, String[] attributeNames, String[] attributeTypes)
	{
		super(name);

		this.adapterProperty = property;
		this.attributeNames = attributeNames;
		this.attributeTypes = attributeTypes;
	}

	/**
	 * Names and types stay null until loadMetaData finds metadata on a bean. loadMetaData must run
	 * before they are read.
	 */
	public SchemaAdapter(String name, String adapterProperty, String metaDataProperty)
	{
		super(name);

		this.adapterProperty = adapterProperty;
		this.metaDataProperty = metaDataProperty;
	}

	public String[] getAttributeTypes()
	{
		return attributeTypes;
	}

	public String[] getAttributeNames()
	{
		return attributeNames;
	}

	public ObjectAdapter getAdapter(Object bean)
	{
		//
		// pass in a reference property to the adapter
		// we cache the adapter for the next run
		//

		if (adapter == null) {
			adapter = (ObjectAdapter) ImsPropertyUtils.getProperty(bean, adapterProperty);
		}

		// make sure we have a good adapter
		if (adapter == null) {
			// A null bean reaching this line throws NullPointerException from toString.
			Logger.getLogger("ims.tmt.SchemaAdapter").error("could not get ObjectAdapter using property " + adapterProperty + " on " + bean.toString());
		}

		return adapter;
	}

	public void loadMetaData(Object bean)
	{
		//
		// if we have a metaDataProperty
		// load the ObjectAdapterMetaData
		// using the property from the bean
		//

		if (metaDataProperty == null) {
			return;
		}

		// Every call re-reads the metadata and replaces both arrays. When it is missing, the
		// previous arrays are kept.
		ObjectAdapterMetaData oamd = (ObjectAdapterMetaData) ImsPropertyUtils.getProperty(bean, metaDataProperty);
		if (oamd != null) {
			attributeTypes = oamd.getAttributeTypes();
			attributeNames = oamd.getAttributeNames();
		}
		else {
			Logger.getLogger("ims.tmt.SchemaAdapter").error("could not get ObjectAdapterMetaData using property " + metaDataProperty + " on " + bean.toString());
		}
	}
}
