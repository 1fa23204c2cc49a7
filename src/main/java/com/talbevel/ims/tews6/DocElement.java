/*
 * Holds one parsed XML element: its namespace URI, local and qualified names, a copy of its
 * attributes, and a decoded text value that is set after construction. The one-argument
 * constructor, which the UNDEFINED sentinel uses, leaves the namespace, qualified name and
 * attributes null.
 */
package com.talbevel.ims.tews6;

import com.talbevel.idmutils.CData;

import org.xml.sax.Attributes;

// record for a parsed document element.
public class DocElement {
    private final String sName;
    private final String namespaceURI;
    private final String qName;
    private final ElementAttrs attrs;
    private String value;

    public DocElement(String name) {
        namespaceURI = null;
        sName = name;
        qName = null;
        attrs = null;
    }

    public DocElement(String namespaceURI, String sName, String qName,
                      Attributes attrs) {
        this.namespaceURI = namespaceURI;
        this.sName = sName;
        this.qName = qName;
        this.attrs = new ElementAttrs(attrs);
    }

    public void setValue(String value) {
        // The raw text goes through CData.decode before it is stored, so getValue returns the
        // decoded form.
        this.value = CData.decode(value, true);
    }

    public Attributes getAttrs() {
        return attrs;
    }

    public String getSname() {
        return sName;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getqName() {
        return qName;
    }

    public String getValue() {
        return value;
    }

    static public final DocElement UNDEFINED = new DocElement("");
}
