// Stand-in for Minecraft's PlayerInventory: 36 main slots, the offhand and the selected hotbar slot.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.IntFunction;

public class class_1661 {
    /** main */
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    /** offHand */
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    /** selectedSlot */
    public int field_7545;

    public class_1661(class_1657 player) {
    }

    /** getStack */
    public class_1799 method_5438(int slot) {
        // Only the 36 main slots are reachable here, so a larger index throws; Minecraft also maps
        // armor and off-hand slots.
        return field_7547.get(slot);
    }

    /** markDirty */
    public void method_5431() {
    }

    /** getMainHandStack */
    public class_1799 method_7391() {
        return field_7547.get(field_7545);
    }

    /** insertStack: merges into a matching offhand stack, then matching and empty main slots; the rest stays in the given stack */
    public boolean method_7394(class_1799 stack) {
        int before = stack.method_7947();
        class_1799 off = field_7544.get(0);
        if (!off.method_7960() && class_1799.method_31577(off, stack)) {
            int move = Math.max(0, Math.min(stack.method_7947(), off.method_7914() - off.method_7947()));
            off.method_7933(move);
            stack.method_7934(move);
        }
        return fill(field_7547.size(), field_7547::get, field_7547::set, stack) < before;
    }

    /** Stand-in: fills slots that way (the host's hopper too) and returns the count left in the stack. */
    public static int fill(int size, IntFunction<class_1799> slots, BiConsumer<Integer, class_1799> set, class_1799 stack) {
        for (int i = 0; i < size && !stack.method_7960(); i++) {
            class_1799 slot = slots.apply(i);
            if (!slot.method_7960() && class_1799.method_31577(slot, stack) && slot.method_7947() < slot.method_7914()) {
                int move = Math.min(stack.method_7947(), slot.method_7914() - slot.method_7947());
                slot.method_7933(move);
                stack.method_7934(move);
            }
        }
        for (int i = 0; i < size && !stack.method_7960(); i++) {
            if (slots.apply(i).method_7960()) {
                int move = Math.min(stack.method_7947(), stack.method_7914());
                set.accept(i, stack.method_46651(move));
                stack.method_7934(move);
            }
        }
        return stack.method_7947();
    }
}
