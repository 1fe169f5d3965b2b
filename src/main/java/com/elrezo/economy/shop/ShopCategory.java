/*
 * Immutable description of one shop category. It holds the category's id, display name, icon (as
 * an id string and as an item), the entries it offers, and optional dynamic-pricing settings for
 * this category. Each override is a boxed value, and null means the category sets no override.
 */
package com.elrezo.economy.shop;

import java.util.List;

import net.minecraft.class_1792;

public class ShopCategory {
    private final String id;
    private final String name;
    private final String iconId;
    private final class_1792 icon;
    private final List<ShopEntry> items;
    /**
     * The seven dynamic-pricing overrides below are all nullable; where a unit applies, the name
     * gives it, such as minutes.
     */
    private final Integer dynamicPricingSaveEverySuccessfulTransactionsOverride;
    private final Long dynamicPricingDecayHalfLifeMinutesOverride;
    private final Double dynamicPricingMinMultiplierOverride;
    private final Double dynamicPricingMaxMultiplierOverride;
    private final Double dynamicPricingDefaultPressureChangeOverride;
    private final Integer dynamicPricingHistoryMaxSamplesOverride;
    private final Long dynamicPricingHistoryMinSampleIntervalMinutesOverride;

    /**
     * Short form used for snapshot and inline categories; it sets every dynamic-pricing override
     * to null.
     */
    public ShopCategory(String id, String name, String iconId, class_1792 icon, List<ShopEntry> items) {
        this(id, name, iconId, icon, items, null, null, null, null, null, null, null);
    }

    public ShopCategory(
            String id,
            String name,
            String iconId,
            class_1792 icon,
            List<ShopEntry> items,
            Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
            Long dynamicPricingDecayHalfLifeMinutesOverride,
            Double dynamicPricingMinMultiplierOverride,
            Double dynamicPricingMaxMultiplierOverride,
            Double dynamicPricingDefaultPressureChangeOverride,
            Integer dynamicPricingHistoryMaxSamplesOverride,
            Long dynamicPricingHistoryMinSampleIntervalMinutesOverride
    ) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.icon = icon;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the category and getItems() can return the field directly. A null list or a null
        // entry throws NullPointerException here.
        this.items = List.copyOf(items);
        this.dynamicPricingSaveEverySuccessfulTransactionsOverride = dynamicPricingSaveEverySuccessfulTransactionsOverride;
        this.dynamicPricingDecayHalfLifeMinutesOverride = dynamicPricingDecayHalfLifeMinutesOverride;
        this.dynamicPricingMinMultiplierOverride = dynamicPricingMinMultiplierOverride;
        this.dynamicPricingMaxMultiplierOverride = dynamicPricingMaxMultiplierOverride;
        this.dynamicPricingDefaultPressureChangeOverride = dynamicPricingDefaultPressureChangeOverride;
        this.dynamicPricingHistoryMaxSamplesOverride = dynamicPricingHistoryMaxSamplesOverride;
        this.dynamicPricingHistoryMinSampleIntervalMinutesOverride = dynamicPricingHistoryMinSampleIntervalMinutesOverride;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconId() {
        return iconId;
    }

    public class_1792 getIcon() {
        return icon;
    }

    public List<ShopEntry> getItems() {
        return items;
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
