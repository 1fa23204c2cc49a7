package com.talbevel.ims.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class StringUtil{
	// values returned from string functions to indicate result
	public static final String STR_SUCCESSFUL = "SUCCESSFUL";
	public static final String STR_FAILED = "FAILED";

	// values for boolean radio options
	public static final String BOOLEAN_ON = "on";
	public static final String BOOLEAN_OFF = "off";
	public static final String BOOLEAN_YES = "yes";
	public static final String BOOLEAN_NO = "no";
	public static final String BOOLEAN_FALSE = "false";
	public static final String BOOLEAN_TRUE = "true";

	// basic string delimiters
	public static final String STR_COMMA = ",";
	public static final String STR_SEMICOLON = ";";
	public static final String STR_QUESTION = "?";

	// URL string separators
	public static final String STR_EQUALS = "=";
	public static final String STR_AND = "&";

	// basic characters
	public static final String STR_SPACE = " ";
	public static final char CHR_DOT = '.';
	public static final char CHR_FORWARD_SLASH = '/';
	public static final char CHR_BACK_SLASH = '\\';
	public static final char CHR_TAB = '\t';
  
	//character sequences that are always transformed away
    static final String STR_FORMAT_CHARS = "\n\t";

	// class defaults
	public static final int NO_ACTION = -1;
	
	/**
	 * Converts an object to a constant representing validity. If the instance is
	 * not null, will return STR_SUCCESSFUL, otherwise returns STR_FAILED.
	 * 
	 * @param instance
	 * @return STR_SUCCESSFUL or STR_FAILED, based on the test.
	 */
	public static String hasSuccess(Object instance) {
		if (instance != null) {
			return STR_SUCCESSFUL;
		} else {
			return STR_FAILED;
		}
	}

	/**
	 * Splits a delimited string into its component parts and returns a List.
	 * 
	 * @param data
	 *            String
	 * @param delimiter
	 *            String
	 * @return List
	 */
	public static List getListFromDelimitedString(String data, String delimiter) {
		List list = new LinkedList();
		// StringTokenizer skips empty tokens, so "a,,b" gives two elements and a string of only
		// delimiters gives an empty list.
		StringTokenizer tokenizer = new StringTokenizer(data, delimiter);
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		return list;
	}

	public static int[] getIntArrayFromDelimitedString(String data, String delimiter) {
		StringTokenizer tokenizer = new StringTokenizer(data, delimiter);
		// The array is sized by countTokens before parsing; a non-numeric token throws
		// NumberFormatException.
		int[] result = new int[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			result[i++] = Integer.parseInt(tokenizer.nextToken());
		}
		return result;
	}

	public static String[] getArrayFromCsvString(String csv) {
		// Null or empty input gives an empty array; empty fields between commas are dropped.
		if (isEmpty(csv)) {
			return new String[0];
		}
		List list = new LinkedList();
		StringTokenizer tokenizer = new StringTokenizer(csv, STR_COMMA);
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * Convert a comma seperated list into a List. If the passed value is null
	 * then null will be returned. If the string does not contain a , then there
	 * will be only one element in the list.
	 * 
	 * @param value
	 *            String
	 * @return List
	 */
	public static List getListFromCsv(String value) {
		// Null input gives null, but "" gives an empty list.
		if (value == null) { return null; }
		List list = new LinkedList();
		StringTokenizer tokenizer = new StringTokenizer(value, ",");
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		return list;
	}

	/**
	 * Description: Splits a comma separated string of longs into its component
	 * parts and returns a List of java.lang.Long objects.
	 * 
	 * @param value
	 * @return
	 */
	public static List getLongsListFromCsv(String value) {
		List list = new LinkedList();
		StringTokenizer tokenizer = new StringTokenizer(value, ",");

		// pull each string from the token and use the Long(String) ctor to
		// declare a new element
		// of the list
		String token = null;
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			// Each token must parse as a long, or NumberFormatException is thrown.
			list.add(new Long(token));
		}

		return list;
	}

	/**
	 * Description: Creates a comma separated string of longs taken from a List
	 * of objects.
	 * 
	 * @param longsList
	 * @return
	 */
	public static String getCsvFromLongsList(List longsList) {
		// set up a StringBuffer here
		StringBuffer buffer = new StringBuffer();
		Long thisLong = null;

		// use the toString() member of the Long object to append its value to
		// the buffer
		for (Iterator longsIter = longsList.iterator(); longsIter.hasNext();) {
			// Every element must be a Long, or a ClassCastException results.
			thisLong = (Long) longsIter.next();

			buffer.append(thisLong.toString());
			if (longsIter.hasNext()) buffer.append(",");
		}

		// return the toString() property of the buffer
		return buffer.toString();
	}

	/**
	 * Get the first segment from the value (if string is null or there is no
	 * separator mark then returns null).
	 * 
	 * @param value
	 *            String
	 * @param separator
	 *            String
	 * @return String
	 */
	public static String getFirstSegment(String value, String separator) {
		if (value == null) { return null; }
		int pos = value.indexOf(separator);
		// A separator at position 0 also yields null, since only pos > 0 counts as found. Example:
		// "a.b.c" with "." gives "a".
		return (pos > 0) ? value.substring(0, pos) : null;
	}

	/**
	 * Get the last segment from the value, including the separator.
	 * 
	 * @param value
	 *            String
	 * @param separator
	 *            String
	 * @return String
	 */
	public static String getLastSegment(String value, String separator) {
		return getLastSegment(value, separator, true);
	}

	/**
	 * Get the last segment from the value, include the separator if requested
	 * (if string is null or there is no separator value then returns null).
	 * 
	 * @param value
	 *            String
	 * @param separator
	 *            String
	 * @param includeSeperator
	 *            boolean
	 * @return String
	 */
	public static String getLastSegment(String value, String separator, boolean includeSeperator) {
		if (value == null) { return null; }
		int pos = value.lastIndexOf(separator);
		// With "a/b/c" and "/", the result is "/c" with the separator or "c" without; a separator
		// found only at position 0 yields null.
		if (includeSeperator) return (pos > 0) ? value.substring(pos) : null;
		return (pos > 0) ? value.substring(pos + 1) : null;
	}

	/**
	 * Get the segment value for the 0 base position in the string
	 * 
	 * @param str
	 *            String
	 * @param separator
	 *            String
	 * @param segment
	 *            int 0 base value
	 * @return String
	 */
	public static String getSegment(String str, String separator, int segment) {
		if (str == null || separator == null) { return null; }
		if (segment == 0) {
			int end = str.indexOf(separator);
			return (end >= 0) ? str.substring(0, end) : str;
		}
		final int len = separator.length();
		int pos = 0;
		for (int i = 0; i < segment; i++) {
			pos = str.indexOf(separator, pos + len);
			if (pos <= 0) return null;
		}
		// The segment ends at the next separator, or at the end of the string when none follows:
		// "a/b/c", "/", 2 gives "c".
		int next = str.indexOf(separator, pos + len);
		if (next <= 0) {
			next = str.length();
		}
		return (pos > 0) ? str.substring(pos + len, next) : null;
	}

	/**
	 * Strip off the first segment from the value
	 * 
	 * @param value
	 *            String
	 * @param separator
	 *            String
	 * @return String
	 */
	public static String stripFirstSegment(String value, String separator) {
		if (value == null) { return null; }
		int pos = value.indexOf(separator);
		// Without a separator the value comes back unchanged rather than null: "a.b.c" with "."
		// gives "b.c", and "abc" gives "abc".
		return (pos >= 0) ? value.substring(pos + separator.length()) : value;
	}

	/**
	 * Strip off the last segment from the value.
	 * 
	 * @param value
	 *            String
	 * @param separator
	 *            String
	 * @return String
	 */
	public static String stripLastSegment(String value, String separator) {
		if (value == null) return null;
		int pos = value.lastIndexOf(separator);
		// "a.b.c" with "." gives "a.b"; without a separator the whole value is kept.
		return (pos >= 0) ? value.substring(0, pos) : value;
	}

    /**
     * Tests if string is empty.
     * 
     * @param str
     * @return
     */
    public static boolean isEmpty( String str ) {
        return str == null || str.length() == 0;
    }
    
    /**
     * Tests if string is NOT empty (opposite of isEmpty()).
     * 
     * @param str
     * @return
     */
    public static boolean notEmpty( String str ) {
        return str != null && str.length() > 0;
    }
    
	/**
	 * Replace hard carriage returns with a space
	 * 
	 * @param s
	 *            String
	 * @return String
	 */
	public static String removeCR(String s) {
		return s.replace('\n', ' ');
	}

	/**
	 * Parse an integer string into an int and return 'def' (default) if string
	 * is null or an error occurs during parsing.
	 * 
	 * @param s
	 *            String
	 * @param def
	 *            int Default value to return if string is null
	 * @return int
	 */
	public static int parseIntDef(String s, int def) {
		// check for null
		if (isEmpty(s)) return def;
		// Integer.parseInt rejects spaces and values outside the int range, and both give def.
		int value = def;
		try {
			value = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			value = def;
		}
		return value;
	}

	/**
	 * Parse a String into a boolean. If the string is null, returns the default
	 * value passed.
	 * 
	 * @param s
	 *            String
	 * @param def
	 *            boolean
	 * @return boolean
	 */
	public static boolean parseBooleanDef(String s, boolean def) {
		// check for null
		if (isEmpty(s)) return def;

		// test for values that are accepted
		if (s.equalsIgnoreCase(BOOLEAN_TRUE)) return true;
		if (s.equalsIgnoreCase(BOOLEAN_FALSE)) return false;
		if (s.equalsIgnoreCase(BOOLEAN_YES)) return true;
		if (s.equalsIgnoreCase(BOOLEAN_NO)) return false;
		if (s.equalsIgnoreCase(BOOLEAN_ON)) return true;
		if (s.equalsIgnoreCase(BOOLEAN_OFF)) return false;
		// "1" and "0" must match exactly; any other unrecognised text yields def rather than
		// false.
		if (s.equals("1")) return true;
		if (s.equals("0")) return false;

		// return the default
		return def;
	}

	/**
	 * Parse a long value from the string with a specified default
	 * 
	 * @param s
	 *            String
	 * @param def
	 *            long
	 * @return long
	 */
	public static long parseLongDef(String s, long def) {
		// check for null
		if (isEmpty(s)) return def;

		// parse the long
		long l;
		try {
			// Any string fastParseLong rejects, such as "+5" or " 5", yields def.
			l = fastParseLong(s);
		} catch (NumberFormatException exc) {
			return def;
		}

		// return the value
		return l;
	}

	/**
	 * Replace the 'oldp' string with the 'newp' string up to 'maxChanges' times
	 * starting from 'start'
	 * 
	 * @param s
	 *            String
	 * @param oldp
	 *            String
	 * @param newp
	 *            String
	 * @param start
	 *            int
	 * @param maxChanges
	 *            int
	 * @param ignoreCase
	 *            boolean
	 * @return String
	 */
	public static String change(String s, String oldp, String newp, int start, int maxChanges, boolean ignoreCase) {
		// grab the length of the old phrase, new phrase, and original string
		int lo = oldp.length();
		int ln = newp.length();
		int ls = s.length();
		int newlen = ls;
		int nchg = 0;
		int fpos;

		// Return if nothing to change
		if (lo == 0 || start >= ls) return s;

		// Allocate new buffer.
		if (start < 0) start = 0;
		int lastPos = start;

		// The buffer only grows when the new phrase is longer; otherwise each replacement keeps or
		// shrinks the length, so ls chars suffice. Example: "a.b.c" with "." to "--" gives n=2 and
		// newlen = 5 + 2*1 = 7.
		if (ln > lo) {
			// Count the number of occurrences in the string to size the buffer
			int n = occurrencesOf(s, oldp, start, ignoreCase);
			newlen = ls + n * (ln - lo);
		}
		char buf[] = new char[newlen];
		// Text before start is copied unchanged and never searched.
		s.getChars(0, start, buf, 0);

		int lastDest = start;

		// Substitute the string
		while ((fpos = indexOf(s, oldp, lastPos, ignoreCase)) >= 0) {
			// maxChanges counts replacements made, so 0 leaves the string as is; matches never
			// overlap because the search resumes after each replaced phrase.
			if (nchg++ >= maxChanges) {
				break;
			}
			s.getChars(lastPos, fpos, buf, lastDest);
			lastDest += fpos - lastPos;
			newp.getChars(0, ln, buf, lastDest);
			lastPos = fpos + lo;
			lastDest += ln;
		}
		s.getChars(lastPos, ls, buf, lastDest);
		// Length is the output written plus the uncopied tail: for the example above, lastDest=6,
		// lastPos=4, ls=5, giving the 7 characters "a--b--c".
		return new String(buf, 0, lastDest - lastPos + ls);
	}

	/**
	 * Change all occurrences to new phrase ignoring/including case based on
	 * parameter passed.
	 * 
	 * @param s
	 *            String
	 * @param oldp
	 *            String
	 * @param newp
	 *            String
	 * @param start
	 *            int
	 * @param ignoreCase
	 *            boolean
	 * @return String
	 */
	public static String change(String s, String oldp, String newp, int start, boolean ignoreCase) {
		return change(s, oldp, newp, start, Integer.MAX_VALUE, ignoreCase);
	}

	/**
	 * Change occurrences to new phrase, up to 'maxChanges' times
	 * 
	 * @param s
	 *            String
	 * @param oldp
	 *            String
	 * @param newp
	 *            String
	 * @param start
	 *            int
	 * @param maxChanges
	 *            int
	 * @return String
	 */
	public static String change(String s, String oldp, String newp, int start, int maxChanges) {
		return change(s, oldp, newp, start, maxChanges, false);
	}

	/**
	 * Change all occurrences to new phrase
	 * 
	 * @param s
	 *            String
	 * @param oldp
	 *            String
	 * @param newp
	 *            String
	 * @param start
	 *            int
	 * @return String
	 */
	public static String change(String s, String oldp, String newp, int start) {
		return change(s, oldp, newp, start, Integer.MAX_VALUE);
	}

	/**
	 * Change all ocurrences to new phrase
	 * 
	 * @param s
	 *            String
	 * @param oldp
	 *            String
	 * @param newp
	 *            String
	 * @param ignoreCase
	 *            boolean
	 * @return String
	 */
	public static String change(String s, String oldp, String newp, boolean ignoreCase) {
		return change(s, oldp, newp, 0, Integer.MAX_VALUE, ignoreCase);
	}

	/**
	 * Change all occurrences to new phrase
	 * 
	 * @param s
	 *            String
	 * @param oldp
	 *            String
	 * @param newp
	 *            String
	 * @return String
	 */
	public static String change(String s, String oldp, String newp) {
		// Only this overload tolerates a null s; the others call s.length() at once.
		if (s == null) return null;
		return change(s, oldp, newp, 0, Integer.MAX_VALUE, false);
	}

	/**
	 * Number of occurrences of a substring within the string.
	 * 
	 * @param s
	 *            String String to search for occurrences.
	 * @param c
	 *            String Substring to search for.
	 * @param start
	 *            int Start position in 's' for the search.
	 * @param ignoreCase
	 *            If true, ignore case differences.
	 * @return Number of occurrences of 'c' in 's' after 'start'.
	 */
	public static int occurrencesOf(String s, String c, int start, boolean ignoreCase) {
		int lc = c.length();
		int n = 0;
		// a start beyond the last possible match position yields 0
		if (start > s.length() - lc) { return 0; }

		if (lc > 0) {
			// Matches are counted without overlap: "aaaa" holds "aa" twice, not three times.
			for (int i = 0; (i = indexOf(s, c, start, ignoreCase)) >= 0; start = i + lc) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Get the number of character occurrences within a passed string after a
	 * specified position. The return will be 0 if any parameters are not passed
	 * correctly.
	 * 
	 * @param s
	 *            String
	 * @param ch
	 *            int
	 * @param start
	 *            int
	 * @return int
	 */
	public static int occurrencesOf(String s, int ch, int start) {
		// check string not null
		if (s == null) return 0;

		// default to 0 from exceptions
		int n = 0;

		// do a quick check on the length
		if (start > s.length() - 1) { return 0; }

		// run the loop for each occurrence
		for (int i = 0; (i = s.indexOf(ch, start)) >= 0; start = i + 1) {
			n++;
		}
		return n;
	}

	/**
	 * Returns the index within this string of the first occurrence of the
	 * specified substring, starting at the specified index.
	 * 
	 * @param s
	 *            String String to search for the occurrence.
	 * @param c
	 *            String Substring to search for.
	 * @param start
	 *            Index to start the search from.
	 * @param ignoreCase
	 *            If true, ignore case differences.
	 * @return If the string argument occurs as a substring within this object,
	 *         then the index of the first character of the first such substring
	 *         is returned; if it does not occur as a substring, -1 is returned.
	 */
	public static int indexOf(String s, String c, int start, boolean ignoreCase) {
		// Only the ignoreCase path is hand-written; an empty c gives -1 here, while the
		// case-sensitive path returns the start from String.indexOf.
		if (ignoreCase) {
			int ls = s.length();
			int lc = c.length();
			int lc1 = lc - 1;
			int le = ls - lc;
			if (lc == 0 || start > le) return -1;
			char c0 = c.charAt(0);
			if (start < 0) start = 0;
			for (int ns = start; ns <= le; ns++) {
				// The first character is matched by equals and the remaining lc-1 characters by
				// regionMatches, both ignoring case.
				if (equals(s.charAt(ns), c0, ignoreCase) && s.regionMatches(ignoreCase, ns + 1, c, 1, lc1)) {
					return ns;
				}
			}
			return -1;
		}
		return s.indexOf(c, start);
	}

	/**
	 * Compares to characters ignoring case as necesseary
	 * 
	 * @param c1
	 *            char
	 * @param c2
	 *            char
	 * @param ignoreCase
	 *            boolean
	 * @return boolean
	 */
	public static boolean equals(char c1, char c2, boolean ignoreCase) {
		// Both mappings are compared because some characters match under only one of them.
		if (ignoreCase)
			return Character.toUpperCase(c1) == Character.toUpperCase(c2) || Character.toLowerCase(c1) == Character.toLowerCase(c2);
		return c1 == c2;
	}

	/**
	 * Compares two stings ignoring case as necesseary
	 * 
	 * @param s1
	 *            String
	 * @param s2
	 *            String
	 * @param ignoreCase
	 *            boolean
	 * @return boolean
	 */
	public static boolean equals(String s1, String s2, boolean ignoreCase) {
		if (s1 == null && s2 == null) return true;
		if (s1 == null || s2 == null) return false;
		return (ignoreCase) ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

  /**
   * Keys are applied in the map's iteration order to the accumulated result, so a value inserted
   * earlier can be matched by a later key; keys and values are used through toString().
   */
  public static String substituteBatch( String source, Map valuesMap)
  {
      if (isEmpty(source))
      {
         return source;
      }

	  Map.Entry mapSubst = null;
	
	  String sLookFor = null;
	  String sSubstWith = null;
	
	  String sTempValue = source;
	
	  Iterator mapEntries = valuesMap.entrySet().iterator();
	
	  while (mapEntries.hasNext())
	  {
	      mapSubst = (Map.Entry) mapEntries.next();
	
	      sLookFor = mapSubst.getKey().toString();
	      sSubstWith = mapSubst.getValue().toString();
	
	      sTempValue = StringUtil.change(sTempValue, sLookFor, sSubstWith);
	  }
	
	return sTempValue;
  }
		
	/**
	 * Transform an int into a hex representation. The padding option specifies
	 * if the function should always return a String with the consistent length.
	 * 
	 * @param value
	 *            int
	 * @param padding
	 *            boolean
	 * @return String
	 */
	public static String intToHex(int value, boolean padding) {
		String result = Integer.toHexString(value);
		if (padding && (result.length() < 8)) {
			// Pads to eight hex digits: 255 gives "ff", then "000000ff". Negative values already
			// have eight digits.
			result = "00000000".substring(0, 8 - result.length()).concat(result);
		}
		return result;
	}

	/**
	 * Transform an int into a hex representation. The padding option specifies
	 * if the function should always return a String with the consistent length.
	 * 
	 * @param value
	 *            int
	 * @param padding
	 *            boolean
	 * @return String
	 */
	public static String smallIntToHex(int value, boolean padding) {
		String result = Integer.toHexString(value);
		if (padding && (result.length() < 4)) {
			// Pads only up to four digits: 255 gives "00ff"; values above 0xFFFF or negative
			// values come out longer than four.
			result = "0000".substring(0, 4 - result.length()).concat(result);
		}
		return result;
	}


	/**
	 * Compare value with suffix and if it does not end with it that add to the
	 * end. If it does return original value.
	 * 
	 * @param value
	 *            String
	 * @param suffix
	 *            String
	 * @return String
	 */
	public static String ensureTrailing(String value, String suffix) {
		return value.endsWith(suffix) ? value : value + suffix;
	}
	
	/**
	 * Compare value with prefix and if it does not start with it then add to the
	 * start. If it does return original value.
	 * 
	 * @param value
	 *            String
	 * @param prefix
	 *            String
	 * @return String
	 */
	public static String ensureLeading(String value, String prefix) {
		return value.startsWith(prefix) ? value : prefix + value;
	}

	/**
	 * Convert a String[] into a String seperated by \r\n
	 * 
	 * @param array
	 *            String[]
	 * @return String
	 */
	public static String toString(String[] array) {
		return toString(array, "\r\n");
	}

	/**
	 * Convert a collection to a string
	 * 
	 * @param collection
	 *            Collection
	 * @param lineSeperator
	 *            String
	 * @return String
	 */
	public static String toString(Collection collection, String lineSeperator) {
		if (collection == null) { return null; }

		StringBuffer sb = new StringBuffer(32);
		for (Iterator it = collection.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(lineSeperator);
			}
		}
		return sb.toString();
	}

	/**
	 * Methods converts the array to a string, seperating the objects by line
	 * seperator.
	 * 
	 * @param array
	 *            Array of Strings
	 * @param lineSeparator
	 * @return String
	 */
	public static String toString(String[] array, String lineSeparator) {
		if (array == null) { return null; }

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			buffer.append(array[i]);
			// The separator follows every element, including the last, unlike the Collection
			// overload, which puts it only between elements.
			buffer.append(lineSeparator);
		}
		return buffer.toString();
	}

	/**
	 * Method takes a string and replaces any hi-ascii characters with a
	 * replacment character. It will return a string with only char values in
	 * the ranage 0x0000-0x007f.
	 * 
	 * @param orig
	 * @param replacementChar
	 * @return String
	 */
	public static String replaceHiAsciChars(String orig, char replacementChar) {

		StringBuffer buffer = new StringBuffer();
		int origSize = orig.length();

		for (int index = 0; index < origSize; index++) {
			char textChar = orig.charAt(index);
			// Each char above 0x7F is replaced on its own, so a surrogate pair becomes two
			// replacement characters.
			if (textChar > 0x007F) {
				buffer.append(replacementChar);
			} else {
				buffer.append(textChar);
			}
		}
		return buffer.toString();
	}

	/**
	 * Replace any instance of a character in chars with the replace character.
	 * 
	 * @param orig
	 * @param chars
	 * @param replace
	 * @return
	 */
	public static String replaceChars(String orig, String chars, char replace) {

		int origSize = orig.length();
		StringBuffer buffer = new StringBuffer(origSize);

		for (int index = 0; index < origSize; index++) {
			char textChar = orig.charAt(index);

			if (chars.indexOf(textChar) >= 0) {
				buffer.append(replace);
			} else {
				buffer.append(textChar);
			}
		}
		return buffer.toString();
	}

	public static boolean isFloat(String value) {
		try {
			// Float.valueOf also accepts forms such as "NaN", "1e3" and "2.5f".
			Float.valueOf(value);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	public static boolean toBoolean(String value) {
		if (value == null) return false;
		if (value.equalsIgnoreCase(BOOLEAN_ON)) { return true; }
		if (value.equalsIgnoreCase(BOOLEAN_OFF)) { return false; }
		// Anything other than "on" or "true", ignoring case, is false; "yes" and "1" are false
		// here, unlike in parseBooleanDef.
		return Boolean.valueOf(value).booleanValue();
	}

	public static String wrap(String value, String prefix, String postfix) {
		if (value == null) return value;
		return prefix + value + postfix;
	}

	public static String unwrap(String value, String prefix, String postfix) {
		if (value == null) return null;
		if (value.startsWith(prefix) && value.endsWith(postfix)) {
			// Returns the text between prefix and postfix: "[x]" with "[" and "]" gives "x"; a
			// value not wrapped in both gives null.
			int lastIndex = value.lastIndexOf(postfix);
			return value.substring(prefix.length(), lastIndex);
		}
		return null;
	}

	/**
	 * Truncates the string to a specified length. If the string is shorter then
	 * the length it will return the origial string.
	 * 
	 * @param value
	 * @param maxLength
	 * @return
	 */
	public static String truncate(String value, int maxLength) {
		if (value == null) return value;
		// maxLength 3 turns "abcdef" into "abc"; strings of that length or shorter are returned as
		// is.
		if (value.length() <= maxLength) return value;
		return value.substring(0, maxLength);
	}

	public static void truncateArray(Object[] values, int[] actions) {
		int maxLength = NO_ACTION;
		for (int i = 0; i < actions.length; i++) {
			// actions[i] applies to values[i], so values must be at least as long as actions, and
			// each entry whose action is not NO_ACTION must be a String.
			maxLength = actions[i];
			if (maxLength == NO_ACTION) continue;

			String startValue = (String) values[i];
			values[i] = truncate(startValue, maxLength);
		}

	}

	/**
	 * Method converts a list of objects to a list of strings seperated by ','.
	 * 
	 * @param strings
	 *            List of Objects
	 * @return String Commas seperated list of strings.
	 */
	public static String toCsv(List strings) {
		StringBuffer buffer = new StringBuffer();
		Object value = null;
		for (Iterator iterator = strings.iterator(); iterator.hasNext();) {
			value = iterator.next();
			buffer.append(value);

			if (iterator.hasNext()) {
				buffer.append(STR_COMMA);
			}
		}
		return buffer.toString();
	}

	public static Set csvToSet(String csvLine) {
		HashSet result = new HashSet();
		// Duplicate fields collapse into one, and the set keeps no order.
		StringTokenizer tokenizer = new StringTokenizer(csvLine, ",");
		while (tokenizer.hasMoreTokens()) {
			result.add(tokenizer.nextToken());
		}
		return result;
	}

	/**
	 * This method concats two strings into a third.
	 * 
	 * @param s1
	 *            String
	 * @param s2
	 *            String
	 * @return String
	 */
	public static String concat(String s1, String s2) {
		// The buffer is sized to the combined length, so appending never has to grow it.
		StringBuffer strBuffer = new StringBuffer(s1.length() + s2.length());
		strBuffer.append(s1).append(s2);
		return strBuffer.toString();
	}

	/**
	 * This method concats three strings into a fourth
	 * 
	 * @param s1
	 *            String
	 * @param s2
	 *            String
	 * @param s3
	 *            String
	 * @return String
	 */
	public static String concat(String s1, String s2, String s3) {
		StringBuffer strBuffer = new StringBuffer(s1.length() + s2.length() + s3.length());
		strBuffer.append(s1).append(s2).append(s3);
		return strBuffer.toString();
	}

	/**
	 * This method concats four strings into the fith string
	 * 
	 * @param s1
	 *            String
	 * @param s2
	 *            String
	 * @param s3
	 *            String
	 * @param s4
	 *            String
	 * @return String
	 */
	public static String concat(String s1, String s2, String s3, String s4) {
		StringBuffer strBuffer = new StringBuffer(s1.length() + s2.length() + s3.length() + s4.length());
		strBuffer.append(s1).append(s2).append(s3).append(s4);
		return strBuffer.toString();
	}

	/**
	 * Parses an optionally negative decimal string into a long without creating
	 * intermediate objects.
	 */
	public static long fastParseLong(String str) throws NumberFormatException {
		if (str == null) { throw new NumberFormatException("null value specified"); }

		long result = 0L;
		boolean negative = false;
		int i = 0, digitValue;
		int max = str.length();

		if (max > 0) {
			if (str.charAt(i) == '-') {
				negative = true;
				i++;
			}
			// Accepts only an optional leading '-' followed by ASCII digits; '+', spaces and
			// decimal points throw. Example "-42": result goes 4, then 42, then is negated to -42.
			while (i < max) {
				digitValue = str.charAt(i++) - '0';

				if (digitValue < 0 || digitValue > 9) { throw new NumberFormatException(str); }
				if (result > Long.MAX_VALUE / 10 || (result == Long.MAX_VALUE / 10 && digitValue > (negative ? 8 : 7))) { throw new NumberFormatException(str); }

				result = result * 10 + digitValue;
			}
			return (negative) ? -result : result;
		}
		// An empty string throws just like a malformed one.
		throw new NumberFormatException(str);
	}

	public static ArrayList getDelimitedList(String value, String delims) {
		ArrayList result = new ArrayList();

		if (isEmpty(value)) return result;
		// Without delimiters the whole value becomes the single element; an empty value gives an
		// empty list.
		if (isEmpty(delims)) {
			result.add(value);
			return result;
		}

		StringTokenizer tokenizer = new StringTokenizer(value, delims);

		while (tokenizer.hasMoreTokens()) {
			result.add(tokenizer.nextToken());
		}

		return result;
	}

	/**
	 * Return a string with size specified of the same char.
	 * 
	 * @param character
	 * @param count
	 * @return
	 */
	public static String charStr(char character, int count) {
		StringBuffer buffer = new StringBuffer(count);
		for (int i = 0; i < count; i++) {
			buffer.append(character);
		}
		return buffer.toString();
	}

	/**
	 * Returns a string that has 'count' number of CHR_TAB characters
	 * 
	 * @param count
	 * @return
	 */
	public static String tabStr(int count) {
		return charStr(CHR_TAB, count);
	}

    /**
     * Tests if either string is empty.
     * 
     * @param s1
     * @param s2
     * @return
     */
	public static boolean isEmpty(String s1, String s2) {
		return s1 == null || s2 == null || s1.length() == 0 || s2.length() == 0;
	}

    /**
     * Tests if neither string is empty (opposite of isEmpty()).
     * 
     * @param s1
     * @param s2
     * @return
     */
	public static boolean notEmpty(String s1, String s2) {
		return s1 != null && s2 != null && s1.length() > 0 && s2.length() > 0;
	}

    /**
     * Tests if neither string is null.
     * 
     * @param value1
     * @param value2
     * @return
     */
	public static boolean notNulls(String value1, String value2) {
		return value1 != null && value2 != null;
	}

	/**
	 * Remove any instances of characters specified from the original string.
	 * 
	 * @param orig
	 * @param chars
	 * @return
	 */
	public static String removeChars(String orig, String chars) {

		int origSize = orig.length();
		StringBuffer buffer = new StringBuffer(origSize);

		for (int index = 0; index < origSize; index++) {
			char textChar = orig.charAt(index);

			if (chars.indexOf(textChar) == -1) {
				buffer.append(textChar);
			}
		}
		return buffer.toString();
	}

  /*
   * Returns true if the value string contains only format characters (newlines or tabs).
   * Whenever this method returns true it means it is the same if the value string is empty.
   */
  public static boolean isFormatCharsOnly(String value) {
      // Only '\n' and '\t' are removed, so spaces or '\r' make this false.
      String test = removeChars(value, STR_FORMAT_CHARS);
      return isEmpty(test);
  }
  
    /**
     * This method replaces positional paramaters in the source string with
     * their corresponding values in the values list.
     * 
     * The format of the source string is: %0, %1, %2, etc
     */
    public static String replaceParams(String source, String[] params) {
        String result = source;

        // Runs from the highest index down so "%1" is not replaced inside "%10" first. Inserted
        // values are still scanned, so a value containing "%0" gets replaced later too.
        for (int i = params.length - 1; i >= 0; i--) {
            String param = params[i];
            result = StringUtil.change(result, "%" + i, param);
        }
        return result;
    }

	/**
	 * Description: The <code>repeat</code> method builds up a string that
	 * repeats another one.
	 * 
	 * @param s
	 *            The string to be repeated.
	 * @param count
	 *            The number of times to repeat.
	 * @return The composed string.
	 */
	public static String repeat(String s, int count) {
		StringBuffer b = new StringBuffer(s.length() * count);
		for (int i = 0; i < count; i++)
			b.append(s);
		return b.toString();
	}

	public static String toFirstUpper(String string) {
		int iLen = string.length();
		if (iLen == 0)
			return string;
		if (string.length() == 1)
			return string.toUpperCase();

		// The rest is lower-cased: "hELLO" becomes "Hello".
		return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
	}

	public static String toUpperCamelCase(String s) {
		// Splitting on single spaces drops them from the result: "hello big world" gives
		// "HelloBigWorld"; repeated spaces leave empty pieces that add nothing.
		String[] subs = s.split(" ");
		StringBuffer result = new StringBuffer(s.length());
		for (int i = 0; i < subs.length; i++)
			result.append(toFirstUpper(subs[i]));
		return result.toString();

	}
}
