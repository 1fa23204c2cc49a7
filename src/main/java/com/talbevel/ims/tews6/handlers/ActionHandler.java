/*
 * Captures the text of the "action" element and hands it to the parent XmlHandler's setAction when
 * the element closes, since the text is only complete at the end tag. Opening the element does
 * nothing but report SOAP_PAYLOAD.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class ActionHandler
  implements IHandler {

  public static final String ELEMENT_NAME = "action";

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
    parentHandler.setAction(data);
  }

}
