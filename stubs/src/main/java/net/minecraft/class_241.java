// Stand-in for Minecraft's Vec2f (a rotation; only y, the yaw, is read).
package net.minecraft;

public class class_241 {
    /** y */
    public final float field_1342;

    public class_241(float x, float y) {
        // x is discarded; Minecraft's Vec2f keeps it.
        this.field_1342 = y;
    }
}
