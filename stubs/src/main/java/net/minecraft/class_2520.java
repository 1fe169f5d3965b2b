// Stand-in for Minecraft's NbtElement (only compounds exist in the stand-in).
package net.minecraft;

public interface class_2520 {
}
