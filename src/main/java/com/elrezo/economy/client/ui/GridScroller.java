package com.elrezo.economy.client.ui;

import net.minecraft.class_332;

/**
 * Scroll state of a card grid: only the first visible row is kept, so the owning screen can rebuild
 * its item list freely and re-clamp afterwards.
 */
public class GridScroller {

    private int firstRow;

    public void reset() {
        firstRow = 0;
    }

    /**
     * Keeps the first row inside 0..totalRows - visibleRows. Before init visibleRows is 0, which
     * simply allows every row.
     */
    public void clamp(int totalRows, int visibleRows) {
        firstRow = Math.max(0, Math.min(firstRow, Math.max(0, totalRows - visibleRows)));
    }

    public int firstRow() {
        return firstRow;
    }

    public void scrollBy(int deltaRows, int totalRows, int visibleRows) {
        firstRow += deltaRows;
        clamp(totalRows, visibleRows);
    }

    /**
     * Same thumb rules as the category picker scrollbar: the thumb shows the visible fraction but is
     * never shorter than 12 px, and it stays at the top when nothing scrolls. Unlike the picker this
     * is drawn even then, so the thumb is capped at the track height.
     */
    public void renderScrollbar(class_332 graphics, int x, int y, int width, int height,
                                int totalRows, int visibleRows, int trackColor, int thumbColor) {
        graphics.method_25294(x, y, x + width, y + height, trackColor);
        int thumbH = thumbHeight(height, totalRows, visibleRows);
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        int thumbY = y + (maxFirstRow == 0 ? 0 : firstRow * Math.max(0, height - thumbH) / maxFirstRow);
        graphics.method_25294(x, thumbY, x + width, thumbY + thumbH, thumbColor);
    }

    /**
     * A click on the track centres the thumb on the mouse. Returns false when the click is outside the
     * track or there is nothing to scroll, so the click can go elsewhere.
     */
    public boolean handleTrackClick(double mouseX, double mouseY, int x, int y, int width, int height,
                                    int totalRows, int visibleRows) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return false;
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        if (maxFirstRow == 0) return false;
        int thumbH = thumbHeight(height, totalRows, visibleRows);
        int travel = Math.max(1, height - thumbH);
        firstRow = (int) Math.round((mouseY - y - thumbH / 2.0) * maxFirstRow / travel);
        clamp(totalRows, visibleRows);
        return true;
    }

    private static int thumbHeight(int height, int totalRows, int visibleRows) {
        return Math.min(height, Math.max(12, height * visibleRows / Math.max(1, totalRows)));
    }
}
