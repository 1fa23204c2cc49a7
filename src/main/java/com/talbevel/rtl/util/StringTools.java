package com.talbevel.rtl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class useful for string manipulations.
 */
public class StringTools
{
	public static final String STR_SUCCESSFUL = "SUCCESSFUL";
	public static final String STR_FAILED     = "FAILED";
	public static final String BOOLEAN_ON     = "on";
	public static final String BOOLEAN_OFF    = "off";

    public static final String BOOLEAN_YES = "yes";
    public static final String BOOLEAN_NO = "no";
    public static final String BOOLEAN_FALSE = "false";
    public static final String BOOLEAN_TRUE = "true";

	public static final String STR_COMMA      = ",";
	public static final String STR_SEMICOLON  = ";";
	public static final String STR_QUESTION   = "?";
	public static final String STR_EQUALS     = "=";
	public static final String STR_AND        = "&";
	public static final String STR_SPACE      = " ";
	
	public static final char CHR_DOT          = '.';
	public static final char CHR_FORWARD_SLASH = '/';
	public static final char CHR_BACK_SLASH = '\\';
	
	public static final char CHR_TAB		  = '\t';
	
	/**
	 * these are the currently known formatting characters.
	 */
	static final String STR_FORMAT_CHARS = "\n\t";
	
	public static final int NO_ACTION=-1;
    protected static final String STRING_TOOLS_TLS_KEY = StringTools.class.getName();

	/**
	 * type specific utility, returns SUCCESSFUL if object is non-null,
	 * FAILED if it is null.
	 */
	public static String hasSuccess(Object in)
	{
		if (in != null)
			return STR_SUCCESSFUL;
		else
			return STR_FAILED;
	}


	/**
	 * Utility method to get a List of Strings from the
	 * site delimited string
	 */
	public static List getListFromDelimitedString(String site,
												  String delimiters)
	{
		List newList = new LinkedList();
		// StringTokenizer skips empty tokens, so "a,,b" yields [a, b], and leading or trailing
		// delimiters add nothing. This holds for every tokenizing method here.
		StringTokenizer st = new StringTokenizer(site, delimiters);

		while (st.hasMoreTokens())
		{
			newList.add(st.nextToken());
		}

		return newList;
	}
	
	public static int[] getIntArrayFromDelimitedString(String site,
			  String delimiters)
	{
		StringTokenizer st = new StringTokenizer(site, delimiters);
		String tk;
		int idx=0;
		
		// countTokens is read before any token is consumed, so the array is sized exactly. A
		// non-integer token throws NumberFormatException.
		int [] ret = new int[st.countTokens()];
		while (st.hasMoreTokens())
		{
			tk = st.nextToken();
			ret[idx++]=Integer.parseInt(tk);
		}
		
		return ret;
	}
	
	
	public static String[] getArrayFromCsvString(String csvStr)
	{
		if (isEmpty(csvStr))
			return new String[0];

		List strList = new LinkedList();
		StringTokenizer st = new StringTokenizer(csvStr, STR_COMMA);

		while (st.hasMoreTokens())
		{
			strList.add(st.nextToken());
		}

		return (String[])strList.toArray(new String[0]);
	}

	public static List getListFromCsv(String in)
	{
		// A null input gives null here, while getArrayFromCsvString returns an empty array.
		if (in == null)
			return null;

		List retList = new LinkedList();
		StringTokenizer st = new StringTokenizer(in, STR_COMMA);

		while (st.hasMoreTokens()) 
		{
			retList.add(st.nextToken());
		}
		return retList;
	}

    public static List getLongsListFromCsv(String in)
    {
        List retList = new LinkedList();
        StringTokenizer st = new StringTokenizer(in, STR_COMMA);
        String stToken = null;
        
        while (st.hasMoreTokens()) 
        {
            stToken = st.nextToken();
            // Tokens are not trimmed, so " 5" throws NumberFormatException.
            retList.add(Long.valueOf(stToken));
        }
        return retList;
    }

