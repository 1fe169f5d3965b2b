/*
 * Client screen for configuring a shop block. It takes a config snapshot payload, flattens the
 * snapshot's categories into a filtered card grid, and sends a select-item payload through the
 * supplied consumer when a card's button is clicked or the mode is toggled. applyPayload copies
 * the payload into fields, and the layout method computes the panel, top-bar and grid geometry,
 * rebuilds the search box and calls rebuildGrid, which refills filteredItems from the mode, the
 * chosen category index and the search text. Rendering, tooltips and clicks each recompute the
 * same visible card range from scroller.firstRow(), so they stay in step. A category picker
 * overlay, switched on by categoryPickerOpen, takes over drawing, clicks, wheel scrolling and keys
 * while it is open.
 */
package com.elrezo.economy.client.shop;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.client.ui.GridScroller;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import org.lwjgl.glfw.GLFW;

public class ShopBlockConfigScreen extends EconomyScreen {
    private static final int PANEL_WIDTH = 416;
    private static final int IDEAL_PANEL_HEIGHT = 276;
    /**
     * Four 92-wide cards with 6-pixel gaps span 4*92+3*6 = 386 pixels. Starting 14 in from the
     * panel edge, they end at 400, just left of the scrollbar track at PANEL_WIDTH - 11 = 405.
     */
    private static final int CARD_WIDTH = 92;
    private static final int CARD_HEIGHT = 44;
    private static final int CARDS_PER_ROW = 4;
    private static final int CARD_GAP_X = 6;
    private static final int CARD_GAP_Y = 6;
    private static final int CATEGORY_PICKER_OPTION_WIDTH = 126;
    private static final int CATEGORY_PICKER_OPTION_HEIGHT = 20;
    private static final int CATEGORY_PICKER_OPTION_GAP = 5;
    private static final int CATEGORY_PICKER_PADDING = 12;
    private static final int CATEGORY_PICKER_HEADER_HEIGHT = 32;
    private static final int CATEGORY_PICKER_MAX_VISIBLE_ROWS = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_WIDTH = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_GAP = 6;
    private static final int GRID_START_X = 14;
    private static final int GRID_START_Y = 66;
    /**
     * These strings also travel in the select payload; normalizeMode turns anything but a
     * case-insensitive "buy" into "sell".
     */
    private static final String MODE_BUY = "buy";
    private static final String MODE_SELL = "sell";

    private final Consumer<ShopPackets.ShopBlockSelectItemPayload> selectSender;
    /**
     * Kept whole so the title and the block position can be read again when rendering and sending.
     */
    private ShopPackets.ShopBlockConfigSnapshotPayload payload;
    private ShopSnapshot snapshot;
    private List<ShopCategory> categories;
    /**
     * The selection is held as a category id plus an item id, not as indexes. isSelected compares
     * both, so an item id listed under two categories counts as selected only in the matching one.
     */
    private String selectedCategoryId;
    private String selectedItemId;
    private String ownerName;
    private String selectedMode = MODE_SELL;
    /**
     * True for block tier 2 or higher. When false, the mode button gets zero width and the
     * category button moves into its place.
     */
    private boolean supportsModeSelection;

    /**
     * -1 means all categories; otherwise this is an index into categories. Picker options are
     * offset by one: option 0 is "All Categories" and option i is category i-1.
     */
    private int selectedCategoryIndex = -1;
    private final GridScroller scroller = new GridScroller();
    private String searchText = "";
    private class_342 searchField;
    /**
     * Cards matching the mode, the category choice and the search, in category order and then
     * entry order. rebuildGrid clears and refills it wholesale.
     */
    private final List<VisibleItem> filteredItems = new ArrayList<>();

    /**
     * Layout values are written by the layout method and are only meaningful after it has run.
     */
    private int leftPos;
    private int topPos;
    private int panelH;
    private int visibleRows;

    private int categoryX;
    private int categoryY;
    private int categoryW;
    private int categoryH;
    private int modeX;
    private int modeY;
    private int modeW;
    private int modeH;
    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;

    private int scrollTrackX;
    private int scrollTrackY;
    private int scrollTrackH;
    private boolean categoryPickerOpen;
    /**
     * First picker row shown. clampCategoryPickerScroll keeps it between 0 and the largest first
     * row that still fills the window.
     */
    private int categoryPickerFirstRow;

