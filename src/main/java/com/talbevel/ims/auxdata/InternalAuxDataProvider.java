package com.talbevel.ims.auxdata;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.util.Localizer;

/**
 * Provider subclass that represents data from the IMSDB.
 */
public class InternalAuxDataProvider extends AuxDataProviderBase
{

	private static final long serialVersionUID = -5667117489472118702L;
	// the root element of this provider tree; its descendants
	// make up the aux tree.

	InternalAuxDataElement rootElement;
	// name of the file this provider was built from, if any
    String fileName;
    /**
     * Selects the persistence provider used by getElementById.
     */
    String envoid;


	public InternalAuxDataProvider(
		String envoid,
		String id,
		int prec,
		String description,
		String displayName,
		String fileName,
		InternalAuxDataElement rootElement)
	{
		// The base constructor escapes the description and display name before storing them.
		super(id, prec, description, displayName);
		this.rootElement = rootElement;
		this.fileName = fileName;
        this.envoid = envoid;
	}

	public AuxDataElement getProviderRootElement()
	{
		return this.rootElement;
	}

	public String getFileName() {
		return fileName;
	}
	
	 /**
     * Returns the AuxDataElement from the aux data provider whose id is equal to the 
     * input param.
     * 
     * @param id the aux data element id
     * @return the aux data element from the aux data provider whose id is equal to 'id'
     * 			or null if no such element exists.
     */
    public AuxDataElement getElementById( String id )
    {
		// Parsed outside the try: a non-numeric id throws NumberFormatException, while persistence
		// failures are logged and return null.
		int idInt = Integer.parseInt(id);
		try
		{
			PersistenceProvider prov =
				PersistenceProviderFactory.getPersistenceProvider(envoid);

			return prov.getAuxDataElementById(envoid, idInt);
		}
		catch (Exception e)
		{
			TheContainer.logErrorThrowable("Error fetching aux data element with id=" + id, e);
			return null;
		}
    }
    
	/**
	 * Localized on each call for the default locale; nothing is stored on the provider.
	 */
	public String getType() {
		Localizer localizer = Localizer.getInstance();
		return localizer.getLocalizedString("auxdata.provider.internaltype");
	}

}