    public static String getCsvFromLongsList(List longList)
    {
        StringBuffer sb = new StringBuffer();
        Long l0 = null;
        for(Iterator i = longList.iterator(); i.hasNext(); ) {
            // Every element must be a Long, or ClassCastException is thrown.
            l0 = (Long)i.next();
            sb.append(l0.toString());
            if (i.hasNext()) {
                sb.append(STR_COMMA);
            }
        }
        return sb.toString();
    }

	/**
	 *	Get the first segment of a string, delimited by some character
	 *	@return The first segment or null
	 */
	public static String getFirstSegment(String str, String separator)
	{
		if (str == null) return null;

		// Only a separator after index 0 counts, so a leading or missing separator gives null.
		// Example: "a.b" with "." gives "a".
		int lastPos = str.indexOf(separator);
		return (lastPos > 0) ? str.substring(0, lastPos) : null;
	}

	/**
	 *	Get the last segment of a string, delimited by some character
	 *	@return The last segment or null
	 */
	public static String getLastSegment(String str, String separator)
	{
		return getLastSegment(str, separator, true);
	}
	/**
	 *	Get the last segment of a string, delimited by some character
	 *	@return The last segment or null
	 */
	public static String getLastSegment(String str, String separator, boolean incSep )
	{
		if (str == null) return null;
		

		// With incSep the separator starts the result. Otherwise lastPos+1 drops one character, so
		// only a one-character separator is removed whole. A separator at index 0 gives null.
		int lastPos = str.lastIndexOf(separator);
		if (incSep)
			return (lastPos > 0) ? str.substring(lastPos) : null;
		else
			return (lastPos > 0) ? str.substring(lastPos+1) : null;			
	}
	/**
	 *	Get the Nth segment of a string, 0 based like an array.  Separator can be a string
	 *	@param str  The String to use as the source to find the segment
	 *	@param separator Charactor used to parse str
	 *	@param segment The segment number you want: 0 based like an array.
	 *	@return The nth segment or null
	 */
	public static String getSegment(String str, String separator, int segment)
	{
		if (str == null || separator == null)
			return null;
			
		int seplen = separator.length();
		int lastPos = 0;
		
		// Segment 0 runs from the start of str to the first separator, or to the end if there is none.
		if (segment == 0) {
			int firstEnd = str.indexOf(separator);
			return (firstEnd >= 0) ? str.substring(0, firstEnd) : str;
		}
		
		// Each pass finds the next separator, searching seplen past the previous hit so the same
		// one is not found twice. Example: "a/b/c" with "/" and segment 1 finds index 1 and
		// returns "b".
		for (int count = 0; count < segment; count++) {
			lastPos = str.indexOf(separator, lastPos+seplen);
			if (lastPos <= 0) {
				return null;
			}
		}

		// The segment runs to the next separator or, if there is none, to the end of str.
		int endPos = str.indexOf(separator, lastPos+seplen);
		if (endPos <= 0) 
			endPos = str.length();

		return (lastPos > 0) ? str.substring(lastPos+seplen, endPos) : null;			
	}	

	public static String stripFirstSegment(String str, String separator)
	{
		if (str == null) return null;
		int index = str.indexOf(separator);
		// Unlike getFirstSegment, a match at index 0 counts here, and a missing separator returns
		// str unchanged.
		return (index >= 0) ? str.substring(index + separator.length()) : str;
	}

	public static String stripLastSegment(String str, String separator)
	{
		if (str == null) return null;
		int index = str.lastIndexOf(separator);
		return (index >= 0) ? str.substring(0, index) : str;
	}

	public static boolean isEmpty(String val)
	{
		return (val==null || val.length()==0);
	}

	public static boolean notEmpty(String val)
	{
		return (val!=null && val.length() > 0);
	}

	public static String removeCR(String in)
	{
		// Only '\n' is replaced; '\r' stays.
		return in.replace('\n', ' ');
	}

	public static int parseIntDef(String in, int defaultValue)
	{
		if (isEmpty(in))
			return defaultValue;
		try
		{
			return Integer.parseInt(in);
		}
		catch(NumberFormatException nfe)
		{
			return defaultValue;
		}
	}

