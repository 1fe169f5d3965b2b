// Stand-in for Minecraft's CommandRegistryAccess (passed to command registration, unused by the mod).
package net.minecraft;

public interface class_7157 {
}
