package com.elrezo.economy.economy;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import com.elrezo.economy.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The settings in config.toml. A missing file is written with the defaults and comments; a
 * missing or mistyped key keeps its default. {@link #load} refreshes this same instance, because
 * other services keep the reference they were given.
 */
public class EconomyConfig {
    // [economy]
    private String currencyName = "coins";
    private String currencySymbol = "$";
    private long startingBalance = 1000;
    private int deathPenalty = 0;
    private boolean transactionLogging = true;
    // [display]
    private boolean moneyDisplayCompact = true;
    private long moneyCompactThreshold = 1_000_000L;
    private int moneyCompactDecimals = 2;
    // [commands]
    private boolean shopCommandEnabled = true;
    private boolean marketCommandEnabled = true;
    private boolean ordersCommandEnabled = true;
    private boolean menuCommandEnabled = true;
    // [orders]
    private boolean ordersEnabled = true;
    private double orderCreationTaxPercent = 0.0;
    // [daily]
    private long dailyReward = 100;
    private boolean dailyStreakEnabled = true;
    private long dailyStreakBonus = 10;
    private int dailyStreakMaxDays = 7;
    // [requests]
    private long requestExpireSeconds = 120;
    // [dynamic_pricing]
    private int dynamicPricingSaveEverySuccessfulTransactions = 20;
    private long dynamicPricingDecayHalfLifeMinutes = 60;
    private double dynamicPricingMinMultiplier = 0.5;
    private double dynamicPricingMaxMultiplier = 2.0;
    private double dynamicPricingDefaultPressureChange = 0.01;
    private int dynamicPricingHistoryMaxSamples = 96;
    private long dynamicPricingHistoryMinSampleIntervalMinutes = 15;
    // [claims]
    private boolean claimEnabled = false;
    private long claimCostPerChunk = 10;
    private long claimIntervalMinutes = 60;
    // [dashboard]
    private String dashboardUrl = "http://127.0.0.1:8765";
    private long dashboardHeartbeatSeconds = 60;

    public void load(Path configFile) throws IOException {
        if (!Files.exists(configFile)) {
            Files.createDirectories(configFile.getParent());
            AtomicFiles.writeString(configFile, DEFAULT_FILE);
        }
        CommentedConfig toml;
        try (Reader reader = Files.newBufferedReader(configFile)) {
            toml = new TomlParser().parse(reader);
        } catch (ParsingException e) {
            // The settings already held stay in force.
            throw new IOException("Invalid config.toml: " + e.getMessage(), e);
        }

        // Every field is read again, so a key removed from the file goes back to its default.
        EconomyConfig d = new EconomyConfig();
        currencyName = string(toml, "economy.currency_name", d.currencyName);
        currencySymbol = string(toml, "economy.currency_symbol", d.currencySymbol);
        startingBalance = number(toml, "economy.starting_balance", d.startingBalance).longValue();
        deathPenalty = number(toml, "economy.death_penalty", d.deathPenalty).intValue();
        transactionLogging = bool(toml, "economy.transaction_logging", d.transactionLogging);

        moneyDisplayCompact = bool(toml, "display.compact", d.moneyDisplayCompact);
        moneyCompactThreshold = number(toml, "display.compact_threshold", d.moneyCompactThreshold).longValue();
        moneyCompactDecimals = number(toml, "display.compact_decimals", d.moneyCompactDecimals).intValue();

        shopCommandEnabled = bool(toml, "commands.shop", d.shopCommandEnabled);
        marketCommandEnabled = bool(toml, "commands.market", d.marketCommandEnabled);
        ordersCommandEnabled = bool(toml, "commands.orders", d.ordersCommandEnabled);
        menuCommandEnabled = bool(toml, "commands.menu", d.menuCommandEnabled);

        ordersEnabled = bool(toml, "orders.enabled", d.ordersEnabled);
        orderCreationTaxPercent = number(toml, "orders.creation_tax_percent", d.orderCreationTaxPercent).doubleValue();

        dailyReward = number(toml, "daily.reward", d.dailyReward).longValue();
        dailyStreakEnabled = bool(toml, "daily.streak_enabled", d.dailyStreakEnabled);
        dailyStreakBonus = number(toml, "daily.streak_bonus", d.dailyStreakBonus).longValue();
        dailyStreakMaxDays = number(toml, "daily.streak_max_days", d.dailyStreakMaxDays).intValue();

        requestExpireSeconds = number(toml, "requests.expire_seconds", d.requestExpireSeconds).longValue();

        dynamicPricingSaveEverySuccessfulTransactions = number(toml,
            "dynamic_pricing.dynamic_pricing_save_every_successful_transactions",
            d.dynamicPricingSaveEverySuccessfulTransactions).intValue();
        dynamicPricingDecayHalfLifeMinutes = number(toml,
            "dynamic_pricing.dynamic_pricing_decay_half_life_minutes",
            d.dynamicPricingDecayHalfLifeMinutes).longValue();
        dynamicPricingMinMultiplier = number(toml,
            "dynamic_pricing.dynamic_pricing_min_multiplier", d.dynamicPricingMinMultiplier).doubleValue();
        dynamicPricingMaxMultiplier = number(toml,
            "dynamic_pricing.dynamic_pricing_max_multiplier", d.dynamicPricingMaxMultiplier).doubleValue();
        dynamicPricingDefaultPressureChange = number(toml,
            "dynamic_pricing.dynamic_pricing_default_pressure_change",
            d.dynamicPricingDefaultPressureChange).doubleValue();
        dynamicPricingHistoryMaxSamples = number(toml,
            "dynamic_pricing.dynamic_pricing_history_max_samples", d.dynamicPricingHistoryMaxSamples).intValue();
        dynamicPricingHistoryMinSampleIntervalMinutes = number(toml,
            "dynamic_pricing.dynamic_pricing_history_min_sample_interval_minutes",
            d.dynamicPricingHistoryMinSampleIntervalMinutes).longValue();

        claimEnabled = bool(toml, "claims.enabled", d.claimEnabled);
        claimCostPerChunk = number(toml, "claims.cost_per_chunk", d.claimCostPerChunk).longValue();
        claimIntervalMinutes = number(toml, "claims.interval_minutes", d.claimIntervalMinutes).longValue();

        dashboardUrl = string(toml, "dashboard.url", d.dashboardUrl);
        dashboardHeartbeatSeconds = number(toml, "dashboard.heartbeat_seconds", d.dashboardHeartbeatSeconds).longValue();
    }

    private static Number number(CommentedConfig toml, String key, Number fallback) {
        Object value = toml.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number number) {
            return number;
        }
        System.err.println("[MiguelEconomy] config.toml: " + key + " must be a number; using " + fallback + ".");
        return fallback;
    }

    private static boolean bool(CommentedConfig toml, String key, boolean fallback) {
        Object value = toml.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        System.err.println("[MiguelEconomy] config.toml: " + key + " must be true or false; using " + fallback + ".");
        return fallback;
    }

    private static String string(CommentedConfig toml, String key, String fallback) {
        Object value = toml.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof String string) {
            return string;
        }
        System.err.println("[MiguelEconomy] config.toml: " + key + " must be a string; using \"" + fallback + "\".");
        return fallback;
    }

    private static final String DEFAULT_FILE = """
        # MiguelEconomy settings. Reload with /eco reload after editing.

        [economy]
        currency_name = "coins"
        # Written straight in front of every amount.
        currency_symbol = "$"
        # What a player who has never held money starts with.
        starting_balance = 1000
        # Percent of the balance taken on death; 0 turns it off.
        death_penalty = 0
        # Writes every balance change to data/transactions/<date>.jsonl.
        transaction_logging = true

        [display]
        # Shows large amounts as 1.5M; hovering shows the exact figure.
        compact = true
        # Amounts from this figure up are shortened.
        compact_threshold = 1000000
        # Decimals kept in a shortened amount (0 to 4).
        compact_decimals = 2

        [commands]
        # When a command is off, that feature is only reachable at its NPC.
        shop = true
        market = true
        orders = true
        menu = true

        [orders]
        enabled = true
        # Percent of an order's total taken when the order is created.
        creation_tax_percent = 0.0

        [daily]
        reward = 100
        streak_enabled = true
        # Added per day of streak.
        streak_bonus = 10
        # The streak bonus stops growing after this many days.
        streak_max_days = 7

        [requests]
        # A payment request not answered within this many seconds expires.
        expire_seconds = 120

        [dynamic_pricing]
        # Defaults for dynamic items; a category or an item can override each one.
        # Saves prices after this many traded units; 0 saves only on stop and reload.
        dynamic_pricing_save_every_successful_transactions = 20
        # Minutes for price pressure to fall by half; 0 drops it at once, below 0 never.
        dynamic_pricing_decay_half_life_minutes = 60
        # Lowest and highest price multiplier; 0 removes the limit.
        dynamic_pricing_min_multiplier = 0.5
        dynamic_pricing_max_multiplier = 2.0
        # Multiplier change per traded unit for items without their own pressureChange.
        dynamic_pricing_default_pressure_change = 0.01
        # Price samples kept per item; 0 keeps no history.
        dynamic_pricing_history_max_samples = 96
        dynamic_pricing_history_min_sample_interval_minutes = 15

        [claims]
        # Charges land claim upkeep (FTB Chunks or Open Parties and Claims).
        enabled = false
        cost_per_chunk = 10
        interval_minutes = 60

        [dashboard]
        url = "http://127.0.0.1:8765"
        heartbeat_seconds = 60
        """;

    public String getCurrencyName() { return currencyName; }
    public String getCurrencySymbol() { return currencySymbol; }
    public long getStartingBalance() { return startingBalance; }
    public int getDeathPenalty() { return deathPenalty; }
    public boolean isTransactionLoggingEnabled() { return transactionLogging; }

    public boolean isMoneyDisplayCompact() { return moneyDisplayCompact; }
    public long getMoneyCompactThreshold() { return moneyCompactThreshold; }
    public int getMoneyCompactDecimals() { return moneyCompactDecimals; }

    public boolean isShopCommandEnabled() { return shopCommandEnabled; }
    public boolean isMarketCommandEnabled() { return marketCommandEnabled; }
    public boolean isOrdersCommandEnabled() { return ordersCommandEnabled; }
    public boolean isMenuCommandEnabled() { return menuCommandEnabled; }

    public boolean isOrdersEnabled() { return ordersEnabled; }
    public double getOrderCreationTaxPercent() { return orderCreationTaxPercent; }

    public long getDailyReward() { return dailyReward; }
    public boolean isDailyStreakEnabled() { return dailyStreakEnabled; }
    public long getDailyStreakBonus() { return dailyStreakBonus; }
    public int getDailyStreakMaxDays() { return dailyStreakMaxDays; }

    public long getRequestExpireSeconds() { return requestExpireSeconds; }

    public int getDynamicPricingSaveEverySuccessfulTransactions() { return dynamicPricingSaveEverySuccessfulTransactions; }
    public long getDynamicPricingDecayHalfLifeMinutes() { return dynamicPricingDecayHalfLifeMinutes; }
    public double getDynamicPricingMinMultiplier() { return dynamicPricingMinMultiplier; }
    public double getDynamicPricingMaxMultiplier() { return dynamicPricingMaxMultiplier; }
    public double getDynamicPricingDefaultPressureChange() { return dynamicPricingDefaultPressureChange; }
    public int getDynamicPricingHistoryMaxSamples() { return dynamicPricingHistoryMaxSamples; }
    public long getDynamicPricingHistoryMinSampleIntervalMinutes() { return dynamicPricingHistoryMinSampleIntervalMinutes; }

    public boolean isClaimEnabled() { return claimEnabled; }
    public long getClaimCostPerChunk() { return claimCostPerChunk; }
    public long getClaimIntervalMinutes() { return claimIntervalMinutes; }

    public String getDashboardUrl() { return dashboardUrl; }
    public long getDashboardHeartbeatSeconds() { return dashboardHeartbeatSeconds; }
}
