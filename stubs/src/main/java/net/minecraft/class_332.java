// Stand-in for Minecraft's DrawContext: draws into a BufferedImage (one pixel per GUI pixel) and keeps the drawn text.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class class_332 {

    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 9);
    private static final Font LABEL_FONT = new Font(Font.MONOSPACED, Font.BOLD, 7);

    private final Graphics2D g;
    private final List<String> drawnText = new ArrayList<>();

    public class_332(BufferedImage image) {
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** The text lines drawn so far, in drawing order (tooltips included). */
    public List<String> drawnText() {
        return drawnText;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        int w = Math.abs(x2 - x1);
        int h = Math.abs(y2 - y1);
        if (w == 0 || h == 0) return;
        g.setColor(new Color(color, true));
        g.fillRect(left, top, w, h);
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        if (!text.isEmpty()) {
            drawnText.add(text);
        }
        // Like the real renderer, a colour without alpha is drawn opaque.
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (shadow) {
            int dim = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            glyphs(text, x + 1, y + 1, dim);
        }
        glyphs(text, x, y, color);
        return x + renderer.method_1727(text);
    }

    private void glyphs(String text, int x, int y, int color) {
        g.setFont(FONT);
        g.setColor(new Color(color, true));
        FontMetrics metrics = g.getFontMetrics();
        int cell = class_327.CHAR_WIDTH;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            int offset = (cell - metrics.stringWidth(ch)) / 2;
            g.drawString(ch, x + i * cell + offset, y + 7);
        }
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    /** An item is a 16 px square coloured from its id, labelled with the first letters of the id's path. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960()) return;
        String id = String.valueOf(stack.method_7909());
        String path = id.substring(id.indexOf(':') + 1);
        int hue = path.hashCode();
        method_25294(x, y, x + 16, y + 16, 0xFF000000 | (hue & 0x7F7F7F) | 0x202020);
        method_25294(x, y, x + 16, y + 1, 0xFFFFFFFF);
        String label = path.substring(0, Math.min(2, path.length())).toUpperCase();
        g.setFont(LABEL_FONT);
        g.setColor(Color.WHITE);
        g.drawString(label, x + 2, y + 11);
    }

    public void method_51431(class_327 renderer, class_1799 stack, int x, int y) {
        // Only the count is drawn here; Minecraft's version also draws the durability bar and the
        // cooldown overlay.
        if (stack == null || stack.method_7960() || stack.method_7947() == 1) return;
        String count = String.valueOf(stack.method_7947());
        method_51433(renderer, count, x + 17 - renderer.method_1727(count), y + 9, 0xFFFFFFFF, true);
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
        method_51434(renderer, List.of(text), x, y);
    }

    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (class_2561 line : lines) {
            width = Math.max(width, renderer.method_1727(line.getString()));
        }
        int height = lines.size() * 10;
        int left = x + 12;
        int top = y - 12;
        // Only the right edge of a fixed 480 px GUI is checked here; Minecraft's tooltip
        // positioner also moves up a tooltip that would pass the bottom of the screen.
        if (left + width + 4 > class_310.GUI_WIDTH) {
            left = Math.max(4, x - 16 - width);
        }
        top = Math.max(4, top);
        method_25294(left - 3, top - 3, left + width + 3, top + height + 1, 0xF0100010);
        method_25294(left - 3, top - 3, left + width + 3, top - 2, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++) {
            method_51433(renderer, lines.get(i).getString(), left, top + i * 10, 0xFFFFFFFF, true);
        }
    }
}
