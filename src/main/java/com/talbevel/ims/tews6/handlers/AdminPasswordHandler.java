/*
 * Passes the text of the "admin_password" element to the parent XmlHandler's setUserSessionSpec
 * rather than to any admin id setter, so the value is read back through getUserSessionSpec. The
 * start tag only reports SOAP_PAYLOAD.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class AdminPasswordHandler
  implements IHandler {

  @Override
  public String name() {
    return "admin_password";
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
    parentHandler.setUserSessionSpec(data);
  }

}
