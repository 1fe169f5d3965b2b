// Stand-in for Minecraft's BlockEntity: data attached to a placed block.
package net.minecraft;

public abstract class class_2586 {
    protected final class_2338 field_11867;
    private final class_2591<?> type;
    private class_2680 cachedState;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos;
        this.cachedState = state;
    }

    /** getPos */
    public class_2338 method_11016() {
        return field_11867;
    }

    /** getCachedState */
    public class_2680 method_11010() {
        return cachedState;
    }

    /** getType */
    public class_2591<?> method_11017() {
        return type;
    }

    /** markDirty */
    public void method_5431() {
    }

    /** writeNbt: a block entity adds its own data */
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
    }

    /** readNbt */
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
    }

    /** createNbt: the block entity's saved data */
    public final class_2487 method_38244(class_7225.class_7874 registries) {
        class_2487 nbt = new class_2487();
        method_11007(nbt, registries);
        return nbt;
    }

    /** read: loads saved data into this block entity */
    public final void method_58690(class_2487 nbt, class_7225.class_7874 registries) {
        method_11014(nbt, registries);
    }
}
