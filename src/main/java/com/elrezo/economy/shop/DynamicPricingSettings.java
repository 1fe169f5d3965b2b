/*
 * Resolves seven dynamic-pricing values for one shop item from three layers: the entry over its
 * category over the global config. Each field is resolved separately, and the record reports which
 * features a value switches off. resolve is the general path and fromConfig is the global-only
 * one; both combine the layers through pick, where null means "not set".
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.economy.EconomyConfig;

/**
 * The dynamic-pricing settings in force for one item: the item's override, else its
 * category's, else the global [dynamic_pricing] value. A value of 0 or less switches off
 * autosave, history and the min/max multiplier; decay is off only below 0, because a zero
 * half-life decays at once.
 */
public record DynamicPricingSettings(
    double pressureChange,
    int saveEverySuccessfulTransactions,
    long decayHalfLifeMinutes,
    double minMultiplier,
    double maxMultiplier,
    int historyMaxSamples,
    long historyMinSampleIntervalMinutes
) {

    /**
     * Passes no category and no entry, so every value comes from the global config.
     */
    public static DynamicPricingSettings fromConfig(EconomyConfig config) {
        return resolve(config, null, null);
    }

    /** {@code category} and {@code entry} may be null. */
    public static DynamicPricingSettings resolve(EconomyConfig config, ShopCategory category, ShopEntry entry) {
        // An item's own pressure step wins; 0 means it uses the default step.
        double pressureChange = entry != null && entry.getPressureChange() > 0
            ? entry.getPressureChange()
            : pick(entry == null ? null : entry.getDynamicPricingDefaultPressureChangeOverride(),
                category == null ? null : category.getDynamicPricingDefaultPressureChangeOverride(),
                config.getDynamicPricingDefaultPressureChange());
        // Each field is picked on its own, so an entry may override only its max multiplier and
        // still take its half-life from the category or the global config.
        return new DynamicPricingSettings(
            pressureChange,
            pick(entry == null ? null : entry.getDynamicPricingSaveEverySuccessfulTransactionsOverride(),
                category == null ? null : category.getDynamicPricingSaveEverySuccessfulTransactionsOverride(),
                config.getDynamicPricingSaveEverySuccessfulTransactions()),
            pick(entry == null ? null : entry.getDynamicPricingDecayHalfLifeMinutesOverride(),
                category == null ? null : category.getDynamicPricingDecayHalfLifeMinutesOverride(),
                config.getDynamicPricingDecayHalfLifeMinutes()),
            pick(entry == null ? null : entry.getDynamicPricingMinMultiplierOverride(),
                category == null ? null : category.getDynamicPricingMinMultiplierOverride(),
                config.getDynamicPricingMinMultiplier()),
            pick(entry == null ? null : entry.getDynamicPricingMaxMultiplierOverride(),
                category == null ? null : category.getDynamicPricingMaxMultiplierOverride(),
                config.getDynamicPricingMaxMultiplier()),
            pick(entry == null ? null : entry.getDynamicPricingHistoryMaxSamplesOverride(),
                category == null ? null : category.getDynamicPricingHistoryMaxSamplesOverride(),
                config.getDynamicPricingHistoryMaxSamples()),
            pick(entry == null ? null : entry.getDynamicPricingHistoryMinSampleIntervalMinutesOverride(),
                category == null ? null : category.getDynamicPricingHistoryMinSampleIntervalMinutesOverride(),
                config.getDynamicPricingHistoryMinSampleIntervalMinutes()));
    }

    public boolean isAutosaveDisabled() {
        return saveEverySuccessfulTransactions <= 0;
    }

    public boolean isDecayDisabled() {
        return decayHalfLifeMinutes < 0;
    }

    /**
     * Min and max are checked separately, so a price can be bounded on one side only.
     */
    public boolean isMinMultiplierDisabled() {
        return minMultiplier <= 0;
    }

    public boolean isMaxMultiplierDisabled() {
        return maxMultiplier <= 0;
    }

    public boolean isHistoryDisabled() {
        return historyMaxSamples <= 0;
    }

    /**
     * Null is the only "not set" marker here, so an override of 0 still wins, and a 0 from the
     * entry turns off autosave, history or a multiplier bound. Example: entry null, category 5,
     * global 10 gives 5.
     */
    private static <T> T pick(T entryValue, T categoryValue, T globalValue) {
        return entryValue != null ? entryValue : categoryValue != null ? categoryValue : globalValue;
    }
}