	public static boolean parseBooleanDef(String in, boolean defaultValue)
	{
		if (isEmpty(in))
			return defaultValue;

		// Only "true" and "false" are recognised; "on" or "yes" fall back to defaultValue.
		if (in.equalsIgnoreCase("true"))
			return true;
		else if (in.equalsIgnoreCase("false"))
			return false;
		else
			return defaultValue;
	}

	public static long parseLongDef(String in, long defaultValue)
	{
		if (isEmpty(in))
			return defaultValue;
		try
		{
			return fastParseLong(in);
		}
		catch (NumberFormatException exc)
		{
			return defaultValue;
		}
	}

	public static String change(String s, String oldp,
					   String newp, int start,
					   int count, boolean ic)
	{
		// Rewrites s into a single char array. The buffer grows only when newp is longer than
		// oldp; otherwise it keeps s's length and the returned String is cut to the filled part.
		int lo = oldp.length();
		int ln = newp.length();
		int ls = s.length();
		int newlen = ls;
		int fpos, lastPos=0;

		int nchg = 0;
		// An empty oldp would match at one position forever, so an empty oldp returns s unchanged.
		// A start at or past the end also returns s unchanged, and a negative start is treated as
		// 0.
		if (lo != 0 && start < ls)
		{
			if (start < 0)	start = 0;
			lastPos = start;
			if (ln > lo)
			{
				// Counts every match from start, not only the first count, so the buffer may be
				// larger than needed but never too small. It must use the same ic as the replacing
				// loop below, or the count could fall short.
				int n = occurrencesOf(s, oldp, start, ic);
				newlen += n * (ln - lo);
			}

			char[] buf = new char[newlen];
			s.getChars(0, start, buf, 0);
			int lastDest = start;
			// indexOf runs before nchg++, so at most count matches are replaced and the loop ends
			// at the first miss.
			while ((fpos = indexOf(s, oldp, lastPos, ic))
				   >= 0 && nchg++ < count)
			{
				s.getChars(lastPos, fpos, buf, lastDest);
				lastDest += fpos-lastPos;
				newp.getChars(0, ln, buf, lastDest);
				// Searching resumes in s after the matched text, so matches never overlap and
				// inserted newp text is never searched again.
				lastPos = fpos + lo;
				lastDest += ln;
			}
			s.getChars(lastPos, ls, buf, lastDest);
			// The length is the filled prefix plus the copied tail (ls - lastPos). Example:
			// "abcabc" with "b" changed to "xy" ends with lastDest 7, lastPos 5 and ls 6, giving
			// length 8 and "axycaxyc".
			return new String(buf,0, lastDest-lastPos+ls);
		}
		else
			return s;
	}

	public static String change(String s, String oldp, String newp,
						 int start, boolean ic)
	{
		return change(s, oldp, newp, start, Integer.MAX_VALUE, ic);
	}

	public static String change(String s, String oldp, String newp,
						 int start, int count)
	{
		return change(s, oldp, newp, start, count, false);
	}

	public static String change(String s, String oldp, String newp, int start)
	{
		return change(s, oldp, newp, start, Integer.MAX_VALUE);
	}

	public static String change(String s, String oldp, String newp, boolean ic)
	{
		return change(s, oldp, newp, 0, Integer.MAX_VALUE, ic);
	}

	public static String change(String s, String oldp, String newp)
	{
        if (s == null) return null;
		return change(s, oldp, newp, 0, Integer.MAX_VALUE, false);
	}

	public static int occurrencesOf(String s, String c, int start, boolean ic)
	{
		int lc = c.length();
		int n = 0;
		int i;
		if (start > s.length() - lc)
			return 0;
		// lc > 0 keeps an empty c from matching at the same index forever.
		if (lc > 0)
			while ((i = indexOf(s, c, start, ic)) >= 0)
			{
				n++;
				// Counting resumes past the whole match, so matches do not overlap: "aaaa" holds
				// "aa" twice.
				start = i + lc;
			}
		return n;
	}

