// Stand-in for the JSON object of the maker's commons library (not served); hands on to org.json.
package com.ca.commons.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: names mapped to JSONValues, in the order they were put.
 */
public class JSONObject {

    private final Map<String, JSONValue> m_members = new LinkedHashMap<String, JSONValue>();

    public JSONObject() {
    }

    public void put(String name, JSONValue value) {
        m_members.put(name, value);
    }

    /** The value of the member, or null when there is none. */
    public JSONValue get(String name) {
        return m_members.get(name);
    }

    public String toString() {
        return toOrgJson().toString();
    }

    org.json.JSONObject toOrgJson() {
        org.json.JSONObject object = new org.json.JSONObject();
        for (Map.Entry<String, JSONValue> member : m_members.entrySet())
            object.put(member.getKey(), member.getValue().toOrgJson());
        return object;
    }
}
