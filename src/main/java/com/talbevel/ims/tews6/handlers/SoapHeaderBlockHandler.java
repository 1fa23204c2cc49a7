/*
 * Builds the tree of SOAP header blocks on the parent XmlHandler's header block stack. Each start
 * tag pushes a new parentless DocTreeNode, and each end tag pops the top node, stores the
 * element's text in it, and attaches it to the node now on top. When the stack is empty after the
 * pop, the node goes under the header block root instead. That root comes from SoapHeaderHandler
 * and must be set before the first block ends.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.tews6.DocElement;
import com.talbevel.ims.tews6.DocTreeNode;
import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;
import java.util.Stack;

import org.xml.sax.Attributes;

public class SoapHeaderBlockHandler
  implements IHandler {

  @Override
  public String name() {
    return "HeaderBlock";
  }

  @Override
  public TewsSOAPState startElement(String namespaceURI, String sName, String qName,
        Attributes attrs, XmlHandler parentHandler)
        throws ParseException {
    // Push a node for this header block
    DocElement elt = null;
    DocTreeNode node = null;
    for ( int i = 0; i < attrs.getLength(); i++ ) {
      String qNameAttr = attrs.getQName(i);
      if ( qNameAttr.equalsIgnoreCase("") ) {
        break;
      }
    }
    elt = new com.talbevel.ims.tews6.DocElement(namespaceURI, sName, qName, attrs);
    node = new com.talbevel.ims.tews6.DocTreeNode(elt, null);
    // The node is not linked to a parent yet. Linking waits for endElement, so children join their
    // parent in the order of their end tags.
    parentHandler.getHeaderBlockStack().push(node);
    return TewsSOAPState.SOAP_HEADER_BLOCK;
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName, String data,
      XmlHandler parentHandler)
      throws ParseException {
    //get the element that just ended
    Stack headerBlockStack = parentHandler.getHeaderBlockStack();
    // An end tag that arrives with nothing pushed is ignored rather than popping an empty stack.
    if ( ! headerBlockStack.isEmpty() ) {
      com.talbevel.ims.tews6.DocTreeNode temp = (com.talbevel.ims.tews6.DocTreeNode) headerBlockStack.pop();
      temp.getElement().setValue(data);
      TheContainer.logDebugMessage("SoapHeaderBlockHandler.endElement popped: " + temp.getElement().getSname(), "tews6");
      if ( ! headerBlockStack.isEmpty() ) {
        com.talbevel.ims.tews6.DocTreeNode parent = (com.talbevel.ims.tews6.DocTreeNode) headerBlockStack.peek();
        parent.addChild(temp);
      } else {
        TheContainer.logDebugMessage("SoapHeaderBlockHandler.endElement Empty Stack", "tews6");
        parentHandler.getHeaderBlockRoot().addChild(temp);
      }
    }
  }

}
