// Stand-in for Minecraft's NbtComponent: the custom-data component (an immutable NbtCompound).
package net.minecraft;

public final class class_9279 {
    static final class_9139<class_9129, class_9279> PACKET_CODEC =
            class_9139.method_56437((buf, value) -> value.nbt.write(buf), buf -> new class_9279(class_2487.read(buf)));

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
