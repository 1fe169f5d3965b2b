// Stand-in for Minecraft's Items: the vanilla items the mod, its defaults and its tests use.
package net.minecraft;

public final class class_1802 {
    /** AIR */
    public static final class_1792 field_8162 = register("air");
    /** STONE */
    public static final class_1792 field_20391 = register("stone");
    /** DIRT */
    public static final class_1792 field_8831 = register("dirt");
    /** COBBLESTONE */
    public static final class_1792 field_20412 = register("cobblestone");
    /** OAK_LOG */
    public static final class_1792 field_8583 = register("oak_log");
    /** CHEST */
    public static final class_1792 field_8106 = register("chest");

    static {
        // Vanilla items without a field here: reachable by id through the item registry.
        for (String path : new String[] {"diamond", "emerald", "iron_ingot", "gold_ingot", "wheat", "bread",
                "coal", "apple", "carrot", "potato", "sand", "glass", "oak_planks", "torch", "redstone"}) {
            register(path);
        }
    }

    private class_1802() {
    }

    private static class_1792 register(String path) {
        return register(path, 64);
    }

    private static class_1792 register(String path, int maxCount) {
        class_1792 item = new class_1792(new class_1792.class_1793().method_7889(maxCount));
        class_7923.field_41178.registerVanilla(path, item);
        return item;
    }

    static void init() {
    }
}
