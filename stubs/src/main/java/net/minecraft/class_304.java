// Stand-in for Minecraft's KeyBinding: one bound key code.
package net.minecraft;

public class class_304 {

    private final int keyCode;

    public class_304(String translationKey, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        // scanCode is ignored; Minecraft's KeyBinding matches on it when the key code is unknown.
        return keyCode == this.keyCode;
    }
}
