package com.talbevel.ims;

import java.util.Vector;

/**
 *  Stores the result of a search
 *  along with related search information
 */
public interface ResultSet {
   /**
    *  Set a flag to say that the result was too big
    *  to display it all
   */
   public void setTooBig();

   /**
    *  Get the too big flag
   */
   public boolean isTooBig();

   /**
    * get a collection rows representing the search result
   */
   public Vector getRows();
}
