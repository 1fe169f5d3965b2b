// Stand-in for Minecraft's NbtCompound: named string/number/boolean/compound values.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** putString */
    public void method_10582(String key, String value) { values.put(key, value); }
    /** putLong */
    public void method_10544(String key, long value) { values.put(key, value); }
    /** putInt */
    public void method_10569(String key, int value) { values.put(key, value); }
    /** putDouble */
    public void method_10549(String key, double value) { values.put(key, value); }
    /** putBoolean */
    public void method_10556(String key, boolean value) { values.put(key, value); }
    /** putUuid (stand-in: kept as its string form) */
    public void method_25927(String key, UUID value) { values.put(key, value.toString()); }
    /** put (a nested element; returns the previous one) */
    public class_2520 method_10566(String key, class_2520 value) {
        // A replaced string, number or boolean comes back as null here, since only compounds are
        // elements in this stub; Minecraft's put returns any previous element.
        return values.put(key, value) instanceof class_2520 old ? old : null;
    }

    /** getString: "" when absent */
    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }
    /** getLong: 0 when absent */
    public long method_10537(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    /** getInt */
    public int method_10550(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    /** getDouble */
    public double method_10574(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }
    /** getBoolean */
    public boolean method_10577(String key) { return values.get(key) instanceof Boolean b && b; }
    /** getCompound: empty when absent */
    public class_2487 method_10562(String key) { return values.get(key) instanceof class_2487 c ? c : new class_2487(); }

    /** getUuid */
    public UUID method_25926(String key) { return UUID.fromString(method_10558(key)); }
    /** containsUuid */
    public boolean method_25928(String key) {
        // Any string that parses as a UUID counts here; Minecraft's containsUuid looks for a
        // four-int array, the form its putUuid writes.
        try { method_25926(key); return true; } catch (IllegalArgumentException e) { return false; }
    }
    /** contains */
    public boolean method_10545(String key) { return values.containsKey(key); }
    /** getKeys */
    public Set<String> method_10541() { return values.keySet(); }
    /** getType: the tag id of the value (8 string, 4 long, 3 int, 6 double, 1 boolean, 10 compound), 0 when absent */
    public byte method_10540(String key) {
        Object v = values.get(key);
        return (byte) (v instanceof String ? 8 : v instanceof Long ? 4 : v instanceof Integer ? 3 : v instanceof Double ? 6
                : v instanceof Boolean ? 1 : v instanceof class_2487 ? 10 : 0);
    }

    /** copy (deep) */
    public class_2487 method_10707() {
        class_2487 copy = new class_2487();
        values.forEach((k, v) -> copy.values.put(k, v instanceof class_2487 c ? c.method_10707() : v));
        return copy;
    }

    // Stand-in wire form: count, then per entry key, type tag and value.
    void write(class_2540 buf) {
        buf.method_10804(values.size());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            buf.method_10814(e.getKey());
            Object v = e.getValue();
            if (v instanceof String s) { buf.writeByte(8); buf.method_10814(s); }
            else if (v instanceof Long l) { buf.writeByte(4); buf.method_10791(l); }
            else if (v instanceof Integer i) { buf.writeByte(3); buf.method_10804(i); }
            else if (v instanceof Double d) { buf.writeByte(6); buf.method_52940(d); }
            else if (v instanceof Boolean b) { buf.writeByte(1); buf.method_52964(b); }
            else { buf.writeByte(10); ((class_2487) v).write(buf); }
        }
    }

    static class_2487 read(class_2540 buf) {
        class_2487 nbt = new class_2487();
        int n = buf.method_10816();
        for (int i = 0; i < n; i++) {
            String key = buf.method_19772();
            int tag = buf.readByte();
            Object v = switch (tag) {
                case 8 -> buf.method_19772();
                case 4 -> buf.method_10792();
                case 3 -> buf.method_10816();
                case 6 -> buf.readDouble();
                case 1 -> buf.readBoolean();
                default -> read(buf);
            };
            nbt.values.put(key, v);
        }
        return nbt;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(',');
            // Doubles print without a d suffix and booleans as true or false here; Minecraft's
            // string form writes 1.5d and 1b or 0b, and quotes keys that are not plain.
            sb.append(k).append(':').append(v instanceof String s ? '"' + s + '"' : v instanceof Long ? v + "L" : v);
        });
        return sb.append('}').toString();
    }
}
