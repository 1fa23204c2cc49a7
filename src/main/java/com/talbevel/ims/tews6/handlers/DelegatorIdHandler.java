/*
 * Sets the parent XmlHandler's delegator id from the text of the "delegator_id" element at its end
 * tag, and the start tag only reports SOAP_PAYLOAD. name() returns the public ELEMENT_NAME
 * constant, so both always give the same string.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class DelegatorIdHandler
  implements IHandler {
  
  public static final String ELEMENT_NAME = "delegator_id";

  @Override
  public String name() {
    return ELEMENT_NAME;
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
    parentHandler.setDelegatorId(data);
  }

}
