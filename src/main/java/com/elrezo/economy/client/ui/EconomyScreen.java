package com.elrezo.economy.client.ui;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Base of the economy screens. Input arrives through the handle* methods, which take plain numbers,
 * so the screens stay the same across the Minecraft input API changes; the drawing helpers share one
 * brown and gold palette.
 */
public abstract class EconomyScreen extends class_437 {

    private static final int PANEL_FILL = 0xF03A2110;
    private static final int PANEL_BORDER = 0xFFD6B37A;
    private static final int PANEL_INNER = 0x806B4522;
    private static final int TITLE_COLOR = 0xFFFFCC42;
    private static final int BUTTON_BORDER = 0xFFD6B37A;
    private static final int BUTTON_DISABLED = 0xFF4A3A2C;
    private static final int TEXT_COLOR = 0xFFFFE9C5;
    private static final int TEXT_DISABLED = 0xFF9C9082;

    protected EconomyScreen(class_2561 title) {
        super(title);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        return handleCharTyped(codePoint, modifiers);
    }

    /** Default: vanilla handling, which focuses and places the cursor of a clicked child widget. */
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        return super.method_25402(mouseX, mouseY, button);
    }

    /** Default: vanilla handling (Escape closes, keys go to the focused widget). */
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    protected boolean handleCharTyped(char codePoint, int modifiers) {
        return super.method_25400(codePoint, modifiers);
    }

    /** Passes a click to a widget that is not a child of the screen. */
    protected boolean clickWidget(class_342 widget, double mouseX, double mouseY, int button) {
        return widget.method_25402(mouseX, mouseY, button);
    }

    protected boolean widgetKeyPressed(class_342 widget, int keyCode, int scanCode, int modifiers) {
        return widget.method_25404(keyCode, scanCode, modifiers);
    }

    protected boolean widgetCharTyped(class_342 widget, char codePoint, int modifiers) {
        return widget.method_25400(codePoint, modifiers);
    }

    protected boolean isInventoryKey(int keyCode, int scanCode) {
        return field_22787 != null && field_22787.field_1690.field_1822.method_1417(keyCode, scanCode);
    }

    protected boolean isShiftDown() {
        return class_437.method_25442();
    }

    protected void renderCompatBackground(class_332 graphics, int mouseX, int mouseY, float delta) {
        method_25420(graphics, mouseX, mouseY, delta);
    }

    protected void renderPanelFrame(class_332 graphics, int x, int y, int w, int h) {
        drawBox(graphics, x, y, w, h, PANEL_FILL, PANEL_BORDER);
        outline(graphics, x + 4, y + 4, w - 8, h - 8, PANEL_INNER);
    }

    protected void renderPanel(class_332 graphics, int x, int y, int w, int h, int titleY, String title) {
        renderPanelFrame(graphics, x, y, w, h);
        graphics.method_27534(field_22793, class_2561.method_43470(title).method_27692(class_124.field_1067),
                x + w / 2, titleY, TITLE_COLOR);
    }

    protected void drawBox(class_332 graphics, int x, int y, int w, int h, int fill, int border) {
        graphics.method_25294(x, y, x + w, y + h, fill);
        outline(graphics, x, y, w, h, border);
    }

    protected void outline(class_332 graphics, int x, int y, int w, int h, int color) {
        graphics.method_25294(x, y, x + w, y + 1, color);
        graphics.method_25294(x, y + h - 1, x + w, y + h, color);
        graphics.method_25294(x, y + 1, x + 1, y + h - 1, color);
        graphics.method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    protected void drawButton(class_332 graphics, int x, int y, int w, int h, String label,
                              boolean enabled, boolean hovered, int color, int hoverColor) {
        int fill = !enabled ? BUTTON_DISABLED : hovered ? hoverColor : color;
        drawBox(graphics, x, y, w, h, fill, BUTTON_BORDER);
        String text = truncate(label, w - 4);
        graphics.method_25300(field_22793, text, x + w / 2, y + (h - 8) / 2, enabled ? TEXT_COLOR : TEXT_DISABLED);
    }

    /** Half-open box test: a zero width or height never matches. */
    protected boolean isIn(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Returns the text unchanged when it fits, else cut so that the text plus "..." fits. */
    protected String truncate(String text, int maxWidth) {
        class_327 font = field_22793;
        if (font.method_1727(text) <= maxWidth) return text;
        int room = maxWidth - font.method_1727("...");
        if (room <= 0) return "";
        return font.method_27523(text, room) + "...";
    }

    protected void tooltip(class_332 graphics, class_2561 text, int mouseX, int mouseY) {
        graphics.method_51438(field_22793, text, mouseX, mouseY);
    }

    protected void componentTooltip(class_332 graphics, List<class_2561> lines, int mouseX, int mouseY) {
        graphics.method_51434(field_22793, lines, mouseX, mouseY);
    }
}
