package com.talbevel.ims.util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Parent and child links are kept in step: setting either side also sets the other.
 */
public class DefaultTreeNode implements TreeNode {

  /**
   * The object that the node contains.
   */
  protected Object containedObj = null;

  /**
   * The TreeNode that is this node's parent.  Not required in the case of a tree root.
   */
  protected TreeNode parent = null;

  /**
   * The list of tree nodes that are this nodes children.
   */
  protected List children = null;

  public DefaultTreeNode() {
    super();
    children = new Vector();
  }

  /**
   * Registers this node as a child of parent through setParent.
   */
  public DefaultTreeNode(DefaultTreeNode parent) {
    this();
	setParent(parent);
  }

  /**
   * @return The object that this tree node contains.
   */
  public Object getContainedObj() {
    return containedObj;
  }

  /**
   * Set object contained within this node.
   */
  public void setContainedObj(Object obj) {
    containedObj = obj;
  }

  /**
   * @return The nodes parent (super node).
   */
  public TreeNode getParent() {
    return parent;
  }

  /**
   * Set the parent which is the super node for this node.
   */
  public synchronized void setParent(TreeNode parent) {
	this.parent = parent;

    // The contains check ends the mutual call with addChild: addChild adds the node first, so on
    // the call back here the parent already lists it. The node stays in any previous parent's
    // children.
    if (parent != null && !parent.getChildren().contains(this))
      parent.addChild((TreeNode)this);
  }

  /**
   * @return list of children (sub nodes of this node)
   */
  public List getChildren() {
    return children;
  }

  /**
   * Get the root node for this node.
   * @return root node of this node.
   */
  public TreeNode getRoot() {
    TreeNode root = (TreeNode)this;

	while (root.getParent() != null) {
	  root = root.getParent();
    }

    return root;
  }

  /**
   * Adds child to list of children
   * @param node child TreeNode to add
   */
  public synchronized void addChild(TreeNode node) {
	// The add must come before node.setParent, or setParent would call addChild again without end.
	if (!children.contains(node))
    {
	  children.add(node);
      node.setParent((TreeNode)this);
    }
  }

  /**
   * Depth-first search, testing this node before its children with equals; returns the first match
   * or null.
   */
  public TreeNode findNode(TreeNode searchNode) {
    if (equals(searchNode)) {
      return (TreeNode)this;
    }

    TreeNode foundNode = null;

    for (Iterator iter = getChildren().iterator(); iter.hasNext();) {
      foundNode = ((TreeNode)iter.next()).findNode(searchNode);

	  if (foundNode != null)
        return foundNode;
    }

    return null;
  }

  /**
   * The removed children keep their parent reference to this node.
   */
  public void removeAllChildren() {
	children.clear();
  }

  /**
   * Determine if this is the root node
   * @return true if root, false if not root
   */
  public boolean isRoot() {
    return (getParent() == null);
  }

  public String toString() {
    return(toIndentedString(""));
  }

  public void accept(TreeNodeVisitor visitor)
  {
    visitor.visit(this);
  }
  /**
   * Describes this node only; children are counted, not printed.
   */
  public String toIndentedString(String indent) {
    StringBuffer sb = new StringBuffer(indent);
	sb.append("DefaultTreeNode:\n");
    sb.append(indent);
	sb.append("Number of children: ");
	sb.append(getChildren().size());
	sb.append("\n");
	sb.append(indent);
	sb.append("Contained Object: ");
	sb.append(getContainedObj());

	return sb.toString();
  }
}
