package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

/**
 * TaskContext only wraps other elements. Its children set the request fields through their own
 * handlers, so its end tag is ignored.
 */
public class TaskContextHandler
  implements IHandler {

  @Override
  public String name() {
    return "TaskContext";
  }

  @Override
  public TewsSOAPState startElement(String namespaceURI, String sName, String qName,
        Attributes attrs, XmlHandler parentHandler) throws ParseException {
    return TewsSOAPState.SOAP_PAYLOAD;
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName, String data,
      XmlHandler parentHandler) throws ParseException {
    // Nothing to do as parsing the child elements will set the appropriate
    // data correctly in the parentHandler
  }

}
