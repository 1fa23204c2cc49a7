package com.talbevel.rtl.xml;

import com.talbevel.rtl.RtlException;
import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.StringTools;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class XMLUtil
{
    // ---------------------------------------------------------------------
    // static properties
    // ---------------------------------------------------------------------
    public static final String ATTR_BEG_QUERY = "[@";
    public static final String ATTR_MID_QUERY = "='";
    public static final String ATTR_END_QUERY = "']";

    private static final String DOC_BUILD_FACTORY_NAME = "javax.xml.parsers.DocumentBuilderFactory";
    private static final String DOC_BUILD_FACTORY_VALUE_DEFAULT = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";

    public static final String MSG_NULL_DOCUMENT = "";
    public static final String SERIALIZER_ENCODING = "UTF-8";

    /** Serialize mime type. */
    public static final String SERIALIZER_MIME_TYPE = "text/xml";

    /** Serialize non escaping elements. */
    public static final String [] SERIALIZER_NON_ESCAPING_ELEMENTS = {"script"};


    /**
     * One factory is shared by every builder this class creates.
     */
    private static DocumentBuilderFactory docBuilderFactory = null;

    // factory method

    public static void init() throws RtlException
    {
        // just getting the builder factory is often enough - it creates
        // the new instance if needed
        if (getBuilderFactory() == null)
            throw new RtlException("Failed to create a DocumentBuilderFactory");
    }

    /*
    * This function retrieves (and creates if necessary) a reference
    * to the DocumentBuilderFactory.
    */
    public static DocumentBuilderFactory getBuilderFactory ()
    {
        // Created on first use and kept for all later calls. If creation throws, the field stays
        // null and the next call tries again.
        if ( docBuilderFactory == null )
        {
            try
            {
                docBuilderFactory = DocumentBuilderFactory.newInstance();

                // We want the document factory to return "namespace-aware" objects
                // (That is, ones that recognize and parse namespace declarations):
                docBuilderFactory.setNamespaceAware(true);

                // do not resolve external entities while parsing
                try
                {
                    // A parser that does not know these features throws
                    // ParserConfigurationException. This is only logged, and the factory is still
                    // kept and returned.
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException pce)
                {
                    Debug.warn(pce);
                }
            }
            catch (Exception exc)
            {
                Debug.fatal(exc);
            }
        }

        // May be null after a failure. init turns that into an RtlException, while the builder
        // methods log it and return null.
        return docBuilderFactory;

    } // end of getBuilderFactory()


    public static DocumentBuilder newDocumentBuilder()
    {
        DocumentBuilder docBuilder = null;
        try
        {
            docBuilder = getBuilderFactory().newDocumentBuilder();
        }
        catch (Exception exc)
        {
            Debug.fatal(exc);
        }
        return docBuilder;
    }

    public static Document newDocument()
    {
        Document doc = null;
        try
        {
            DocumentBuilder docBuilder = getBuilderFactory().newDocumentBuilder();
            doc = docBuilder.newDocument();
        }
        catch (Exception exc)
        {
            Debug.fatal(exc);
        }
        return doc;
    }

    /**
     * The node is deep-copied into a fresh document as its root; the source tree is left
     * untouched. Importing a Document node is not supported by DOM, so passing one ends in the
     * catch with a null result.
     */
    public static Document newDocument( org.w3c.dom.Node nodeToClone )
    {
        Debug.assert0( nodeToClone, "newDocument: null node to clone" );

        Document doc = null;
        try
        {
            DocumentBuilder docBuilder = getBuilderFactory().newDocumentBuilder();
            doc = docBuilder.newDocument();
            Node nodeClone = doc.importNode( nodeToClone, true ); //deep clone
            doc.appendChild( nodeClone );
        }
        catch (Exception exc)
        {
            Debug.fatal(exc);
            doc = null;
        }

        return doc;
    }


    /**
     * For a Document parent, the element goes under the root element, since a document holds only
     * one element child. The document must already have a root, or getDocumentElement is null and
     * this throws.
     */
    public static Node createElement( Node nodeParent, String elementName )
    {
        Node elNew = null;
        if (nodeParent instanceof Document)
        {
            elNew = ((Document) nodeParent).createElement(elementName);
            elNew = ((Document) nodeParent).getDocumentElement().appendChild(elNew);
        }
        else
        {
            elNew = nodeParent.getOwnerDocument().createElement(elementName);
            elNew = nodeParent.appendChild(elNew);
        }

        return elNew;
    }

    public static Node createElement( Node nodeParent, String elementName, String elementValue )
    {
        Node newNode = null;
        if (nodeParent instanceof Document)
        {
            newNode = ((Document) nodeParent).createElement( elementName );
            Text textNode = ((Document) nodeParent).createTextNode( elementValue );
            newNode.appendChild( textNode );
            newNode = ((Document) nodeParent).getDocumentElement().appendChild( newNode );
        }
        else
        {
            newNode = nodeParent.getOwnerDocument().createElement( elementName );
            Text textNode = nodeParent.getOwnerDocument().createTextNode( elementValue );
            newNode.appendChild( textNode );
            newNode = nodeParent.appendChild( newNode );
        }

        return newNode;
    }


    /**
     * Returns null after logging if the URL cannot be opened or read. A parse failure also gives
     * null, with the stream still closed.
     */
    public static Document loadDocument(String sUrl)
    {
        try
        {
            java.net.URL url = new java.net.URL(sUrl);
            InputStream in = url.openStream();

            Document doc = loadDocumentFromInputStream( in );

            in.close();

            return doc;
        }
        catch (Exception e)
        {
            Debug.fatal(e);
        }

        return null;
    }

    public static Document loadDocumentFromInputStream( InputStream in )
    {
        return _loadDocument (new InputSource(in));
    }

    public static Document loadDocumentFromReader( Reader rdr )
    {
        return _loadDocument (new InputSource(rdr));
    }

    /**
     * The string is read as characters, so an encoding named in its XML declaration is not used to
     * decode it.
     */
    public static Document loadDocumentFromXML(String xmlString)
    {
        return loadDocumentFromReader(new StringReader(xmlString));
    }


    /**
     * Parse and configuration errors are logged and give null. Each call uses a new builder.
     */
    protected static Document _loadDocument(InputSource src)
    {
        Document newDoc = null;

        try
        {
            DocumentBuilder docBuilder = getBuilderFactory().newDocumentBuilder();
            newDoc = docBuilder.parse (src);
        }
        catch (Exception exc)
        {
            Debug.fatal(exc);
        }
        return newDoc;
    }


    /*
    * Selects just one Node using the given context node and
    * the XPath string.
    */
    public static Node selectSingleNode (Node contextNode, String xPath)
    {
        Node foundNode = null;

        try
        {
            // Returns the first match in document order, or null when nothing matches or the
            // expression fails.
            foundNode = org.apache.xpath.XPathAPI.selectSingleNode (contextNode, xPath);
        }
        catch (javax.xml.transform.TransformerException te)
        {
            Debug.fatal(te);
        }
        return foundNode;
    }

    /*
    * Selects just one Element using the given context node and
    * the XPath string.
    */
    public static Element selectElement (Node contextNode, String xPath)
    {
        Node foundNode;
        Element foundEl = null;

        try
        {
            foundNode = org.apache.xpath.XPathAPI.selectSingleNode (contextNode, xPath);
            // A match that is not an Element (an attribute or text node) makes this cast throw
            // ClassCastException, which is not caught here.
            foundEl = (Element) foundNode;
        }
        catch (javax.xml.transform.TransformerException te)
        {
            Debug.fatal(te);
        }
        return foundEl;
    }

    /*
    * Selects a NodeList using the given context node and XPath string.
    */
    public static NodeList selectNodeList (Node contextNode, String xPath)
    {
        NodeList result = null;

        try
        {
            result = org.apache.xpath.XPathAPI.selectNodeList (contextNode, xPath);
        }
        catch (javax.xml.transform.TransformerException te)
        {
            Debug.fatal(te);
        }
        return result;
    }

    /*
    * Selects a NodeIterator using the given context node and XPath string.
    */
    public static NodeIterator selectNodeIterator (Node contextNode, String xPath)
    {
        NodeIterator result = null;
        try
        {
            result = org.apache.xpath.XPathAPI.selectNodeIterator(contextNode, xPath);
        }
        catch (javax.xml.transform.TransformerException te)
        {
            Debug.fatal(te);
        }
        return result;
    }

    /**
     * Keys are qualified names as returned by getNodeName, prefix included. An empty map comes
     * back for a null element.
     */
    public static Map getMapFromElementAttributes (Element el)
    {
        // return a map of the attributes and values for this node
        Map hashTable = new HashMap();

        if ( el == null ) return hashTable;

        NamedNodeMap  attrs = el.getAttributes();
        if (attrs == null) return hashTable;

        int length = attrs.getLength();
        Node attrNode;
        for (int i = 0; i < length; ++i )
        {
            attrNode = attrs.item(i);
            hashTable.put(attrNode.getNodeName(), attrNode.getNodeValue());
        }

        return hashTable;
    }

    /**
     * The copy is shallow: name and attributes only, with no children. It is appended as the last
     * child of elemParent. elem may belong to another document, since only names and values are
     * copied. createElement is not namespace-aware, so no namespace URI is carried over.
     */
    public static Element duplicateElement (Element elemParent, Element elem)
    {
        if ( elemParent == null || elem == null ) return null;
        // copy this element and all of its attributes
        Element elemDup = (Element) elemParent.appendChild ( elemParent.getOwnerDocument().
                                         createElement( elem.getNodeName() ) );

        try
        {
            NamedNodeMap attrList = elem.getAttributes();
            Attr attr;

            for (int i=0; i<attrList.getLength(); i++)
            {
                attr = (Attr)attrList.item(i);
                elemDup.setAttribute(attr.getName(), attr.getValue());
            }
        }
        catch (Exception exc) { Debug.fatal(exc); }

        return elemDup;
    }

    /**
     * Name and text are inserted as given, with no escaping. ("1", "id") gives "<id>1</id>".
     */
    public static String wrapTextWithTag (String text, String elemName)
    {
        return OPEN_TAG + elemName + END_TAG + text + CLOSE_TAG + elemName + END_TAG;
    }

    /**
     * Only the first child is read. Comment is a CharacterData subtype, so a leading comment's
     * text is returned. The result is null when the first child is an element or there is no
     * child.
     */
    public static String getNodeText(Node aNode)
    {
        if (aNode == null) return null;

        String nodeText = null;
        if (aNode instanceof Text){
            nodeText = aNode.getNodeValue();
        }
        else
        {
            Node nodeFirstChild = aNode.getFirstChild();
            if (nodeFirstChild instanceof Text){
                Text textNode = (Text) nodeFirstChild;
                nodeText = textNode.getNodeValue();
            }
            if (nodeFirstChild instanceof CharacterData){
                CharacterData cdataNode = (CharacterData) nodeFirstChild;
                nodeText = cdataNode.getNodeValue();
            }
        }
        return nodeText;
    }

    /**
     * Only the first child's value is replaced. When that child is an element, nothing changes. A
     * new text node is appended only when the node has no children at all.
     */
    public static void setNodeText(Node aNode, String nodeText)
    {
        if (aNode == null) return;

        if (aNode instanceof Text){
            aNode.setNodeValue (nodeText);
        }
        else
        {
            Node nodeFirstChild = aNode.getFirstChild();
            if (nodeFirstChild != null){
                if (nodeFirstChild instanceof Text){
                    Text textNode = (Text) nodeFirstChild;
                    textNode.setNodeValue (nodeText);
                }
                if (nodeFirstChild instanceof CharacterData){
                    CharacterData cdataNode = (CharacterData) nodeFirstChild;
                    cdataNode.setNodeValue (nodeText);
                }
            } else {
                Text textNode = aNode.getOwnerDocument().createTextNode(nodeText);
                aNode.appendChild(textNode);
            }
        }
    }

    /**
     * An attribute holding exactly Long.MIN_VALUE cannot be told apart from this error value.
     */
    public static final long LONG_ERROR_VALUE = Long.MIN_VALUE;

    /**
    * Searches for an attribute with the label specified by sAttr and
    * returns the value of the attribute as a long.
    * <BR>
    * @param el The Element these attributes are a part of
    * @param sAttr The label to search for
    * @return The value of the attribute if found, <BR>
    * otherwise LONG_ERROR_VALUE is returned
    */
    public static long getAttrLong (Element el, String sAttr)
    {
        long lValue = LONG_ERROR_VALUE;
        // test params
        if ( el == null || sAttr == null )
            return lValue;

        try
        {
            // DOM returns "" for a missing attribute, so an absent attribute fails in parseLong
            // and is logged through Debug.fatal like a malformed one. Both give LONG_ERROR_VALUE.
            String szValue = el.getAttribute(sAttr);
            if (szValue == null) return LONG_ERROR_VALUE;
            lValue = Long.parseLong( szValue );
        }
        catch (NumberFormatException exc)
        {
            Debug.fatal(exc);
            lValue = LONG_ERROR_VALUE;
        }

        return lValue;

    } // end of getAttrLong()


    /**
     * hasAttribute separates absent from empty. A present but empty attribute returns "", not
     * sDef.
     */
    public static String getAttributeDef( Element el, String atnName, String sDef )
    {
        if ( el == null || StringTools.isEmpty( atnName ) ) return sDef;

        String sRet = sDef;
        if ( el.hasAttribute( atnName ) )
        {
            sRet = el.getAttribute( atnName );
        }

        return sRet;
    }

    /* internal use only */
    private static void textToBuffer( Node nd, StringBuffer sb )
    {
        // Walks depth-first in document order. CDATASection is a Text subtype, so its content is
        // included, while comments are not.
        if ( nd == null ) return;

        if (nd instanceof Text)
        {
            Text textNode = (Text) nd;
            sb.append( textNode.getNodeValue() );
        }

        Node nodeCurrent = null;
        NodeList lstChildNodes = nd.getChildNodes();
        for( int i = 0; i < lstChildNodes.getLength(); i++ )
        {
            nodeCurrent = lstChildNodes.item( i );
            textToBuffer( nodeCurrent, sb );
        }

    }


    /**
     * Collects the text of the Node and of all its descendants.
     * @param ndRef Node reference.
     * @return text representation of the Node.
     */
    public static String getAllText( Node ndRef )
    {
        // A node without text gives "". null is returned only for a null node.
        if ( ndRef == null ) return null;

        StringBuffer sb = new StringBuffer();
        textToBuffer( ndRef, sb );
        return sb.toString();
    }


    public static String getNodeTextByXPath( Node aNode, String xPath )
    {
        String sResult = null;
        Node foundNode = XMLUtil.selectSingleNode(aNode, xPath);
        if (foundNode != null){
            sResult = XMLUtil.getAllText(foundNode);
        }
        return sResult;
    }


    public static boolean getBooleanByXPath( Node aNode, String xPath, boolean bDef )
    {
        String sNodeText = XMLUtil.getNodeTextByXPath( aNode, xPath );
        return StringTools.parseBooleanDef( sNodeText, bDef );
    }


    /**
     * nlNodes must not be null. The result keeps one text entry per node, in list order.
     */
    public static List getNodeTexts( NodeList nlNodes )
    {
        Node nodeCurrent = null;
        List lstNodesText = new ArrayList( nlNodes.getLength() );
        for( int i=0; i < nlNodes.getLength(); i++ )
        {
            nodeCurrent = nlNodes.item( i );
            lstNodesText.add( XMLUtil.getAllText( nodeCurrent ) );
        }
        return lstNodesText;
    }


    /**
     * Returns attribute value for element, never null.
     * 
     * @param element xml element object.
     * @param attribute is name.
     * @return attribute value or empty STRING (NOT NULL).
     */ 
    public static String getSafeAttribute( org.w3c.dom.Element element, String attribute )
    {
        // element must not be null.
        String attr = element.getAttribute( attribute );
        if ( attr == null )
        {
            return "";
        }

        return attr;

    } // end of getSafeAttribute(org.w3c.dom.Element element, String attribute)


    public static String getAttributeEx(org.w3c.dom.Element element, String attribute)
    {
        String attrValue = element.getAttribute(attribute);
        Debug.assertStr( attrValue, "getAttributeEx: attribute \"" + attribute + "\" was not found" );

        return attrValue;
    }

// --------------------------------------------------------------
//  Serialization APIImplementation
// --------------------------------------------------------------

    /** Total maximum depth. */
    public static final int XML_DUMP_ALL = Integer.MAX_VALUE;

    public static String toString( org.w3c.dom.Node node, int depth )
    {
        StringWriter sw = new StringWriter();
        try
        {
            dumpXML (node, sw, depth);
        }
        catch (java.io.IOException ioe)
        {
            Debug.warn(ioe);
        }
        return sw.toString();
    }


    /**
    * This function can be used to "DUMP" (or "pretty print") the content
    * of an XML tree in a human readable format.
    * <BR>
    * @param node This is the root node of the XML tree
    * @param out This Writer is the destination for the write operations
    * @param depth This is the maximum levels to drill down in the xml hierachy.
    */
    public static void dumpXML (org.w3c.dom.Node node, java.io.Writer out, int depth)
                                throws java.io.IOException
    {
        // The starting depth is passed twice. The second copy stays fixed, so bundledDepth - depth
        // is the current nesting level used for indentation. For dumpXML(root, out, 3), the root
        // is indented 0 and its children (depth 2) are indented 1.
        _dumpXML( node, out, depth, depth );
    }


    /**
     * Dump node.
     * @param node XML tree to dump.
     * @param out is output writer.
     * @param depth is maximum dump depth.
     * @param bundledDepth is total depth.
     * @exception IOException
     */
    protected static void _dumpXML (org.w3c.dom.Node node, java.io.Writer out, int depth, int bundledDepth)
                                throws java.io.IOException
    {
        if(node == null) return;
        // Depth 0 still writes the node itself but none of its children. With depth 0, an element
        // with children comes out as "<a x=\"1\"/>" because each child call gets -1 and returns at
        // once.
        if(depth < 0) return;

        org.w3c.dom.Node child = null;
        org.w3c.dom.NodeList children = null;
        int len;
        String data;
        int type = node.getNodeType();
        switch (type)
        {
            case Node.COMMENT_NODE:
            {
                out.write (Debug.lineSeparator);
                Debug.indent( bundledDepth - depth, out);

                out.write ("<!--");

                data = node.getNodeValue ();
                if (data != null && data.length() > 0)
                {
                    out.write (data);
                }

                out.write ("-->");
                break;
            }

            case Node.PROCESSING_INSTRUCTION_NODE:
            {
                // A processing instruction is written inline, without the leading line break and
                // indent other nodes get.
                if ( !StringTools.isEmpty(node.getNodeName()) )
                {
                    out.write ("<?");
                    out.write (node.getNodeName());
                    data = node.getNodeValue ();
                    if (data != null && data.length() > 0)
                    {
                        out.write (' ');
                        out.write (data);
                    }
                    out.write ("?>");
                }
                break;
            }

            case Node.DOCUMENT_NODE:
            {
                // The declaration is always version 1.0 with no encoding, whatever the writer's
                // encoding.
                out.write (DOCUMENT_DECL);

                org.w3c.dom.DocumentType doctype = ((org.w3c.dom.Document)node).getDoctype ();

                // DOCTYPE is written only when it has a public or system id. The internal subset
                // is never written.
                if( doctype != null && (doctype.getPublicId () != null || doctype.getSystemId () != null))
                {
                    out.write (Debug.lineSeparator);
                    out.write ("<!DOCTYPE ");
                    out.write (doctype.getNodeName ());
                    if(doctype.getPublicId () != null)
                    {
                        out.write (" PUBLIC \"");
                        out.write (doctype.getPublicId ());
                        if(doctype.getSystemId () != null)
                        {
                            out.write ("\" \"");
                            out.write (doctype.getSystemId ());
                        }
                    }
                    else
                    {
                        out.write (" SYSTEM \"");
                        out.write (doctype.getSystemId ());
                    }
                    out.write ("\" >");
                }

                // recurse
                _dumpXML( ((org.w3c.dom.Document)node).getDocumentElement (), out, depth, bundledDepth);
                out.write (Debug.lineSeparator);
                break;
            }

            case Node.ELEMENT_NODE:
            {
                out.write (Debug.lineSeparator);
                Debug.indent( bundledDepth - depth, out);
                out.write('<');

                out.write (node.getNodeName ());

                Attr attrs[] = sortAttributes (node.getAttributes ());
                Attr attr;

                for (int i = 0; i < attrs.length; i++)
                {
                    attr = attrs[i];
                    out.write (' ');
                    out.write (attr.getNodeName());
                    out.write ("=\"");

                    out.write (normalize (attr.getNodeValue ()));
                    out.write ('"');
                }

                child = node.getFirstChild ();

                if(child != null)
                {
                    children = node.getChildNodes ();
                    len = children.getLength ();
                    // The '>' is written only when children will be dumped, and the check after
                    // the switch writes a close tag under the same condition, or "/>" otherwise.
                    // Both tests must stay in step, or the output gets "<a>/>" or a start tag that
                    // is never closed.
                    if( len > 0 && (depth-1) >= 0 )
                    {
                        out.write('>');
                    }

                    for(int i = 0; i < len; i++)
                    {
                        _dumpXML(children.item(i), out, depth-1, bundledDepth);
                    }
                }

                break;
            }

            case Node.CDATA_SECTION_NODE:
            {
                out.write (Debug.lineSeparator);
                Debug.indent( bundledDepth - depth, out);
                out.write("<![CDATA[");
                out.write(node.getNodeValue ());
                out.write("]]>");
                break;
            }

            case Node.ENTITY_REFERENCE_NODE:
            {
                // No markup is written for the reference itself, yet its children are dumped one
                // level deeper.
                child = node.getFirstChild ();
                while( child != null )
                {
                    _dumpXML(child, out, depth-1, bundledDepth);
                    child = child.getNextSibling ();
                }
                break;
            }

            case Node.TEXT_NODE:
            {
                // Text is trimmed and whitespace-only nodes are skipped, so the indentation added
                // by the dump is not mixed with source whitespace.
                data = node.getNodeValue ().trim();
                if( data.length() > 0 )
                {
                    out.write (normalize(data));
                }
                break;
            }

        }

        if( type == Node.ELEMENT_NODE )
        {
            children = node.getChildNodes ();
            if( children != null && children.getLength() > 0 && (depth-1) >= 0 )
            {
                // A lone text child keeps the close tag on the same line, giving "<a>text</a>".
                if( children.getLength() == 1 && children.item(0).getNodeType() == Node.TEXT_NODE )
                {
                    // note, white spaces are allowed around #PCDATA!
                }
                else
                {
                    out.write (Debug.lineSeparator);
                    Debug.indent( bundledDepth - depth, out);
                }

                out.write(CLOSE_TAG);
                out.write(node.getNodeName ());
                out.write('>');
            }
            else
            {
                out.write("/>");
            }
        }

        out.flush();
    }


    /**
     * This is a selection sort by qualified name using String.compareTo, which is case-sensitive
     * ("B" sorts before "a"). It makes the dump independent of NamedNodeMap order. A null map
     * gives an empty array.
     */
    protected static Attr[] sortAttributes (org.w3c.dom.NamedNodeMap attrs)
    {
        int len = (attrs != null) ? attrs.getLength () : 0;
        Attr array[] = new Attr[len];
        for(int i = 0; i < len; i++)
        {
            array[i] = (Attr) attrs.item (i);
        }
        for(int i = 0; i < len - 1; i++)
        {
            String name  = array[i].getNodeName ();
            int    index = i;
            for(int j = i + 1; j < len; j++)
            {
                String curName = array[j].getNodeName();
                if(curName.compareTo (name) < 0)
                {
                    name  = curName;
                    index = j;
                }
            }
            if(index != i)
            {
                Attr temp    = array[i];
                array[i]     = array[index];
                array[index] = temp;
            }
        }

        return (array);

    }


    /**
    * Normalizes the given string.
    * This replaces all special characters with their corresponding
    * character/entity references.
    * @param s XML string to normalize.
    * @return normalized string.
    */
    public static String normalize (String s)
    {
        // The apostrophe is not escaped, so the result fits double-quoted attributes and text.
        // "a<b & \"c\"" becomes "a&lt;b &amp; &quot;c&quot;". null gives "".
        StringBuffer result = new StringBuffer();

        int len = (s != null) ? s.length () : 0;
        for(int i = 0; i < len; i++)
        {
            char ch = s.charAt (i);
            if( ch > 0x007F )
            {
                // characters outside ASCII are written as numeric character references
                int cp = s.codePointAt (i);
                result.append("&#").append(cp).append(';');
                i += Character.charCount (cp) - 1;
                continue;
            }

            switch(ch)
            {
                case '<':
                {
                    result.append("&lt;");
                    break;
                }
                case '>':
                {
                    result.append("&gt;");
                    break;
                }
                case '&':
                {
                    result.append("&amp;");
                    break;
                }
                case '"':
                {
                    result.append("&quot;");
                    break;
                }

                default:
                {
                    result.append( ch );
                }
            }
        }

        return( result.toString() );
    }


    /**
    * Encodes a string so that it is a valid XML name.
    * @param qname String to encode.
    * @return encoded string.
    */
    public static String encodeToQName (String qname)
    {
        // qname must not be null. An empty string returns "".
        StringBuffer encoding = new StringBuffer (qname.length () + 10);
        if (qname.length () > 0)
        {
            char ch = qname.charAt (0);
            // A first char that is not '_' or a Latin-1 letter gets a '_' in front. Digits, '-'
            // and '.' are valid later in the name but not first.
            if (ch != '_'
            &&  (ch < 'A' || ch > 'Z')
            &&  (ch < 'a' || ch > 'z')
            &&  (ch < 0xC0 || ch > 0xD6)
            &&  (ch < 0xD8 || ch > 0xF6)
            &&  (ch < 0xF8 || ch > 0xFF))
                encoding.append ('_');
        }
        for (int i = 0; i < qname.length (); i++)
        {
            char ch = qname.charAt (i);
            if (ch != '\u00b7'
            &&  (ch == '_' || ch == '-' || ch == '.'
            ||  (ch >= 'A' && ch <= 'Z')
            ||  (ch >= 'a' && ch <= 'z')
            ||  (ch >= 0xC0 && ch <= 0xD6)
            ||  (ch >= 0xD8 && ch <= 0xF6)
            ||  (ch >= 0xF8 && ch <= 0xFF)
            ||  (ch >= '0' && ch <= '9')))
            {
                encoding.append (ch);
            }
            else
            {
                // Each disallowed char up to 0xFF becomes the middle dot followed by two lowercase
                // hex digits. "1 a" encodes as "_1·20a". A char above 0xFF becomes the middle dot,
                // 'u' and four lowercase hex digits (U+4E2D as "·u4e2d"); 'u' is no hex digit,
                // so the two forms cannot be confused. The middle dot itself is always escaped (as
                // "·b7"), so a literal one cannot be confused with the marker. ':' is escaped too,
                // so the result never carries a prefix.
                encoding.append ('\u00b7');
                if (ch > 0xFF)
                {
                    encoding.append ('u').append (Integer.toHexString (0x10000 | ch).substring (1));
                    continue;
                }
                int hi = ch / 0x10;
                int lo = ch % 0x10;
                encoding.append ((char) (hi < 10 ? hi + '0' : ((hi + 'a') - 10)));
                encoding.append ((char) (lo < 10 ? lo + '0' : ((lo + 'a') - 10)));
            }
        }
        return encoding.toString ();
    }



    /**
     * Creates, if neccesary, and sets child node value.
     * @param nodeParent is parent node.
     * @param childName is name (or XPATH) of child element.
     * @param childValue is text value to set.
     */ 
    public static void ensureChildElement(Node nodeParent, String childName, Object childValue)
    {
        // childName serves both as the XPath for lookup and as the name of a created element, so
        // creation only works for a plain name. nodeParent must not be a Document, whose owner
        // document is null. childValue must not be null.
        Node nodeChild = selectSingleNode( nodeParent, childName );
        if ( nodeChild == null )
        {
            // -- create instead --
            nodeChild = nodeParent.getOwnerDocument().createElement( childName );
            nodeParent.appendChild( nodeChild );
        }
        XMLUtil.setNodeText( nodeChild, childValue.toString() );
    }


    /**
     * Removes child element if found by name.
     * @param elParent
     * @param childName
     */ 
    public static void removeChild( Element elParent, String childName )
    {
        // ensure that if there was more then one (there shouldn't) - to remove all;
        // the list is live, so walk it from the end
        NodeList lstNodes = elParent.getElementsByTagName(childName);
        Node nodeChild = null;
        // Every match must be a direct child of elParent. getElementsByTagName also finds deeper
        // descendants, and removeChild on one of those throws a DOMException.
        for( int i = lstNodes.getLength() - 1; i >= 0; i-- )
        {
            nodeChild = lstNodes.item(i);
            elParent.removeChild(nodeChild);
        }
    }


    /**
     * Replaces every element matched by the XPath with its children.
     * @param docXML document to process.
     * @param xpathExcluded XPATH of the elements to exclude.
     */ 
    public static void excludeElements( Document docXML, String xpathExcluded )
    {
        Element elRoot = docXML.getDocumentElement();
        // The query is run again from the root after each exclusion because the tree has changed.
        // Children moved up are matched too, so <r><x><x/></x></r> with "//x" takes two passes and
        // leaves <r/>.
        Node nodeExclude = XMLUtil.selectSingleNode( elRoot, xpathExcluded );
        while( nodeExclude != null )
        {
            excludeElement( nodeExclude );
            nodeExclude = XMLUtil.selectSingleNode( elRoot, xpathExcluded );
        }
    }

    /**
     * Excludes one node (super tag) from document.
     * @param nodeExclude
     */ 
    public static void excludeElement( Node nodeExclude )
    {
        Node nodeParent = nodeExclude.getParentNode();
        NodeList lstChildren = nodeExclude.getChildNodes();
        Node nodeChild, nodeClone;
        if ( !XMLUtil.isEmpty( lstChildren ) )
        {
            for ( int i=0; i < lstChildren.getLength(); i++ )
            {
                nodeChild = lstChildren.item(i);
                nodeClone = nodeChild.cloneNode( true );
                // Clones go in, in order, where the excluded node is, so
                // <p><a/><x><b/></x><c/></p> becomes <p><a/><b/><c/></p>. Cloning leaves the live
                // child list unchanged while it is walked.
                nodeParent.insertBefore( nodeClone, nodeExclude );
            }
        }
        nodeParent.removeChild( nodeExclude );
    }


    /**
     * Removes provided reference of element (node) from parent node.
     * @param elRef 
     */ 
    public static void removeElement( org.w3c.dom.Element elRef )
    {
        org.w3c.dom.Node pnRef = elRef.getParentNode();
        if ( pnRef != null )
        {
            pnRef.removeChild( elRef );
        }
    }


    /**
    * Checks whether the given NodeList is null or has no items.
    * @param nodeList The list to check.
    * @return true if the list is null or empty.
    */
    public static boolean isEmpty(NodeList nodeList)
    {
        return ( nodeList == null || nodeList.getLength() == 0 );
    }

    public static boolean notEmpty(NodeList nodeList)
    {
        return ( nodeList != null && nodeList.getLength() > 0 );
    }


// --------------------------------------------------------------
//  CONSTANTS
// --------------------------------------------------------------

    public static final String OPEN_TAG  = "<";
    public static final String CLOSE_TAG = "</";
    public static final String END_TAG   = ">";
    protected static final String DOCUMENT_DECL = "<?xml version=\"1.0\" ?>";

// --------------------------------------------------------------
//  INNER CLASSES
// --------------------------------------------------------------


    /**
     * Simple implementation of NodeIterator that wraps a NodeList.
     **/
    public static class NodeListIterator implements org.w3c.dom.traversal.NodeIterator
    {
        protected NodeList list = null;
        /**
         * -1 means positioned before the first node. For a two-item list, nextNode returns item 0,
         * item 1, then null.
         */
        protected int index = -1;

        /**
         * Wrappes NodeList.
         * @param list list to wrap.
         **/
        public NodeListIterator(NodeList list)
        {
            this.list = list;
        }

        public org.w3c.dom.Node previousNode()
        {
            return (index < 0 ? null : list.item(--index));
        }

        public org.w3c.dom.Node nextNode()
        {
            return (index + 1 < list.getLength() ? list.item(++index) : null);
        }

        public int getWhatToShow()
        {
            return 0;
        }

        public org.w3c.dom.Node getRoot()
        {
            // This is the first item of the wrapped list, not a common ancestor.
            return list.item(0);
        }

        public org.w3c.dom.traversal.NodeFilter getFilter()
        {
            return null;
        }

        public boolean getExpandEntityReferences()
        {
            return false;
        }

        public void detach()
        {
            list = null;
            index = 0;
        }
    } // end of inner class NodeListIterator


} // end of XMLUtil class
