/*
 * Declares a tree node that links to its parent, lists its children and accepts a TreeNodeVisitor.
 */
package com.talbevel.ims.util;

import java.util.List;

public interface TreeNode {
    public List getChildren();
    
    public void addChild(TreeNode child);
    
    public TreeNode findNode(TreeNode searchNode);
    
    public void removeAllChildren();
    
    public TreeNode getParent();
    
    public void setParent(TreeNode parent);
    
    public TreeNode getRoot();
    
    public boolean isRoot();
    
    public void accept(TreeNodeVisitor visitor);
}
