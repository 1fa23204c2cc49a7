/*
 * Builds a tree of DocTreeNode objects from SAX element events, using the node stack, root and nil
 * map held by the parent XmlHandler. startElement pushes a new node for each element, and the
 * first one becomes the root. endElement pops that node, stores its text and attaches it to the
 * node now on top of the stack, so calls must arrive as matched start/end pairs. Elements carrying
 * an xsi:nil attribute are recorded by qualified name and skipped at both ends.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.DocElement;
import com.talbevel.ims.tews6.DocTreeNode;
import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class TaskElementHandler implements IHandler {
    private static Logger LOGGER = Logger.getLogger("tews6");

    /**
     * Returns an empty name rather than an element name.
     */
    public String name() {
        return "";
    }

    public TewsSOAPState startElement(String namespaceURI, String sName, String qName, Attributes attrs, XmlHandler parentHandler) throws ParseException {
        // check for xsi:nil="true", we always take it if it shows up
        if (checkNil(attrs) == true) {
            parentHandler.getNilMap().put(qName, attrs);
            return TewsSOAPState.SOAP_PAYLOAD;
        }
        DocElement elt = null;
        DocTreeNode node = null;
        elt = new DocElement(namespaceURI, sName, qName, attrs);
        node = new DocTreeNode(elt, null);
        if (parentHandler.getRoot() == null) {
            parentHandler.setRoot(node);
        }
        parentHandler.getNodeStack().push(node);
        return TewsSOAPState.SOAP_PAYLOAD;
    }

    public void endElement(String namespaceURI, String sName, String qName, String data, XmlHandler parentHandler) throws ParseException {
        // we don't process nil elements, nil is just an indication not to process the element
        if (parentHandler.getNilMap().containsKey(qName)) {
            parentHandler.getNilMap().remove(qName);
            return;
        }
        Stack nodeStack = parentHandler.getNodeStack();
        if (nodeStack.isEmpty() == false) {
            DocTreeNode temp = (DocTreeNode) nodeStack.pop();
            temp.getElement().setValue(data);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("TaskElementHandler.endElement popped: " + temp.getElement().getSname());
            // An empty stack after the pop means the node was the root, and it is left unattached.
            if (nodeStack.isEmpty() == false) {
                DocTreeNode parent = (DocTreeNode) nodeStack.peek();
                parent.addChild(temp);
            } else {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("TaskElementHandler.endElement Empty Stack");
            }
        }
    }

    private boolean checkNil(Attributes attrs) {
        for (int i = 0; i < attrs.getLength(); i++) {
            String qNameAttr = attrs.getQName(i);
            if (qNameAttr.equalsIgnoreCase("xsi:nil")) return true; // was <xsi:nil="true" />
        }
        return false;
    }

}
