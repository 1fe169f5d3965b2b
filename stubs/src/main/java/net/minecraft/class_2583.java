// Stand-in for Minecraft's Style: hover and click events (nothing reads a style back in the stand-in).
package net.minecraft;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583();

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 event) {
        // The event is ignored; Minecraft's Style returns a new style that holds it.
        return this;
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 event) {
        return this;
    }
}
