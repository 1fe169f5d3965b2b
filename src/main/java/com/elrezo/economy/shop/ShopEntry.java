/*
 * Holds one shop listing: prices, trade flags, quantity, owned count, dynamic-pricing settings
 * with optional per-entry overrides, and an optional item data JSON string. Four constructors
 * chain down to the last one, filling omitted values with false, zero or null. Every field is
 * final except two volatile caches: a template class_1799 set through resolveTemplate, and a
 * display stack that displayStack builds from it on first use and that resolveTemplate clears.
 * forSnapshot makes a copy with new prices, flags and owned count that keeps the template.
 * ShopPackets builds entries when decoding and then calls resolveTemplate with the decoded stack.
 */
package com.elrezo.economy.shop;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

public class ShopEntry {

    private final String itemId;
    private final class_1792 item;
    private final String displayName;
    private final double buyPrice;
    private final double sellPrice;
    private final int quantity;
    private final boolean canBuy;
    private final boolean canSell;
    private final boolean dynamic;
    private final double pressureChange;
    private final int ownedCount;
    /**
     * Each of the seven ...Override fields is null unless supplied; only the two longest
     * constructors take them, and the shorter constructors and forSnapshot pass null for all
     * seven.
     */
    private final Integer dynamicPricingSaveEverySuccessfulTransactionsOverride;
    private final Long dynamicPricingDecayHalfLifeMinutesOverride;
    private final Double dynamicPricingMinMultiplierOverride;
    private final Double dynamicPricingMaxMultiplierOverride;
    private final Double dynamicPricingDefaultPressureChangeOverride;
    private final Integer dynamicPricingHistoryMaxSamplesOverride;
    private final Long dynamicPricingHistoryMinSampleIntervalMinutesOverride;
    /**
     * Never blank: the constructor turns null or blank input into null, so null alone means no
     * item data and hasItemData only has to test for null.
     */
    private final String itemDataJson;
    /**
     * Null until resolveTemplate gets a non-null value for which method_7960 returns false; while
     * null, templateStack builds a new class_1799 from item instead. Volatile so a template set on
     * one thread is seen by readers on another.
     */
    private volatile class_1799 template;
    /**
     * Lazily built cache for displayStack, reset to null by resolveTemplate so the next call
     * rebuilds it from the new template.
     */
    private volatile class_1799 displayStack;

    /**
     * Plain listing: not dynamic, zero pressure change, zero owned count, no overrides and no item
     * data.
     */
    public ShopEntry(String itemId, class_1792 item, String displayName,
                     double buyPrice, double sellPrice, int quantity,
                     boolean canBuy, boolean canSell) {
        this(itemId, item, displayName, buyPrice, sellPrice, quantity,
                canBuy, canSell, false, 0.0D, 0);
    }

    public ShopEntry(String itemId, class_1792 item, String displayName,
                     double buyPrice, double sellPrice, int quantity,
                     boolean canBuy, boolean canSell, int ownedCount) {
        this(itemId, item, displayName, buyPrice, sellPrice, quantity,
                canBuy, canSell, false, 0.0D, ownedCount);
    }

    /**
     * Sets the dynamic pricing fields; all seven overrides and the item data stay null.
     */
    public ShopEntry(String itemId, class_1792 item, String displayName,
                     double buyPrice, double sellPrice, int quantity,
                     boolean canBuy, boolean canSell, boolean dynamic,
                     double pressureChange, int ownedCount) {
        this(itemId, item, displayName, buyPrice, sellPrice, quantity,
                canBuy, canSell, dynamic, pressureChange, ownedCount,
                null, null, null, null, null, null, null);
    }

    /**
     * Takes the overrides but no item data, so hasItemData is false for entries built here.
     */
    public ShopEntry(String itemId, class_1792 item, String displayName,
                     double buyPrice, double sellPrice, int quantity,
                     boolean canBuy, boolean canSell, boolean dynamic,
                     double pressureChange, int ownedCount,
                     Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
                     Long dynamicPricingDecayHalfLifeMinutesOverride,
                     Double dynamicPricingMinMultiplierOverride,
                     Double dynamicPricingMaxMultiplierOverride,
                     Double dynamicPricingDefaultPressureChangeOverride,
                     Integer dynamicPricingHistoryMaxSamplesOverride,
                     Long dynamicPricingHistoryMinSampleIntervalMinutesOverride) {
        this(itemId, item, displayName, buyPrice, sellPrice, quantity,
                canBuy, canSell, dynamic, pressureChange, ownedCount,
                dynamicPricingSaveEverySuccessfulTransactionsOverride,
                dynamicPricingDecayHalfLifeMinutesOverride,
                dynamicPricingMinMultiplierOverride,
                dynamicPricingMaxMultiplierOverride,
                dynamicPricingDefaultPressureChangeOverride,
                dynamicPricingHistoryMaxSamplesOverride,
                dynamicPricingHistoryMinSampleIntervalMinutesOverride,
                null);
    }

