package com.talbevel.rtl.util.obj;

import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.StringTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class MapUtils
{
	//
	// Constants
	//
	public static final String CHAR_BRACKET_OPEN = "[";
	public static final String CHAR_BRACKET_CLOSE = "]";
	public static final String CHAR_EQUAL_SIGN = "=";
	public static final int INVALID_INDEX = -1;
	// substitution chars for line separators in saved values
	public static final String CR_LF_SUBST = "!->";

	/*******************************************************
	 * Static methods.
	 *******************************************************/
	// returns true if the given object is an array
	public static boolean ObjectUtil_isArray(Object toCheck) {
		if (toCheck == null) {
			return false;
		}
		return toCheck.getClass().isArray();
	} // ObjectUtil_isArray

	/**
	 * ArrayList.add(index, value) requires 0 <= index <= current size. Array lines therefore have
	 * to arrive in order from index 0, for example var[0] and then var[1]. Any other index throws
	 * IndexOutOfBoundsException, and loadMap does not catch it.
	 */
	private static void addArrayItem(Map map, String arrayName, int arrayIndex, String arrayValue) {
		ArrayList arrayList = (ArrayList) map.get(arrayName);
		if (arrayList == null) { // create one if it does not exist
			arrayList = new ArrayList();
			map.put(arrayName, arrayList);
		}
		arrayList.add(arrayIndex, arrayValue);
	}

	/**
	 * A null value loads as an empty string, never as null.
	 */
	private static String decodeMultiline(String content) {
		if (content == null) {
			return "";
		}
		int iSubstIndex = content.indexOf(CR_LF_SUBST);
		if (iSubstIndex == INVALID_INDEX) {
			return content;
		}
		return StringTools.change(content, CR_LF_SUBST, Debug.lineSeparator);
	} // decodeMultiline

	private static String encodeMultiline(Object content) {
		// A null value is saved as an empty string, so it loads back as "" and not as null.
		if (content == null) {
			return "";
		}
		String string = content.toString();
		int iCrLfIndex = string.indexOf(Debug.lineSeparator);
		if (iCrLfIndex == INVALID_INDEX) {
			return string;
		}
		return StringTools.change(string, Debug.lineSeparator, CR_LF_SUBST);
	} // encodeMultiline

	/**
	 * Returns an empty Map for a null String.
	 * Parsing a non-null String is not supported; null is returned then.
	 */
	public static Map loadMap(String param) throws IOException {
		if (param == null) {
			return new HashMap(); // return empty map
		}
		return null;
	}

	/**
	 * Loads a Map from a Reader, swallowing its content.
	 * Each line has the form var=value or var[index]=value.
	 */
	public static Map loadMap(Reader reader) throws IOException {

		String sCurrentLine = null; // buffer for each line of the file
		String sBeforeEqual = null;
		String sAfterEqual = null;
		String sArrayName = null;
		String sArrayIndex = null;

		int iArrayIndex = INVALID_INDEX; // NO valid array index
		int iEqualIndex = INVALID_INDEX; // ''
		int iOpenBracketIndex = INVALID_INDEX;
		int iCloseBracketIndex = INVALID_INDEX;

		boolean bIsArray = false;

		HashMap map = new HashMap();
		BufferedReader buffReader = new BufferedReader(reader);

		try {
			// this makes sure the reader will be closed
			// in any case, i.e. even in case of exception
			// while reading!

			// var[0]=xyx
			// var[1]=abc
			// var=uvz ...
			while ((sCurrentLine = buffReader.readLine()) != null) {
				sCurrentLine = sCurrentLine.trim();
				// Splits at the first '=', so a value may itself contain '=' but a key cannot.
				iEqualIndex = sCurrentLine.indexOf(CHAR_EQUAL_SIGN);
				if (iEqualIndex == INVALID_INDEX) { // skip invalid format
					if (sCurrentLine.length() != 0) { // avoid warning for each empty line
						Debug.debug("loadMap: skipped line \"" + sCurrentLine + "\"");
					}
					continue;
				}
				// Both the key and the value are trimmed, so leading and trailing blanks in a
				// value are lost when it is loaded.
				sBeforeEqual = sCurrentLine.substring(0, iEqualIndex).trim();
				sAfterEqual = sCurrentLine.substring(iEqualIndex + 1).trim();
				// check for an array
				iOpenBracketIndex = sBeforeEqual.indexOf(CHAR_BRACKET_OPEN);
				iCloseBracketIndex = sBeforeEqual.indexOf(CHAR_BRACKET_CLOSE);
				// The key counts as an array only if '[' appears before the first ']'. Example:
				// "names[2]" has name "names" and index 2, while "a]b[" is kept as a plain key.
				bIsArray = (iOpenBracketIndex >= 0
					&& iCloseBracketIndex >= 0
					&& iOpenBracketIndex < iCloseBracketIndex);
				String decodedContent = decodeMultiline(sAfterEqual);
				if (!bIsArray) { // standard handling of one-index maps
					map.put(sBeforeEqual, decodedContent);
				}
				else { // we have hit an array
					sArrayName = sBeforeEqual.substring(0, iOpenBracketIndex).trim();
					sArrayIndex = sBeforeEqual.substring(iOpenBracketIndex + 1, iCloseBracketIndex).trim();
					try {
						// A non-numeric index such as "var[x]" is logged and the line is skipped.
						// Loading continues with the next line.
						iArrayIndex = Integer.parseInt(sArrayIndex);
						addArrayItem(map, sArrayName, iArrayIndex, decodedContent);
					}
					catch (NumberFormatException exc) {
						Debug.warn("Error processing line \"" + sCurrentLine + "\"", exc);
					}
				} // array
			} // while LOOP
		}
		finally { // close the reader in any case!
			// Closing the BufferedReader also closes the given Reader, even when reading fails.
			buffReader.close();
		}
		return map;
	} // loadMap(Reader)

	/**
	 * Saves a Map to a String according to its structure.
	 */
	public static String saveMap(Map map) throws IOException {
		StringWriter writer = new StringWriter();
		saveMap(writer, map);
		// close() in saveMap has flushed the BufferedWriter, so the StringWriter already holds the
		// whole text here.
		return writer.getBuffer().toString();
	} // saveMap(Map)

	/**
	 * Saves a Map to a Writer according to its structure.
	 */
	public static void saveMap(Writer writer, Map aMap)
		throws IOException {

		Map.Entry mapEntry = null;
		Object entryKey = null;
		Object entryValue = null;
		Object[] entryArray = null;
		List entryList = null;
		StringBuffer sBuffer = new StringBuffer();
		
		String encoded = null;

		BufferedWriter buffWriter = new BufferedWriter(writer);
		try {
			// Obtain an iterator for the entry set
			Iterator entryIterator = aMap.entrySet().iterator();

			// Iterate through the entries and write them
			while (entryIterator.hasNext()) {
				// A single buffer is reused for each map entry, so it has to be emptied first.
				sBuffer.setLength(0);

				mapEntry = (Map.Entry) entryIterator.next();
				entryValue = mapEntry.getValue();
				entryKey = mapEntry.getKey();
				// An array or a List value is written as one line per element, key[i]=value with i
				// from 0. loadMap reads both back as an ArrayList.
				if (ObjectUtil_isArray(entryValue) == true) {
					entryArray = (Object[]) entryValue;

					// loop on this array obtaining its values
					for (int i = 0; i < entryArray.length; i++) {
						sBuffer.append(entryKey);
						sBuffer.append(CHAR_BRACKET_OPEN);
						sBuffer.append(i);
						sBuffer.append(CHAR_BRACKET_CLOSE);
						sBuffer.append(CHAR_EQUAL_SIGN);
						encoded = encodeMultiline(entryArray[i]);
						sBuffer.append(encoded);
						sBuffer.append(Debug.lineSeparator);
					}
				}
				else if (entryValue instanceof List) {
					entryList = (List) entryValue;

					// loop on this list obtaining its values
					for (int i = 0; i < entryList.size(); i++) {
						sBuffer.append(entryKey);
						sBuffer.append(CHAR_BRACKET_OPEN);
						sBuffer.append(i);
						sBuffer.append(CHAR_BRACKET_CLOSE);
						sBuffer.append(CHAR_EQUAL_SIGN);
						encoded = encodeMultiline(entryList.get(i));
						sBuffer.append(encoded);
						sBuffer.append(Debug.lineSeparator);
					}
				}
				else {
					sBuffer.append(entryKey);
					sBuffer.append(CHAR_EQUAL_SIGN);
					encoded = encodeMultiline(entryValue);
					sBuffer.append(encoded);
					sBuffer.append(Debug.lineSeparator);
				}

				buffWriter.write(sBuffer.toString());
			} // while
		} finally {
			// Closing flushes the buffered text and closes the given Writer.
			buffWriter.close();
		}
	} // saveMap

	//
	// extracts the differences between the list of (known)keys and
	// the values read from two different maps with two different
	// keysets.
	//
	public static DifferenceMap getDifference(List aListOfKeys, Map aOneMap, Map aTwoMap) {
		return getDifference(aListOfKeys.iterator(), aOneMap, aTwoMap);
	} // getDifference
	/**
	 * Only the listed keys are compared, and keys must be Strings. A key is reported when exactly
	 * one of the two values is null, or when the values are not equal. Example: old {a=1, b=2},
	 * new {a=1, b=3, c=4} and keys a, b, c give b (2 to 3) and c (null to 4).
	 */
	public static DifferenceMap getDifference(Iterator iteratorOverKeys, Map aOneMap, Map aTwoMap) {
		DifferenceMap oMapWithDifferences = new DifferenceMap();
		String currentKey = null;
		Object oOneElement = null;
		Object oTwoElement = null;
		for (; iteratorOverKeys.hasNext();) {
			currentKey = (String) iteratorOverKeys.next();
			oOneElement = aOneMap.get(currentKey); // old value
			oTwoElement = aTwoMap.get(currentKey); // new value
			// A key that is missing from a map and a key mapped to null are treated alike.
			if ((oOneElement != null) ? ((oTwoElement != null) && oTwoElement.equals(oOneElement))
				: (oTwoElement == null)) { // both null or equal
				continue; // no difference found ...
			}
			oMapWithDifferences.put(currentKey, oOneElement, oTwoElement);
		}
		return oMapWithDifferences;
	} // getDifference

	/**
	 * Gets an integer default parameter from a Map.
	 * @param params A Map with Strings as keys from where getting the default int value.
	 * @param paramName The name of the parameter to retrieve.
	 * @param defaultValue The defaul value of the parameter.
	 * @return An int containing the parameter value, or the default value if not specified;
	 */
	public static int getIntDef(Map params, String paramName, int defaultValue) {
		// gets the param from the map
		Object paramValue = params.get(paramName);
		// null?
		if (paramValue == null) {
			return defaultValue;
		}
		// something else
		if (paramValue instanceof String) {
			String sValue = (String) paramValue;
			// A String that is not a number makes parseInt throw NumberFormatException.
			return Integer.parseInt(sValue);
		}
		else if (paramValue instanceof Integer) {
			Integer iValue = (Integer) paramValue;
			return iValue.intValue();
		}
		// something unawaited happened!
		throw new IllegalStateException("getIntDef: illegal object class inside map");
	}

	/**
	 * Gets a boolean default parameter from a Map.
	 * @param params A Map with Strings as keys from where getting the default boolean value.
	 * @param paramName The name of the parameter to retrieve.
	 * @param defaultValue The defaul value of the parameter.
	 * @return A boolean containing the parameter value, or the default value if not specified;
	 */
	public static boolean getBoolDef(Map params, String paramName, boolean defaultValue) {
		// gets the param from the map
		Object paramValue = params.get(paramName);
		// null?
		if (paramValue == null) {
			return defaultValue;
		}
		// something else
		if (paramValue instanceof String) {
			String sValue = (String) paramValue;
			// Only "true", in any letter case, gives true. Any other text gives false, not the
			// default.
			return Boolean.valueOf(sValue).booleanValue();
		}
		else if (paramValue instanceof Boolean) {
			Boolean value = (Boolean) paramValue;
			return value.booleanValue();
		}
		// something unawaited happened!
		throw new IllegalStateException("getBoolDef: illegal object class inside map");
	}

	/**
	 * Obtains an integer default parameter from a Map.
	 * The integer is returned wrapped by an Integer object.
	 * @param params A Map with Strings as keys from where getting the default int value.
	 * @param paramName The name of the parameter to retrieve.
	 * @param defaultValue The defaul value of the parameter.
	 * @return An Integer containing the parameter value, or the default value if not specified;
	 */
	public static Integer getIntegerDef(Map params, String paramName, Integer defaultValue) {
		// gets the param from the map
		Object paramValue = params.get(paramName);
		// null?
		if (paramValue == null) {
			return defaultValue;
		}
		// something else
		if (paramValue instanceof String) {
			String sValue = (String) paramValue;
			// A String that is not a number makes valueOf throw NumberFormatException.
			return Integer.valueOf(sValue);
		}
		else if (paramValue instanceof Integer) {
			return (Integer) paramValue;
		}
		// something unawaited happened!
		throw new IllegalStateException("getIntegerDef: illegal object class inside map");
	}

	/**
	 * Obtains an integer parameter value from a Map.
	 * The integer is returned wrapped by an Integer object.
	 * Returns null if the property is not found.
	 * @param params A Map with Strings as keys from where getting the default int value.
	 * @param paramName The name of the parameter to retrieve.
	 * @return An Integer containing the parameter value, or null if the property does not exist;
	 */
	public static Integer getInteger(Map params, String paramName) {
		// gets the param from the map
		Object paramValue = params.get(paramName);
		// null?
		if (paramValue == null) {
			return null;
		}
		// something else
		if (paramValue instanceof String) {
			String sValue = (String) paramValue;
			return Integer.valueOf(sValue);
		}
		else if (paramValue instanceof Integer) {
			return (Integer) paramValue;
		}
		// something unawaited happened!
		throw new IllegalStateException("getInteger: illegal object class inside map");
	}

	/**
	 * Gets a string default parameter from a Map.
	 * @param params A Map with Strings as keys from where getting the default String value.
	 * @param paramName The name of the parameter to retrieve.
	 * @param defaultValue The defaul value of the parameter.
	 * @return A String containing the parameter value, or the default value if not specified;
	 */
	public static String getStringDef(Map params, String paramName, String defaultValue) {
		// gets the param from the map
		Object paramValue = params.get(paramName);
		// null?
		if (paramValue == null) {
			// Any non-null value is turned into text through toString, whatever its type.
			return defaultValue;
		}
		// something else
		return paramValue.toString();
	}

	/**
	 * Obtain all the parameters which keys have a given prefix and collect them
	 * together to form another map, that is returned.
	 * The prefix is eliminated and not returned with the keys.
	 */
	public static Map getPrefixedKeys(Map params, String keysPrefix) {
		// Every key in params must be a String, otherwise the cast throws ClassCastException.
		// Example: prefix "db." maps "db.url" to "url", and a key equal to the prefix becomes "".
		Map prefixedKeys = new HashMap(params.size());
		Iterator entryIterator = params.entrySet().iterator();
		Map.Entry thisEntry = null;
		String thisEntryName = null;
		String newEntryName = null;
		while (entryIterator.hasNext()) {
			thisEntry = (Map.Entry) entryIterator.next();
			thisEntryName = (String) thisEntry.getKey();
			if (thisEntryName.startsWith(keysPrefix)) {
				newEntryName = thisEntryName.substring(keysPrefix.length());
				prefixedKeys.put(newEntryName, thisEntry.getValue());
			}
		}
		return prefixedKeys;
	} // getPrefixedKeys

	// collects the non-null values for the given keys, optionally removing them from the original map
	public static Map getSubMapForKeys(String[] keys, Map map, boolean removeFromOriginalMap) {
		Map result = new HashMap();
		for (int i = 0; i < keys.length; i++) {
			// Absent keys and null values are both skipped. Only the keys that were copied are
			// removed from the original map.
			Object value = map.get(keys[i]);
			if (value != null) {
				result.put(keys[i], value);
				if (removeFromOriginalMap) {
					map.remove(keys[i]);
				}
			}
		}
		return result;
	} // getSubMapForKeys

	public static Properties loadPropertiesFromBundle(ResourceBundle bundle) {
		Properties result = new Properties();
		// getKeys also returns the keys of parent bundles. getString throws if a value is not a
		// String.
		Enumeration enumKeys = bundle.getKeys();
		String key = null;
		String value = null;
		while (enumKeys.hasMoreElements()) {
			key = (String) enumKeys.nextElement();
			value = bundle.getString(key);
			result.setProperty(key, value);
		}
		return result;
	} // MapUtils.loadPropertiesFromBundle(ResourceBundle)
} // class MapUtils
