// Stand-in for Minecraft's RegistryKeys (the registries the mod registers into).
package net.minecraft;

public final class class_7924 {
    /** ITEM */
    public static final class_5321<class_2378<class_1792>> field_41197 = root("item");
    /** BLOCK */
    public static final class_5321<class_2378<class_2248>> field_41254 = root("block");

    private static <T> class_5321<class_2378<T>> root(String path) {
        return new class_5321<>(class_2960.method_60654("root"), class_2960.method_60654(path));
    }
}
