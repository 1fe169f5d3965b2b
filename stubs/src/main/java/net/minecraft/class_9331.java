// Stand-in for Minecraft's ComponentType: a typed key of an item's data components.
package net.minecraft;

public final class class_9331<T> {
    private final String id;
    private final class_9139<? super class_9129, T> packetCodec;

    public class_9331(String id, class_9139<? super class_9129, T> packetCodec) {
        this.id = id;
        this.packetCodec = packetCodec;
    }

    public String id() {
        return id;
    }

    public class_9139<? super class_9129, T> packetCodec() {
        return packetCodec;
    }

    @Override
    public String toString() {
        return id;
    }
}
