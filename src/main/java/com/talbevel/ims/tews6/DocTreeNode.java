/*
 * Links parsed document elements into a tree. Each node holds one DocElement, a parent link and an
 * ordered child list. addChild keeps both directions consistent by also resetting the child's
 * parent.
 */
package com.talbevel.ims.tews6;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Tree node with parent and child node pointers, holding a parsed document element.
 */
public class DocTreeNode {
  private static Logger LOGGER = Logger.getLogger("tews6");

  private Vector m_kids = new Vector();
  private DocElement m_elt = null; //value and name of the XML node.
  private DocTreeNode m_parent = null;

  /**
   * Always throws, so every node is built through the two-argument constructor.
   */
  DocTreeNode() throws Exception {
    throw new Exception("Don't do it!");
  }

  public DocTreeNode(DocElement elt, DocTreeNode mom) {
    // The debug message calls elt.getqName(), so elt must not be null while debug logging is on. A
    // null mom is logged as "null" and leaves this node a root.
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("DocTreeNode(DocElement, DocTreeNode): " + elt.getqName() + " parent: " + (mom != null ? mom.getElement().getqName() : "null"));
    m_elt = elt;
    m_parent = mom;
  }

  public void addChild(DocTreeNode kid) {
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("DocTreeNode.addChild(DocTreeNode): " + kid.getElement().getqName() + " to: " + getElement().getqName());
    m_kids.add(kid);
    kid.setParent(this);
  }

  public Vector getChildren() {return m_kids; }

  public DocElement getElement() { return m_elt; }

  public void setParent(DocTreeNode dad) { m_parent = dad; }

  public boolean isRoot() { return m_parent == null;}
}
