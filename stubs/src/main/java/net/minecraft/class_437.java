// Stand-in for Minecraft's Screen: size, text renderer, children with focus, and input routing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_4068 {

    /** Stand-in for the keyboard state: the host sets it around a shift-click. */
    public static boolean shiftHeld;

    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
    }

    public static boolean method_25442() {
        return shiftHeld;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // A single flat fill, unlike Minecraft's usual background, which blurs the world or draws
        // the panorama.
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    private void focus(class_364 child) {
        if (focused != null && focused != child) {
            focused.method_25365(false);
        }
        focused = child;
        if (child != null) {
            child.method_25365(true);
        }
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : children) {
            if (child.method_25402(mouseX, mouseY, button)) {
                focus(child);
                return true;
            }
        }
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape always closes the screen here, while Minecraft first asks the screen's
        // shouldCloseOnEsc.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25370() && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25370() && focused.method_25400(chr, modifiers);
    }

    /** mouseScrolled */
    public abstract boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount);

    /** shouldPause */
    public abstract boolean method_25421();

    public void method_25419() {
        field_22787.method_1507(null);
    }
}
