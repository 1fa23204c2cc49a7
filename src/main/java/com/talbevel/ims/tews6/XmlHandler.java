package com.talbevel.ims.tews6;

import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * SAX handler for incoming SOAP requests.  Each tag is passed on to the request element handlers,
 * which build an in-memory XML tree of the request.  The tree is then read back as name/value data.
 * 
 */
public class XmlHandler extends DefaultHandler implements ErrorHandler, Request
{
  private   Stack           m_elementStack         = new Stack();
  private Stack             m_nodeStack            = new Stack();
  private DocTreeNode       m_root                 = null;
  private Stack             m_headerBlockStack     = new Stack();
  private DocTreeNode       m_headerBlockRoot      = null;
  private StringBuffer      m_textBuffer           = null;
  private Vector            m_mvaValues            = new Vector();
  private Vector            m_search               = new Vector();
  private Vector            m_tabData              = new Vector();
  private Vector            m_runtimeData          = new Vector();
  private HashMap           m_searchHm             = new HashMap(7);
  private HashMap           m_tabDataHm            = new HashMap(31);
  private String            m_admin_id             = "";
  private String            m_transaction_id       = null;
  private String            m_connection_id        = null;
  private String            m_workitem_id          = null;
  private String            m_delegator_id         = null;
  private String            m_workitem_owner_id    = null;
  private String            m_worklist_task_tag    = null;
  private String            m_nonamespaceonfaults  = null;
  private String            m_action               = null;
  private String            m_submitAction         = null;
  private String            m_sessionspec          = null;
  private String            m_operation            = null;
  private RequestElements   m_ReqElts              = new RequestElements();
  /**
   * Map to keep track of which elements are nil
   */
  HashMap m_nilMap = new HashMap();

  public void setDocumentLocator(Locator l)
  {
  }

  public void startDocument()
      throws SAXException
  {
  }

  public void endDocument()
      throws SAXException
  {
  }

  /**
   * Clears text buffered before this start tag, so an element's text is only what follows its
   * latest start or child end tag. For example, "a<b/>c" gives the parent "c".
   */
  public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
      throws SAXException
  {
    m_textBuffer = null;
    try
    {
      // Every exception from the element handlers is wrapped in a SAXException, so any handler
      // failure ends the whole parse.
      m_ReqElts.startElement(namespaceURI, sName, qName, attrs, this);
    }
    catch (ParseException pe)
    {
      throw new SAXException(pe);
    }
    catch (Exception e)
    {
      throw new SAXException(e);
    }
  }

  public void endElement(String namespaceURI, String sName, String qName)
      throws SAXException
  {
    try
    {
      m_ReqElts.endElement(namespaceURI, sName, qName, getText(), this);
    }
    catch (ParseException pe)
    {
      throw new SAXException(pe);
    }
    catch (Exception e)
    {
      throw new SAXException(e);
    }
  }

  /**
   * SAX may split one run of text into several calls. The pieces are joined until getText or the
   * next startElement takes them.
   */
  public void characters(char[] buf, int offset, int len)
      throws SAXException
  {
    if (m_textBuffer == null)
    {
      String s = new String(buf, offset, len);
      m_textBuffer = new StringBuffer(s);
    }
    else
    m_textBuffer.append(buf, offset, len);
  }

  /**
   * Returns "" rather than null when no text arrived. It also resets the buffer, so each run of
   * text is handed to only one endElement.
   */
  private String getText()
      throws SAXException
  {
    if (m_textBuffer == null)
      return "";
    String s = m_textBuffer.toString();
    m_textBuffer = null;
    return s;
  }

  /*
   * Routines used by ErrorHandler callbacks if validating Reader is used!
   */
  public void error(SAXParseException spe)
      throws SAXException
  {
    throw new SAXException(spe);
  }

  /**
   * Warnings are rethrown too, so any report from a validating parser stops the parse.
   */
  public void warning(SAXParseException spe)
      throws SAXException
  {
    throw new SAXException(spe);
  }