	public static int occurrencesOf(String s, int c, int start)
	{
        if (s == null)
            return 0;

		int n = 0;
		int i;
		if (start > s.length() - 1)
			return 0;

		while ((i = s.indexOf(c, start)) >= 0)
		{
			n++;
			start = i + 1;
		}
		return n;
	}

	public static int indexOf (String s, String c, int start, boolean ic)
	{
		if (ic)
		{
			// le is the last index where c can still fit. In this branch a start past le, or an
			// empty c, gives -1.
			int ns, ls = s.length();
			int lc = c.length();
			int lc1 = lc - 1;
			int le = ls - lc;
			if (lc != 0 && start <= le)
			{
				char c0 = c.charAt(0);
				ns = start < 0 ? 0 : start;
				while (ns <= le)
				{
				   // The first char is tested on its own before regionMatches compares the
				   // remaining lc1 chars ignoring case.
				   if (equals(s.charAt(ns), c0, ic) &&
					   s.regionMatches(ic, ns+1, c,1, lc1))
					   return ns;
				   ns++;
				}
			}
			return -1;
		}
		else
			return s.indexOf(c, start);
	}

	public static boolean equals(char c1, char c2, boolean ic)
	{
		// Both the upper- and lower-case forms are compared, to cover characters whose upper-case
		// forms differ while their lower-case forms match.
		if (ic)
		   return Character.toUpperCase(c1) ==
			   Character.toUpperCase(c2) ||
			   Character.toLowerCase(c1) ==
			   Character.toLowerCase(c2);
		else
			return c1 == c2;
	}

	/**
	 * takes in two strings, along with an ignoreCase flag, and returns whether
	 * they are equal or not.  Handles nulls.
	 */
	public static boolean equals(String s1, String s2, boolean bIgnoreCase) {
		boolean bEquals = false;
	
		if((s1 == null) && (s2 == null)) {
			bEquals = true;
		}
		else if((s1 != null) && (s2 != null)) {
			bEquals = bIgnoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
		}
		return bEquals;
	}
	
	/**
	 * The batch is a map of key values pairs where the key is the key to look
	 * for and value is the replacement string. This replaces all the keys
	 * with their corresponding value pair
	 */
	public static String substituteBatch(String source, Map valuesMap)
	{
		if (isEmpty(source))
			return source;
		
		Map.Entry mapSubst    =null;
		String sLookFor       =null;
		String sSubstWith     =null;	
		String sTempValue     =source;	


		// Entries are applied one after another to the running result, so a later key can match
		// text inserted by an earlier one, and the outcome follows the map's iteration order. A
		// null key or value throws NullPointerException.
		Iterator iterMapEntries = valuesMap.entrySet().iterator();
		while (iterMapEntries.hasNext())
		{
			mapSubst = (Map.Entry)iterMapEntries.next();
			sLookFor = mapSubst.getKey().toString();
			sSubstWith = mapSubst.getValue().toString();	
			sTempValue = change(sTempValue, sLookFor, sSubstWith);
		}

		return sTempValue;
	}

	public static String intToHex(int i, boolean bPad)
	{
		String sRet = Integer.toHexString(i);
		if (bPad)
			if (sRet.length() < 8)
			{
				// Pads to eight hex digits, so 255 gives "000000ff". Negative ints already have
				// eight digits.
				String sPad = "00000000".substring(0, 8 - sRet.length());
				sRet = sPad.concat(sRet);
			}

		return sRet;
	}

	public static String smallIntToHex(int i, boolean bPad)
	{
		String sRet = Integer.toHexString(i);
		if (bPad)
			if (sRet.length() < 4)
			{
				// Pads to four digits, so 255 gives "00ff". Values outside 0..0xffff come back
				// with more than four digits.
				String sPad = "0000".substring(0, 4 - sRet.length());
				sRet = sPad.concat(sRet);
			}

		return sRet;
	}

	public static String ensureTrailing(String in, String tail)
	{
		return in.endsWith(tail) ? in : in + tail;
	}

