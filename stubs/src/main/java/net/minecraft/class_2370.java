// Stand-in for Minecraft's SimpleRegistry: the stand-in's registries, ids to values in registration order.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class class_2370<T> implements class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final Map<class_2960, T> vanilla = new LinkedHashMap<>();

    void add(class_2960 id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration: " + id);
        byId.put(id, value);
        ids.put(value, id);
    }

    @Override
    public class_2960 method_10221(T value) {
        return ids.get(value);
    }

    @Override
    public T method_63535(class_2960 id) {
        return byId.get(id);
    }

    @Override
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    // Stand-in: the vanilla entries are kept, everything a mod registered is dropped when a host starts.
    static <T> void registerVanilla(class_2378<T> registry, String path, T value) {
        class_2370<T> simple = (class_2370<T>) registry;
        simple.add(class_2960.method_60655("minecraft", path), value);
        simple.vanilla.put(class_2960.method_60655("minecraft", path), value);
    }

    void resetToVanilla() {
        byId.clear();
        ids.clear();
        vanilla.forEach((id, v) -> { byId.put(id, v); ids.put(v, id); });
    }
}
