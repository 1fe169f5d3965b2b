/*
 * Holds the settings from config.toml in a night-config CommentedConfig and offers each one
 * through a typed getter. The instance starts on the parsed default text, so the getters work
 * before any load. load creates the file from that text when it is missing, parses it, and fills
 * every default key that is absent or of the wrong kind. It then swaps the result in with a single
 * assignment, and every getter reads through that one field.
 */
package com.elrezo.economy.economy;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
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
    /**
     * This text is both the file written for a new server and the source of every key load checks.
     * Each top-level entry must be a [section] table, because load casts every top-level value to
     * a table. A key added here gets checked and defaulted at once, but it needs a getter below to
     * be read.
     */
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
        # Paid by /daily once per day (UTC).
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
        # Minutes at least between two kept samples.
        dynamic_pricing_history_min_sample_interval_minutes = 15

        [claims]
        # Charges land claim upkeep (FTB Chunks or Open Parties and Claims).
        enabled = false
        cost_per_chunk = 10
        interval_minutes = 60

        [dashboard]
        # The web dashboard this server links to with /eco dashboard link.
        url = "http://127.0.0.1:8765"
        # Seconds between two heartbeats while linked.
        heartbeat_seconds = 60
        """;

    // The defaults are read from the default file, so each one is written only there.
    private static final CommentedConfig DEFAULTS = new TomlParser().parse(DEFAULT_FILE);

    /**
     * Points at the shared defaults until the first successful load. A failed load throws before
     * the assignment at its end, so the previous object stays in place.
     */
    private CommentedConfig values = DEFAULTS;

    public void load(Path configFile) throws IOException {
        // A missing file is created from the default text and then parsed like any other, so it
        // goes through the same checks.
        if (!Files.exists(configFile)) {
            Files.createDirectories(configFile.getParent());
            AtomicFiles.writeString(configFile, DEFAULT_FILE);
        }
        CommentedConfig toml;
        try (Reader reader = Files.newBufferedReader(configFile)) {
            // Only ParsingException is reworded here. Read errors already arrive as IOException
            // and pass through unchanged.
            toml = new TomlParser().parse(reader);
        } catch (ParsingException e) {
            // The settings already held stay in force.
            throw new IOException("Invalid config.toml: " + e.getMessage(), e);
        }

        // Every key is checked again, so a key removed from the file goes back to its default.
        for (UnmodifiableConfig.Entry section : DEFAULTS.entrySet()) {
            // Paths are built as section.key, for example daily.reward, and the same paths are
            // used by the getters.
            for (UnmodifiableConfig.Entry key : section.<UnmodifiableConfig>getValue().entrySet()) {
                String path = section.getKey() + "." + key.getKey();
                Object value = toml.get(path);
                Object fallback = key.getValue();
                // Numbers are matched by kind only, because TOML integers parse as Integer or Long
                // and floats as Double. Example: creation_tax_percent = 5 is accepted and read as
                // 5.0. Strings and booleans must match the class exactly, so reward = "100" is
                // rejected.
                boolean fits = fallback instanceof Number ? value instanceof Number : fallback.getClass().isInstance(value);
                if (!fits) {
                    // A key that is simply missing is filled without a message. Only a present
                    // value of the wrong kind prints a warning. Example: streak_enabled = "yes"
                    // prints that it must be true or false, and true is used.
                    if (value != null) {
                        String kind = fallback instanceof Number ? "a number" : fallback instanceof Boolean ? "true or false" : "a string";
                        System.err.println("[MiguelEconomy] config.toml: " + path + " must be " + kind + "; using " + fallback + ".");
                    }
                    // Set in the parsed config only, so the file on disk keeps the user's text.
                    toml.set(path, fallback);
                }
            }
        }
        // Swapped in only after every key is checked, so the getters never see a half-checked
        // config.
        values = toml;
    }

    /**
     * Returns Number so each getter chooses its own conversion, and load guarantees a Number at
     * every numeric default path. The conversions truncate: compact_decimals = 2.9 yields 2.
     */
    private Number number(String path) {
        return values.get(path);
    }

    public String getCurrencyName() {
        return values.get("economy.currency_name");
    }

    public String getCurrencySymbol() {
        return values.get("economy.currency_symbol");
    }

    public long getStartingBalance() {
        return number("economy.starting_balance").longValue();
    }

    public int getDeathPenalty() {
        return number("economy.death_penalty").intValue();
    }

    public boolean isTransactionLoggingEnabled() {
        // load guarantees a Boolean at every boolean path, so the unboxing here does not meet
        // null.
        return values.get("economy.transaction_logging");
    }

    public boolean isMoneyDisplayCompact() {
        return values.get("display.compact");
    }

    public long getMoneyCompactThreshold() {
        return number("display.compact_threshold").longValue();
    }

    public int getMoneyCompactDecimals() {
        return number("display.compact_decimals").intValue();
    }

    public boolean isShopCommandEnabled() {
        return values.get("commands.shop");
    }

    public boolean isMarketCommandEnabled() {
        return values.get("commands.market");
    }

    public boolean isOrdersCommandEnabled() {
        return values.get("commands.orders");
    }

    public boolean isMenuCommandEnabled() {
        return values.get("commands.menu");
    }

    public boolean isOrdersEnabled() {
        return values.get("orders.enabled");
    }

    public double getOrderCreationTaxPercent() {
        return number("orders.creation_tax_percent").doubleValue();
    }

    public long getDailyReward() {
        return number("daily.reward").longValue();
    }

    public boolean isDailyStreakEnabled() {
        return values.get("daily.streak_enabled");
    }

    public long getDailyStreakBonus() {
        return number("daily.streak_bonus").longValue();
    }

    public int getDailyStreakMaxDays() {
        // The daily claim uses this as the cap in Math.min(streak, max) - 1.
        return number("daily.streak_max_days").intValue();
    }

    public long getRequestExpireSeconds() {
        return number("requests.expire_seconds").longValue();
    }

    public int getDynamicPricingSaveEverySuccessfulTransactions() {
        return number("dynamic_pricing.dynamic_pricing_save_every_successful_transactions").intValue();
    }

    public long getDynamicPricingDecayHalfLifeMinutes() {
        // The default text gives 0 and negative values their own meanings, so the sign is passed
        // through unchanged.
        return number("dynamic_pricing.dynamic_pricing_decay_half_life_minutes").longValue();
    }

    public double getDynamicPricingMinMultiplier() {
        return number("dynamic_pricing.dynamic_pricing_min_multiplier").doubleValue();
    }

    public double getDynamicPricingMaxMultiplier() {
        return number("dynamic_pricing.dynamic_pricing_max_multiplier").doubleValue();
    }

    public double getDynamicPricingDefaultPressureChange() {
        return number("dynamic_pricing.dynamic_pricing_default_pressure_change").doubleValue();
    }

    public int getDynamicPricingHistoryMaxSamples() {
        return number("dynamic_pricing.dynamic_pricing_history_max_samples").intValue();
    }

    public long getDynamicPricingHistoryMinSampleIntervalMinutes() {
        return number("dynamic_pricing.dynamic_pricing_history_min_sample_interval_minutes").longValue();
    }

    public boolean isClaimEnabled() {
        return values.get("claims.enabled");
    }

    public long getClaimCostPerChunk() {
        return number("claims.cost_per_chunk").longValue();
    }

    public long getClaimIntervalMinutes() {
        return number("claims.interval_minutes").longValue();
    }

    public String getDashboardUrl() {
        // DashboardService reads this on each request, so a reload changes the target at once.
        return values.get("dashboard.url");
    }

    public long getDashboardHeartbeatSeconds() {
        // DashboardService.onServerTick multiplies this by 20 to get the interval in ticks.
        return number("dashboard.heartbeat_seconds").longValue();
    }
}
