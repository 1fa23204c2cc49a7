package com.talbevel.idmutils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map conversions.
 */
public class MapUtil {

    /**
     * Nests a flat map whose String keys are paths joined by '.': "a.b.c" = v becomes
     * {a={b={c=v}}}. Entries with keys that are not Strings are left out. Where a path runs
     * through a key that also holds a plain value, the nested map replaces that value.
     */
    public static Map toMapOfMaps(Map flat) {
        Map result = new HashMap();
        if (flat == null)
            return result;
        for (Iterator it = flat.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!(entry.getKey() instanceof String))
                continue;
            String[] path = ((String) entry.getKey()).split("\\.", -1);
            Map map = result;
            for (int i = 0; i < path.length - 1; i++) {
                Object sub = map.get(path[i]);
                if (!(sub instanceof Map)) {
                    sub = new HashMap();
                    map.put(path[i], sub);
                }
                map = (Map) sub;
            }
            if (!(map.get(path[path.length - 1]) instanceof Map))
                map.put(path[path.length - 1], entry.getValue());
        }
        return result;
    }
}
