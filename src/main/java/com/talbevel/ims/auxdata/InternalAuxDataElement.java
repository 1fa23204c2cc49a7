/*
 * An aux data element kept in the database and identified by an integer id. Each navigation call
 * (children, child, parent, provider) fetches its result afresh from the PersistenceProvider for
 * this envoid. When persistence fails, the error is logged and the call returns null, or an empty
 * Vector for the children queries. Equality and hashing rest on the id alone.
 */
package com.talbevel.ims.auxdata;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.util.ReadOnlyCollection;

import java.util.Collection;
import java.util.Vector;

public class InternalAuxDataElement extends BaseAuxDataElement {

	private static final long serialVersionUID = -3486359475646615511L;
	private int id;
	/**
	 * Zero means the provider is not yet set; see setProviderId.
	 */
	private int providerId;

	public InternalAuxDataElement(String envoid, String name, String type, String displayName, int id, int providerId) {
		super(envoid, name, type, displayName);
		this.id = id;
		this.providerId = providerId;
	}

	public AuxDataElement getChild(String pName, String pType) {
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);

			return prov.getAuxDataChild(envoid, id, pName, pType);
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Error fetching child of internal aux data id=" + id, e);
			return null;
		}
	}

    public AuxDataElement getChild( String childId )
    {
        // The id is parsed outside the try block, so a non-numeric id throws NumberFormatException
        // to the caller instead of returning null.
        int childIdInt = Integer.parseInt(childId);
        try
        {
            PersistenceProvider prov =
                PersistenceProviderFactory.getPersistenceProvider(envoid);

            return prov.getAuxDataChildById(envoid, id, childIdInt);
        }
        catch (Exception e)
        {
            TheContainer.logErrorThrowable("Error fetching child of internal aux data id=" + id, e);
            return null;
        }
    }

    
	public Collection getChildren() {
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);

			// Successful results are wrapped read-only, as AuxDataElement requires. The failure
			// fallback is a plain Vector.
			return new ReadOnlyCollection(prov.getAuxDataChildren(envoid, id));
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Error fetching children of internal aux data id=" + id, e);
			return new Vector();
		}
	}

	public Collection getChildren(String pName, String pType) {
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);

			return new ReadOnlyCollection(
				prov.getAuxDataChildrenFilter(envoid, id, pName, pType));
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Error fetching filtered children of internal aux data id=" + id, e);
			return new Vector();
		}
	}

	public AuxDataElement getParent() {
		AuxDataElement parent = null;
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);

			parent = prov.getAuxDataParent(envoid, id);
			// A database element with no stored parent is a provider root, so its parent is the
			// shared root of this envoid.
			if (parent != null)
			{
				return parent;

			}
			else
			{
				return RootAuxDataElement.getInstance(envoid);
			}
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Error fetching parent of internal aux data id=" + id, e);
			// Returns null on failure; a caller that walks upward, such as
			// AuxDocumentReader.endElement, then holds null.
			return null;
		}
	}

	public AuxDataProvider getProvider() {
		AuxDataProvider provider = null;
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);

			provider = prov.getAuxProviderFromElement(envoid, id);
						
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Error fetching provider of internal aux data id=" + id, e);
			provider = null;
		}

		// A null provider is logged both after a failure and when persistence finds none.
		if( provider == null )
		{
			TheContainer.logErrorMessage("Couldn't find a provider for internal element id=" + id + ", returning null.");
		}

		return provider;
	}

	public String getId()
	{
		return Integer.toString( this.id );
	}
	
	/**
	 * Allows one assignment away from 0. Any call made once a nonzero id is set throws
	 * IllegalStateException, whatever the new value.
	 */
	public void setProviderId(int newId)
	{
		//Setting the providerId should only occur once.
		if(this.providerId != 0)
		{
			throw new IllegalStateException();
		}
		this.providerId = newId;
	}
	
	public int getProviderId()
	{
		return this.providerId;
	}
	
	public boolean equals(Object obj) {
			
		if (obj == null || (!(obj instanceof InternalAuxDataElement))) {
			return false;
		}
		// Two instances are equal when their decimal id strings match, whatever their names or
		// providers.
		return ("" + this.getId()).equals(((InternalAuxDataElement)obj).getId());
   } 

	public int hashCode() {
		return this.getId().hashCode();
	}
    
}
