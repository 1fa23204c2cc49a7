package com.talbevel.rtl.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads typed values out of configuration XML elements.
 */
public class XML2Object
{
    /**
     * Text of the node found at xPath below node, or sDef when there is none.
     */
    public static String getValue(Node node, String xPath, String sDef)
    {
        String value = XMLUtil.getNodeTextByXPath(node, xPath);
        return value == null ? sDef : value.trim();
    }

    /**
     * Value of the property called name of the element: its attribute of that name, else the text
     * of its child element of that name; null when it has neither.
     */
    public static String getStringProperty(Element element, String name)
    {
        String value = XMLUtil.getAttributeDef(element, name, null);
        if (value == null)
        {
            value = getValue(element, name, null);
        }
        return value;
    }
}