  public void fatalError(SAXParseException spe)
      throws SAXException
  {
    throw new SAXException(spe);
  }

  public Stack getElementStack()
  {
    return m_elementStack;
  }

  public Stack getNodeStack()
  {
    return m_nodeStack;
  }

  public com.talbevel.ims.tews6.DocTreeNode getRoot()
  {
    return m_root;
  }

  public HashMap getNilMap()
  {
    return m_nilMap;
  }

  public void setRoot(com.talbevel.ims.tews6.DocTreeNode mRoot)
  {
    m_root = mRoot;
  }

  public com.talbevel.ims.tews6.DocTreeNode getHeaderBlockRoot()
  {
    return m_headerBlockRoot;
  }

  public void setHeaderBlockRoot(com.talbevel.ims.tews6.DocTreeNode headerBlockRoot)
  {
    m_headerBlockRoot = headerBlockRoot;
  }

  public Stack getHeaderBlockStack()
  {
    return m_headerBlockStack;
  }

  private void addMvaValue(String value)
  {
    m_mvaValues.add(value);
  }

  private String getMvaValues()
  {
    String s = MultiValueCodec.encodeMultiValueString(m_mvaValues);
    m_mvaValues.clear();
    return s;
  }

  public void setTransactionId(String transaction_id)
  {
    m_transaction_id = transaction_id;
  }

  public void setConnectionId(String connection_id)
  {
    m_connection_id = connection_id;
  }

  public void setWorkItemId(String workitem_id)
  {
    m_workitem_id = workitem_id;
  }

  public void setAction(String action)
  {
    m_action = action;
  }

  public void setSubmitAction(String submitAction)
  {
    m_submitAction = submitAction;
  }

  /*
   * This loops through the SOAP header blocks to see if there is a "mustUnderstand" flag set in
   * any of those blocks
   */
  public void checkHeaders(com.talbevel.ims.tews6.DocTreeNode root, Vector notUnderstood)
      throws Exception
  {
    // A null root visits nothing. A node with a mustUnderstand attribute (local name) ends the
    // walk of its own subtree only; its siblings are still visited.
    if (root != null)
    {
      Attributes attrs = root.getElement().getAttrs();
      String flag = attrs.getValue("mustUnderstand");
      if (flag != null)
      {
        if ("1".equals(flag) || "true".equalsIgnoreCase(flag))
          notUnderstood.add(root);
        return;
      }
      Vector kids = root.getChildren();
      int i = kids.size();
      for (int j = 0; j < i; j++)
      {
        checkHeaders((com.talbevel.ims.tews6.DocTreeNode) kids.get(j), notUnderstood);
      }

    }
  }

  /**
   * 
   * @param node
   * @param ret
   * @param data 
   * This is a recursive routine that visits all child elements and turns them
   * into a vector of name/value pairs that can be used by the bean builder
   * 
   * @return 
   */
  private String visitKids(com.talbevel.ims.tews6.DocTreeNode node, String ret, Vector data)
  {
    // Each leaf becomes one "path=value" pair, with every ancestor name joined by dots. For
    // example, <op><a><b>1</b></a></op> gives "op.a.b=1". Repeated names give repeated pairs, in
    // document order.
    DocElement elt     = node.getElement();
    String sEltName    = elt.getSname();
    String sIn         = ret;

    Vector kids        = node.getChildren();

    int i              = kids.size();
    if (i == 0)
    {
      if (data == null)
        data = new Vector();
      ret                 = sIn + sEltName + "=" + elt.getValue(); 
      data.add(ret);
    }
    else
    {
      for (int j = 0; j < i; j++)
      {
         DocTreeNode kid = (com.talbevel.ims.tews6.DocTreeNode) kids.get(j);
         String s = sIn + sEltName + ".";
         ret = visitKids(kid, s, data);
      }
    }
    // Returns the pair of the last leaf visited.
    return ret;
  }

