// Stand-in for Minecraft's Registries: items, blocks, entity types and block entity types.
package net.minecraft;

public final class class_7923 {
    /** ITEM */
    public static final class_7922<class_1792> field_41178 = new class_2348<>("minecraft:air");
    /** BLOCK */
    public static final class_7922<class_2248> field_41175 = new class_2348<>("minecraft:air");
    /** ENTITY_TYPE */
    public static final class_7922<class_1299<?>> field_41177 = new class_2348<>("minecraft:pig");
    /** BLOCK_ENTITY_TYPE */
    public static final class_2378<class_2591<?>> field_41181 = new class_2370<>();

    static {
        class_1802.init();
        class_2246.init();
        class_1299.init();
    }

    /** Stand-in: drops everything registered since the vanilla entries (a new host starts fresh). */
    public static void resetToVanilla() {
        ((class_2370<?>) field_41178).resetToVanilla();
        ((class_2370<?>) field_41175).resetToVanilla();
        ((class_2370<?>) field_41177).resetToVanilla();
        ((class_2370<?>) field_41181).resetToVanilla();
    }
}