    public ShopBlockConfigScreen(ShopPackets.ShopBlockConfigSnapshotPayload payload,
            Consumer<ShopPackets.ShopBlockSelectItemPayload> selectSender) {
        // getTitle is static because it runs before any field is assigned.
        super(class_2561.method_43470(getTitle(payload)));
        this.selectSender = selectSender;
        // The grid is not built here; the layout method calls rebuildGrid once visibleRows is
        // known.
        applyPayload(payload);
    }

    /**
     * Swaps in a newer snapshot but keeps the category index, the search text and the scroll
     * position. The scroller is only clamped to the new row count, not reset.
     */
    public void updateSnapshot(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        applyPayload(payload);
        rebuildGrid();
    }

    private void applyPayload(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        this.payload = payload;
        this.snapshot = payload.snapshot();
        this.categories = new ArrayList<>(snapshot.getCategories());
        this.selectedCategoryId = payload.selectedCategoryId();
        this.selectedItemId = payload.selectedItemId();
        // A null or blank owner name is shown as "Unknown".
        this.ownerName = payload.ownerName() == null || payload.ownerName().isBlank() ? "Unknown" : payload.ownerName();
        this.supportsModeSelection = payload.blockTier() >= 2;
        // The mode from the server replaces any local toggle.
        this.selectedMode = normalizeMode(payload.mode());
        // An index past the end of a shorter category list falls back to all categories. An index
        // still in range is kept, even if it now points at a different category, because only the
        // position is stored.
        if (selectedCategoryIndex >= categories.size()) selectedCategoryIndex = -1;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Centres the 416-wide panel. Its height is capped at 276 but shrinks to leave 4 pixels
        // above and below; for example, a 200-high window gives panelH 192 and topPos 4.
        leftPos = (this.field_22789 - PANEL_WIDTH) / 2;
        panelH   = Math.min(IDEAL_PANEL_HEIGHT, this.field_22790 - 8);
        topPos   = (this.field_22790 - panelH) / 2;

        // Top bar
        modeX = leftPos + 14;
        modeY = topPos + 38;
        // With mode selection, categoryX is leftPos+80, searchX is leftPos+192 and searchW is
        // 416-14-192 = 210. Without it, categoryX is leftPos+14, searchX is leftPos+126 and
        // searchW is 276.
        modeW = supportsModeSelection ? 58 : 0;
        modeH = 22;
        categoryX = supportsModeSelection ? leftPos + 80 : leftPos + 14;
        categoryY = topPos + 38;
        categoryW = 104;
        categoryH = 22;
        searchX = categoryX + categoryW + 8;
        searchY = topPos + 38;
        searchW = leftPos + PANEL_WIDTH - 14 - searchX;
        searchH = 22;

        // Grid geometry
        visibleRows = Math.max(1, (panelH - GRID_START_Y - 16 + CARD_GAP_Y) / (CARD_HEIGHT + CARD_GAP_Y));
        scrollTrackX = leftPos + PANEL_WIDTH - 11;
        scrollTrackY = topPos + GRID_START_Y;
        // The track covers the visible rows minus the final gap, e.g. 4*50-6 = 194 pixels.
        scrollTrackH = visibleRows * (CARD_HEIGHT + CARD_GAP_Y) - CARD_GAP_Y;

        // A resize runs this again; the new box keeps the text that the filter still uses
        String typed = searchField != null ? searchField.method_1882() : "";
        searchField = new class_342(this.field_22793, searchX + 8, searchY + 7, searchW - 16, 12,
                class_2561.method_43471("screen.migueleconomy.search"));
        searchField.method_1858(false);
        searchField.method_1868(0xFFFFE9C5);
        searchField.method_1860(0xFF9C9082);
        searchField.method_1880(50);
        searchField.method_1852(typed);
        searchField.method_1863(this::onSearchChanged);
        this.method_37063(searchField);
        // Needed here because scroller.clamp depends on the visibleRows just computed.
        rebuildGrid();
    }

    private void onSearchChanged(String value) {
        // Lower-cased and trimmed once, so addFilteredItems can test lower-cased names and ids
        // with a plain contains. Any change in the text jumps back to the first row.
        searchText = value.toLowerCase().trim();
        scroller.reset();
        rebuildGrid();
    }

