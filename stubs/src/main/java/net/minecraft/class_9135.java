// Stand-in for Minecraft's PacketCodecs (the codecs the mod uses).
package net.minecraft;

public final class class_9135 {
    /** STRING */
    public static final class_9139<class_2540, String> field_48554 = new class_9139<>() {
        @Override
        public String decode(class_2540 buf) {
            return buf.method_19772();
        }

        @Override
        public void encode(class_2540 buf, String value) {
            buf.method_10814(value);
        }
    };

    /** BOOL */
    public static final class_9139<class_2540, Boolean> field_48547 = new class_9139<>() {
        @Override
        public Boolean decode(class_2540 buf) {
            return buf.readBoolean();
        }

        @Override
        public void encode(class_2540 buf, Boolean value) {
            buf.method_52964(value);
        }
    };

    private class_9135() {
    }
}
