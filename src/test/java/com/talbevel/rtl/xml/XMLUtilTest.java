/*
 * Tests three XMLUtil operations on documents built in memory with the JDK's
 * DocumentBuilderFactory. The first dumps an element with XML_DUMP_ALL, the second encodes a
 * string into a form fit for a qualified name, and the third excludes an element so that its
 * children move into its place.
 */
package com.talbevel.rtl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Dumping, name encoding and element exclusion. */
public class XMLUtilTest {

    @Test
    public void dumpKeepsNonAsciiCharacters() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element user = doc.createElement("user");
        user.setAttribute("city", "Zürich");
        user.appendChild(doc.createTextNode("José"));
        String dump = XMLUtil.toString(user, XMLUtil.XML_DUMP_ALL);
        // Characters outside ASCII are written as decimal character references: ü as &#252; and é
        // as &#233;.
        assertTrue(dump, dump.contains("city=\"Z&#252;rich\"") && dump.contains(">Jos&#233;</user>"));
    }

    /**
     * Traced: "a" stays, U+4E2D becomes "·u4e2d", the space (0x20) becomes "·20", and "b" stays.
     */
    @Test
    public void encodedNameKeepsACharAboveLatin1Readable() {
        // a char above 0xFF takes the four-digit form, a Latin-1 one keeps its two digits
        assertEquals("a\u00b7u4e2d\u00b720b", XMLUtil.encodeToQName("a\u4e2d b"));
    }

    @Test
    public void excludedElementsChildrenTakeItsPlace() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element p = (Element) doc.appendChild(doc.createElement("p"));
        p.appendChild(doc.createElement("a"));
        Element x = (Element) p.appendChild(doc.createElement("x"));
        x.appendChild(doc.createElement("b"));
        x.appendChild(doc.createElement("c"));
        p.appendChild(doc.createElement("d"));
        // x sat between a and d, so its children b and c must take its place in order, giving
        // "abcd".
        XMLUtil.excludeElement(x);
        StringBuilder names = new StringBuilder();
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
            names.append(n.getNodeName());
        assertEquals("abcd", names.toString());
    }
}
