// Stand-in for Minecraft's MobEntity: an AI-driven entity (villagers, zombies).
package net.minecraft;

public class class_1308 extends class_1309 {
    private boolean aiDisabled;

    protected class_1308(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** setAiDisabled */
    public void method_5977(boolean disabled) {
        aiDisabled = disabled;
    }

    /** isAiDisabled: a mob without AI does not move by itself */
    public boolean method_5987() {
        return aiDisabled;
    }

    /** setPersistent */
    public void method_5971() { }
}
