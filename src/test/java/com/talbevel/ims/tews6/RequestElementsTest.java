/*
 * Checks that the list of skipped request element names matches whole names only. With
 * LastNameNote listed, a LastName element is still parsed into the request's tab data.
 */
package com.talbevel.ims.tews6;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The element names a web service's settings list as skipped in TEWS requests. */
public class RequestElementsTest {

    @After
    public void clearWhiteList() {
        // The whitelist is held by the class itself, so each test resets it to an empty list to
        // keep its names from reaching other tests.
        RequestElements.addWhiteList("");
    }

    @Test
    public void aNameWithinALongerListedNameIsRead() throws Exception {
        // A comma-separated list with a space after the comma.
        RequestElements.addWhiteList("Timestamp, LastNameNote");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness gives the handler local names such as LastName without the w:
        // prefix.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        XmlHandler request = new XmlHandler();
        reader.setContentHandler(request);
        reader.parse(new InputSource(new StringReader(
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:w=\"http://tews6/wsdl\"><s:Body>"
            + "<w:ModifyUser><w:ModifyUserProfileTab><w:LastName>Smith</w:LastName>"
            + "</w:ModifyUserProfileTab></w:ModifyUser></s:Body></s:Envelope>")));
        // The tab element ModifyUserProfileTab is read back under its name without the Tab suffix.
        Map profile = (Map) request.getTabDataHashMap().get("ModifyUserProfile");
        assertEquals("Smith", profile.get("LastName"));
    }
}
