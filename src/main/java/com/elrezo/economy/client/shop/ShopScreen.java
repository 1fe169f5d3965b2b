/*
 * Client-side shop screen that lays out the entries of a ShopSnapshot as a scrollable grid of
 * cards, filtered by one chosen category (or all of them) and a lowercase search string, and turns
 * clicks into ShopActionPayload or PriceHistoryRequestPayload objects handed to the two consumers
 * given at construction. Three overlays can sit over the grid: a quantity modal for bulk trades, a
 * price history chart and a category picker; while one is open it replaces the grid in rendering
 * and takes the mouse, wheel and key input before the grid can see it. Layout positions are
 * computed from the window size in the init override and then shared by drawing, tooltip and click
 * code, which repeat the same card geometry so hit boxes match what is drawn. filteredItems is
 * rebuilt whenever the snapshot, search text or category changes. Price history arrives
 * asynchronously through updatePriceHistory and is kept only if it matches the item whose chart is
 * open.
 */
package com.elrezo.economy.client.shop;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.client.ui.GridScroller;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopPriceService;
import com.elrezo.economy.shop.ShopSnapshot;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps the latest snapshot for balance, prices and money formatting, but copies its categories
 * into a list it owns so updateSnapshot can refill that list in place.
 */
public class ShopScreen extends EconomyScreen {

    /**
     * Panel width is fixed; only the height is shrunk to fit small windows in the init override.
     */
    private static final int PANEL_WIDTH = 416;
    private static final int IDEAL_PANEL_HEIGHT = 286;
    private static final int CARD_WIDTH = 92;
    private static final int CARD_HEIGHT = 48;
    /**
     * With CARD_WIDTH and CARD_GAP_X this sets the grid width to 4 * 92 + 3 * 6 = 386 px; starting
     * 14 px in, it ends at 400, leaving room for the 5 px scrollbar placed 11 px from the 416 px
     * panel edge.
     */
    private static final int CARDS_PER_ROW = 4;
    private static final int CARD_GAP_X = 6;
    private static final int CARD_GAP_Y = 6;
    private static final int CATEGORY_PICKER_OPTION_WIDTH = 126;
    private static final int CATEGORY_PICKER_OPTION_HEIGHT = 20;
    private static final int CATEGORY_PICKER_OPTION_GAP = 5;
    private static final int CATEGORY_PICKER_PADDING = 12;
    private static final int CATEGORY_PICKER_HEADER_HEIGHT = 32;
    /**
     * The picker shows at most this many option rows at once; more rows make it scrollable.
     */
    private static final int CATEGORY_PICKER_MAX_VISIBLE_ROWS = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_WIDTH = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_GAP = 6;
    private static final int QUANTITY_MODAL_WIDTH = 286;
    private static final int QUANTITY_MODAL_HEIGHT = 184;
    /**
     * Upper bound on the trade count in the quantity modal; its digit count (5) also sets the
     * quantity field's maximum text length.
     */
    private static final int MAX_BULK_TRADES = 10_000;
    private static final int GRID_START_X = 14;
    /**
     * Grid origin inside the panel, below the title and the top bar that starts 30 px down.
     */
    private static final int GRID_START_Y = 60;

    private static final int GRAPH_BG = 0xFF3F2A16;
    private static final int GRAPH_HOVER_BG = 0xFF5A3C1D;
    private static final int GRAPH_LINE = 0xFFFFCC42;
    private static final int CHART_GRID = 0x553A2312;
    private static final int CHART_BUY = 0xFFFFCC42;
    private static final int CHART_SELL = 0xFFFF7B63;
    /**
     * Times are shown in the system default zone with hours and minutes only, so samples from
     * different days can share a label.
     */
    private static final DateTimeFormatter CHART_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Replaced wholesale by updateSnapshot; every money string and balance check reads it again
     * rather than caching values.
     */
    private ShopSnapshot snapshot;
    private final List<ShopCategory> categories;
    private final Consumer<ShopPackets.ShopActionPayload> actionSender;
    private final Consumer<ShopPackets.PriceHistoryRequestPayload> priceHistoryRequestSender;

    /**
     * -1 selects all categories; otherwise an index into categories. The picker's option index is
     * this value plus one.
     */
    private int selectedCategoryIndex = -1;
    private final GridScroller scroller = new GridScroller();
    /**
     * Lowercased, trimmed copy of the search text; empty means no filtering.
     */
    private String searchText = "";
    private class_342 searchField;
    /**
     * Flat list of category/entry pairs in category order; the card at visible row r, column c is
     * element (firstRow + r) * 4 + c.
     */
    private List<VisibleItem> filteredItems = new ArrayList<>();

    private int leftPos;
    private int topPos;
    /**
     * Panel height after capping to the window, used for the footer position and the visible row
     * count.
     */
    private int panelH;
    /**
     * Number of card rows that fit in the panel, at least one.
     */
    private int visibleRows;

    private int categoryX;
    private int categoryY;
    private int categoryW;
    private int categoryH;
    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;
    private int balanceX;
    private int balanceW;
    private int scrollTrackX;
    private int scrollTrackY;
    private int scrollTrackH;
    private boolean categoryPickerOpen;
    /**
     * First option row shown by the picker, kept between 0 and the maximum first row by
     * clampCategoryPickerScroll.
     */
    private int categoryPickerFirstRow;
    /**
     * NONE means the quantity modal is closed; BUY or SELL picks which price, label and payload
     * action the modal uses.
     */
    private QuantityMode quantityMode = QuantityMode.NONE;
    private VisibleItem quantityModalItem;
    private class_342 quantityField;
    /**
     * Error text from a failed submit, shown in red in the note line; empty means no error.
     */
    private String quantityModalStatus = "";
    private boolean priceHistoryOpen;
    private boolean priceHistoryLoading;
    /**
     * The category and item id of the open chart; a response for any other pair is dropped.
     */
    private String priceHistoryCategoryId = "";
    private String priceHistoryItemId = "";
    private String priceHistoryTitle = "";
    /**
     * Which price series are drawn, included in min/max and listed in tooltips.
     */
    private boolean priceHistoryCanBuy;
    private boolean priceHistoryCanSell;
    private long priceHistoryCurrentBuyPrice;
    private long priceHistoryCurrentSellPrice;
    /**
     * Empty while loading or closed; replaced by a copy of the response's samples when one
     * arrives.
     */
    private List<ShopPriceService.PriceHistorySample> priceHistorySamples = List.of();

    public ShopScreen(ShopSnapshot snapshot,
                      Consumer<ShopPackets.ShopActionPayload> actionSender,
                      Consumer<ShopPackets.PriceHistoryRequestPayload> priceHistoryRequestSender) {
        // Title comes from a translation key, while most text drawn below is literal English.
        super(class_2561.method_43471("screen.migueleconomy.shop"));
        this.snapshot = snapshot;
        // Copied so that clearing and refilling in updateSnapshot does not touch the snapshot's
        // own list.
        this.categories = new ArrayList<>(snapshot.getCategories());
        this.actionSender = actionSender;
        this.priceHistoryRequestSender = priceHistoryRequestSender;
    }

