// Stand-in for the JSON value of the maker's commons library (not served); hands on to org.json.
package com.ca.commons.json;

import org.json.JSONTokener;

/**
 * One JSON value: a string, number, boolean, null, JSONObject or array of JSONValue.
 */
public class JSONValue {

    private final Object m_value;

    private JSONValue(Object value) {
        m_value = value;
    }

    public static JSONValue jsonString(String value) {
        return new JSONValue(value);
    }

    public static JSONValue jsonNumber(long value) {
        return new JSONValue(Long.valueOf(value));
    }

    public static JSONValue jsonObject(JSONObject value) {
        return new JSONValue(value);
    }

    public static JSONValue jsonArray(JSONValue[] value) {
        return new JSONValue(value);
    }

    /** Parses JSON text. */
    public static JSONValue jsonParse(String text) {
        return fromOrgJson(new JSONTokener(text).nextValue());
    }

    /** The value: a String, Number, Boolean, JSONObject, JSONValue[] or null. */
    public Object getValue() {
        return m_value;
    }

    public String stringValue(String defaultValue) {
        return m_value instanceof String ? (String) m_value : defaultValue;
    }

    /** The elements, or null when this is not an array. */
    public JSONValue[] arrayValue() {
        return m_value instanceof JSONValue[] ? (JSONValue[]) m_value : null;
    }

    public String toJSONString() {
        return org.json.JSONObject.valueToString(toOrgJson());
    }

    public String toString() {
        return toJSONString();
    }

    Object toOrgJson() {
        if (m_value instanceof JSONObject)
            return ((JSONObject) m_value).toOrgJson();
        if (m_value instanceof JSONValue[]) {
            org.json.JSONArray array = new org.json.JSONArray();
            for (JSONValue item : (JSONValue[]) m_value)
                array.put(item.toOrgJson());
            return array;
        }
        return m_value == null ? org.json.JSONObject.NULL : m_value;
    }

    private static JSONValue fromOrgJson(Object value) {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            JSONObject object = new JSONObject();
            for (String key : source.keySet())
                object.put(key, fromOrgJson(source.get(key)));
            return new JSONValue(object);
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            JSONValue[] items = new JSONValue[source.length()];
            for (int i = 0; i < items.length; i++)
                items[i] = fromOrgJson(source.get(i));
            return new JSONValue(items);
        }
        return new JSONValue(org.json.JSONObject.NULL.equals(value) ? null : value);
    }
}
