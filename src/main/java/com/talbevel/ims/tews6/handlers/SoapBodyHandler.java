/*
 * Marks the opening of the SOAP "Body" element by returning SOAP_BODY_START. It builds no tree
 * nodes, reads no attributes, and its end tag changes no state on the XmlHandler.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class SoapBodyHandler
  implements IHandler {

  @Override
  public String name() {
    return "Body";
  }

  @Override
  public TewsSOAPState startElement(String namespaceURI, String sName, String qName,
      Attributes attrs, XmlHandler parentHandler)
      throws ParseException {
    return TewsSOAPState.SOAP_BODY_START;
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName, String data,
      XmlHandler parentHandler)
      throws ParseException {
    // Not handled for body
  }

}
