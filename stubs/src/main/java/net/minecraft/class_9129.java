// Stand-in for Minecraft's RegistryByteBuf: a PacketByteBuf that item stacks can be written to.
package net.minecraft;

public class class_9129 extends class_2540 {
}