  /**
   * 
   * @param node
   * @param ret
   * @param data 
   * @param bIsSearch 
   * This is a recursive routine that visits all child elements and puts them
   * into a map of name/value pairs that can be used by the bean builder
   * 
   * @return 
   * @throws java.lang.Exception 
   */
  private String visitKidsForMap(com.talbevel.ims.tews6.DocTreeNode node, String ret, HashMap data, boolean bIsSearch)
      throws Exception
  {
    DocElement elt    = node.getElement();
    String sEltName   = elt.getSname();
    String sIn        = ret;

    Vector kids       = node.getChildren();

    int i             = kids.size();
    // An element with no children and an empty prefix is a bare top node, and it adds nothing. So
    // a tab or search element with no children yields no entries.
    if (i == 0 && !(sIn.equals("")) ) {
      //skip any parent elt names
      String full = sIn + sEltName;
      // Drops the first path segment. "UserSearch.Filter.AttrName" becomes the key
      // "Filter.AttrName". A later leaf with the same key overwrites the earlier value.
      String key = full.substring(full.indexOf(".") + 1);
      String cleanKey = TabHandlerHelper.replaceSubstitutionStrings(key);
      String value = elt.getValue();
      data.put(cleanKey, value);
    }
    else
    {
      for (int j = 0; j < i; j++)
      {
        com.talbevel.ims.tews6.DocTreeNode kid = (com.talbevel.ims.tews6.DocTreeNode) kids.get(j);
        String s = "";
        Attributes attr = elt.getAttrs();
        // The index attribute is read from the parent, so every child gets the same index. With
        // index="0", search keys read "Filter.0.AttrName" and other keys read "Filter0.AttrName".
        String idx = attr.getValue("index");
        if (idx != null) {
          if (bIsSearch) {
            s = sIn + sEltName + "." + idx + ".";
          } else {
            s = sIn + sEltName + idx + ".";
          }
        } else {
          s = sIn + sEltName + ".";
        }
        ret = visitKidsForMap(kid, s, data, bIsSearch);
      }
    }
    return ret;
  }

  public Vector getRuntimeData()
  {
    String s = "";
    // Pairs are appended to a field, so each further call adds the whole tree's pairs again.
    visitKids(m_root, s, m_runtimeData);
    return m_runtimeData;
  }

  public String getAdminId()
  {
    return m_admin_id;
  }

  public void setAdminId(String admin_id)
  {
    m_admin_id = admin_id;
  }

  public String getOperation()
  {
    // When no operation was set, it falls back to the root element's local name. That requires the
    // root to be set.
    if (m_operation == null)
    {
      m_operation = getRoot().getElement().getSname();
    }
    return m_operation;
  }

  public void setOperation(String op)
  {
    m_operation = op;
  }

  public String getTransactionId()
  {
    return m_transaction_id;
  }

  public String getConnectionId()
  {
    return m_connection_id;
  }

  public String getWorkItemId()
  {
    return m_workitem_id;
  }

  public String getDelegatorId()
  {
    return m_delegator_id;
  }
   
  public void setDelegatorId(String delegatorId)
  {
    m_delegator_id = delegatorId;
  }

  public String getWorkitemOwnerId()
  {
    return m_workitem_owner_id;
  }

  public void setWorkitemOwnerId(String workitemOwnerId)
  {
    m_workitem_owner_id = workitemOwnerId;
  }

  public String getWorklistTaskTag()
  {
    return m_worklist_task_tag;
  }

  public void setWorklistTaskTag(String tag)
  {
    m_worklist_task_tag = tag;
  }
  
  /**
   * Special namespace on SOAP Fault indicator
   * @param namespaceonfaults
   */
  public void setNoNamespaceOnFaults(String namespaceonfaults)
  {
    m_nonamespaceonfaults = namespaceonfaults;
  }
  
  /**
   * Special namespace on SOAP Fault indicator
   */
  public String getNoNamespaceOnFaults()
  {
    return m_nonamespaceonfaults;
  }
  
  public String getAction()
  {
    return m_action;
  }
  
