/*
 * Contract for element callbacks that receive the XmlHandler as parentHandler: name() gives the
 * element name, startElement returns a TewsSOAPState, and endElement gets the element's text to
 * store.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public interface IHandler {

  public String name();

  public TewsSOAPState startElement(String namespaceURI, String sName, String qName,
        Attributes attrs, XmlHandler parentHandler)
        throws ParseException;

  public void endElement(String namespaceURI, String sName, String qName, String data,
      XmlHandler parentHandler)
      throws ParseException;

}
