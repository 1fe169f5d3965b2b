// Stand-in for Minecraft's ClickEvent (nothing reads a click event back in the stand-in).
package net.minecraft;

public class class_2558 {
    public class_2558(class_2559 action, String value) {
    }

    /** ClickEvent.Action */
    public enum class_2559 {
        /** RUN_COMMAND */ field_11750
    }
}