    /**
     * Takes a new snapshot while the screen stays open and refilters the grid with the current
     * search and category; the selected index is kept, and an index past the new end leaves the
     * grid empty.
     */
    public void updateSnapshot(ShopSnapshot snapshot) {
        this.snapshot = snapshot;
        this.categories.clear();
        this.categories.addAll(snapshot.getCategories());
        rebuildGrid();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        leftPos = (field_22789 - PANEL_WIDTH) / 2;
        // Leaves a 4 px margin above and below on short windows; e.g. a 250 px tall window gives
        // panelH 242 and topPos 4.
        panelH = Math.min(IDEAL_PANEL_HEIGHT, field_22790 - 8);
        topPos = (field_22790 - panelH) / 2;

        categoryX = leftPos + 14;
        categoryY = topPos + 30;
        categoryW = 96;
        categoryH = 22;
        balanceW = 80;
        // Right-aligns the balance box 14 px from the panel edge, at leftPos + 322.
        balanceX = leftPos + PANEL_WIDTH - 14 - balanceW;
        searchX = leftPos + 118;
        searchY = topPos + 30;
        // The search box fills the gap between the category button and the balance box: 322 - 8 -
        // 118 = 196 px wide.
        searchW = balanceX - 8 - searchX;
        searchH = 22;
        // A row takes 54 px and the last one needs no trailing gap, hence + CARD_GAP_Y; at panelH
        // 286 this is (286 - 60 - 16 + 6) / 54 = 4 rows, at 242 it is 3.
        visibleRows = Math.max(1, (panelH - GRID_START_Y - 16 + CARD_GAP_Y) / (CARD_HEIGHT + CARD_GAP_Y));
        scrollTrackX = leftPos + PANEL_WIDTH - 11;
        scrollTrackY = topPos + GRID_START_Y;
        // Height of the visible rows without the last gap, e.g. 4 * 54 - 6 = 210 px; also used to
        // centre the empty-grid message.
        scrollTrackH = visibleRows * (CARD_HEIGHT + CARD_GAP_Y) - CARD_GAP_Y;

        // A resize runs this again; the new box keeps the text that the filter still uses
        String typed = searchField != null ? searchField.method_1882() : "";
        // The widget sits 8 px in and 7 px down inside the search box that renderTopBar draws
        // separately, so both use searchX/searchY.
        searchField = new class_342(this.field_22793, searchX + 8, searchY + 7, searchW - 16, 12,
                class_2561.method_43471("screen.migueleconomy.search"));
        searchField.method_1858(false);
        searchField.method_1868(0xFFFFE9C5);
        searchField.method_1860(0xFF9C9082);
        searchField.method_1880(50);
        searchField.method_1852(typed);
        // Registered after the text is put back, so later edits refilter through onSearchChanged.
        searchField.method_1863(this::onSearchChanged);
        method_37063(searchField);

        // The visible row count may have changed, so the grid is refiltered and the scroller
        // re-fitted to the new size.
        rebuildGrid();
    }

    /**
     * Any edit jumps the grid back to its first row, so a shorter result list never opens scrolled
     * past its end.
     */
    private void onSearchChanged(String value) {
        searchText = value.toLowerCase().trim();
        scroller.reset();
        rebuildGrid();
    }

    /**
     * Scrolls the picker so the current choice is on screen, and passes false to method_25365 on
     * the search widget as the other overlays do when they open.
     */
    private void openCategoryPicker() {
        categoryPickerOpen = true;
        scrollCategoryPickerToSelection();
        if (searchField != null) {
            searchField.method_25365(false);
        }
    }

    private void closeCategoryPicker() {
        categoryPickerOpen = false;
    }

    /**
     * Accepts -1 for all categories or a valid index; anything else is ignored and leaves the grid
     * as it is.
     */
    private void selectCategory(int categoryIndex) {
        if (categoryIndex < -1 || categoryIndex >= categories.size()) return;
        selectedCategoryIndex = categoryIndex;
        scroller.reset();
        rebuildGrid();
    }

    /**
     * Falls back to the all-categories text for -1 and for an index that no longer exists.
     */
    private class_2561 getCategoryLabel() {
        if (selectedCategoryIndex < 0 || selectedCategoryIndex >= categories.size()) {
            return class_2561.method_43470("All Categories");
        }
        return class_2561.method_43470(categories.get(selectedCategoryIndex).getName());
    }

    /**
     * All categories are scanned in list order when the index is -1; an index past the end adds
     * nothing, leaving an empty grid.
     */
    private void rebuildGrid() {
        filteredItems.clear();
        if (selectedCategoryIndex < 0) {
            for (ShopCategory category : categories) {
                addFilteredItems(category);
            }
        } else if (selectedCategoryIndex < categories.size()) {
            addFilteredItems(categories.get(selectedCategoryIndex));
        }
        // Lets the scroller re-fit its position to the new row count, so a shrinking list does not
        // leave it past the last row.
        scroller.clamp(getTotalRows(), visibleRows);
    }

    /**
     * Ceiling division: 9 items give (9 + 3) / 4 = 3 rows, and 0 items give 0.
     */
    private int getTotalRows() {
        return (filteredItems.size() + CARDS_PER_ROW - 1) / CARDS_PER_ROW;
    }

    /**
     * Column 2 starts at leftPos + 14 + 2 * 98 = leftPos + 210.
     */
    private int cardX(int col) {
        return leftPos + GRID_START_X + col * (CARD_WIDTH + CARD_GAP_X);
    }

    /**
     * The row is counted from the first visible row, not from the start of filteredItems.
     */
    private int cardY(int screenRow) {
        return topPos + GRID_START_Y + screenRow * (CARD_HEIGHT + CARD_GAP_Y);
    }

    /**
     * An entry stays if the search text is empty or occurs anywhere in the lowercased display name
     * or item id.
     */
    private void addFilteredItems(ShopCategory category) {
        for (ShopEntry entry : category.getItems()) {
            if (!searchText.isEmpty()
                    && !entry.getDisplayName().toLowerCase().contains(searchText)
                    && !entry.getItemId().toLowerCase().contains(searchText)) {
                continue;
            }
            filteredItems.add(new VisibleItem(category, entry));
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first in every state; each overlay below replaces the grid
        // rather than drawing over it.
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);

        // Overlays are checked in this order, so the quantity modal wins even if another overlay
        // flag is still set.
        if (quantityMode != QuantityMode.NONE) {
            renderQuantityModal(graphics, mouseX, mouseY, partialTick);
            return;
        }

        if (priceHistoryOpen) {
            renderPriceHistoryOverlay(graphics, mouseX, mouseY);
            return;
        }

        if (categoryPickerOpen) {
            renderCategoryPickerOverlay(graphics, mouseX, mouseY);
            return;
        }

        renderPanel(graphics);
        renderTopBar(graphics, mouseX, mouseY);
        renderCards(graphics, mouseX, mouseY);
        renderGridScrollbar(graphics);
        renderGridFooter(graphics);
        searchField.method_25394(graphics, mouseX, mouseY, partialTick);
        // The placeholder shows only while the box is empty and method_25370 is false, the same
        // check that decides whether the inventory key closes the screen.
        if (searchField.method_1882().isEmpty() && !searchField.method_25370()) {
            graphics.method_51433(this.field_22793, "Search item or id...", searchX + 8, searchY + 7,
                    0xFF8D765D, false);
        }
        // Tooltips come last so they draw over cards and the search box.
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderPanel(class_332 graphics) {
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 10, "Shop");
    }

    private void renderTopBar(class_332 graphics, int mouseX, int mouseY) {
        drawButton(graphics, categoryX, categoryY, categoryW, categoryH,
                getCategoryLabel().getString(), true,
                isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH),
                0xFF5C4226, 0xFF7A5831);

