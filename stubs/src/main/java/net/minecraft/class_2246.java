// Stand-in for Minecraft's Blocks: the vanilla blocks the host can place.
package net.minecraft;

public final class class_2246 {
    static void init() {
        for (String path : new String[] {"air", "stone", "dirt", "cobblestone", "oak_log", "oak_planks", "glass"}) {
            class_2370.registerVanilla(class_7923.field_41175, path, new class_2248(class_4970.class_2251.method_9637()));
        }
    }
}
