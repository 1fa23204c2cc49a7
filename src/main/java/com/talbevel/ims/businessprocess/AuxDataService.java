/*
 * Contract for reading and changing a tree of auxiliary data elements grouped under providers. It
 * covers looking up providers and elements, creating a provider together with its root element,
 * creating child elements, deleting providers, importing in bulk from a stream with progress
 * written to a log writer, and converting between an element and an encoded path string.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.auxdata.AuxDataElement;
import com.talbevel.ims.auxdata.AuxDataProvider;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;

public interface AuxDataService {
	public AuxDataElement getRootElement();
	
	public Collection getAuxDataProviders();
	
	public AuxDataProvider getAuxDataProvider(String id);
	
	public AuxDataElement createInternalAuxDataElement(AuxDataElement parent, 
			String name, String type, String displayName, int precedence);
	
	public AuxDataProvider createInternalAuxDataProvider(String providerDisplayName, 
			String providerDescription, int providerPrecedence, String providerFilename, 
			String rootElementName, String rootElementType, String rootElementDisplayName);
	
	public void deleteAuxDataProvider(String providerId);
	
	public void importAuxData(InputStream input, PrintWriter logWriter, 
			String providerName, String providerDescription, int providerPrecedence);
	
	public String getAuxDataPath(AuxDataElement element);
	
	public AuxDataElement getAuxDataElementFromPath(String encodedPath);

	public boolean hasAuxDataElementFromPath(String encodedPath);

}
