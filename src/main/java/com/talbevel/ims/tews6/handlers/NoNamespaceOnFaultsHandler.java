/*
 * Stores the text of the "no_namespace_on_soapfaults_header" element through
 * setNoNamespaceOnFaults on the parent XmlHandler when the element closes. The start tag only
 * reports SOAP_PAYLOAD.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class NoNamespaceOnFaultsHandler
  implements IHandler {

  /**
   * This field holds the same string that name() returns, but name() uses its own literal, so
   * changing one does not change the other.
   */
  public static final String name = "no_namespace_on_soapfaults_header";

  @Override
  public String name() {
    return "no_namespace_on_soapfaults_header";
  }

  @Override
  public TewsSOAPState startElement(String namespaceURI, String sName, String qName,
        Attributes attrs, XmlHandler parentHandler)
        throws ParseException {
    return TewsSOAPState.SOAP_PAYLOAD;
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName, String data,
      XmlHandler parentHandler)
      throws ParseException {
    parentHandler.setNoNamespaceOnFaults(data);
  }

}
