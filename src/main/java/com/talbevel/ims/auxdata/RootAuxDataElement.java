/*
 * The single synthetic top of the aux data tree for each envoid. Its children are the root
 * elements of every provider that persistence lists for that envoid. Lookups read that provider
 * list afresh on each call and scan it in the order it is returned. On a persistence failure, the
 * error is logged and null is returned, even by the collection methods.
 */
package com.talbevel.ims.auxdata;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ReadOnlyCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * The synthetic root of the aux data tree.  It is the parent of all
 * provider root elements. There is only one instance of this class
 * for each envoid.
 */
public class RootAuxDataElement implements AuxDataElement
{
    private static final long serialVersionUID = -2153647601171619146L;
    /**
     * Caches one root per envoid for the life of the class; entries are never removed.
     */
    private static HashMap rootElements = new HashMap();
    private String envoid;
    /**
     * Synchronized so that two threads asking for a new envoid at the same time cannot create two
     * roots.
     */
    public static synchronized RootAuxDataElement getInstance(String envoid) {
		RootAuxDataElement root = (RootAuxDataElement)rootElements.get(envoid);
		if (root == null) {
			root = new RootAuxDataElement(envoid);
			rootElements.put(envoid, root);
		}
		return root;
    }
    
	private RootAuxDataElement(String envoid) {
	    this.envoid = envoid;
	}

    public String getId() 
    {
        return ROOT_ID;
    }
    
	public AuxDataElement getChild(String pName, String pType) {
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);

			Collection providers = prov.getAuxProviders(envoid);
			for( Iterator i = providers.iterator(); i.hasNext(); )
			{
				AuxDataProvider ad = (AuxDataProvider)i.next();
				// Returns the first provider root that matches both patterns, in the order
				// persistence lists the providers; null when none match.
				if( ad.getProviderRootElement().matches(pName, pType ) )
				{
					return ad.getProviderRootElement();
				}
			}
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Couldn't fetch aux data providers", e);
			return null;
		}
		return null;
	}

	public AuxDataElement getChild(String id) {
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);
				
			Collection providers = prov.getAuxProviders(envoid);
			for( Iterator i = providers.iterator(); i.hasNext(); )
			{
				AuxDataProvider ad = (AuxDataProvider)i.next();
				// Compares the provider roots' ids as strings, for example "42" against "42".
				if( ad.getProviderRootElement().getId().equals( id ))
				{
					return ad.getProviderRootElement();
				}
			}
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Couldn't fetch aux data providers", e);
			return null;
		} 
		return null;
	}
	
	public Collection getChildren() {
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);
				
			Collection providers = prov.getAuxProviders(envoid);
			Vector children = new Vector();
			for( Iterator i = providers.iterator(); i.hasNext(); )
			{
				AuxDataProvider ad = (AuxDataProvider)i.next();
				children.add(ad.getProviderRootElement());
			}
				
			return new ReadOnlyCollection( children );
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Couldn't fetch aux data providers", e);
			// Unlike InternalAuxDataElement, this returns null rather than an empty collection, so
			// callers must check for null.
			return null;
		}
	}

	public Collection getChildren(String pName, String pType) {
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);
				
			Collection providers = prov.getAuxProviders(envoid);
			Vector children = new Vector();
			for( Iterator i = providers.iterator(); i.hasNext(); )
			{
				AuxDataProvider ad = (AuxDataProvider)i.next();
				if( ad.getProviderRootElement().matches(pName, pType) )
				{
					children.add(ad.getProviderRootElement());
				}
			}
				
			return new ReadOnlyCollection( children );
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Couldn't fetch aux data providers", e);
			return null;
		}
	}

	
	public String getDisplayName()
	{
		// The fixed key is always looked up as a resource, unlike the conditional lookup that
		// other elements use.
		return Localizer.getInstance().getLocalizedString( ROOT_DISPLAYNAME );
	}

	public String getDisplayName( Locale locale )
    {
		return Localizer.getInstance( locale ).getLocalizedString( ROOT_DISPLAYNAME );
    }
	
	public String getName() {
		return ROOT_NAME;
	}

	public AuxDataElement getParent() {
		// A null parent ends any upward walk through getParent.
		return null;
	}
	public AuxDataProvider getProvider() {
		return null;
	}
	public AuxDataElement getRoot() {
		return this;
	}
	public String getType() {
		return ROOT_TYPE;
	}
	public boolean matches( String name, String type )
	{
	    // Never matches, so pattern searches cannot return the root itself.
	    return false;
	}

	public int hashCode() {
		// Identity hash, consistent with the identity equality below; one instance per envoid
		// makes this sufficient.
		return super.hashCode();
	}
	
	public boolean equals(Object obj) {
		return this == obj;
	}
	public int compareTo(Object o) {
		// Returns 0 only for this same instance and 1 for anything else, including null.
		return this.equals(o)?0:1;
	}
	public String getRawDisplayName()
    {
	    // Returns the resource key rather than text, so display code can resolve it against a
	    // chosen bundle.
	    return ROOT_DISPLAYNAME;
    }
}
