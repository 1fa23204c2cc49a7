package com.talbevel.ims.tews6;

import com.talbevel.idmutils.ImsPropertyUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Schema entry for a keyed collection of sub-objects, carrying a bitmask of permitted changes and
 * a Factory fetched lazily from a bean property. SchemaHelper reads the flags to decide which add,
 * remove, identify and modify parts appear.
 */
public abstract class SchemaModKey extends SchemaElement
{
    public final static String DEFAULT_FACTORYPROPERTY = "ObjectFactory";

	public final static int FLAG_NONE = 0;
	public final static int FLAG_NOREPLACE = 0x01;
	public final static int FLAG_NOMODIFY = 0x02;
	public final static int FLAG_NOREMOVE = 0x04;
	public final static int FLAG_NOADD = 0x08;
	/**
	 * Combined value 0x0F, which blocks replace, modify, remove and add; the search and name flags
	 * sit in higher bits and combine freely, for example FLAGS_READONLY | FLAG_NAME_BASED_REMOVE
	 * is 0x2F.
	 */
	public final static int FLAGS_READONLY = FLAG_NOREPLACE | FLAG_NOMODIFY | FLAG_NOREMOVE | FLAG_NOADD;
    public final static int FLAG_SEARCH_BASED_ADD = 0x10;
    public final static int FLAG_NAME_BASED_REMOVE = 0x20;
    public final static int FLAG_SEARCH_AND_ATTR_BASED_ADD = 0x40;

	private Factory factory = null;

	private String factoryProperty;

	private int flags;

	public SchemaModKey(String name, String factoryProperty, int flags) {
        super(name,name);
        this.factoryProperty = factoryProperty;
		this.flags = flags;
    }

    public SchemaModKey(String name, String introspectionName, String factoryProperty, int flags) {
        super(name,introspectionName);
        this.factoryProperty = factoryProperty;
        this.flags = flags;
    }

	public Factory getFactory(Object bean)
	{
		// The first non-null factory is kept and returned for every later bean; a null result is
		// not cached, so the lookup runs again on the next call.
		if (factory == null) {
			factory = (Factory) ImsPropertyUtils.getProperty(bean, factoryProperty);
		}

		// make sure we have a good factory
		if (factory == null) {
			// Callers get null back after this log entry and must check for it.
			Logger.getLogger("ims.tmt.SchemaModKey").error("could not get FactoryAdapter using property " + factoryProperty + " on " + bean.toString());
		}

		return factory;
	}

	public boolean isNoReplace()
	{
		return (flags & FLAG_NOREPLACE) != 0;
	}

	public boolean isNoModify()
	{
		return (flags & FLAG_NOMODIFY) != 0;
	}

	public boolean isNoRemove()
	{
		return (flags & FLAG_NOREMOVE) != 0;
	}

	public boolean isNoAdd()
	{
		return (flags & FLAG_NOADD) != 0;
	}

	public boolean isSearchBasedAdd()
	{
		return (flags & FLAG_SEARCH_BASED_ADD) != 0;
	}

	public boolean isSearchAndAttrBasedAdd()
	{
		return (flags & FLAG_SEARCH_AND_ATTR_BASED_ADD) != 0;
	}

    public boolean isNameBasedRemove() {
        return (flags & FLAG_NAME_BASED_REMOVE) != 0;
    }

    /**
     * Base factory whose operations do nothing: create and find return null, remove returns
     * without action, and isCreateOnePhase returns false.
     */
    public static class Factory
    {
		public Collection create(List path, Map tags) throws Exception
		{
			return null;
		}

		public boolean isCreateOnePhase()
		{
			return false;
		}

		public void remove(List path, Map tags) throws Exception
		{
		}

		public Object find(List path, Map tags) throws Exception
		{
			return null;
		}
	}

}
