/*
 * Handles the worklist_task_tag element: its start only keeps the parser in the SOAP payload
 * state, and at its end the element's text is passed to the parent XmlHandler as the worklist task
 * tag.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class WorklistTaskTagHandler implements IHandler {

    public static final String ELEMENT_NAME = "worklist_task_tag";

    public String name() {
        return ELEMENT_NAME;
    }

    public TewsSOAPState startElement(String namespaceURI, String sName, String qName, Attributes attrs, XmlHandler parentHandler)
            throws ParseException {
        // Attributes are ignored, and no tree node is created for this element.
        return TewsSOAPState.SOAP_PAYLOAD;
    }

    public void endElement(String namespaceURI, String sName, String qName, String data, XmlHandler parentHandler) throws ParseException {
        parentHandler.setWorklistTaskTag(data);
    }

}
