/*
 * Keeps a running count, sum, minimum and maximum of long values fed through add, and reports them
 * with a rounded average as a string of XML-style elements.
 */
package com.talbevel.rtl.msg.jms;

/** This is a little class for storing counter and related values. */
public class Counter
{
   /**
    * Before the first add, min and max read as 0 rather than as real extremes.
    */
   private long m_n   = 0,  // count
		        m_sum = 0,  // sum
	            m_max = 0,  // max
		        m_min = 0;  // min

  ///////////////////////////////////////////////////////////////////////////////
   public void add (long num)
   {
      m_n++;
      m_sum += num;
      // the first value starts both max and min
      m_max = m_n == 1 ? num : Math.max(m_max, num);
      m_min = m_n == 1 ? num : Math.min(m_min, num);
   }
   public long count() { return m_n; }
   public long sum() { return m_sum; }
   public long max() { return m_max; }
   public long min() { return m_min; }
   public long average()
   {
      // Adding n/2 before the integer division rounds halves up for non-negative sums: sum 7 over
      // n 2 gives (7+1)/2 = 4; with no values it returns 0.
      return m_n == 0 ? 0 : (m_sum + m_n/2)/m_n;
   }

  ///////////////////////////////////////////////////////////////////////////////
   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("<count>").append(m_n).append("</count>");
      buf.append("<sum>").append(m_sum).append("</sum>");
      buf.append("<average>").append(average()).append("</average>");
      buf.append("<min>").append(m_min).append("</min>");
      buf.append("<max>").append(m_max).append("</max>");
      return buf.toString();
   }
}
