// Stand-in for Minecraft's MutableText: content and appended siblings (the stand-in keeps no style).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) {
        this.content = content;
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        // Ignores the formatting; Minecraft's MutableText applies it to the style.
        return this;
    }

    /** styled: the updater still runs, on an empty style */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        styleUpdater.apply(class_2583.field_24360);
        return this;
    }

    /** The content (a translation key stays as it is: the mod ships no language file) and the siblings. */
    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }
}