    // ── Grid building ────────────────────────────────────────────────────────

    private void rebuildGrid() {
        filteredItems.clear();
        // With -1, every category is merged in list order. An index past the end leaves the grid
        // empty instead of throwing.
        if (selectedCategoryIndex < 0) {
            for (ShopCategory category : categories) addFilteredItems(category);
        } else if (selectedCategoryIndex < categories.size()) {
            addFilteredItems(categories.get(selectedCategoryIndex));
        }
        // Clamping after the refill keeps the first row valid when the list shrinks, for example
        // after a search narrows the results.
        scroller.clamp(getTotalRows(), visibleRows);
    }

    private int getTotalRows() {
        // Ceiling division: 9 items give (9+3)/4 = 3 rows, and 0 items give 0.
        return (filteredItems.size() + CARDS_PER_ROW - 1) / CARDS_PER_ROW;
    }

    /**
     * Column 3 lands at leftPos + 14 + 3*98 = leftPos+308. cardY takes a row counted from the top
     * of the visible window, not from the top of the list.
     */
    private int cardX(int col) { return leftPos + GRID_START_X + col * (CARD_WIDTH + CARD_GAP_X); }
    private int cardY(int screenRow) { return topPos + GRID_START_Y + screenRow * (CARD_HEIGHT + CARD_GAP_Y); }

    private void addFilteredItems(ShopCategory category) {
        for (ShopEntry entry : category.getItems()) {
            // Entries not allowed in the current mode are dropped before the search test, so the
            // footer count and the empty message reflect only entries eligible for that mode.
            if (!isEntrySelectable(entry)) continue;
            // An empty search passes everything; otherwise a substring of either the display name
            // or the item id is enough.
            if (searchText.isEmpty()
                    || entry.getDisplayName().toLowerCase().contains(searchText)
                    || entry.getItemId().toLowerCase().contains(searchText)) {
                filteredItems.add(new VisibleItem(category, entry));
            }
        }
    }

    // ── Render ───────────────────────────────────────────────────────────────

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // While the picker is open, only the background and the overlay are drawn; the panel, the
        // grid and the search box are skipped.
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        if (categoryPickerOpen) { renderCategoryPickerOverlay(graphics, mouseX, mouseY); return; }
        renderPanel(graphics);
        renderTopBar(graphics, mouseX, mouseY);
        renderCards(graphics, mouseX, mouseY);
        renderGridScrollbar(graphics);
        renderGridFooter(graphics);
        searchField.method_25394(graphics, mouseX, mouseY, partialTick);
        // The placeholder sits at the same spot as the box's text and is drawn only while the box
        // is empty and its method_25370 check is false.
        if (searchField.method_1882().isEmpty() && !searchField.method_25370())
            graphics.method_51433(this.field_22793, "Search item or id...", searchX + 8, searchY + 7, 0xFF8D765D, false);
        // Tooltips are drawn last so they lie over the cards and the top bar.
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderPanel(class_332 graphics) {
        renderPanelFrame(graphics, leftPos, topPos, PANEL_WIDTH, panelH);
        graphics.method_27534(this.field_22793, class_2561.method_43470(getTitle(payload)).method_27692(class_124.field_1067), leftPos + PANEL_WIDTH / 2, topPos + 10, 0xFFFFCC42);
        // The owner line is cut to the panel width minus a 14-pixel margin on each side.
        graphics.method_25300(this.field_22793, truncate("Owner: " + ownerName, PANEL_WIDTH - 28), leftPos + PANEL_WIDTH / 2, topPos + 23, 0xFFC9A77A);
    }

    private void renderTopBar(class_332 graphics, int mouseX, int mouseY) {
        if (supportsModeSelection) {
            // Buy and sell use different fill pairs, so the button's colour shows the current
            // mode.
            drawButton(graphics, modeX, modeY, modeW, modeH, getModeLabel(), true,
                    isIn(mouseX, mouseY, modeX, modeY, modeW, modeH),
                    isBuyMode() ? 0xFF2D5575 : 0xFF5C4226,
                    isBuyMode() ? 0xFF386A92 : 0xFF7A5831);
        }

        drawButton(graphics, categoryX, categoryY, categoryW, categoryH, getCategoryLabel(), true,
                isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH),
                0xFF5C4226, 0xFF7A5831);

