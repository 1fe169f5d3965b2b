// Stand-in for Minecraft's Element (net.minecraft.client.gui.Element): input callbacks and focus.
package net.minecraft;

public interface class_364 {
    boolean method_25402(double mouseX, double mouseY, int button);

    boolean method_25404(int keyCode, int scanCode, int modifiers);

    boolean method_25400(char chr, int modifiers);

    void method_25365(boolean focused);

    boolean method_25370();
}
