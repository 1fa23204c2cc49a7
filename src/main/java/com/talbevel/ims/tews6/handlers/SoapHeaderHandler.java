/*
 * Handles the SOAP "Header" element by creating a parentless DocTreeNode for it and reporting
 * SOAP_HEADER_START; its end tag does nothing.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.DocElement;
import com.talbevel.ims.tews6.DocTreeNode;
import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

/**
 * SOAP header.
 */
public class SoapHeaderHandler
  implements IHandler {

  @Override
  public String name() {
    return "Header";
  }

  @Override
  public TewsSOAPState startElement(String namespaceURI, String sName, String qName,
        Attributes attrs, XmlHandler parentHandler)
        throws ParseException {
    // The header element becomes the root of the header block tree
    DocElement elt = new com.talbevel.ims.tews6.DocElement(namespaceURI, sName, qName, attrs);
    DocTreeNode node = new com.talbevel.ims.tews6.DocTreeNode(elt, null);
    // This node becomes the header block root, and each call replaces any earlier root.
    // SoapHeaderBlockHandler attaches outermost blocks here, so this must run before any block
    // ends.
    parentHandler.setHeaderBlockRoot(node);
    return TewsSOAPState.SOAP_HEADER_START;
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName, String data,
      XmlHandler parentHandler)
      throws ParseException {
    // Not handled at this level
  }

}
