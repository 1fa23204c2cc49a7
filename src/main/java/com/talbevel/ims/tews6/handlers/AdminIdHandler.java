/*
 * Records the text of the "admin_id" element as the parent XmlHandler's admin id once the element
 * ends, and the start tag only reports SOAP_PAYLOAD. If this element never appears, the admin id
 * stays at XmlHandler's initial empty string.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class AdminIdHandler
  implements IHandler {

  @Override
  public String name() {
    return "admin_id";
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
    parentHandler.setAdminId(data);
  }

}
