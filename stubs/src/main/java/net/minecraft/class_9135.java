// Stand-in for Minecraft's PacketCodecs (the codecs the mod uses).
package net.minecraft;

public final class class_9135 {
    /** STRING */
    public static final class_9139<class_2540, String> field_48554 = class_9139.method_56437(class_2540::method_10814, class_2540::method_19772);

    /** BOOL */
    public static final class_9139<class_2540, Boolean> field_48547 = class_9139.method_56437(class_2540::method_52964, class_2540::readBoolean);
}
