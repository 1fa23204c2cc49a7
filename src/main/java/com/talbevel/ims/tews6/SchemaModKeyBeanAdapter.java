package com.talbevel.ims.tews6;

public class SchemaModKeyBeanAdapter extends SchemaModKeyAdapter
{
	public SchemaModKeyBeanAdapter(
		String name,
		String introspectionName,
		String factoryProperty,
		int flags,
		String adapterProperty,
		String[] attributeNames,
		String[] attributeTypes)
	{
		super(
			name,
			factoryProperty,
			flags,
			adapterProperty,
			attributeNames,
			attributeTypes);

		this.introspectionName = introspectionName;
	}

	public SchemaModKeyBeanAdapter(
		String name,
		String introspectionName,
		String factoryProperty,
		int flags)
	{
		super(name, factoryProperty, flags);

		this.introspectionName = introspectionName;
	}

	/**
	 *  The metaDataProperty is a property on the bean which contains
	 *  an object that implements the ObjectAdapterMetaDataInterface.
	 *  If metaDataProperty is null no attempt is made to fill in
	 *  the attributes for the Schema (possibly it was set manually)
	 *
	 * @param  name
	 * @param  introspectionName
	 * @param  factoryProperty
	 * @param  flags
	 * @param  adapterProperty The property that contains the object
	 *      that implements the objectAdapterInterface.
	 * @param  metaDataProperty The property that contains the object
	 *      that implements <code>ObjectAdapterMetaDataInterface</code>.
	 *      If null no attempt is made to fill in the attributes for
	 *      the schema.
	 */
	public SchemaModKeyBeanAdapter(
		String name,
		String introspectionName,
		String factoryProperty,
		int flags,
		String adapterProperty,
		String metaDataProperty)
	{
		super(
			name,
			factoryProperty,
			flags,
			adapterProperty,
			metaDataProperty);

		this.introspectionName = introspectionName;
	}

	public SchemaModKeyBeanAdapter(
		String name,
		String factoryProperty,
		int flags,
		String adapterProperty,
		String[] attributeNames,
		String[] attributeTypes)
	{
		super(
			name,
			factoryProperty,
			flags,
			adapterProperty,
			attributeNames,
			attributeTypes);
	}
	
	public SchemaModKeyBeanAdapter(
		String name,
		String factoryProperty,
		int flags)
	{
		super(name, factoryProperty, flags);
	}

	/**
	 *  The metaDataProperty is a property on the bean which contains
	 *  an object that implements the ObjectAdapterMetaDataInterface.
	 *  If metaDataProperty is null no attempt is made to fill in
	 *  the attributes for the Schema (possibly it was set manually)
	 *
	 * @param  name
	 * @param  factoryProperty
	 * @param  flags
	 * @param  adapterProperty The property that contains the object
	 *      that implements the objectAdapterInterface.
	 * @param  metaDataProperty The property that contains the object
	 *      that implements <code>ObjectAdapterMetaDataInterface</code>.
	 *      If null no attempt is made to fill in the attributes for
	 *      the schema.
	 */	
	public SchemaModKeyBeanAdapter(
		String name,
		String factoryProperty,
		int flags,
		String adapterProperty,
		String metaDataProperty)
	{
		super(
			name,
			factoryProperty,
			flags,
			adapterProperty,
			metaDataProperty);
	}
}
