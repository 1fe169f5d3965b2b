// Stand-in for Minecraft's Selectable (narration marker, net.minecraft.client.gui.Selectable).
package net.minecraft;

public interface class_6379 {
}
