/*
 * Saves the text of the "submit_action" element through the parent XmlHandler's setSubmitAction at
 * the end tag; the start tag only reports SOAP_PAYLOAD. name() returns the public ELEMENT_NAME
 * constant. If the element is absent, getSubmitAction stays null.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class SubmitActionHandler
  implements IHandler {

  public static final String ELEMENT_NAME = "submit_action";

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
    parentHandler.setSubmitAction(data);
  }

}
