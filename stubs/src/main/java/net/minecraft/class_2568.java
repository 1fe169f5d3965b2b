// Stand-in for Minecraft's HoverEvent (only show-text is used; nothing reads it back in the stand-in).
package net.minecraft;

public class class_2568 {
    public <T> class_2568(class_5247<T> action, T value) {
    }

    /** HoverEvent.Action */
    public static final class class_5247<T> {
        /** SHOW_TEXT */
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