  public String getSubmitAction()
  { 
    return m_submitAction;
  }

  /**
   * This vector contains elements that have name/value pairs specific to a search operation.
   */
  public Vector getSearch()
  {
    // Needs a parsed root. If the root's name ends in "Search", the whole tree is used. Otherwise
    // only the first direct child ending in "Search" is used, and deeper ones are not found.
    if ( !m_root.getElement().getSname().endsWith("Search") ) {
      Vector kids        = m_root.getChildren();
      int i              = kids.size();
      for (int j = 0; j < i; j++)
      {
         DocTreeNode kid = (com.talbevel.ims.tews6.DocTreeNode) kids.get(j);
         if ( kid.getElement().getSname().endsWith("Search") ) {
           String s = "";
           visitKids(kid, s, m_search);
           break;
         }
      }
    } else {
      String s = "";
      visitKids(m_root, s, m_search);
    }
    return m_search;
  }
  
  /**
   * This map contains elements that have name/value pairs specific to a search operation.
   */
  public HashMap getSearchHashMap()
      throws Exception
  {
    // The root element is picked the same way as in getSearch. Keys keep the index as its own
    // segment, like "Filter.0.AttrName".
    if ( !m_root.getElement().getSname().endsWith("Search") ) {
      Vector kids        = m_root.getChildren();
      int i              = kids.size();
      for (int j = 0; j < i; j++)
      {
         DocTreeNode kid = (com.talbevel.ims.tews6.DocTreeNode) kids.get(j);
         if ( kid.getElement().getSname().endsWith("Search") ) {
           String s = "";
           visitKidsForMap(kid, s, m_searchHm, true);
           break;
         }
      }
    } else {
      String s = "";
      visitKidsForMap(m_root, s, m_searchHm, true);
    }
    return m_searchHm;
  }
  
  /**
   * This Vector contains elements that have name/value pairs specific to each tab requested.
   * For an operation call that has multiple tabs, the vector will have each elt and it's children
   * as name/value pairs.  In addition, each entry will have the tab name in it.
   */
  public Vector getTabData()
  {
    // Every direct child whose name ends in "Tab" goes into one vector. Each pair starts with its
    // tab's name, for example "ProfileTab.Name=x".
    Vector kids        = m_root.getChildren();
    int i              = kids.size();
    for (int j = 0; j < i; j++)
    {
       DocTreeNode kid = (DocTreeNode) kids.get(j);
       if ( kid.getElement().getSname().endsWith("Tab") ) {
         String s = "";
         visitKids(kid, s, m_tabData);
       }
    }
    return m_tabData;
  }
  
  /**
   * This map contains elements that have name/value pairs specific to each tab requested.
   * The key is the tab name without the "Tab" suffix, the value is a LinkedHashMap
   * of the tab's name/value pairs in document order.
   */
  public HashMap getTabDataHashMap()
      throws Exception
  {
    Vector kids        = m_root.getChildren();
    int i              = kids.size();
    for (int j = 0; j < i; j++)
    {
       DocTreeNode kid = (DocTreeNode) kids.get(j);
       String name = kid.getElement().getSname();
       if ( name.endsWith("Tab") ) {
         // "ProfileTab" becomes the key "Profile", and inner keys drop the tab name, so "Name" is
         // stored rather than "ProfileTab.Name". Two tabs with the same name leave only the later
         // map.
         name = name.substring(0, name.length() - "Tab".length());
         String s = "";
         LinkedHashMap tabHash = new LinkedHashMap();
         m_tabDataHm.put(name, tabHash);
         visitKidsForMap(kid, s, tabHash, false);
       }
    }
    return m_tabDataHm;
  }

  /**
   * This is the override session spec.
   * 
   * @param sessionspec
   */
  public void setUserSessionSpec(String sessionspec)
  {
    m_sessionspec = sessionspec;
  }

  public String getUserSessionSpec()
  {
    return m_sessionspec;
  }

} // end class XmlHandler
