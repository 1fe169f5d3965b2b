// Stand-in for Minecraft's DataComponentTypes (only the components the mod touches).
package net.minecraft;

import java.util.List;

public final class class_9334 {
    /** CUSTOM_DATA */
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data", class_9279.PACKET_CODEC);
    /** CUSTOM_NAME */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name",
            class_9139.method_56437((buf, text) -> buf.method_10814(text.getString()), buf -> class_2561.method_43470(buf.method_19772())));

    static final List<class_9331<?>> ALL = List.of(field_49628, field_49631);
}