    /**
     * Canonical constructor: stores every argument as given except itemDataJson; prices, quantity
     * and counts are not range-checked.
     */
    public ShopEntry(String itemId, class_1792 item, String displayName,
                     double buyPrice, double sellPrice, int quantity,
                     boolean canBuy, boolean canSell, boolean dynamic,
                     double pressureChange, int ownedCount,
                     Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
                     Long dynamicPricingDecayHalfLifeMinutesOverride,
                     Double dynamicPricingMinMultiplierOverride,
                     Double dynamicPricingMaxMultiplierOverride,
                     Double dynamicPricingDefaultPressureChangeOverride,
                     Integer dynamicPricingHistoryMaxSamplesOverride,
                     Long dynamicPricingHistoryMinSampleIntervalMinutesOverride,
                     String itemDataJson) {
        this.itemId = itemId;
        this.item = item;
        this.displayName = displayName;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.quantity = quantity;
        this.canBuy = canBuy;
        this.canSell = canSell;
        this.dynamic = dynamic;
        this.pressureChange = pressureChange;
        this.ownedCount = ownedCount;
        this.dynamicPricingSaveEverySuccessfulTransactionsOverride = dynamicPricingSaveEverySuccessfulTransactionsOverride;
        this.dynamicPricingDecayHalfLifeMinutesOverride = dynamicPricingDecayHalfLifeMinutesOverride;
        this.dynamicPricingMinMultiplierOverride = dynamicPricingMinMultiplierOverride;
        this.dynamicPricingMaxMultiplierOverride = dynamicPricingMaxMultiplierOverride;
        this.dynamicPricingDefaultPressureChangeOverride = dynamicPricingDefaultPressureChangeOverride;
        this.dynamicPricingHistoryMaxSamplesOverride = dynamicPricingHistoryMaxSamplesOverride;
        this.dynamicPricingHistoryMinSampleIntervalMinutesOverride = dynamicPricingHistoryMinSampleIntervalMinutesOverride;
        // For example, "   " becomes null and hasItemData returns false, while "{}" is kept as is.
        this.itemDataJson = itemDataJson == null || itemDataJson.isBlank() ? null : itemDataJson;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemDataJson() {
        return itemDataJson;
    }

    public boolean hasItemData() {
        return itemDataJson != null;
    }

    /**
     * A null argument or one for which method_7960 returns true clears the template, so
     * templateStack falls back to item; otherwise the stored value is resolved.method_7972() with
     * its count set to 1, and callers needing another count go through templateStack(int).
     */
    public void resolveTemplate(class_1799 resolved) {
        class_1799 prepared = null;
        if (resolved != null && !resolved.method_7960()) {
            prepared = resolved.method_7972();
            prepared.method_7939(1);
        }
        // The new template is set before the display cache is dropped, so a displayStack call in
        // between cannot cache the old template after the drop.
        this.template = prepared;
        this.displayStack = null;
    }

    /**
     * Returns method_7972 of the template when one is set, otherwise a new class_1799 for item;
     * the fallback branch never yields null.
     */
    public class_1799 templateStack() {
        return template != null ? template.method_7972() : new class_1799(item);
    }

    /**
     * Passes count through unchecked, so zero or negative values reach method_7939 as they are;
     * displayStack clamps before calling.
     */
    public class_1799 templateStack(int count) {
        class_1799 stack = templateStack();
        stack.method_7939(count);
        return stack;
    }

    /**
     * The copy keeps item, display name, quantity, dynamic flag, pressure change and item data,
     * takes the new prices, trade flags and owned count, and drops all seven overrides to null.
     */
    public ShopEntry forSnapshot(double snapshotBuyPrice, double snapshotSellPrice, boolean snapshotCanBuy, boolean snapshotCanSell, int snapshotOwnedCount) {
        ShopEntry copy = new ShopEntry(itemId, item, displayName, snapshotBuyPrice, snapshotSellPrice,
                quantity, snapshotCanBuy, snapshotCanSell, dynamic, pressureChange, snapshotOwnedCount,
                null, null, null, null, null, null, null, itemDataJson);
        // Runs the current template through resolveTemplate again so the copy gets the same
        // preparation; with no template here the copy has none either and falls back to item. The
        // copy's display cache starts empty.
        copy.resolveTemplate(template);
        return copy;
    }

    /**
     * Builds the stack once and keeps it until resolveTemplate clears it. Two threads calling at
     * the same moment can each build one; the later assignment stays in the field, and each caller
     * returns the one it built.
     */
    public class_1799 displayStack() {
        class_1799 cached = this.displayStack;
        if (cached == null) {
            // Count is at least 1: quantity 0 or -3 gives 1, quantity 16 gives 16.
            cached = templateStack(Math.max(1, quantity));
            this.displayStack = cached;
        }
        return cached;
    }

    public class_1792 getItem() {
        return item;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public double getSellPrice() {
        return sellPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isCanBuy() {
        return canBuy;
    }

    public boolean isCanSell() {
        return canSell;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public double getPressureChange() {
        return pressureChange;
    }

    public int getOwnedCount() {
        return ownedCount;
    }

    public Integer getDynamicPricingSaveEverySuccessfulTransactionsOverride() {
        return dynamicPricingSaveEverySuccessfulTransactionsOverride;
    }

    public Long getDynamicPricingDecayHalfLifeMinutesOverride() {
        return dynamicPricingDecayHalfLifeMinutesOverride;
    }

    public Double getDynamicPricingMinMultiplierOverride() {
        return dynamicPricingMinMultiplierOverride;
    }

    public Double getDynamicPricingMaxMultiplierOverride() {
        return dynamicPricingMaxMultiplierOverride;
    }

    public Double getDynamicPricingDefaultPressureChangeOverride() {
        return dynamicPricingDefaultPressureChangeOverride;
    }

    public Integer getDynamicPricingHistoryMaxSamplesOverride() {
        return dynamicPricingHistoryMaxSamplesOverride;
    }

    public Long getDynamicPricingHistoryMinSampleIntervalMinutesOverride() {
        return dynamicPricingHistoryMinSampleIntervalMinutesOverride;
    }
}