	public static String ensureLeading(String in, String start)
	{
		return in.startsWith(start) ? in : start + in;
	}

	public static String toString(String[] list) {
		return toString(list,"\r\n");
	}

	public static String toString(Collection list, String eol) {
		if(list == null) {
			return null;
		}

		StringBuffer out = new StringBuffer(32);

		for(Iterator iter = list.iterator(); iter.hasNext();) {
			out.append(iter.next());
			if(iter.hasNext()) {
				out.append(eol);
			}
		}

		return(out.toString());
	}

	public static String toString(String list[], String eol)
	{
		if(list == null)
		{
			return null;
		}

		// Unlike the Collection overload, eol follows every element, including the last.
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < list.length; ++i)
		{
			out.append(list[i]);
			out.append(eol);
		}

		return(out.toString());
	}

	/**
	 *	Replace chars greater than 0x7f with the specified character.
	 */
	public static String replaceHiAsciChars(String s, char repl)
	{
		StringBuffer result = new StringBuffer();
		int n = s.length();
	
		for (int i = 0; i < n; ++i)
		{
			char c = s.charAt(i);
            // Every char above 0x7f is replaced, so a character outside the Basic Multilingual
            // Plane becomes two repl characters.
            if (c > 0x7f)
                result.append(repl);
            else
                result.append(c);
        }
        
        return result.toString();
	}

	
	public static String replaceChars(String s, String repl, char with)
	{
		int n = s.length();
		StringBuffer result = new StringBuffer(n);
		
		for (int i = 0; i < n; ++i)
		{
			char c = s.charAt(i);
			if (repl.indexOf(c) >= 0)
				result.append(with);
			else
				result.append(c);
		}
		return result.toString();
	}
	
	
    public static boolean toBoolean(String in)
    {
        if(in == null)
        {
            return false;
        }
        // "on" and "off" match ignoring case. Any other text is true only if it equals "true"
        // ignoring case, so "yes" gives false.
        if(in.equalsIgnoreCase(BOOLEAN_ON))
        {
            return true;
        }
        else if(in.equalsIgnoreCase(BOOLEAN_OFF))
        {
            return false;
        }
        else
        {
            return Boolean.valueOf(in).booleanValue();
        }
    }
    
    /**
	 * wraps the string in a prefix and postfix if the string is non-null.
	 * if the string is null, just returns the value passed in.
	 */
    public static String wrap(String s, String sPrefix, String sPostfix)
    {
        if (s == null)
            return s;
        else
            return sPrefix+s+sPostfix;
    }
    
    public static String unwrap(String s, String sPrefix, String sPostfix)
    {
		if (s == null)
			return null;

		// Returns the text between prefix and postfix, so "[x]" with "[" and "]" gives "x". A
		// string not wrapped in both gives null.
		if (s.startsWith(sPrefix) && s.endsWith(sPostfix))
		{
			int prefixlen = sPrefix.length();
			int ind = s.lastIndexOf(sPostfix);
			return s.substring(prefixlen, ind);
		}
        return null;
	}
    
    /**
     * Truncate string to maxLen characters.
     * If the orig string is null return null, 
     * else if orig string length is <= maxLen return orig string, 
     * else return orig string truncated to maxLen characters.
     * 
     * @param orig String to truncate. Can be null.
     * @param maxLen Maximum length of string to truncate.
     * @return New string.
     */
    public static String truncate(String orig, int maxLen)
    {
        if (orig == null)
            return orig;
            
        if (orig.length() <= maxLen)
            return orig;
            
        return orig.substring(0, maxLen);
    }
    
    /**
     * Truncate strings in an array of strings.
     * Assumes all elements in array are Strings.
     * 
     * @param values Array of objects that are assumed to be String.
     * @param actions Array of integers indicating max length of Strings, or values of NO_ACTION 
     * for elements that should not be processed.
     */
    public static void truncateArray(Object [] values, int [] actions)
    {
        int maxLength;
        String startValue;
        
        // The loop runs over actions, so values must be at least as long, and each entry with an
        // action must hold a String or null.
        for (int i=0; i<actions.length; i++)
        {
            maxLength = actions[i];
            if (maxLength != StringTools.NO_ACTION)
            {
                startValue = (String)values[i];
                values[i] = StringTools.truncate(startValue, maxLength);
            }
        }        
    }

    public static boolean isFloat(String value)
    {
        try
        {
            // Accepts anything Float.valueOf parses, such as "1e3", "NaN" or "2.5f".
            Float.valueOf(value);
            return true;
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
    }

    public static String toCsv(List list) {
        StringBuffer buff = new StringBuffer();
        Object o = null;
        
        for(Iterator iter = list.iterator(); iter.hasNext(); ) {
            o = iter.next();
            buff.append(o);
            if (iter.hasNext()) {
                buff.append(STR_COMMA);
            }
        }
        return buff.toString();
    }

    // converts a comma separated list of values to a set
    public static Set csvToSet(String csv)
    {
        Set set = new HashSet();
        StringTokenizer tokenizer = new java.util.StringTokenizer(csv, STR_COMMA);
        while (tokenizer.hasMoreTokens())
        {
            set.add(tokenizer.nextToken());
        }
        return set;
    }
    
    /**
     * Optimal concatenation of strings. Initializes the StringBuffer with the exact size 
     * needed (avoids having to enlarge if we go over initial size).
     */
    public static String concat(String s1, String s2)
    {
        // A null argument throws NullPointerException while the buffer is being sized.
        StringBuffer strBuffer = new StringBuffer(s1.length() + s2.length());
        strBuffer.append(s1).append(s2);
        return strBuffer.toString();
    }
    
    /**
     * Optimal concatenation of strings. Initializes the StringBuffer with the exact size 
     * needed (avoids having to enlarge if we go over initial size).
     */
	public static String concat(String s1, String s2, String s3)
	{
	    StringBuffer strBuffer = new StringBuffer(s1.length() + s2.length() + s3.length());
        strBuffer.append(s1).append(s2).append(s3);
        return strBuffer.toString();
	}
	
	/**
     * Optimal concatenation of strings. Initializes the StringBuffer with the exact size 
     * needed (avoids having to enlarge if we go over initial size).
     */
	public static String concat(String s1, String s2, String s3, String s4)
	{
	    StringBuffer strBuffer = new StringBuffer(s1.length() + s2.length() + s3.length() + s4.length());
        strBuffer.append(s1).append(s2).append(s3).append(s4);
        return strBuffer.toString();
	}
	
	/**
	 * Condenses a Long.parseLong method for performance reasons.  Cannot work with hex
	 * numbers
	 * @param str
	 * @return
	 * @throws NumberFormatException
	 */
	public static long fastParseLong(String str)
								throws  NumberFormatException
	{
	    if (str == null)
			throw new NumberFormatException("null value specified");

	            long result = 0;
	            boolean negative = false;
	            int i = 0, max = str.length();
	            int digit;

	            // Accepts an optional leading '-' and then decimal digits only, with no '+',
	            // spaces or hex. "-42" gives -42, and "" throws.
	            if (max > 0) {
		            if (str.charAt(i) == '-') {
		                negative = true;
		                i++;
		            }
		            while (i < max) {
		                // only the decimal digits '0'..'9' are accepted
		                digit = str.charAt(i++) - '0';
		                if (digit < 0 || digit > 9) {
		                    throw new NumberFormatException(str);
		                }
		                // A value past the long range throws, so parseLongDef returns its default.
		                if (result > Long.MAX_VALUE / 10) {
		                    throw new NumberFormatException(str);
		                }
		                result = result * 10 + digit;
		                if (result < 0 && !(negative && result == Long.MIN_VALUE && i == max)) {
		                    throw new NumberFormatException(str);
		                }
		            }
				} else {
					throw new NumberFormatException(str);
				}
	            // A lone "-" parses to 0.
	            return negative ? -result : result;
	}

    /**
     * Return StringDimension for string counting tokens and longest token length as text displays.
     * 
     * @return StringDimension
     */
    public static StringDimension getDimension(String value, String delims)
    {
        int rowCount = 0;
        int colCount = 0;
        String token;
        
        if (notEmpty(value))
        {
            StringTokenizer stringTokenizer = new StringTokenizer(value, delims);
            while (stringTokenizer.hasMoreTokens())
            {
                token = stringTokenizer.nextToken(); 
                if (token.length() > colCount)
                    colCount = token.length();
                rowCount++;
            }
            
            // A value made only of delimiters has no tokens, so its whole length becomes the width
            // and one row is reported. Example: "ab\ncde" with "\n" gives 2 rows and 3 columns.
            if (colCount == 0)
                colCount = value.length();
            
            if (rowCount == 0)
                rowCount++;
        }
        return new StringDimension(rowCount, colCount);
    }  
    
    /**
     * Parse the source sting into a list of delimited values. 
     * All leading and trailing delimiters are not included (are ignored).
     * If delims is empty or null, value is returned in a ArrayList.
     */
    public static ArrayList getDelimitedList(String value, String delims)
    {
        ArrayList strArray = new ArrayList();
        
        // If string is empty return empty array list.
        if (StringTools.isEmpty(value))
            return strArray;
        
        // If delims is empty, value is an array with one string.
        if (StringTools.isEmpty(delims))
        {
            strArray.add(value);
            return strArray;
        }
        
        StringTokenizer stringTokenizer = new StringTokenizer(value, delims); 
        while (stringTokenizer.hasMoreTokens())
            strArray.add(stringTokenizer.nextToken());

        return strArray;
    }
    
    public static String charStr(char ch, int count)
    {
        StringBuffer strbuf = new StringBuffer(count);
        // A count of 0 gives an empty string.
        for (int i = 0; i < count; ++i)
            strbuf.append(ch);
        return strbuf.toString();
    }
    
    public static String tabStr(int count)
    {
        return charStr(CHR_TAB, count);
    }

    /**
     * returns true if either string is null or empty
     */
    public static boolean isEmpty(String s1, String s2)
    {
        return s1 == null || s2 == null || s1.length() == 0 || 
                s2.length() == 0;
    }
    
    /**
     * returns true if both strings are non-null and non-empty
     */
    public static boolean notEmpty(String s1, String s2)
    {
        return s1 != null && s2 != null && s1.length() > 0 && 
                s2.length() > 0;
    }

    /**
     * returns true if both strings are non-null
     */
    public static boolean notNulls(String s1, String s2)
    {
        return s1 != null && s2 != null;
    }

    public static String removeChars(String s, String rem)
    {
        int n = s.length();
        StringBuffer result = new StringBuffer(n);
        
        for (int i = 0; i < n; ++i)
        {
            char c = s.charAt(i);
            if (rem.indexOf(c) == -1)
                result.append(c);
        }
        return result.toString();
    }
    
    /**
     * Returns true if all string chars are formatting. 
     */
    public static boolean isFormatCharsOnly(String orig)
    {
        // Only '\n' and '\t' count as format chars, and an empty string counts as format-only.
        String test = removeChars(orig, STR_FORMAT_CHARS);
        return isEmpty(test);
    }
    
        /**
     * Replace every occurance of a marked substring ie : '%<number>' where number is the 0 based
     * index of the item in the array.
     * 
     * source:"the %0 cat in the %0 hat"
     * params:{"tall"}
     * after replace:"the tall cat in the tall hat"
     * 
     * @param source  The String to substitute params into.
     * @param params An array of parameters you want to put into source.
     * @return The modified source.
     */
    public static String replaceParams(String source, String[] params)
    {
    	String result = source;
    	
    	// Indexes run from high to low, so "%10" is replaced before "%1" can match its prefix. A
    	// param that contains "%k" for a lower k is itself substituted by a later pass.
    	for (int i = params.length - 1; i >= 0; i--) {
    		String param = params[i];

    		String index = "%" + i;
			result = change(result, index, param);
    	}

    	return result;
    }
}
