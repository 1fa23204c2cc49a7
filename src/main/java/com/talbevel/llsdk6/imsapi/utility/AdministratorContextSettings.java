package com.talbevel.llsdk6.imsapi.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The administrator contexts (active connections) of the current thread, one per connection type.
 */
public final class AdministratorContextSettings {

    private static final ThreadLocal<Map<String, AdministratorContext>> contexts =
            new ThreadLocal<Map<String, AdministratorContext>>() {
                protected Map<String, AdministratorContext> initialValue() {
                    return new LinkedHashMap<String, AdministratorContext>();
                }
            };

    private AdministratorContextSettings() {
    }

    /** Sets the context for its connection's type, replacing an earlier one of that type. */
    public static void set(AdministratorContext context) {
        contexts.get().put(context.getConnectionObject().getConnectionType(), context);
    }

    public static void clear(String connectionType) {
        contexts.get().remove(connectionType);
    }

    public static void clearAll() {
        contexts.remove();
    }

    /** The contexts of this thread in the order they were set, null when there are none. */
    public static List getAll() {
        Map<String, AdministratorContext> map = contexts.get();
        return map.isEmpty() ? null : new ArrayList<AdministratorContext>(map.values());
    }
}
