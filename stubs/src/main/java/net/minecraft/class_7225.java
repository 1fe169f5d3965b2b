// Stand-in for Minecraft's RegistryWrapper (only its WrapperLookup, passed through NBT reads and writes).
package net.minecraft;

public interface class_7225 {
    /** RegistryWrapper.WrapperLookup */
    interface class_7874 {
    }
}
