// Stand-in for Minecraft's Items: the vanilla items the mod, its defaults and its tests use.
package net.minecraft;

public final class class_1802 {
    /** AIR */
    public static final class_1792 field_8162 = register("air");
    /** STONE */
    public static final class_1792 field_20391 = register("stone");

    static {
        // Vanilla items without a field here: reachable by id through the item registry.
        for (String path : new String[] {"dirt", "cobblestone", "oak_log", "chest", "diamond", "emerald", "iron_ingot",
                "gold_ingot", "wheat", "bread", "coal", "apple", "carrot", "potato", "sand", "glass", "oak_planks",
                "torch", "redstone"}) {
            register(path);
        }
    }

    private static class_1792 register(String path) {
        class_1792 item = new class_1792(new class_1792.class_1793());
        class_2370.registerVanilla(class_7923.field_41178, path, item);
        return item;
    }

    static void init() {
    }
}
