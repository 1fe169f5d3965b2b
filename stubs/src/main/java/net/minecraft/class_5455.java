// Stand-in for Minecraft's DynamicRegistryManager (what the server hands out as its registry lookup).
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
    /** DynamicRegistryManager.Immutable */
    interface class_6890 extends class_5455 {
    }
}
