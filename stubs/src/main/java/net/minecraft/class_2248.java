// Stand-in for Minecraft's Block: one default state and the placement hook.
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    private final class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        // One state per block here; Minecraft blocks can have a state for each combination of
        // properties.
        this.defaultState = new class_2680(this);
    }

    /** getDefaultState */
    public final class_2680 method_9564() {
        return defaultState;
    }

    /** onPlaced(world, pos, state, placer, stack) */
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
    }

    /** asItem: the block item with the same id, or air */
    @Override
    public class_1792 method_8389() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return id == null ? class_1802.field_8162 : class_7923.field_41178.method_63535(id);
    }
}
