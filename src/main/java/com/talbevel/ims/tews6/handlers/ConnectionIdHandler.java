/*
 * Stores the text of the "connection_id" element as the parent XmlHandler's connection id when the
 * element ends, after the start tag has reported SOAP_PAYLOAD. If the element is absent,
 * getConnectionId keeps returning null.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class ConnectionIdHandler
  implements IHandler {

  @Override
  public String name() {
    return "connection_id";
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
    parentHandler.setConnectionId(data);
  }

}
