// Stand-in for the easyjson library (not served); hands on to org.json.
package net.sf.easyjson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Writes Java values as JSON text and reads them back.
 */
public class JSON {

    public static String getJSONString(Object value) {
        return JSONObject.valueToString(value);
    }

    /**
     * Reads JSON text back: an array of strings gives a String[], any other array an Object[], an
     * object a Map, null gives null.
     */
    public static Object getObject(String json) {
        return toJava(new JSONTokener(json).nextValue());
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> items = new ArrayList<Object>();
            boolean strings = true;
            for (int i = 0; i < array.length(); i++) {
                Object item = toJava(array.get(i));
                strings &= item instanceof String;
                items.add(item);
            }
            return strings ? items.toArray(new String[0]) : items.toArray();
        }
        if (value instanceof JSONObject)
            return ((JSONObject) value).toMap();
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
