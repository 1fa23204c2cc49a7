/*
 * Visitor that prints a DefaultTreeNode tree depth-first, writing each node's class name, child
 * count and contained object, indented by one indent string per level of depth.
 */
package com.talbevel.ims.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

public class TreeNodePrinter implements TreeNodeVisitor {

   private int indentLevel = 0;
   
   private String indentString = "\t";
   
   private PrintWriter writer = null;
   
   public TreeNodePrinter() {
      this(System.out);
   }
   
   public TreeNodePrinter(String indentString) {
      this();
      this.indentString = indentString;
   }
   
   public TreeNodePrinter(OutputStream os) {
      // Auto-flush is on, so each println is pushed to the stream at once.
      writer = new PrintWriter(os, true);
   }
   
   public TreeNodePrinter(String indentString, OutputStream os) {
      this(os);
      this.indentString = indentString;
   }
   
   public void visit(DefaultTreeNode node) {
      String prefix = getPrefix();
      
      writer.println(prefix +
            node.getClass().getName());
      writer.println(prefix +
            "Number of children: " +
            node.getChildren().size());
      writer.println(prefix +
            "Contained Object: " +
            node.getContainedObj());      

      // Raised before the children and lowered after them, so siblings share a prefix: root lines
      // get none, its children get one "\t" and grandchildren get two.
      indentLevel++;
      
      Iterator iter = node.getChildren().iterator();
      
      while(iter.hasNext()) {
         // Each child must be a DefaultTreeNode, since it is cast before the recursive call.
         visit((DefaultTreeNode)iter.next());
      }
      
      indentLevel--;
   }
   
   private String getPrefix() {
      StringBuffer sb = new StringBuffer();
      
      for(int i = 0; i < indentLevel; i++) {
         sb.append(indentString);
      }
      
      return sb.toString();
   }

}
