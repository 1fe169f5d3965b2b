// Stand-in for Minecraft's ItemStack: item, count and data components.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(null, 0);

    /** PACKET_CODEC: item id, count, then the components it carries */
    public static final class_9139<class_9129, class_1799> field_48349 = new class_9139<>() {
        @Override
        public class_1799 decode(class_9129 buf) {
            int count = buf.method_10816();
            if (count <= 0) throw new IllegalStateException("Empty ItemStack not allowed");
            class_1792 item = class_7923.field_41178.method_63535(buf.method_10810());
            class_1799 stack = new class_1799(item, count);
            int n = buf.method_10816();
            for (int i = 0; i < n; i++) {
                // This stub keys each component on the wire by its string id, unlike Minecraft,
                // which writes component changes by numeric registry id and also encodes removals.
                String id = buf.method_19772();
                class_9331<?> type = class_9334.ALL.stream().filter(t -> t.id().equals(id)).findFirst()
                        .orElseThrow(() -> new IllegalStateException("Unknown component " + id));
                stack.components.put(type, type.packetCodec().decode(buf));
            }
            return stack;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void encode(class_9129 buf, class_1799 stack) {
            if (stack.method_7960()) throw new IllegalStateException("Empty ItemStack not allowed");
            buf.method_10804(stack.count);
            buf.method_10812(class_7923.field_41178.method_10221(stack.item));
            buf.method_10804(stack.components.size());
            for (Map.Entry<class_9331<?>, Object> e : stack.components.entrySet()) {
                buf.method_10814(e.getKey().id());
                ((class_9139) e.getKey().packetCodec()).encode(buf, e.getValue());
            }
        }
    };

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    /** getItem: air for an empty stack */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** isEmpty */
    public boolean method_7960() {
        return item == null || item == class_1802.field_8162 || count <= 0;
    }

    /** getCount */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** setCount */
    public void method_7939(int count) {
        this.count = count;
    }

    /** increment */
    public void method_7933(int amount) {
        count += amount;
    }

    /** decrement */
    public void method_7934(int amount) {
        count -= amount;
    }

    /** getMaxCount */
    public int method_7914() {
        // Fixed at 64 here for every item, unlike Minecraft, which reads the stack's max stack
        // size component, for example 1 for tools or 16 for eggs.
        return 64;
    }

    /** copy */
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** copyWithCount */
    public class_1799 method_46651(int count) {
        class_1799 copy = method_7972();
        if (copy != field_8037) copy.count = count;
        return copy;
    }

    /** split: takes up to amount off this stack */
    public class_1799 method_7971(int amount) {
        int n = Math.min(amount, method_7947());
        class_1799 part = method_46651(n);
        method_7934(n);
        return part;
    }

    /** get (a data component; null when absent) */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    /** set (a data component; returns the previous value) */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** getName: the custom name if set, else the item's name */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : method_7909().method_63680();
    }

    /** areItemsAndComponentsEqual */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && (a.method_7960() && b.method_7960() || a.components.equals(b.components));
    }

    @Override
    public String toString() {
        if (method_7960()) return "0 minecraft:air";
        return count + " " + item + (components.isEmpty() ? "" : " " + components);
    }
}
