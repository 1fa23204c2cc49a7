package com.talbevel.ims.util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A modified pre-order depth-first Iterator for
 * tree structures that return the node and its children flattened into a 
 * single list.
 */
public class TreeFlattener {

    
    private List data = null;

    private TreeNode root = null;

    /**
     * Creates a new instance of TreeFlattener to iterate over.
     * 
     * @param root
     *            - The tree to iterate over.
     */
    public TreeFlattener(TreeNode root) {
        // The tree is flattened once, here, so later changes to the tree do not show up in the
        // list.
        data = new Vector();

        this.root = root;

        flatten(root);

    }

    /**
     * Adds each node before its children, giving pre-order: root first, then each child's subtree
     * in getChildren order. Nodes and their child lists must not be null.
     */
    protected void flatten(TreeNode root){
            data.add(root);
            Iterator iter = root.getChildren().iterator();
            while(iter.hasNext()){
                flatten((TreeNode)iter.next());
            }
    }
    
    
    /**
     * Returns the flattened tree as a List.
     * 
     * @return List
     */
    public List getFlattenedTree() {
        // Returns the internal list itself, so caller edits change what iterator() yields.
        return data;
    }

    /**
     * Returns an Iterator for the data in the tree starting at the Root node.
     * 
     * @return Iterator
     */
    public Iterator iterator() {
        return data.iterator();
    }

}
