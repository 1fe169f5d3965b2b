// Stand-in for Minecraft's ClickEvent: an action and its value (for example a command to run).
package net.minecraft;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public class_2559 method_10845() {
        return action;
    }

    /** getValue */
    public String method_10844() {
        return value;
    }

    /** ClickEvent.Action */
    public enum class_2559 {
        /** RUN_COMMAND */ field_11750,
        /** SUGGEST_COMMAND */ field_11745
    }
}
