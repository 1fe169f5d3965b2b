// Stand-in for Minecraft's PlayerInventory: 36 main slots and the selected hotbar slot.
package net.minecraft;

public class class_1661 implements class_1263 {
    /** main */
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    /** selectedSlot */
    public int field_7545;
    /** player */
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    @Override
    public int method_5439() { return field_7547.size(); }

    @Override
    public class_1799 method_5438(int slot) { return field_7547.get(slot); }

    @Override
    public void method_5447(int slot, class_1799 stack) { field_7547.set(slot, stack); }

    @Override
    public void method_5431() { }

    /** getMainHandStack */
    public class_1799 method_7391() {
        return field_7547.get(field_7545);
    }

    /** insertStack: merges into matching stacks, then empty slots; the rest stays in the given stack */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        int before = stack.method_7947();
        for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
            class_1799 slot = field_7547.get(i);
            if (!slot.method_7960() && class_1799.method_31577(slot, stack) && slot.method_7947() < slot.method_7914()) {
                int move = Math.min(stack.method_7947(), slot.method_7914() - slot.method_7947());
                slot.method_7933(move);
                stack.method_7934(move);
            }
        }
        for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
            if (field_7547.get(i).method_7960()) {
                int move = Math.min(stack.method_7947(), stack.method_7914());
                field_7547.set(i, stack.method_46651(move));
                stack.method_7934(move);
            }
        }
        return stack.method_7947() < before;
    }

    /** offerOrDrop */
    public void method_7398(class_1799 stack) {
        method_7394(stack);
        if (!stack.method_7960()) field_7546.method_7328(stack, false);
    }

    /** getEmptySlot: -1 when full */
    public int method_7376() {
        for (int i = 0; i < field_7547.size(); i++) if (field_7547.get(i).method_7960()) return i;
        return -1;
    }
}
