// Stand-in for Minecraft's TextFieldWidget: typing at the end, backspace, max length, predicate, listener.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {

    private final class_327 field_2105;
    private String field_2092 = "";
    private int field_2108 = 32;
    private boolean field_2095 = true;
    private int field_2100 = 0xFFE0E0E0;
    private int field_2098 = 0xFF707070;
    private Consumer<String> field_2088;
    private Predicate<String> field_2104 = text -> true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.field_2105 = textRenderer;
    }

    public void method_1858(boolean drawsBackground) {
        this.field_2095 = drawsBackground;
    }

    public void method_1868(int color) {
        this.field_2100 = color;
    }

    public void method_1860(int color) {
        this.field_2098 = color;
    }

    public void method_1880(int maxLength) {
        this.field_2108 = maxLength;
        if (field_2092.length() > maxLength) {
            field_2092 = field_2092.substring(0, maxLength);
            changed();
        }
    }

    public void method_1863(Consumer<String> listener) {
        this.field_2088 = listener;
    }

    public void method_1890(Predicate<String> predicate) {
        this.field_2104 = predicate;
    }

    public void method_1852(String text) {
        if (!field_2104.test(text)) return;
        field_2092 = text.length() > field_2108 ? text.substring(0, field_2108) : text;
        changed();
    }

    public String method_1882() {
        return field_2092;
    }

    /** Inserts at the end (the stand-in keeps the cursor there), within the max length and the predicate. */
    public void method_1867(String text) {
        String next = field_2092 + text;
        if (next.length() > field_2108) {
            next = next.substring(0, field_2108);
        }
        if (!field_2104.test(next)) return;
        field_2092 = next;
        changed();
    }

    private void changed() {
        if (field_2088 != null) {
            field_2088.accept(field_2092);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) return false;
        // Only backspace is handled here, while Minecraft's field also handles delete, arrows,
        // home, end and copy, cut and paste keys.
        if (keyCode == 259) {
            if (!field_2092.isEmpty()) {
                String next = field_2092.substring(0, field_2092.length() - 1);
                if (field_2104.test(next)) {
                    field_2092 = next;
                    changed();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || chr < 32 || chr == 127) return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        int x = method_46426();
        int y = method_46427();
        if (field_2095) {
            context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, 0xFFA0A0A0);
            context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
            x += 4;
            y += (field_22759 - 8) / 2;
        }
        // Always shows the text from its start, while Minecraft's field scrolls the text to keep
        // the cursor in view.
        String shown = field_2105.method_27523(field_2092, field_2095 ? field_22758 - 8 : field_22758);
        if (!shown.isEmpty()) {
            context.method_51433(field_2105, shown, x, y, field_22763 ? field_2100 : field_2098, true);
        }
        // The cursor shows whenever the field is focused, without Minecraft's blinking.
        if (method_25370()) {
            int cursorX = x + field_2105.method_1727(shown);
            context.method_25294(cursorX, y - 1, cursorX + 1, y + 9, 0xFFD0D0D0);
        }
    }
}
