/*
 * Implements the auxiliary data tree for one environment, whose id is fixed at construction and
 * passed to every persistence call. Providers and elements are created through that environment's
 * PersistenceProvider. importAuxData parses XML with a SAX handler that is given this service, and
 * it wraps the whole parse in one transaction. An element is addressed by a JSON array of names
 * running from just below the shared root element down to the element, and getAuxDataPath and
 * getAuxDataElementFromPath convert in each direction. Most methods log failures and return null
 * or nothing instead of throwing.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.auxdata.AuxDataElement;
import com.talbevel.ims.auxdata.AuxDataProvider;
import com.talbevel.ims.auxdata.AuxDocumentReader;
import com.talbevel.ims.auxdata.InternalAuxDataElement;
import com.talbevel.ims.auxdata.RootAuxDataElement;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ReadOnlyCollection;
import com.talbevel.ims.util.UtilMethods;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.easyjson.JSON;

public class AuxDataServiceImpl implements AuxDataService {
	private String envoid;
	
	public AuxDataServiceImpl(String envoid) {
		this.envoid = envoid;
	}

	public AuxDataProvider createInternalAuxDataProvider(String providerDisplayName, String providerDescription,
			int providerPrecedence, String providerFilename, String rootElementName, 
			String rootElementType, String rootElementDisplayName) {
		PersistenceProvider prov = null;
		boolean ownTransaction = false;
		boolean error = false;
		
		try {
			prov = PersistenceProviderFactory.getPersistenceProvider(envoid);
			// If a transaction is already open on the provider, this joins it. Only when none is
			// open does it start one, and only then does the finally block end it, rolling back
			// when error is set. Inside a caller's transaction, the caller decides whether to
			// commit or roll back.
			if (!prov.isWithinTransaction()) {
				prov.startTransaction();
				ownTransaction = true;
			}
			// The root element is created before its provider exists, so its parent id, provider
			// id and precedence are all passed as 0. The provider id is filled in once the
			// provider has an id.
			InternalAuxDataElement rootElement = (InternalAuxDataElement)prov.createAuxDataElement(envoid, 
					rootElementName, rootElementType, rootElementDisplayName, 0, 0, 0);
			AuxDataProvider provider = prov.createInternalAuxDataProvider(envoid, providerDisplayName, 
					providerPrecedence, providerDescription, providerFilename, rootElement);
			// update the root element so it knows who its provider is
			rootElement.setProviderId(Integer.parseInt(provider.getId()));
			// since we just changed it, we need to tell the persistence provider to update the root element explicitly
			prov.updateAuxDataElementProviderId(Integer.parseInt(rootElement.getId()), 
					Integer.parseInt(provider.getId()), envoid);
			return provider;
		} catch (Exception e) {
			TheContainer.logErrorThrowable("Couldn't create aux data node", e);
			error = true;
			return null;
		} finally {
			try {
				if (prov != null && ownTransaction) prov.endTransaction(error);
			} catch (Exception e) {
				TheContainer.logErrorThrowable("Couldn't create aux data node", e);
			}
		}
	}
	
	public AuxDataElement createInternalAuxDataElement(AuxDataElement parent, String name, String type, String displayName,
			int precedence) {
		try {
			PersistenceProvider prov = PersistenceProviderFactory.getPersistenceProvider(envoid);
			// The parent must be an internal element. Any other type fails the cast, which is
			// caught, logged and returned as null, the same as a persistence failure.
			InternalAuxDataElement iad = (InternalAuxDataElement)parent;
			return prov.createAuxDataElement(envoid, name, type, displayName, 
					Integer.parseInt(iad.getId()), iad.getProviderId(), precedence);
		} catch (Exception e) {
			TheContainer.logErrorThrowable("Couldn't create aux data node", e);
			return null;
		}
	}
	
	public Collection getAuxDataProviders() {
		try {
			PersistenceProvider prov = PersistenceProviderFactory.getPersistenceProvider(envoid);
			Collection providers = prov.getAuxProviders(envoid);
			return new ReadOnlyCollection(providers);
		} catch (Exception e) {
			TheContainer.logErrorThrowable("Couldn't fetch aux data providers", e);
			return null;
		}
	}
	
	public AuxDataProvider getAuxDataProvider(String id) {
		Collection providers = getAuxDataProviders();
		if (providers == null) return null;
		Iterator i = providers.iterator();
		while (i.hasNext()) {
			AuxDataProvider prov = (AuxDataProvider)i.next();
			// This is a linear search that compares ids as strings. A null result means either no
			// match or a failed provider fetch.
			if (prov.getId().equals(id)) return prov;
		}
		return null;
	}
	
	public AuxDataElement getRootElement() {
		return RootAuxDataElement.getInstance(envoid);
	}
	
	public void deleteAuxDataProvider(String providerId) {
		try {
			PersistenceProvider prov = PersistenceProviderFactory.getPersistenceProvider(envoid);
			prov.deleteAuxProvider(envoid, Integer.parseInt(providerId));
		} catch (Exception e) {
			TheContainer.logErrorThrowable("Couldn't delete aux provider", e);
		}
	}
	
	public void importAuxData(InputStream input, PrintWriter logWriter, 
			String providerName, String providerDescription, int providerPrecedence) {
		PersistenceProvider prov = null;
		Localizer loc = Localizer.getInstance();
		try {
			prov = PersistenceProviderFactory.getPersistenceProvider(envoid);
			// Unlike provider creation, this always starts its own transaction, so each import is
			// committed or rolled back as a whole.
			prov.startTransaction();
			AuxDocumentReader dr = new AuxDocumentReader(logWriter, this, providerName, providerDescription, providerPrecedence);
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setValidating(false);
			parserFactory.setNamespaceAware(false);
			// Prevent DTD-processing
			parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setXIncludeAware(false);
			SAXParser parser = parserFactory.newSAXParser();
			parser.parse(input, dr);
			// The commit comes before the success message, so a failing commit is reported as an
			// import failure and is followed by a rollback attempt.
			prov.endTransaction(false);
			logWriter.println(
					loc.getFormattedString("auxdata.import.success", new String[]{Integer.toString(dr.getElementCount()), Integer.toString(dr.getWarnings())})
				);
		} catch (Exception f) {
			logWriter.println(
					loc.getFormattedString("auxdata.import.failure", new String[]{f.getMessage()})
			);
			
			TheContainer.logErrorThrowable("Error performing aux data import", f);
			// prov is still null if getting the persistence provider failed, and in that case
			// rollback does nothing.
			rollback(prov);
		}
	}
	
	public String getAuxDataPath(AuxDataElement element) {
		if (element == null) throw new IllegalArgumentException();
		LinkedList path = new LinkedList();
		AuxDataElement currentElement = element;
		// Walks up the parents and stops at the root, whose name is left out, or at a missing
		// parent. Each name is prepended so the list runs from the top down. For example, an
		// element c under b under a under the root gives the JSON array a, b, c, and the root
		// itself gives an empty array.
		while (currentElement != null && !(currentElement instanceof RootAuxDataElement)) {
			path.addFirst(currentElement.getName());
			currentElement = currentElement.getParent();
		}
		String[] pathArray = (String[])path.toArray(new String[0]);
		String jsonString = JSON.getJSONString(pathArray);
		TheContainer.logDebugMessage("Calculated aux data path: " + jsonString);
		return jsonString;
	}
	
	public AuxDataElement getAuxDataElementFromPath(String encodedPath) {
		// An empty path means the root.
		if (UtilMethods.empty(encodedPath)) return getRootElement();
		String[] path = (String[])JSON.getObject(encodedPath);
		AuxDataElement currentElement = getRootElement();
		if (path != null && path.length > 0) {
			for (int i = 0; i < path.length;i++) {
				String name = path[i];
				currentElement = currentElement.getChild(name, null);
				// A name with no matching child falls back to the root rather than null, so this
				// method cannot tell a missing path from an empty one. hasAuxDataElementFromPath
				// gives that answer.
				if (currentElement == null) {
					TheContainer.logWarningMessage("Aux data element at path " + encodedPath + " could not be found");
					currentElement = getRootElement();
					return currentElement;
				}
			}
		} else {
			return currentElement;
		}
		return currentElement;
	}
	
	private void rollback(PersistenceProvider prov) {
		try {
			if (prov != null) prov.endTransaction(true);
		} catch (Exception f) {
			TheContainer.logErrorThrowable("Error rolling back transaction for failed aux data import", f);
		}
	}

	public boolean hasAuxDataElementFromPath(String encodedPath) {
		// Unlike the lookup, an empty path string counts as absent here, while a decoded empty
		// array counts as present.
		if (UtilMethods.empty(encodedPath)) return false;
		String[] path = (String[])JSON.getObject(encodedPath);
		AuxDataElement currentElement = getRootElement();
		if (path != null && path.length > 0) {
			for (int i = 0; i < path.length;i++) {
				String name = path[i];
				currentElement = currentElement.getChild(name, null);
				if (currentElement == null) return false;
			}
		} 
		return true;
	}
}
