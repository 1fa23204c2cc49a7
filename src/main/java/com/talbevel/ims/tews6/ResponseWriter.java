/*
 * Wraps XMLWriter around a Writer and carries two output options, both false until set; this class
 * only stores and returns them.
 */
package com.talbevel.ims.tews6;

import com.talbevel.idmutils.xmlwriter.XMLWriter;

import java.io.IOException;
import java.io.Writer;

public class ResponseWriter extends XMLWriter
{
	boolean singleNamespace;

	boolean noNamespaceOnSoapFaultsHeader;

	public ResponseWriter(Writer out) throws IOException
	{
		super(out);
	}

	public boolean isSingleNamespace()
	{
		return singleNamespace;
	}

	public void setSingleNamespace(boolean singleNamespace)
	{
		this.singleNamespace = singleNamespace;
	}

	/**
	 * The parameter name differs from the field, but its value is stored in
	 * noNamespaceOnSoapFaultsHeader.
	 */
	public void setNoNamespaceOnSoapFaultsHeader(boolean soapFaultsOneFault) {
		this.noNamespaceOnSoapFaultsHeader = soapFaultsOneFault;
	}

	public boolean isNoNamespaceOnSoapFaultsHeader() {
		return noNamespaceOnSoapFaultsHeader;
	}
}
