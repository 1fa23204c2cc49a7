/*
 * Handles the transaction_id element: its start only keeps the parser in the SOAP payload state,
 * and at its end the element's text is stored on the parent XmlHandler as the transaction id.
 */
package com.talbevel.ims.tews6.handlers;

import com.talbevel.ims.tews6.TewsSOAPState;
import com.talbevel.ims.tews6.XmlHandler;

import java.text.ParseException;

import org.xml.sax.Attributes;

public class TransactionIdHandler implements IHandler {

    public String name() {
        return "transaction_id";
    }

    public TewsSOAPState startElement(String namespaceURI, String sName, String qName, Attributes attrs, XmlHandler parentHandler) throws ParseException {
        // Attributes are ignored, and nothing is pushed onto the parent's node stack.
        return TewsSOAPState.SOAP_PAYLOAD;
    }

    public void endElement(String namespaceURI, String sName, String qName, String data, XmlHandler parentHandler) throws ParseException {
        parentHandler.setTransactionId(data);
    }
}
