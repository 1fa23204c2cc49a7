/*
 * Reports SOAP_ENV_START when the "Envelope" element opens and does nothing at its end tag. It
 * neither reads attributes nor touches the XmlHandler, so its only contribution is the state
 * returned from startElement.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

/**
 * SOAP envelope.
 */
public class SoapEnvelopeHandler
  implements IHandler {

  @Override
  public String name() {
    return "Envelope";
  }

  @Override
  public TewsSOAPState startElement(String namespaceURI, String sName, String qName,
      Attributes attrs, XmlHandler parentHandler)
      throws ParseException {
    return TewsSOAPState.SOAP_ENV_START;
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName, String data,
      XmlHandler parentHandler)
      throws ParseException {
    // Not handled at this level
  }

}
