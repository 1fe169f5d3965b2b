// Stand-in for Minecraft's MobEntity: an AI-driven entity (villagers, zombies).
package net.minecraft;

public class class_1308 extends class_1309 {
    protected class_1308(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** setAiDisabled */
    public void method_5977(boolean disabled) { }
    /** setPersistent */
    public void method_5971() { }
}
