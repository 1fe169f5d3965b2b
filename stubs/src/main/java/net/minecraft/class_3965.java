// Stand-in for Minecraft's BlockHitResult (nothing reads it back in the stand-in).
package net.minecraft;

public class class_3965 {
}
