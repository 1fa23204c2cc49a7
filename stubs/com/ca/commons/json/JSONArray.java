// Stand-in for the JSON array of the maker's commons library (not served); hands on to org.json.
package com.ca.commons.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A JSON array of JSONValues that can be changed in place.
 */
public class JSONArray {

    private final List<JSONValue> m_items;

    public JSONArray(JSONValue[] items) {
        m_items = new ArrayList<JSONValue>(Arrays.asList(items));
    }

    public int size() {
        return m_items.size();
    }

    public JSONValue get(int index) {
        return m_items.get(index);
    }

    public void set(int index, JSONValue value) {
        m_items.set(index, value);
    }

    public void add(JSONValue value) {
        m_items.add(value);
    }

    /** The array as JSON text. */
    public String toString() {
        return JSONValue.jsonArray(m_items.toArray(new JSONValue[0])).toJSONString();
    }
}
