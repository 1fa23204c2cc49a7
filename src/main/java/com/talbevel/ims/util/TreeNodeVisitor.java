/*
 * Receives tree nodes one at a time; TreeNodePrinter implements it to print a tree.
 */
package com.talbevel.ims.util;

public interface TreeNodeVisitor {

   public void visit(DefaultTreeNode node);
}
