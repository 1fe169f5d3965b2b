// Stand-in for Minecraft's NbtComponent: the custom-data component (an immutable NbtCompound).
package net.minecraft;

public final class class_9279 {
    /** DEFAULT */
    public static final class_9279 field_49302 = new class_9279(new class_2487());

    static final class_9139<class_9129, class_9279> PACKET_CODEC = new class_9139<>() {
        @Override
        public class_9279 decode(class_9129 buf) {
            return new class_9279(class_2487.read(buf));
        }

        @Override
        public void encode(class_9129 buf, class_9279 value) {
            value.nbt.write(buf);
        }
    };

    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    /** of: keeps a copy */
    public static class_9279 method_57456(class_2487 nbt) {
        return new class_9279(nbt.method_10707());
    }

    /** copyNbt */
    public class_2487 method_57461() {
        return nbt.method_10707();
    }

    /** contains */
    public boolean method_57450(String key) {
        return nbt.method_10545(key);
    }

    /** isEmpty */
    public boolean method_57458() {
        return nbt.method_33133();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9279 other && nbt.equals(other.nbt);
    }

    @Override
    public int hashCode() {
        return nbt.hashCode();
    }

    @Override
    public String toString() {
        return nbt.toString();
    }
}