        drawBox(graphics, searchX, searchY, searchW, searchH,
                0xF0482C15, 0xFFD6B37A);
        drawBox(graphics, balanceX, categoryY, balanceW, categoryH,
                0xFF4D351A, 0xFFD9B45C);
        // The balance is truncated to the box width less 12 px so long amounts stay inside it.
        String balance = money(snapshot.getPlayerBalance());
        graphics.method_51433(this.field_22793, truncate(balance, balanceW - 12), balanceX + 6, categoryY + 7,
                0xFFFFCC42, true);
    }

    /**
     * Draws only the slice of filteredItems in view: with firstRow 2, 4 visible rows and 18 items,
     * start is 8 and end is min(24, 18) = 18, so 10 cards fill rows 0 to 2.
     */
    private void renderCards(class_332 graphics, int mouseX, int mouseY) {
        if (filteredItems.isEmpty()) {
            // With no matches, a two-line hint is centred on the grid area instead of the cards.
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + GRID_START_Y + scrollTrackH / 2;
            graphics.method_25300(this.field_22793, "No items found",
                    centerX, centerY, 0xFFFFCC42);
            graphics.method_25300(this.field_22793, "Try a different search or category",
                    centerX, centerY + 12, 0xFFC9A77A);
            return;
        }

        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            renderCard(graphics, cardX(col), cardY(row), filteredItems.get(i), mouseX, mouseY);
        }
    }

    /**
     * Card layout: item frame at the top left, name and owned count beside it, buy price on the
     * left and sell price right-aligned at y + 24, and two 39 px buttons at y + 34; the tooltip
     * and click code use the same offsets.
     */
    private void renderCard(class_332 graphics, int x, int y, VisibleItem visible, int mouseX, int mouseY) {
        ShopEntry entry = visible.entry();
        boolean hovered = isIn(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        // The buttons use canBuy/canSell, which also check balance and owned count, while the
        // price colours below only follow the shop's buy/sell flags.
        boolean canBuyNow = canBuy(entry);
        boolean canSellNow = canSell(entry);
        boolean dynamic = entry.isDynamic();

        drawBox(graphics, x, y, CARD_WIDTH, CARD_HEIGHT,
                hovered ? 0xFF674523 : 0xFF57361C,
                0xFFD6B37A);

        graphics.method_25294(x + 4, y + 4, x + 22, y + 22, 0xFF3A2312);
        outline(graphics, x + 4, y + 4, 18, 18, 0xFF8D6538);
        class_1799 stack = entry.displayStack();
        graphics.method_51427(stack, x + 5, y + 5);
        graphics.method_51431(this.field_22793, stack, x + 5, y + 5);

        // Leave room for the price history badge on dynamic entries
        int nameMaxWidth = CARD_WIDTH - 30 - (dynamic ? 16 : 0);
        graphics.method_51433(this.field_22793, truncate(entry.getDisplayName(), nameMaxWidth),
                x + 26, y + 4, 0xFFFFE9C5, true);
        if (dynamic) {
            renderGraphBadge(graphics, x + CARD_WIDTH - 16, y + 4,
                    isIn(mouseX, mouseY, x + CARD_WIDTH - 16, y + 4, 12, 12));
        }
        // Turns green once the player owns at least one trade's worth, the same threshold canSell
        // uses.
        graphics.method_51433(this.field_22793, "Own " + entry.getOwnedCount(), x + 26, y + 14,
                entry.getOwnedCount() >= entry.getQuantity() ? 0xFF6FE06A : 0xFFC9A77A,
                false);

        String buyText = truncate(money(entry.getBuyPrice()), 40);
        graphics.method_51433(this.field_22793, buyText, x + 5, y + 24,
                entry.isCanBuy() ? 0xFF6FE06A : 0xFF9C9082, false);
        String sellText = truncate(money(entry.getSellPrice()), 40);
        // The sell price is right-aligned by measuring its drawn width and subtracting it from the
        // card's inner right edge.
        graphics.method_51433(this.field_22793, sellText, x + CARD_WIDTH - 5 - field_22793.method_1727(sellText), y + 24,
                entry.isCanSell() ? 0xFFFF7B63 : 0xFF9C9082, false);

        int buttonY = y + 34;
        drawButton(graphics, x + 5, buttonY, 39, 12, "BUY", canBuyNow,
                isIn(mouseX, mouseY, x + 5, buttonY, 39, 12), 0xFF2E6E2C, 0xFF3D9538);
        drawButton(graphics, x + 48, buttonY, 39, 12, "SELL", canSellNow,
                isIn(mouseX, mouseY, x + 48, buttonY, 39, 12), 0xFF8A382A, 0xFFA94635);
    }

    private void renderGridScrollbar(class_332 graphics) {
        // Track 5 px wide, drawn at the same position the click handler passes to
        // handleTrackClick.
        scroller.renderScrollbar(graphics, scrollTrackX, scrollTrackY,
                5, scrollTrackH, getTotalRows(), visibleRows,
                0xFF3A2312, 0xFFD6B37A);
    }

    private void renderGridFooter(class_332 graphics) {
        int count = filteredItems.size();
        // Chooses singular or plural, e.g. "1 item" and "12 items".
        String label = count + (count == 1 ? " item" : " items");
        graphics.method_25300(this.field_22793, label,
                leftPos + PANEL_WIDTH / 2,
                topPos + panelH - 13,
                0xFFC9A77A);
    }

    /**
     * Four vertical bars of growing then falling height in a 12 px box; the tooltip and click code
     * test the same 12 px square at x + CARD_WIDTH - 16, y + 4.
     */
    private void renderGraphBadge(class_332 graphics, int x, int y, boolean hovered) {
        drawBox(graphics, x, y, 12, 12, hovered ? GRAPH_HOVER_BG : GRAPH_BG, 0xFFD9B45C);
        graphics.method_25294(x + 3, y + 8, x + 4, y + 10, GRAPH_LINE);
        graphics.method_25294(x + 5, y + 6, x + 6, y + 10, GRAPH_LINE);
        graphics.method_25294(x + 7, y + 4, x + 8, y + 10, GRAPH_LINE);
        graphics.method_25294(x + 9, y + 5, x + 10, y + 10, GRAPH_LINE);
    }

    private void renderPriceHistoryOverlay(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xE6000000);
        // These 260 x 166 dimensions and the centring are repeated in handleMouseClicked for the
        // close button, so both places have to change together.
        int modalW = 260;
        int modalH = 166;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);

        graphics.method_51433(this.field_22793, truncate(priceHistoryTitle + " Price History", modalW - 54),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);

        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14),
                0xFF8A382A, 0xFFA94635);

        // While waiting for the server only the title, close button and a loading line are shown.
        if (priceHistoryLoading) {
            graphics.method_25300(this.field_22793, "Loading price history...",
                    modalX + modalW / 2, modalY + 76, 0xFFFFCC42);
            return;
        }

        // An empty sample list after loading shows a hint instead of an empty chart.
        if (priceHistorySamples.isEmpty()) {
            graphics.method_25300(this.field_22793, "No price history yet",
                    modalX + modalW / 2, modalY + 70, 0xFFFFCC42);
            graphics.method_25300(this.field_22793, "Trade this item to start tracking",
                    modalX + modalW / 2, modalY + 84, 0xFFC9A77A);
            return;
        }

        // Current prices come from the entry when the chart opens and are replaced by the
        // response's values.
        int summaryY = modalY + 29;
        if (priceHistoryCanBuy) {
            graphics.method_51433(this.field_22793, "Buy " + money(priceHistoryCurrentBuyPrice),
                    modalX + 14, summaryY, 0xFFFFCC42, false);
        }
        if (priceHistoryCanSell) {
            graphics.method_51433(this.field_22793, "Sell " + money(priceHistoryCurrentSellPrice),
                    modalX + 96, summaryY, 0xFFFF7B63, false);
        }

        // The chart leaves 28 px on the left for price labels and is 212 px wide inside the 260 px
        // modal.
        int chartX = modalX + 28;
        int chartY = modalY + 49;
        int chartW = modalW - 48;
        int chartH = 82;
        drawBox(graphics, chartX, chartY, chartW, chartH, 0xFF2D1B0D, 0xFF8D6538);

        // Three grid lines at quarter heights; with chartH 82 they fall 20, 41 and 61 px down.
        for (int i = 1; i <= 3; i++) {
            int y = chartY + i * chartH / 4;
            graphics.method_25294(chartX + 1, y, chartX + chartW - 1, y + 1, CHART_GRID);
        }

        // Both ends span only the enabled series, so a disabled buy or sell price does not stretch
        // the scale.
        long minPrice = getChartMinPrice();
        long maxPrice = getChartMaxPrice();
        // A flat history would make the range zero; widening it by one keeps the scale valid and
        // puts the flat line at the bottom edge.
        if (maxPrice <= minPrice) {
            maxPrice = minPrice + 1;
        }

        graphics.method_51433(this.field_22793, money(maxPrice), modalX + 7, chartY + 1,
                0xFFC9A77A, false);
        graphics.method_51433(this.field_22793, money(minPrice), modalX + 7, chartY + chartH - 9,
                0xFFC9A77A, false);

        if (priceHistoryCanBuy) {
            drawChartLine(graphics, chartX, chartY, chartW, chartH, minPrice, maxPrice, true, CHART_BUY);
        }
        if (priceHistoryCanSell) {
            drawChartLine(graphics, chartX, chartY, chartW, chartH, minPrice, maxPrice, false, CHART_SELL);
        }

        // The labels under the chart's left and right ends come from the first and last samples in
        // list order.
        ShopPriceService.PriceHistorySample first = priceHistorySamples.get(0);
        ShopPriceService.PriceHistorySample last = priceHistorySamples.get(priceHistorySamples.size() - 1);
        graphics.method_51433(this.field_22793, CHART_TIME_FORMAT.format(Instant.ofEpochMilli(first.timestampMillis())),
                chartX, chartY + chartH + 6, 0xFFC9A77A, false);
        String nowLabel = CHART_TIME_FORMAT.format(Instant.ofEpochMilli(last.timestampMillis()));
        graphics.method_51433(this.field_22793, nowLabel,
                chartX + chartW - field_22793.method_1727(nowLabel), chartY + chartH + 6,
                0xFFC9A77A, false);

        renderChartTooltip(graphics, mouseX, mouseY, chartX, chartY, chartW, chartH, minPrice, maxPrice);
    }

    /**
     * The scroll position is clamped first because categories or the window size may have changed
     * since the last scroll.
     */
    private void renderCategoryPickerOverlay(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xD8000000);
        clampCategoryPickerScroll();

        int columns = getCategoryPickerColumns();
        int visibleRows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(visibleRows);
        int modalX = (field_22789 - modalW) / 2;
        // The modal top stays at least 8 px below the window top even when the modal is taller
        // than the window.
        int modalY = Math.max(8, (field_22790 - modalH) / 2);
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);

        graphics.method_51433(this.field_22793, "Select Category", modalX + CATEGORY_PICKER_PADDING, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14),
                0xFF8A382A, 0xFFA94635);

        // Options count one more than categories because option 0 is the all-categories entry.
        int optionCount = getCategoryPickerOptionCount();
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + visibleRows * columns);
        for (int i = startOption; i < endOption; i++) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            renderCategoryPickerOption(graphics, optionX, optionY, i, mouseX, mouseY);
        }

        // The scrollbar appears only when there are more rows than fit; getCategoryPickerWidth
        // widens the modal by the same condition.
        if (isCategoryPickerScrollable(columns)) {
            renderCategoryPickerScrollbar(graphics, modalX, modalY, modalW, columns, visibleRows);
        }
    }

    private void renderCategoryPickerOption(class_332 graphics, int x, int y, int optionIndex,
                                            int mouseX, int mouseY) {
        // Option 0 is "All Categories"; the rest map to category indices shifted by one
        int categoryIndex = optionIndex - 1;
        boolean selected = categoryIndex == selectedCategoryIndex;
        boolean hovered = isIn(mouseX, mouseY, x, y,
                CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT);
        int fill = selected ? 0xFF7A5831
                : hovered ? 0xFF6A4624
                : 0xFF4D351A;
        drawBox(graphics, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT,
                fill, selected ? 0xFFFFCC42 : 0xFFD6B37A);

        if (categoryIndex < 0) {
            renderAllCategoriesIcon(graphics, x + 6, y + 4,
                    selected ? 0xFFFFCC42 : 0xFFC9A77A);
            graphics.method_51433(this.field_22793, truncate("All Categories", CATEGORY_PICKER_OPTION_WIDTH - 30),
                    x + 25,
                    y + 6,
                    selected ? 0xFFFFCC42 : 0xFFFFE9C5,
                    true);
            return;
        }

        ShopCategory category = categories.get(categoryIndex);
        // The icon stack is built from category.getIcon() on every frame.
        graphics.method_51427(new class_1799(category.getIcon()), x + 5, y + 2);
        graphics.method_51433(this.field_22793, truncate(category.getName(), CATEGORY_PICKER_OPTION_WIDTH - 30),
                x + 25,
                y + 6,
                selected ? 0xFFFFCC42 : 0xFFFFE9C5,
                true);
    }

    /**
     * A 2 x 2 grid of 6 px squares with a 2 px gap, 14 px in total.
     */
    private void renderAllCategoriesIcon(class_332 graphics, int x, int y, int color) {
        graphics.method_25294(x, y, x + 6, y + 6, color);
        graphics.method_25294(x + 8, y, x + 14, y + 6, color);
        graphics.method_25294(x, y + 8, x + 6, y + 14, color);
        graphics.method_25294(x + 8, y + 8, x + 14, y + 14, color);
    }

    /**
     * Example: 8 total rows, 5 visible, trackH = 5 * 20 + 4 * 5 = 125, thumbH = 125 * 5 / 8 = 78,
     * travel 47; with maxFirstRow 3 and first row 2 the thumb sits 94 / 3 = 31 px down.
     */
    private void renderCategoryPickerScrollbar(class_332 graphics, int modalX, int modalY, int modalW,
                                               int columns, int visibleRows) {
        int totalRows = getCategoryPickerRows(columns);
        int maxFirstRow = getCategoryPickerMaxFirstRow(columns);
        int trackX = modalX + modalW - CATEGORY_PICKER_PADDING
                - CATEGORY_PICKER_SCROLLBAR_WIDTH;
        int trackY = modalY + CATEGORY_PICKER_HEADER_HEIGHT;
        int trackH = visibleRows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, visibleRows - 1) * CATEGORY_PICKER_OPTION_GAP;

        graphics.method_25294(trackX, trackY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH,
                trackY + trackH, 0xFF3A2312);
        // The thumb is never shorter than 12 px, and Math.max guards against dividing by zero
        // rows.
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        // When nothing can scroll, the thumb stays at the top instead of dividing by zero.
        int thumbY = trackY + (maxFirstRow == 0 ? 0 : categoryPickerFirstRow * thumbTravel / maxFirstRow);
        graphics.method_25294(trackX, thumbY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH,
                thumbY + thumbH, 0xFFD6B37A);
    }

    private void renderQuantityModal(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xE6000000);
        // The dimming is drawn before this check, so a missing item still covers the screen.
        if (quantityModalItem == null) return;

        ShopEntry entry = quantityModalItem.entry();
        int modalX = (field_22789 - QUANTITY_MODAL_WIDTH) / 2;
        // The same modal position is computed in openQuantityModal to place the field and in
        // handleQuantityModalClick for hit boxes.
        int modalY = Math.max(8, (field_22790 - QUANTITY_MODAL_HEIGHT) / 2);
        drawBox(graphics, modalX, modalY, QUANTITY_MODAL_WIDTH, QUANTITY_MODAL_HEIGHT, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, QUANTITY_MODAL_WIDTH - 8, QUANTITY_MODAL_HEIGHT - 8, 0x806B4522);

        String actionLabel = quantityMode == QuantityMode.BUY ? "Buy Quantity" : "Sell Quantity";
        graphics.method_51433(this.field_22793, actionLabel, modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14),
                0xFF8A382A, 0xFFA94635);

        graphics.method_25294(modalX + 18, modalY + 34, modalX + 42, modalY + 58, 0xFF3A2312);
        outline(graphics, modalX + 18, modalY + 34, 24, 24, 0xFF8D6538);
        // The modal shows templateStack() while cards show displayStack().
        graphics.method_51427(entry.templateStack(), modalX + 22, modalY + 38);
        graphics.method_51433(this.field_22793, truncate(entry.getDisplayName(), 210),
                modalX + 50, modalY + 36, 0xFFFFE9C5, true);
        graphics.method_51433(this.field_22793, "Each trade: " + entry.getQuantity() + " item(s)",
                modalX + 50, modalY + 50, 0xFFC9A77A, false);

        // The unit price is the price of one trade, which moves entry.getQuantity() items.
        long unitPrice = getQuantityUnitPrice(entry);
        String priceLabel = quantityMode == QuantityMode.BUY ? "Current buy: " : "Current sell: ";
        graphics.method_51433(this.field_22793, priceLabel + money(unitPrice),
                modalX + 20, modalY + 72,
                quantityMode == QuantityMode.BUY ? 0xFF6FE06A : 0xFFFF7B63,
                false);
        // The owned count only matters for selling, so it shows only in SELL mode and turns green
        // at one trade's worth.
        if (quantityMode == QuantityMode.SELL) {
            graphics.method_51433(this.field_22793, "You own: " + entry.getOwnedCount(),
                    modalX + 164, modalY + 72,
                    entry.getOwnedCount() >= entry.getQuantity()
                            ? 0xFF6FE06A
                            : 0xFFC9A77A,
                    false);
        }

        graphics.method_51433(this.field_22793, "Trades:", modalX + 20, modalY + 96, 0xFFC9A77A, false);
        // The box is 70 x 18 at +72, +91; the field inside it is placed at +78, +96, and clicks on
        // the whole box focus the field.
        drawBox(graphics, modalX + 72, modalY + 91, 70, 18, 0xF0482C15, 0xFFD6B37A);
        if (quantityField != null) {
            quantityField.method_25394(graphics, mouseX, mouseY, partialTick);
        }

        // Text lines are truncated to 246 px, the modal width less 20 px margins on both sides.
        graphics.method_51433(this.field_22793, truncate(getQuantitySummaryText(entry), 246),
                modalX + 20, modalY + 116, 0xFFFFCC42, false);
        graphics.method_51433(this.field_22793, truncate("Estimated total: " + getQuantityEstimatedTotalText(entry), 246),
                modalX + 20, modalY + 130, 0xFFFFE9C5, true);

        String note = getQuantityNote(entry);
        graphics.method_51433(this.field_22793, truncate(note, 246),
                modalX + 20, modalY + 144,
                quantityModalStatus.isEmpty() ? 0xFFC9A77A : 0xFFFF7B63,
                false);

        int buttonY = modalY + QUANTITY_MODAL_HEIGHT - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Cancel", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16),
                0xFF8A382A, 0xFFA94635);
        // The Confirm look follows canSubmitQuantity on every frame, but a click still submits and
        // shows the error text when it is false.
        drawButton(graphics, modalX + QUANTITY_MODAL_WIDTH - 90, buttonY, 70, 16, "Confirm", canSubmitQuantity(),
                isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 90, buttonY, 70, 16),
                0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * Draws one series as connected points; samples are spaced evenly by index, not by timestamp.
     */
    private void drawChartLine(class_332 graphics, int chartX, int chartY, int chartW, int chartH,
                               long minPrice, long maxPrice, boolean buy, int color) {
        int lastX = -1;
        int lastY = -1;
        int count = priceHistorySamples.size();
        for (int i = 0; i < count; i++) {
            ShopPriceService.PriceHistorySample sample = priceHistorySamples.get(i);
            long price = buy ? sample.buyPrice() : sample.sellPrice();
            // Points span chartW - 5 starting 2 px in: with chartW 212 and 5 samples, x offsets
            // are 2, 53, 105, 157 and 209; a single sample sits at the middle, offset 108.
            int x = chartX + 2 + (count == 1 ? chartW / 2 : i * (chartW - 5) / (count - 1));
            // Maps min to chartH - 3 and max to 3 px from the top, computed in long; with chartH
            // 82, min 100, max 200 and price 150: 50 * 76 / 100 = 38, so y = chartY + 41.
            int y = chartY + chartH - 3 - (int) ((price - minPrice) * (chartH - 6) / Math.max(1, maxPrice - minPrice));
            if (lastX >= 0) {
                drawLine(graphics, lastX, lastY, x, y, color);
            }
            // A 3 x 3 dot marks each sample, even when the line segments are too short to see.
            graphics.method_25294(x - 1, y - 1, x + 2, y + 2, color);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Picks the sample nearest the mouse by horizontal fraction and draws a marker line and a
     * tooltip for it.
     */
    private void renderChartTooltip(class_332 graphics, int mouseX, int mouseY, int chartX, int chartY,
                                    int chartW, int chartH, long minPrice, long maxPrice) {
        if (!isIn(mouseX, mouseY, chartX, chartY, chartW, chartH) || priceHistorySamples.isEmpty()) return;

        int count = priceHistorySamples.size();
        // Rounded index: with 5 samples and the mouse 106 px into a 212 px chart, 106 * 4 / 212 =
        // 2.0 gives sample 2; the clamp keeps edge pixels in range.
        int index = count == 1 ? 0 : Math.round((float) (mouseX - chartX) * (count - 1) / Math.max(1, chartW));
        index = Math.max(0, Math.min(count - 1, index));
        ShopPriceService.PriceHistorySample sample = priceHistorySamples.get(index);
        // Uses the same x formula as drawChartLine so the marker lines up with the point.
        int x = chartX + 2 + (count == 1 ? chartW / 2 : index * (chartW - 5) / (count - 1));
        graphics.method_25294(x, chartY + 1, x + 1, chartY + chartH - 1, 0xAAFFE9C5);

        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(CHART_TIME_FORMAT.format(Instant.ofEpochMilli(sample.timestampMillis())))
                .method_27692(class_124.field_1065));
        if (priceHistoryCanBuy) {
            tooltip.add(class_2561.method_43470("Buy " + moneyExact(sample.buyPrice())).method_27692(class_124.field_1054));
        }
        if (priceHistoryCanSell) {
            tooltip.add(class_2561.method_43470("Sell " + moneyExact(sample.sellPrice())).method_27692(class_124.field_1061));
        }
        componentTooltip(graphics, tooltip, mouseX, mouseY);
    }

    /**
     * Long.MAX_VALUE is the "nothing seen" marker; with no samples or no enabled series the
     * minimum is 0.
     */
    private long getChartMinPrice() {
        long min = Long.MAX_VALUE;
        for (ShopPriceService.PriceHistorySample sample : priceHistorySamples) {
            if (priceHistoryCanBuy) min = Math.min(min, sample.buyPrice());
            if (priceHistoryCanSell) min = Math.min(min, sample.sellPrice());
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    /**
     * Starts from 0, so with no samples or no enabled series the maximum is 0 as well.
     */
    private long getChartMaxPrice() {
        long max = 0;
        for (ShopPriceService.PriceHistorySample sample : priceHistorySamples) {
            if (priceHistoryCanBuy) max = Math.max(max, sample.buyPrice());
            if (priceHistoryCanSell) max = Math.max(max, sample.sellPrice());
        }
        return max;
    }

    /**
     * Bresenham's integer line algorithm, plotting one pixel per step including both ends; from
     * (0,0) to (3,1) it plots (0,0), (1,0), (2,1), (3,1).
     */
    private void drawLine(class_332 graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            graphics.method_25294(x0, y0, x0 + 1, y0 + 1, color);
            // The exit test follows the plot, so the end pixel is always drawn and a zero-length
            // line draws one pixel.
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * The first hit wins, in order: category button, history badge, buy button, sell button, then
     * the card body, the same order the click handler tests.
     */
    private void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            tooltip(graphics, class_2561.method_43470("Open category picker"), mouseX, mouseY);
            return;
        }

        // Walks the same visible slice and positions as renderCards so tooltips match the drawn
        // cards.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);
            ShopEntry entry = visible.entry();

            if (entry.isDynamic() && isIn(mouseX, mouseY, cardX + CARD_WIDTH - 16, cardY + 4, 12, 12)) {
                tooltip(graphics, class_2561.method_43470("View dynamic price history"), mouseX, mouseY);
                return;
            }

            if (isIn(mouseX, mouseY, cardX + 5, cardY + 34, 39, 12)) {
                tooltip(graphics, class_2561.method_43470(getBuyStatus(entry)), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX + 48, cardY + 34, 39, 12)) {
                tooltip(graphics, class_2561.method_43470(getSellStatus(entry)), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX, cardY, CARD_WIDTH, CARD_HEIGHT)) {
                List<class_2561> tooltip = new ArrayList<>();
                tooltip.add(class_2561.method_43470(entry.getDisplayName()).method_27692(class_124.field_1065));
                tooltip.add(class_2561.method_43470("Category: " + visible.category().getName())
                        .method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("You own: " + entry.getOwnedCount())
                        .method_27692(class_124.field_1080));
                // The line colour follows canBuy/canSell, so it also shows whether the balance or
                // owned count is enough right now.
                tooltip.add(class_2561.method_43470("Buy " + entry.getQuantity() + " for "
                        + moneyExact((long) entry.getBuyPrice()))
                        .method_27692(canBuy(entry) ? class_124.field_1060 : class_124.field_1061));
                tooltip.add(class_2561.method_43470("Sell " + entry.getQuantity() + " for "
                        + moneyExact((long) entry.getSellPrice()))
                        .method_27692(canSell(entry) ? class_124.field_1060 : class_124.field_1061));
                componentTooltip(graphics, tooltip, mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Each open overlay handles the click first and returns true, so clicks never fall through to
     * the grid beneath.
     */
    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While the quantity modal is open, every button is consumed; only left clicks act on it.
        if (quantityMode != QuantityMode.NONE) {
            if (button == 0) {
                return handleQuantityModalClick(mouseX, mouseY);
            }
            return true;
        }

        // Non-left clicks are swallowed while the chart or picker is open and otherwise passed to
        // the parent class.
        if (button != 0) {
            if (priceHistoryOpen || categoryPickerOpen) {
                return true;
            }
            return super.handleMouseClicked(mouseX, mouseY, button);
        }

        // Only the close button does anything here; clicks elsewhere, inside or outside the modal,
        // keep the chart open.
        if (priceHistoryOpen) {
            int modalW = 260;
            int modalH = 166;
            int modalX = (field_22789 - modalW) / 2;
            int modalY = (field_22790 - modalH) / 2;
            if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
                closePriceHistory();
            }
            return true;
        }

        // Recomputes the picker geometry exactly as renderCategoryPickerOverlay does so hit boxes
        // match the drawn modal.
        if (categoryPickerOpen) {
            clampCategoryPickerScroll();
            int columns = getCategoryPickerColumns();
            int rows = getCategoryPickerVisibleRows(columns);
            int modalW = getCategoryPickerWidth(columns);
            int modalH = getCategoryPickerHeight(rows);
            int modalX = (field_22789 - modalW) / 2;
            int modalY = Math.max(8, (field_22790 - modalH) / 2);
            if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
                closeCategoryPicker();
                return true;
            }

            int optionIndex = getCategoryPickerOptionAt(mouseX, mouseY);
            if (optionIndex >= 0) {
                // Option index minus one turns option 0 into -1 (all categories) and option n into
                // category n - 1.
                selectCategory(optionIndex - 1);
                closeCategoryPicker();
                return true;
            }

            // Clicks outside the modal close the picker; clicks on empty space inside it keep it
            // open.
            if (!isIn(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
                closeCategoryPicker();
            }
            return true;
        }

        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            openCategoryPicker();
            return true;
        }

        // The scrollbar track is tested before the cards; it lies to the right of the last column.
        if (scroller.handleTrackClick(mouseX, mouseY, scrollTrackX, scrollTrackY,
                5, scrollTrackH, getTotalRows(), visibleRows)) {
            return true;
        }

        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);
            ShopEntry entry = visible.entry();

            if (entry.isDynamic() && isIn(mouseX, mouseY, cardX + CARD_WIDTH - 16, cardY + 4, 12, 12)) {
                openPriceHistory(visible);
                return true;
            }

            // A button acts only when canBuy passes; otherwise the loop moves on and the click can
            // end up in the parent class.
            if (isIn(mouseX, mouseY, cardX + 5, cardY + 34, 39, 12) && canBuy(entry)) {
                if (isShiftDown()) {
                    openQuantityModal(visible, QuantityMode.BUY);
                } else {
                    // A plain click sends one trade at the price shown on the card; the price
                    // travels in the payload along with category and item id.
                    actionSender.accept(new ShopPackets.ShopActionPayload("buy",
                            visible.category().getId(), entry.getItemId(), (long) entry.getBuyPrice(), 1));
                }
                return true;
            }
            if (isIn(mouseX, mouseY, cardX + 48, cardY + 34, 39, 12) && canSell(entry)) {
                // Holding Shift opens the quantity modal instead of trading at once.
                if (isShiftDown()) {
                    openQuantityModal(visible, QuantityMode.SELL);
                } else {
                    actionSender.accept(new ShopPackets.ShopActionPayload("sell",
                            visible.category().getId(), entry.getItemId(), (long) entry.getSellPrice(), 1));
                }
                return true;
            }
        }

        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is consumed while the quantity modal or chart is open, and moves the picker
        // instead of the grid while the picker is open.
        if (quantityMode != QuantityMode.NONE) return true;
        if (categoryPickerOpen) {
            if (scrollY > 0) {
                scrollCategoryPicker(-1);
            } else if (scrollY < 0) {
                scrollCategoryPicker(1);
            }
            return true;
        }
        if (priceHistoryOpen) return true;
        // Positive scrollY (wheel up) moves one row toward the top, negative one row down; the
        // event is consumed even with no scroll.
        if (scrollY > 0) {
            scroller.scrollBy(-1, getTotalRows(), visibleRows);
        } else if (scrollY < 0) {
            scroller.scrollBy(1, getTotalRows(), visibleRows);
        }
        return true;
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // With the modal open, Escape and the inventory key close it, Enter or keypad Enter
        // submits, and other keys go only to the quantity field, so nothing reaches the search
        // box.
        if (quantityMode != QuantityMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeQuantityModal();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitQuantityModal();
                return true;
            }
            if (isInventoryKey(keyCode, scanCode)) {
                closeQuantityModal();
                return true;
            }
            if (quantityField != null) {
                widgetKeyPressed(quantityField, keyCode, scanCode, modifiers);
            }
            return true;
        }

        // The chart closes on Escape or the inventory key; other keys fall through to the later
        // checks.
        if (priceHistoryOpen && (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode))) {
            closePriceHistory();
            return true;
        }

        // The picker consumes every key so typing cannot reach the search box beneath it.
        if (categoryPickerOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode)) {
                closeCategoryPicker();
            }
            return true;
        }

        // The inventory key closes the screen only when method_25370 is false on the search
        // widget, so typing that letter into a search still works.
        if (isInventoryKey(keyCode, scanCode) && !searchField.method_25370()) {
            method_25419();
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        // Typed characters go only to the quantity field while the modal is open; the field's
        // filter drops non-digits.
        if (quantityMode != QuantityMode.NONE) {
            if (quantityField != null) {
                widgetCharTyped(quantityField, codePoint, modifiers);
            }
            return true;
        }

        if (categoryPickerOpen) {
            return true;
        }

        return super.handleCharTyped(codePoint, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Drops the response if the chart was closed or another item opened meanwhile, so a late reply
     * cannot overwrite the current chart.
     */
    public void updatePriceHistory(ShopPackets.PriceHistoryResponsePayload payload) {
        if (!priceHistoryOpen
                || !priceHistoryCategoryId.equals(payload.categoryId())
                || !priceHistoryItemId.equals(payload.itemId())) {
            return;
        }

        priceHistoryLoading = false;
        priceHistoryCanBuy = payload.canBuy();
        priceHistoryCanSell = payload.canSell();
        priceHistoryCurrentBuyPrice = payload.currentBuyPrice();
        priceHistoryCurrentSellPrice = payload.currentSellPrice();
        // The samples are copied into a fresh list before being kept.
        priceHistorySamples = new ArrayList<>(payload.samples());
    }

    /**
     * Seeds flags and current prices from the entry so the overlay has values before the server
     * answers, marks it loading, clears old samples and sends the request.
     */
    private void openPriceHistory(VisibleItem visible) {
        ShopEntry entry = visible.entry();
        priceHistoryOpen = true;
        priceHistoryLoading = true;
        priceHistoryCategoryId = visible.category().getId();
        priceHistoryItemId = entry.getItemId();
        priceHistoryTitle = entry.getDisplayName();
        priceHistoryCanBuy = entry.isCanBuy();
        priceHistoryCanSell = entry.isCanSell();
        priceHistoryCurrentBuyPrice = (long) entry.getBuyPrice();
        priceHistoryCurrentSellPrice = (long) entry.getSellPrice();
        priceHistorySamples = List.of();
        if (searchField != null) {
            searchField.method_25365(false);
        }
        priceHistoryRequestSender.accept(new ShopPackets.PriceHistoryRequestPayload(priceHistoryCategoryId, priceHistoryItemId));
    }

    /**
     * The ids are kept, but with the open flag false updatePriceHistory ignores any reply that
     * still arrives.
     */
    private void closePriceHistory() {
        priceHistoryOpen = false;
        priceHistoryLoading = false;
        priceHistorySamples = List.of();
    }

    /**
     * Builds a new field each time the modal opens, placed from the window size at that moment.
     */
    private void openQuantityModal(VisibleItem visible, QuantityMode mode) {
        quantityMode = mode;
        quantityModalItem = visible;
        quantityModalStatus = "";
        if (searchField != null) {
            searchField.method_25365(false);
        }

        int modalX = (field_22789 - QUANTITY_MODAL_WIDTH) / 2;
        int modalY = Math.max(8, (field_22790 - QUANTITY_MODAL_HEIGHT) / 2);
        quantityField = new class_342(this.field_22793, modalX + 78, modalY + 96, 58, 12,
                class_2561.method_43470("Trades"));
        quantityField.method_1858(false);
        quantityField.method_1868(0xFFFFE9C5);
        quantityField.method_1860(0xFF9C9082);
        // The length limit is the digit count of MAX_BULK_TRADES, 5, so values up to 99999 can be
        // typed and are rejected later by the range check.
        quantityField.method_1880(Integer.toString(MAX_BULK_TRADES).length());
        // The filter accepts only digits and the empty string, so the field can be cleared but
        // never holds signs, spaces or letters.
        quantityField.method_1890(value -> value.matches("\\d*"));
        // Starts at one trade with the field focused so the user can type at once.
        quantityField.method_1852("1");
        quantityField.method_25365(true);
    }

    /**
     * Dropping the field makes the key, char and click code skip it until the modal is opened
     * again.
     */
    private void closeQuantityModal() {
        quantityMode = QuantityMode.NONE;
        quantityModalItem = null;
        quantityField = null;
        quantityModalStatus = "";
    }

    /**
     * The close button and Cancel close the modal; the input box focuses the field and forwards
     * the click; Confirm submits; any other click unfocuses the field. Every click is consumed.
     */
    private boolean handleQuantityModalClick(double mouseX, double mouseY) {
        int modalX = (field_22789 - QUANTITY_MODAL_WIDTH) / 2;
        int modalY = Math.max(8, (field_22790 - QUANTITY_MODAL_HEIGHT) / 2);
        if (isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14)
                || isIn(mouseX, mouseY, modalX + 20, modalY + QUANTITY_MODAL_HEIGHT - 26, 64, 16)) {
            closeQuantityModal();
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + 72, modalY + 91, 70, 18)) {
            if (quantityField != null) {
                quantityField.method_25365(true);
                clickWidget(quantityField, mouseX, mouseY, 0);
            }
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 90, modalY + QUANTITY_MODAL_HEIGHT - 26, 70, 16)) {
            submitQuantityModal();
            return true;
        }
        if (quantityField != null) {
            quantityField.method_25365(false);
        }
        return true;
    }

    /**
     * On failure the modal stays open and the reason appears in the note line; on success one
     * payload carries the whole trade count and the modal closes.
     */
    private void submitQuantityModal() {
        if (!canSubmitQuantity()) {
            quantityModalStatus = getQuantitySubmitError();
            return;
        }

        VisibleItem visible = quantityModalItem;
        ShopEntry entry = visible.entry();
        int tradeCount = getQuantityTradeCount();
        String action = quantityMode == QuantityMode.BUY ? "buy" : "sell";
        actionSender.accept(new ShopPackets.ShopActionPayload(action, visible.category().getId(),
                entry.getItemId(), getQuantityUnitPrice(entry), tradeCount));
        closeQuantityModal();
    }

    /**
     * Checks in order: trade count from 1 to 10,000, total items fit in an int, then for SELL
     * enough owned items or for BUY an estimated cost within the balance; e.g. 3 trades of 64
     * items need 192 owned to sell.
     */
    private boolean canSubmitQuantity() {
        if (quantityModalItem == null) return false;
        ShopEntry entry = quantityModalItem.entry();
        int tradeCount = getQuantityTradeCount();
        if (tradeCount <= 0 || tradeCount > MAX_BULK_TRADES) return false;

        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (totalItems == null || totalItems > Integer.MAX_VALUE) return false;
        if (quantityMode == QuantityMode.SELL) {
            return totalItems <= entry.getOwnedCount();
        }

        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        return estimatedTotal != null && estimatedTotal <= snapshot.getPlayerBalance();
    }

    /**
     * Repeats the checks of canSubmitQuantity in the same order to say which one failed; a buy
     * that only fails on balance ends at the last line.
     */
    private String getQuantitySubmitError() {
        if (quantityModalItem == null) return "No item selected.";
        ShopEntry entry = quantityModalItem.entry();
        int tradeCount = getQuantityTradeCount();
        if (tradeCount <= 0 || tradeCount > MAX_BULK_TRADES) return "Enter 1-" + MAX_BULK_TRADES + " trades.";

        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (totalItems == null || totalItems > Integer.MAX_VALUE) return "That quantity is too large.";
        if (quantityMode == QuantityMode.SELL && totalItems > entry.getOwnedCount()) {
            return "You only own " + entry.getOwnedCount() + " item(s).";
        }

        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        if (estimatedTotal == null) return "That total is too large.";
        return "Need about " + money(estimatedTotal.longValue()) + ".";
    }

    /**
     * For example, 3 trades of 64 give "3 x 64 = 192 item(s)"; an empty field parses as 0 and
     * shows the prompt.
     */
    private String getQuantitySummaryText(ShopEntry entry) {
        int tradeCount = getQuantityTradeCount();
        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (tradeCount <= 0 || totalItems == null) {
            return "Enter how many shop trades to make.";
        }
        return tradeCount + " x " + entry.getQuantity() + " = " + totalItems + " item(s)";
    }

    /**
     * For a count of zero or less, or a product that overflows a long, the text is "Too large".
     */
    private String getQuantityEstimatedTotalText(ShopEntry entry) {
        int tradeCount = getQuantityTradeCount();
        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        if (tradeCount <= 0 || estimatedTotal == null) {
            return "Too large";
        }

        String total = money(estimatedTotal.longValue());
        // For a dynamic entry with several trades the total is only the current price times the
        // count, hence the suffix.
        if (entry.isDynamic() && tradeCount > 1) {
            return total + " at current price";
        }
        return total;
    }

    /**
     * An error from a failed submit takes priority over the dynamic price note.
     */
    private String getQuantityNote(ShopEntry entry) {
        if (!quantityModalStatus.isEmpty()) return quantityModalStatus;
        if (entry.isDynamic() && getQuantityTradeCount() > 1) {
            return "Dynamic price steps after each trade on the server.";
        }
        return "";
    }

    /**
     * Price of one trade in the current mode, cast to long for the overflow-checked math below.
     */
    private long getQuantityUnitPrice(ShopEntry entry) {
        return quantityMode == QuantityMode.BUY ? (long) entry.getBuyPrice() : (long) entry.getSellPrice();
    }

    /**
     * Returns 0 for a non-positive count and null when tradeCount * quantity overflows a long;
     * callers treat null as too large.
     */
    private Long getQuantityTotalItems(ShopEntry entry, int tradeCount) {
        if (tradeCount <= 0) return 0L;
        try {
            return Math.multiplyExact((long) tradeCount, entry.getQuantity());
        } catch (ArithmeticException ignored) {
            return null;
        }
    }

    /**
     * Unit price times trade count, null on long overflow, 0 for a non-positive count.
     */
    private Long getQuantityEstimatedTotal(ShopEntry entry, int tradeCount) {
        if (tradeCount <= 0) return 0L;
        try {
            return Math.multiplyExact(getQuantityUnitPrice(entry), tradeCount);
        } catch (ArithmeticException ignored) {
            return null;
        }
    }

    /**
     * Without a field, or with text that does not parse, the count is 0, which every check treats
     * as invalid.
     */
    private int getQuantityTradeCount() {
        if (quantityField == null) return 0;
        return parseInt(quantityField.method_1882(), 0);
    }

    /**
     * Checks the balance against the price of a single trade only; bulk costs are checked in
     * canSubmitQuantity.
     */
    private boolean canBuy(ShopEntry entry) {
        return entry.isCanBuy() && snapshot.getPlayerBalance() >= (long) entry.getBuyPrice();
    }

    /**
     * Selling needs at least one trade's worth of items, e.g. 64 owned for a 64-item entry.
     */
    private boolean canSell(ShopEntry entry) {
        return entry.isCanSell() && entry.getOwnedCount() >= entry.getQuantity();
    }

    /**
     * Explains the buy button state, in the same order as canBuy: shop flag first, then balance.
     */
    private String getBuyStatus(ShopEntry entry) {
        if (!entry.isCanBuy()) return "Buying disabled";
        long price = (long) entry.getBuyPrice();
        if (snapshot.getPlayerBalance() < price) {
            return "Need " + money(price) + " to buy";
        }
        return "Buy for " + money(entry.getBuyPrice()) + " (Shift for quantity)";
    }

    /**
     * Explains the sell button state, in the same order as canSell: shop flag first, then owned
     * count.
     */
    private String getSellStatus(ShopEntry entry) {
        if (!entry.isCanSell()) return "Selling disabled";
        if (entry.getOwnedCount() < entry.getQuantity()) {
            return "Need " + entry.getQuantity() + ", have " + entry.getOwnedCount();
        }
        return "Sell for " + money(entry.getSellPrice()) + " (Shift for quantity)";
    }

    /**
     * Moves by whole rows and clamps, so scrolling past either end leaves the position at the
     * limit.
     */
    private void scrollCategoryPicker(int rows) {
        categoryPickerFirstRow += rows;
        clampCategoryPickerScroll();
    }

    /**
     * Shifts the first row just enough to bring the selected option into view; e.g. with 3 columns
     * and category 20 selected, option 21 is on row 7, so from row 0 with 5 visible rows the first
     * row becomes 3.
     */
    private void scrollCategoryPickerToSelection() {
        int columns = getCategoryPickerColumns();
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

    /**
     * Keeps the first row between 0 and total rows minus visible rows, which changes with window
     * size and category count.
     */
    private void clampCategoryPickerScroll() {
        int maxFirstRow = getCategoryPickerMaxFirstRow(getCategoryPickerColumns());
        categoryPickerFirstRow = Math.max(0, Math.min(categoryPickerFirstRow, maxFirstRow));
    }

    private int getCategoryPickerOptionCount() {
        return categories.size() + 1;
    }

    /**
     * Fits up to 3 columns of 131 px (option plus gap) into the window width less 32 px: a 427 px
     * window gives 400 / 131 = 3, a 300 px one gives 2; there are never more columns than options.
     */
    private int getCategoryPickerColumns() {
        int optionCount = getCategoryPickerOptionCount();
        int maxColumns = Math.max(1,
                Math.min(3, (field_22789 - 32 + CATEGORY_PICKER_OPTION_GAP)
                        / (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP)));
        return Math.min(maxColumns, optionCount);
    }

    /**
     * Ceiling of options over columns, e.g. 8 options in 3 columns need 3 rows.
     */
    private int getCategoryPickerRows(int columns) {
        return (int) Math.ceil((double) getCategoryPickerOptionCount() / columns);
    }

    /**
     * Row limit from height: a 240 px window leaves 180 px, (180 + 5) / 25 = 7 rows, capped to 5
     * and then to the total row count.
     */
    private int getCategoryPickerVisibleRows(int columns) {
        int totalRows = getCategoryPickerRows(columns);
        int availableHeight = field_22790 - 16 - CATEGORY_PICKER_HEADER_HEIGHT - CATEGORY_PICKER_PADDING;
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

    /**
     * Three columns without scrolling give 24 + 378 + 10 = 412 px; a scrollbar adds 6 + 5 = 11 px.
     */
    private int getCategoryPickerWidth(int columns) {
        return CATEGORY_PICKER_PADDING * 2
                + columns * CATEGORY_PICKER_OPTION_WIDTH
                + Math.max(0, columns - 1) * CATEGORY_PICKER_OPTION_GAP
                + (isCategoryPickerScrollable(columns)
                ? CATEGORY_PICKER_SCROLLBAR_GAP + CATEGORY_PICKER_SCROLLBAR_WIDTH
                : 0);
    }

    /**
     * Five rows give 32 + 100 + 20 + 12 = 164 px.
     */
    private int getCategoryPickerHeight(int rows) {
        return CATEGORY_PICKER_HEADER_HEIGHT
                + rows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, rows - 1) * CATEGORY_PICKER_OPTION_GAP
                + CATEGORY_PICKER_PADDING;
    }

    /**
     * Returns the absolute option index under the mouse among the visible options, or -1; it uses
     * the same geometry as the renderer.
     */
    private int getCategoryPickerOptionAt(double mouseX, double mouseY) {
        clampCategoryPickerScroll();
        int columns = getCategoryPickerColumns();
        int rows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(rows);
        int modalX = (field_22789 - modalW) / 2;
        int modalY = Math.max(8, (field_22790 - modalH) / 2);
        int optionCount = getCategoryPickerOptionCount();
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + rows * columns);

        for (int i = startOption; i < endOption; i++) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            if (isIn(mouseX, mouseY, optionX, optionY, CATEGORY_PICKER_OPTION_WIDTH,
                    CATEGORY_PICKER_OPTION_HEIGHT)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The long and double versions both prefix the snapshot's currency symbol and use its money
     * style; Java picks one by the argument's static type.
     */
    private String money(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.display(amount, snapshot.getMoneyStyle());
    }

    private String money(double price) {
        return snapshot.getCurrencySymbol() + MoneyFormat.display(price, snapshot.getMoneyStyle());
    }

    /**
     * Uses MoneyFormat.exact without the snapshot's style, for the tooltips that show precise
     * amounts.
     */
    private String moneyExact(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.exact(amount);
    }

    /**
     * Parses as a long first so that text outside the int range returns the fallback instead of
     * wrapping; empty or non-numeric text also returns the fallback through the catch.
     */
    private static int parseInt(String value, int fallback) {
        try {
            long parsed = Long.parseLong(value.trim());
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) return fallback;
            return (int) parsed;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Pairs an entry with the category it came from, so payloads can carry the category id and
     * tooltips can name the category.
     */
    private record VisibleItem(ShopCategory category, ShopEntry entry) {
    }

    /**
     * NONE keeps the quantity modal closed; BUY and SELL choose the unit price, labels and payload
     * action.
     */
    private enum QuantityMode {
        NONE,
        BUY,
        SELL
    }
}
