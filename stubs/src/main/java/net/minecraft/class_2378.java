// Stand-in for Minecraft's Registry: ids to values (the stand-in's registries are class_2370).
package net.minecraft;

public interface class_2378<T> {
    /** register(registry, id, value) */
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        ((class_2370<V>) registry).add(id, value);
        return value;
    }

    /** register(registry, key, value) */
    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) {
        return method_10230(registry, key.method_29177(), value);
    }

    /** getId: null for an unregistered value */
    class_2960 method_10221(T value);

    /** get(id): null (or the default entry of a defaulted registry) when absent */
    T method_63535(class_2960 id);

    /** containsId */
    boolean method_10250(class_2960 id);
}
