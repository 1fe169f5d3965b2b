package com.elrezo.economy.fabric.compat;

import java.util.Set;
import java.util.function.Function;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Registry calls for the mod's items, blocks and block entity types, all under the mod id. Item
 * and block settings get their registry key before the object is built, as 1.21.2+ requires.
 */
public final class FabricRegistrar {

    /**
     * Every item, block and block entity id here is namespaced under this value; changing it
     * renames all of them.
     */
    private static final String MOD_ID = "migueleconomy";

    private FabricRegistrar() {
    }

    /**
     * The key is built first and put into the settings, so the factory always receives settings
     * that already carry the id it is registered under.
     */
    public static <T extends class_1792> T registerItem(String id, Function<class_1792.class_1793, T> factory) {
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655(MOD_ID, id));
        return class_2378.method_39197(class_7923.field_41178, key, factory.apply(new class_1792.class_1793().method_63686(key)));
    }

    /**
     * The caller's settings get the key before the factory runs, and the block is registered under
     * that same key.
     */
    public static class_2248 registerBlock(String id, Function<class_4970.class_2251, ? extends class_2248> factory,
                                           class_4970.class_2251 settings) {
        class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, class_2960.method_60655(MOD_ID, id));
        return class_2378.method_39197(class_7923.field_41175, key, factory.apply(settings.method_63500(key)));
    }

    /** The item places the given block and takes its translation key from it. */
    public static class_1792 registerBlockItem(String id, class_2248 block) {
        return registerItem(id, settings -> new class_1747(block, settings.method_63685()));
    }

    /** The items are listed in the Functional Blocks creative tab. */
    public static void registerCreativeEntries(class_1792... items) {
        // Each call adds another listener, so calling it twice with the same items lists them
        // twice.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(entries -> {
            for (class_1792 item : items) {
                entries.method_45421(item);
            }
        });
    }

    public static <T extends class_2586> class_2591<T> registerBlockEntity(String id, class_2591.class_5559<T> factory,
                                                                          class_2248 block) {
        // The type accepts only the one block passed in.
        return class_2378.method_10230(class_7923.field_41181, class_2960.method_60655(MOD_ID, id),
                new class_2591<>(factory, Set.of(block)));
    }
}
