// Stand-in for Minecraft's Style: colour/format flags plus hover and click events.
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(EnumSet.noneOf(class_124.class), null, null);

    private final Set<class_124> formatting;
    private final class_2568 hoverEvent;
    private final class_2558 clickEvent;

    private class_2583(Set<class_124> formatting, class_2568 hoverEvent, class_2558 clickEvent) {
        this.formatting = formatting;
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 event) {
        return new class_2583(formatting, event, clickEvent);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(formatting, hoverEvent, event);
    }

    /** getHoverEvent */
    public class_2568 method_10969() {
        return hoverEvent;
    }

    /** getClickEvent */
    public class_2558 method_10970() {
        return clickEvent;
    }

    // Stand-in helper used by MutableText.formatted.
    class_2583 withFormatting(class_124 f) {
        EnumSet<class_124> next = formatting.isEmpty() ? EnumSet.noneOf(class_124.class) : EnumSet.copyOf(formatting);
        next.add(f);
        return new class_2583(next, hoverEvent, clickEvent);
    }

    public Set<class_124> getFormatting() {
        return formatting;
    }
}
