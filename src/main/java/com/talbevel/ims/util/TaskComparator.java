/*
 * Orders Task objects by friendly name, ignoring case, through one lazily created shared instance.
 * compare casts both arguments to Task, so passing anything else throws ClassCastException.
 */
package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.managedobject.Task;

import java.util.Comparator;

/**
 *
 * A Comparator for tasks.  Used for sorting.
 * Singleton 
 */
public class TaskComparator implements Comparator
{

   protected static TaskComparator tc = null;

   private TaskComparator(){};

   /**
    * Being synchronized stops two threads from each creating an instance on the first call.
    */
   public synchronized static TaskComparator getInstance()
   {
      if(tc == null)
        tc = new TaskComparator();

      return tc;
   }

   public int compare(Object o1, Object o2) throws ClassCastException
   {
      Task t1 = (Task)o1;
      Task t2 = (Task)o2;

      return (t1.getFriendlyName().compareToIgnoreCase(t2.getFriendlyName()));
   }

  
}
