// Stand-in for Minecraft's EntityHitResult (nothing reads it back in the stand-in).
package net.minecraft;

public class class_3966 {
}
