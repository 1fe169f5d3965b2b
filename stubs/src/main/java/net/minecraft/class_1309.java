// Stand-in for Minecraft's LivingEntity: health and death.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private float health = 20.0F;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** getHealth */
    public float method_6032() { return health; }
    /** setHealth */
    public void method_6033(float health) { this.health = health; }

    /** getMainHandStack: empty unless the entity holds something */
    public class_1799 method_6047() {
        // Always empty in this stub; Minecraft returns the stack equipped in the main hand.
        return class_1799.field_8037;
    }
}
