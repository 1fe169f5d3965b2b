// Stand-in for Minecraft's TextRenderer: a fixed font, 6 px per character, text 8 px high.
package net.minecraft;

public class class_327 {

    public static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
