// Stand-in for Minecraft's MinecraftClient: the one local client, its open screen and a 480x270 GUI.
package net.minecraft;

public class class_310 {

    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    private static final class_310 INSTANCE = new class_310();

    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void method_1507(class_437 screen) {
        // The old screen gets no removed() call, unlike MinecraftClient.setScreen.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
