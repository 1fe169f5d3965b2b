// Stand-in for Minecraft's Registry: ids to values, in registration order.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final Map<class_2960, T> vanilla = new LinkedHashMap<>();

    /** register(registry, id, value) */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration: " + id);
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    /** register(registry, key, value) */
    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) {
        return method_10230(registry, key.method_29177(), value);
    }

    /** getId: null for an unregistered value */
    public class_2960 method_10221(T value) {
        return ids.get(value);
    }

    /** get(id): null (or the default entry of a defaulted registry) when absent */
    public T method_63535(class_2960 id) {
        return byId.get(id);
    }

    /** containsId */
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    // Stand-in: the vanilla entries are kept, everything a mod registered is dropped when a host starts.
    void registerVanilla(String path, T value) {
        method_10230(this, class_2960.method_60655("minecraft", path), value);
        vanilla.put(class_2960.method_60655("minecraft", path), value);
    }

    void resetToVanilla() {
        byId.clear();
        ids.clear();
        vanilla.forEach((id, v) -> { byId.put(id, v); ids.put(v, id); });
    }
}