        // Only a frame behind the text box; the box itself is drawn in method_25394.
        drawBox(graphics, searchX, searchY, searchW, searchH, 0xF0482C15, 0xFFD6B37A);
    }

    private void renderCards(class_332 graphics, int mouseX, int mouseY) {
        // The empty message is centred on the panel and on the middle of the grid track.
        if (filteredItems.isEmpty()) {
            int cx = leftPos + PANEL_WIDTH / 2;
            int cy = topPos + GRID_START_Y + scrollTrackH / 2;
            graphics.method_25300(this.field_22793, "No " + getModeAdjective() + " items found", cx, cy, 0xFFFFCC42);
            graphics.method_25300(this.field_22793, "Try another search or category", cx, cy + 12, 0xFFC9A77A);
            return;
        }
        // Draws only visibleRows rows, starting at the scroller's first row, and converts each
        // index to a screen-relative row and column. For example, first row 2 gives start 8, and
        // with 4 visible rows end = min(24, size).
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end   = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int index = start; index < end; index++) {
            int localIndex = index - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            renderCard(graphics, cardX(col), cardY(row), filteredItems.get(index), mouseX, mouseY);
        }
    }

    private void renderCard(class_332 graphics, int x, int y, VisibleItem visible, int mouseX, int mouseY) {
        ShopEntry entry = visible.entry();
        boolean hovered = isIn(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        // A selected card gets the gold border and a SELECTED button passed !selected where other
        // buttons pass true. The click handler likewise ignores the button of a selected card.
        boolean selected = isSelected(visible);

        drawBox(graphics, x, y, CARD_WIDTH, CARD_HEIGHT, hovered ? 0xFF674523 : 0xFF57361C, selected ? 0xFFFFCC42 : 0xFFD6B37A);
        graphics.method_25294(x + 4, y + 4, x + 22, y + 22, 0xFF3A2312);
        outline(graphics, x + 4, y + 4, 18, 18, 0xFF8D6538);

        class_1799 stack = entry.displayStack();
        graphics.method_51427(stack, x + 5, y + 5);
        graphics.method_51431(this.field_22793, stack, x + 5, y + 5);
        graphics.method_51433(this.field_22793, truncate(entry.getDisplayName(), 62), x + 26, y + 5, 0xFFFFE9C5, true);
        graphics.method_51433(this.field_22793, "Batch: " + entry.getQuantity(), x + 26, y + 15, 0xFFC9A77A, false);
        // Button rectangle x+6, y+28, 80x12; handleMouseClicked tests the same offsets, so both
        // must change together.
        int rowY = y + 28;
        drawButton(graphics, x + 6, rowY, 80, 12, selected ? "SELECTED" : "SELECT",
                !selected, isIn(mouseX, mouseY, x + 6, rowY, 80, 12),
                0xFF2E6E2C, 0xFF3D9538);
    }

    private void renderGridScrollbar(class_332 graphics) {
        // The width 5 and the track geometry must match the arguments given to handleTrackClick.
        scroller.renderScrollbar(graphics, scrollTrackX, scrollTrackY,
                5, scrollTrackH,
                getTotalRows(), visibleRows, 0xFF3A2312, 0xFFD6B37A);
    }

    private void renderGridFooter(class_332 graphics) {
        int count = filteredItems.size();
        // Gives "1 item" but "0 items" and "2 items".
        String label = count + (count == 1 ? " item" : " items");
        graphics.method_25300(this.field_22793, label, leftPos + PANEL_WIDTH / 2, topPos + panelH - 13, 0xFFC9A77A);
    }

    private void renderCategoryPickerOverlay(class_332 graphics, int mouseX, int mouseY) {
        // Dims the whole screen behind the modal.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xD8000000);
        // Clamped every frame because the window size or the category count can change while the
        // picker is open.
        clampCategoryPickerScroll();

        int columns = getCategoryPickerColumns();
        int visibleRows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(visibleRows);
        int modalX = (this.field_22789 - modalW) / 2;
        // The modal is kept at least 8 pixels from the top on short windows.
        int modalY = Math.max(8, (this.field_22790 - modalH) / 2);

        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        graphics.method_51433(this.field_22793, "Select Category", modalX + CATEGORY_PICKER_PADDING, modalY + 10, 0xFFFFCC42, true);
        // The close button's rectangle is repeated in handleMouseClicked, so both must change
        // together.
        drawButton(graphics, modalX + modalW - CATEGORY_PICKER_PADDING - 12, modalY + 8, 14, 14, "X",
                true, isIn(mouseX, mouseY, modalX + modalW - CATEGORY_PICKER_PADDING - 12, modalY + 8, 14, 14),
                0xFF8A382A, 0xFFA94635);

        int optionCount = getCategoryPickerOptionCount();
        // Option indexes run row by row from the first visible row; e.g. first row 1 with 3
        // columns starts at option 3.
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + visibleRows * columns);
        for (int index = startOption; index < endOption; index++) {
            int localIndex = index - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING
                    + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            renderCategoryPickerOption(graphics, optionX, optionY, index, mouseX, mouseY);
        }

        if (isCategoryPickerScrollable(columns)) {
            renderCategoryPickerScrollbar(graphics, modalX, modalY, modalW, columns, visibleRows);
        }
    }

    private void renderCategoryPickerOption(class_332 graphics, int x, int y, int optionIndex, int mouseX, int mouseY) {
        // Option 0 maps to -1, which matches selectedCategoryIndex when all categories are shown.
        int categoryIndex = optionIndex - 1;
        boolean selected = categoryIndex == selectedCategoryIndex;
        boolean hovered = isIn(mouseX, mouseY, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT);
        int fill = selected ? 0xFF7A5831 : hovered ? 0xFF6A4624 : 0xFF4D351A;
        drawBox(graphics, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT,
                fill, selected ? 0xFFFFCC42 : 0xFFD6B37A);

        if (categoryIndex < 0) {
            renderAllCategoriesIcon(graphics, x + 6, y + 4, selected ? 0xFFFFCC42 : 0xFFC9A77A);
            graphics.method_51433(this.field_22793, truncate("All Categories", CATEGORY_PICKER_OPTION_WIDTH - 30),
                    x + 25, y + 6, selected ? 0xFFFFCC42 : 0xFFFFE9C5, true);
            return;
        }

        ShopCategory category = categories.get(categoryIndex);
        // A new stack is built from the category icon on each frame.
        graphics.method_51427(new class_1799(category.getIcon()), x + 5, y + 2);
        graphics.method_51433(this.field_22793, truncate(category.getName(), CATEGORY_PICKER_OPTION_WIDTH - 30),
                x + 25, y + 6, selected ? 0xFFFFCC42 : 0xFFFFE9C5, true);
    }

    private void renderAllCategoriesIcon(class_332 graphics, int x, int y, int color) {
        // Four 6x6 squares with 2-pixel gaps form a 14x14 grid icon.
        graphics.method_25294(x, y, x + 6, y + 6, color);
        graphics.method_25294(x + 8, y, x + 14, y + 6, color);
        graphics.method_25294(x, y + 8, x + 6, y + 14, color);
        graphics.method_25294(x + 8, y + 8, x + 14, y + 14, color);
    }

    private void renderCategoryPickerScrollbar(class_332 graphics, int modalX, int modalY,
            int modalW, int columns, int visibleRows) {
        // Example: 20 categories give 21 options, which in 3 columns make 7 rows with 5 visible,
        // so maxFirstRow is 2. Then trackH = 5*20+4*5 = 120, thumbH = max(12, 600/7) = 85, travel
        // is 35, and first row 1 puts the thumb 35/2 = 17 pixels down.
        int totalRows = getCategoryPickerRows(columns);
        int maxFirstRow = getCategoryPickerMaxFirstRow(columns);
        int trackX = modalX + modalW - CATEGORY_PICKER_PADDING - CATEGORY_PICKER_SCROLLBAR_WIDTH;
        int trackY = modalY + CATEGORY_PICKER_HEADER_HEIGHT;
        int trackH = visibleRows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, visibleRows - 1) * CATEGORY_PICKER_OPTION_GAP;

        graphics.method_25294(trackX, trackY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, trackY + trackH, 0xFF3A2312);
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        // The zero check avoids dividing by zero when everything fits and the thumb stays at the
        // top.
        int thumbY = trackY + (maxFirstRow == 0 ? 0 : categoryPickerFirstRow * thumbTravel / maxFirstRow);
        graphics.method_25294(trackX, thumbY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, thumbY + thumbH, 0xFFD6B37A);
    }

    private void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        // Only one tooltip is shown, checked in order: the mode button, then the category button,
        // then the card under the cursor.
        if (supportsModeSelection && isIn(mouseX, mouseY, modeX, modeY, modeW, modeH)) {
            tooltip(graphics, class_2561.method_43470("Switch Buy/Sell mode"), mouseX, mouseY); return;
        }
        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            tooltip(graphics, class_2561.method_43470("Open category picker"), mouseX, mouseY); return;
        }
        // Same visible range as in renderCards, so the hovered card matches the drawn card.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end   = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int index = start; index < end; index++) {
            int localIndex = index - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cx = cardX(col);
            int cy = cardY(row);
            VisibleItem vi = filteredItems.get(index);
            ShopEntry e = vi.entry();
            if (isIn(mouseX, mouseY, cx, cy, CARD_WIDTH, CARD_HEIGHT)) {
                List<class_2561> lines = new ArrayList<>();
                lines.add(class_2561.method_43470(e.getDisplayName()).method_27692(class_124.field_1065));
                lines.add(class_2561.method_43470("Category: " + vi.category().getName()).method_27692(class_124.field_1080));
                lines.add(class_2561.method_43470("Item: " + e.getItemId()).method_27692(class_124.field_1080));
                lines.add(class_2561.method_43470("Mode: " + getModeDisplayName()).method_27692(class_124.field_1080));
                lines.add(class_2561.method_43470("Batch: " + e.getQuantity()).method_27692(class_124.field_1054));
                componentTooltip(graphics, lines, mouseX, mouseY); return;
            }
        }
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Buttons other than the left one are swallowed while the picker is open; otherwise they
        // go to super.
        if (button != 0) return categoryPickerOpen || super.handleMouseClicked(mouseX, mouseY, button);

        if (categoryPickerOpen) {
            int columns = getCategoryPickerColumns();
            int rows = getCategoryPickerVisibleRows(columns);
            int modalW = getCategoryPickerWidth(columns);
            int modalH = getCategoryPickerHeight(rows);
            int modalX = (this.field_22789 - modalW) / 2;
            int modalY = Math.max(8, (this.field_22790 - modalH) / 2);
            // Checked in order: the close button, then an option, then anywhere outside the modal
            // to close it. A click inside the modal that hits none of these is consumed without
            // change.
            if (isIn(mouseX, mouseY, modalX + modalW - CATEGORY_PICKER_PADDING - 12, modalY + 8, 14, 14)) {
                closeCategoryPicker();
                return true;
            }

            int optionIndex = getCategoryPickerOptionAt(mouseX, mouseY);
            if (optionIndex >= 0) {
                // The option index minus one gives the category index, so option 0 selects all
                // categories.
                selectCategory(optionIndex - 1);
                closeCategoryPicker();
                return true;
            }
            if (!isIn(mouseX, mouseY, modalX, modalY, modalW, modalH)) closeCategoryPicker();
            return true;
        }

        if (supportsModeSelection && isIn(mouseX, mouseY, modeX, modeY, modeW, modeH)) {
            toggleMode(); return true;
        }
        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            openCategoryPicker(); return true;
        }
        // Track click
        if (scroller.handleTrackClick(mouseX, mouseY, scrollTrackX, scrollTrackY,
                5, scrollTrackH, getTotalRows(), visibleRows)) {
            return true;
        }

        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end   = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int index = start; index < end; index++) {
            int localIndex = index - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cx = cardX(col);
            int cy = cardY(row);
            VisibleItem vi = filteredItems.get(index);
            // Only an unselected card's button counts. On a hit, the local selection changes at
            // once, before any reply, and a payload carrying the block position, both ids and the
            // current mode is sent.
            if (!isSelected(vi) && isIn(mouseX, mouseY, cx + 6, cy + 28, 80, 12)) {
                selectedCategoryId = vi.category().getId();
                selectedItemId = vi.entry().getItemId();
                selectSender.accept(new ShopPackets.ShopBlockSelectItemPayload(
                        payload.pos(), selectedCategoryId, selectedItemId, selectedMode));
                return true;
            }
        }
        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Positive scrollY moves up one row and negative moves down. Wheel events are always
        // reported as handled.
        if (categoryPickerOpen) {
            if (scrollY > 0) scrollCategoryPicker(-1);
            else if (scrollY < 0) scrollCategoryPicker(1);
            return true;
        }
        if (scrollY > 0) scroller.scrollBy(-1, getTotalRows(), visibleRows);
        else if (scrollY < 0) scroller.scrollBy(1, getTotalRows(), visibleRows);
        return true;
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (categoryPickerOpen) {
            // Escape and the inventory key close only the picker, not the screen; every
            // key is consumed while it is open.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode)) closeCategoryPicker();
            return true;
        }
        // The inventory key calls method_25419 only while the search box's method_25370 check is
        // false; otherwise the key goes to super like any other.
        if (isInventoryKey(keyCode, scanCode) && !searchField.method_25370()) { method_25419(); return true; }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        // Typed characters are swallowed while the overlay is shown, so none reach super.
        if (categoryPickerOpen) return true;
        return super.handleCharTyped(codePoint, modifiers);
    }

    public boolean method_25421() { return false; }

    private void toggleMode() {
        // Flipping the mode clears both ids and sends empty ones with the new mode, so no item
        // stays selected across modes. The category index is kept, and the grid is refilled with
        // the other mode's entries from the top.
        selectedMode = isBuyMode() ? MODE_SELL : MODE_BUY;
        selectedCategoryId = "";
        selectedItemId = "";
        scroller.reset();
        rebuildGrid();
        selectSender.accept(new ShopPackets.ShopBlockSelectItemPayload(
                payload.pos(), "", "", selectedMode));
    }

    private void openCategoryPicker() {
        categoryPickerOpen = true;
        // Opens scrolled so that the current choice's row is in view.
        scrollCategoryPickerToSelection();
        if (searchField != null) searchField.method_25365(false);
    }

    private void closeCategoryPicker() { categoryPickerOpen = false; }

    private void selectCategory(int categoryIndex) {
        // Accepts -1 through size-1 and ignores anything else.
        if (categoryIndex < -1 || categoryIndex >= categories.size()) return;
        selectedCategoryIndex = categoryIndex;
        scroller.reset();
        rebuildGrid();
    }

    private String getCategoryLabel() {
        if (selectedCategoryIndex < 0) return "All Categories";
        return categories.get(selectedCategoryIndex).getName();
    }

    private boolean isSelected(VisibleItem visible) {
        return visible.category().getId().equals(selectedCategoryId)
                && visible.entry().getItemId().equals(selectedItemId);
    }

    private boolean isEntrySelectable(ShopEntry entry) {
        // The mode decides which entry flag makes an entry eligible for the grid.
        return isBuyMode() ? entry.isCanBuy() : entry.isCanSell();
    }

    private boolean isBuyMode() { return MODE_BUY.equals(selectedMode); }

    private String getModeLabel() { return isBuyMode() ? "BUY" : "SELL"; }

    private String getModeDisplayName() { return isBuyMode() ? "Buy" : "Sell"; }

    private String getModeAdjective() { return isBuyMode() ? "buyable" : "sellable"; }

    private String getModeVerbThirdPerson() { return isBuyMode() ? "Buys" : "Sells"; }

    private static String normalizeMode(String mode) {
        // A null mode fails equalsIgnoreCase, so it becomes sell.
        return MODE_BUY.equalsIgnoreCase(mode) ? MODE_BUY : MODE_SELL;
    }

    private static String getTitle(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        return payload.blockTier() >= 2 ? "Tier 2 Shop Block" : "Tier 1 Shop Block";
    }

    private void scrollCategoryPicker(int rows) {
        categoryPickerFirstRow += rows;
        clampCategoryPickerScroll();
    }

    private void scrollCategoryPickerToSelection() {
        int columns = getCategoryPickerColumns();
        // Example: category index 4 is option 5, which in 3 columns is row 1. If the first row was
        // 3, it moves up to 1; if the row lies below the window, it scrolls just far enough to
        // make that row the last one visible.
        int selectedOptionIndex = selectedCategoryIndex + 1;
        int selectedRow = selectedOptionIndex / columns;
        int visibleRows = getCategoryPickerVisibleRows(columns);
        if (selectedRow < categoryPickerFirstRow) {
            categoryPickerFirstRow = selectedRow;
        } else if (selectedRow >= categoryPickerFirstRow + visibleRows) {
            categoryPickerFirstRow = selectedRow - visibleRows + 1;
        }
        clampCategoryPickerScroll();
    }

    private void clampCategoryPickerScroll() {
        int maxFirstRow = getCategoryPickerMaxFirstRow(getCategoryPickerColumns());
        categoryPickerFirstRow = Math.max(0, Math.min(categoryPickerFirstRow, maxFirstRow));
    }

    private int getCategoryPickerOptionCount() { return categories.size() + 1; }

    private int getCategoryPickerColumns() {
        int optionCount = getCategoryPickerOptionCount();
        // Fits as many 131-wide columns as the width minus 32 allows, from 1 to 3, and never more
        // than the number of options. A 320-wide window gives (320-32+5)/131 = 2, and with no
        // categories only the single "All Categories" column is left.
        int maxColumns = Math.max(1, Math.min(3,
                (this.field_22789 - 32 + CATEGORY_PICKER_OPTION_GAP)
                        / (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP)));
        return Math.min(maxColumns, optionCount);
    }

    private int getCategoryPickerRows(int columns) {
        // Ceiling division: 7 options in 3 columns need 3 rows.
        return (int) Math.ceil((double) getCategoryPickerOptionCount() / columns);
    }

    private int getCategoryPickerVisibleRows(int columns) {
        int totalRows = getCategoryPickerRows(columns);
        // Height left after 16 pixels of margin, the header and the bottom padding. A 240-high
        // window leaves 180, which fits (180+5)/25 = 7 rows, capped at 5.
        int availableHeight = this.field_22790 - 16 - CATEGORY_PICKER_HEADER_HEIGHT - CATEGORY_PICKER_PADDING;
        int maxRowsByHeight = Math.max(1, (availableHeight + CATEGORY_PICKER_OPTION_GAP)
                / (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP));
        return Math.min(totalRows, Math.min(CATEGORY_PICKER_MAX_VISIBLE_ROWS, maxRowsByHeight));
    }

    private boolean isCategoryPickerScrollable(int columns) {
        return getCategoryPickerRows(columns) > getCategoryPickerVisibleRows(columns);
    }

    private int getCategoryPickerMaxFirstRow(int columns) {
        return Math.max(0, getCategoryPickerRows(columns) - getCategoryPickerVisibleRows(columns));
    }

    private int getCategoryPickerWidth(int columns) {
        // Three columns without scrolling give 24+378+10 = 412 pixels; a scrollbar adds 5+6 = 11.
        return CATEGORY_PICKER_PADDING * 2
                + columns * CATEGORY_PICKER_OPTION_WIDTH
                + Math.max(0, columns - 1) * CATEGORY_PICKER_OPTION_GAP
                + (isCategoryPickerScrollable(columns)
                ? CATEGORY_PICKER_SCROLLBAR_WIDTH + CATEGORY_PICKER_SCROLLBAR_GAP
                : 0);
    }

    private int getCategoryPickerHeight(int rows) {
        // Five rows give 32+100+20+12 = 164 pixels.
        return CATEGORY_PICKER_HEADER_HEIGHT
                + rows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, rows - 1) * CATEGORY_PICKER_OPTION_GAP
                + CATEGORY_PICKER_PADDING;
    }

    private int getCategoryPickerOptionAt(double mouseX, double mouseY) {
        // Repeats the overlay's layout, including the clamp, so hit-testing matches what was
        // drawn. Returns the absolute option index, or -1 when no option is under the cursor.
        clampCategoryPickerScroll();
        int columns = getCategoryPickerColumns();
        int rows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(rows);
        int modalX = (this.field_22789 - modalW) / 2;
        int modalY = Math.max(8, (this.field_22790 - modalH) / 2);
        int optionCount = getCategoryPickerOptionCount();
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + rows * columns);
        for (int index = startOption; index < endOption; index++) {
            int localIndex = index - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING
                    + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            if (isIn(mouseX, mouseY, optionX, optionY, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Pairs each entry with the category it came from, so the selection ids and the tooltip's
     * category name refer to that category.
     */
    private record VisibleItem(ShopCategory category, ShopEntry entry) {}
}
