package com.elrezo.economy.compat;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Identifier and registry lookups, kept in one place so a version change touches one file. */
public final class RegistryCompat {

    private RegistryCompat() {}

    /** "namespace:path" ("minecraft" when left out); a malformed id throws an IllegalArgumentException. */
    public static class_2960 parse(String id) {
        return class_2960.method_60654(id);
    }

    /** The registered item, or air for an unknown id. */
    public static class_1792 itemById(class_2960 id) {
        return class_7923.field_41178.method_63535(id);
    }

    public static boolean hasItem(class_2960 id) {
        return class_7923.field_41178.method_10250(id);
    }

    public static class_2960 itemKey(class_1792 item) {
        return class_7923.field_41178.method_10221(item);
    }

    public static boolean hasEntityType(class_2960 id) {
        return class_7923.field_41177.method_10250(id);
    }

    /** The registered entity type; NPC definitions are checked with hasEntityType when loaded. */
    public static class_1299<?> entityType(class_2960 id) {
        return class_7923.field_41177.method_63535(id);
    }
}
