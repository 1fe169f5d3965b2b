/*
 * Tracks a price pressure for each dynamic shop item and turns it into buy and sell prices, saving
 * pressure, last-update time and a short price history to a JSON file. Pressure lives in an
 * in-memory map keyed by category and item id; buys push it up, sells push it down, and each read
 * first applies exponential decay toward zero. Every pressure read or write passes through one
 * clamp, which keeps the multiplier inside the configured bounds and long range. initialize must
 * run before any other call, since it sets the config, shop service and file path the rest depend
 * on.
 */
package com.elrezo.economy.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.util.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopPriceService {
    /**
     * Written as the file's version field on save; reload does not read it.
     */
    private static final int VERSION = 1;

    /**
     * State per key "categoryId|itemId"; insertion order fixes the order items are written on
     * save. Recording and saving change these entries in place.
     */
    private final Map<String, PriceState> states = new LinkedHashMap<>();
    private EconomyConfig config;
    private ShopService shopService;
    private Path pricesFile;
    /**
     * Set when memory differs from the file; cleared only after a successful write or a reload.
     */
    private boolean dirty;
    /**
     * Counts trades, not calls: a batch of five adds five. Compared against the autosave threshold
     * and reset on save or reload.
     */
    private int successfulDynamicTransactionsSinceSave;

    public void initialize(Path modConfigDir, EconomyConfig config, ShopService shopService) {
        this.config = config;
        this.shopService = shopService;
        // The data folder is created on first save if it is missing.
        this.pricesFile = modConfigDir.resolve("data").resolve("shop_prices.json");

        // A failed load is only logged, so the service starts with whatever reload left, which is
        // an empty map when parsing fails.
        try {
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to load dynamic shop prices: " + e.getMessage());
        }
    }

    public void reload() throws IOException {
        // State is cleared before the file is read, so a missing, unparsable or item-less file
        // leaves no prices behind and every item falls back to zero pressure.
        states.clear();
        dirty = false;
        successfulDynamicTransactionsSinceSave = 0;

        if (pricesFile == null || !Files.exists(pricesFile)) {
            return;
        }

        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(pricesFile)).getAsJsonObject();
        } catch (Exception e) {
            // Any parse or shape error, such as a top-level array, is rethrown as IOException
            // keeping only the message.
            throw new IOException("Invalid shop_prices.json: " + e.getMessage());
        }

        if (!root.has("items") || !root.get("items").isJsonObject()) {
            return;
        }

        JsonObject items = root.getAsJsonObject("items");
        for (var entry : items.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }

            JsonObject item = entry.getValue().getAsJsonObject();
            // Missing fields get defaults: pressure 0 and a last-update time of now, which also
            // replaces an unparsable timestamp so decay restarts from load time.
            double pressure = item.has("pressure") ? item.get("pressure").getAsDouble() : 0.0;
            String lastUpdated = item.has("lastUpdated") ? item.get("lastUpdated").getAsString() : Instant.now().toString();
            long lastUpdatedMillis;
            try {
                lastUpdatedMillis = Instant.parse(lastUpdated).toEpochMilli();
            } catch (Exception e) {
                lastUpdatedMillis = Instant.now().toEpochMilli();
            }
            List<PriceHistorySample> history = new ArrayList<>();
            if (item.has("history") && item.get("history").isJsonArray()) {
                for (JsonElement historyElement : item.getAsJsonArray("history")) {
                    if (!historyElement.isJsonObject()) {
                        continue;
                    }

                    JsonObject sample = historyElement.getAsJsonObject();
                    // A sample lacking any of t, b or s is dropped silently rather than failing
                    // the whole file.
                    if (!sample.has("t") || !sample.has("b") || !sample.has("s")) {
                        continue;
                    }

                    history.add(new PriceHistorySample(
                            sample.get("t").getAsLong(),
                            sample.get("b").getAsLong(),
                            sample.get("s").getAsLong()
                    ));
                }
            }

            // Settings and entry are looked up from the key, so the stored pressure and history
            // are re-clamped and trimmed against the current configuration, not the one in force
            // when saved.
            DynamicPricingSettings settings = resolveSettingsForKey(entry.getKey());
            ShopEntry shopEntry = findEntryForStateKey(entry.getKey());
            trimHistory(history, settings);
            states.put(entry.getKey(), new PriceState(
                    clampPressure(pressure, settings, shopEntry),
                    lastUpdatedMillis,
                    history
            ));
        }
    }

    public DynamicPrices getPrices(String categoryId, ShopEntry entry) {
        if (!entry.isDynamic()) {
            // Fixed entries cast the configured prices to long, dropping any fraction, and flag
            // the result as not dynamic.
            return new DynamicPrices((long) entry.getBuyPrice(), (long) entry.getSellPrice(), false);
        }

        DynamicPricingSettings settings = resolveSettings(categoryId, entry);

        // Decay is computed for now but not stored, so reading prices never changes state or marks
        // it dirty.
        return calculatePrices(
                entry,
                decayedPressure(categoryId, entry, Instant.now().toEpochMilli(), settings),
                settings
        );
    }

    /**
     * Returns the stored pressure decayed up to nowMillis and clamped; an item with no state has
     * pressure 0, which gives the base prices.
     */
    private double decayedPressure(String categoryId, ShopEntry entry, long nowMillis, DynamicPricingSettings settings) {
        PriceState state = states.get(key(categoryId, entry.getItemId()));

        if (state == null) {
            return 0.0;
        }

        return clampPressure(
                applyDecay(state.pressure, state.lastUpdatedMillis, nowMillis, settings),
                settings,
                entry
        );
    }

    public void recordSuccessfulTransaction(String categoryId, ShopEntry entry, boolean buy) {
        recordSuccessfulTransactions(categoryId, entry, buy, 1, Instant.now().toEpochMilli());
    }

    public TransactionPrices previewTransactionPrices(String categoryId, ShopEntry entry, boolean buy, int tradeCount) {
        // A non-positive count costs nothing: total, first and last price are all 0.
        if (tradeCount <= 0) {
            return new TransactionPrices(0L, 0L, 0L, Instant.now().toEpochMilli());
        }

        long now = Instant.now().toEpochMilli();
        // Inline NPC shop entries ("npc_shop") trade at the fixed price their snapshot shows.
        if (!entry.isDynamic() || "npc_shop".equals(categoryId)) {
            long unitPrice = buy ? (long) entry.getBuyPrice() : (long) entry.getSellPrice();
            // multiplyExact throws ArithmeticException if the total overflows a long instead of
            // wrapping.
            return new TransactionPrices(Math.multiplyExact(unitPrice, tradeCount), unitPrice, unitPrice, now);
        }

        PriceState state = states.get(key(categoryId, entry.getItemId()));
        double pressure = state == null ? 0.0 : state.pressure;
        long lastUpdatedMillis = state == null ? now : state.lastUpdatedMillis;
        DynamicPricingSettings settings = resolveSettings(categoryId, entry);
        // Same decay-then-clamp as recording, but on local copies, so a preview leaves the stored
        // state untouched.
        pressure = clampPressure(applyDecay(pressure, lastUpdatedMillis, now, settings), settings, entry);

        return calculateTransactionPrices(entry, buy, tradeCount, pressure, now, settings);
    }

    public void recordSuccessfulTransactions(String categoryId, ShopEntry entry, boolean buy, int tradeCount, long timestampMillis) {
        // Fixed entries, npc_shop entries and non-positive counts leave no state, matching the
        // fixed-price path of previewTransactionPrices.
        if (!entry.isDynamic() || "npc_shop".equals(categoryId) || tradeCount <= 0) {
            return;
        }

        // A first trade creates state at zero pressure dated at the trade time, so no decay
        // applies to it.
        PriceState state = states.computeIfAbsent(
                key(categoryId, entry.getItemId()),
                ignored -> new PriceState(0.0, timestampMillis, new ArrayList<>())
        );

        DynamicPricingSettings settings = resolveSettings(categoryId, entry);
        // Pending decay is folded in before the trade moves pressure, and the clock moves to the
        // trade time so the same span is not decayed twice.
        state.pressure = clampPressure(
                applyDecay(state.pressure, state.lastUpdatedMillis, timestampMillis, settings),
                settings,
                entry
        );
        state.lastUpdatedMillis = timestampMillis;

        double pressureChange = settings.pressureChange();
        DynamicPrices beforePrices = calculatePrices(entry, state.pressure, settings);
        // Each trade moves pressure one step: pressure 0.1 with change 0.05 and three buys ends at
        // 0.25, if the max multiplier allows at least 1.25.
        for (int i = 0; i < tradeCount; i++) {
            state.pressure = clampPressure(
                    state.pressure + (buy ? pressureChange : -pressureChange),
                    settings,
                    entry
            );
        }
        DynamicPrices afterPrices = calculatePrices(entry, state.pressure, settings);
        // Two samples bracket the trade so the history shows the price jump at one timestamp;
        // either is skipped when it repeats the previous sample's prices.
        recordHistorySample(state, timestampMillis, beforePrices, settings);
        recordHistorySample(state, timestampMillis, afterPrices, settings);
        // With history turned off, any samples kept from before are discarded.
        if (settings.isHistoryDisabled() && !state.history.isEmpty()) {
            state.history.clear();
        }
        dirty = true;

        // With autosave off the change reaches disk only through an explicit save.
        if (settings.isAutosaveDisabled()) {
            return;
        }

        successfulDynamicTransactionsSinceSave += tradeCount;
        // Saving resets the counter, so with a threshold of 10 a save happens on the trade that
        // brings the count to 10 or more, and a batch can overshoot it.
        if (successfulDynamicTransactionsSinceSave >= settings.saveEverySuccessfulTransactions()) {
            saveQuietly();
        }
    }

    /**
     * Prices tradeCount units one at a time: each unit is charged at the current pressure and then
     * pressure moves one step, so the first unit pays the current price. With buy price 100,
     * change 0.05 and starting pressure 0, three buys cost 100, 105 and 110 for a total of 315, if
     * the max multiplier allows. addExact throws ArithmeticException on overflow.
     */
    private TransactionPrices calculateTransactionPrices(ShopEntry entry, boolean buy, int tradeCount, double startingPressure, long timestampMillis, DynamicPricingSettings settings) {
        long total = 0L;
        long firstPrice = 0L;
        long lastPrice = 0L;
        double pressure = startingPressure;
        double pressureChange = settings.pressureChange();

        for (int i = 0; i < tradeCount; i++) {
            DynamicPrices prices = calculatePrices(entry, pressure, settings);
            long price = buy ? prices.buyPrice() : prices.sellPrice();
            if (i == 0) {
                firstPrice = price;
            }
            lastPrice = price;
            total = Math.addExact(total, price);
            pressure = clampPressure(
                    pressure + (buy ? pressureChange : -pressureChange),
                    settings,
                    entry
            );
        }

        return new TransactionPrices(total, firstPrice, lastPrice, timestampMillis);
    }

    public void saveIfDirty() throws IOException {
        // Nothing is written when clean or before initialize has set the file.
        if (!dirty || pricesFile == null) {
            return;
        }

        Files.createDirectories(pricesFile.getParent());

        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);

        JsonObject items = new JsonObject();
        for (var entry : states.entrySet()) {
            DynamicPricingSettings settings = resolveSettingsForKey(entry.getKey());
            ShopEntry shopEntry = findEntryForStateKey(entry.getKey());
            JsonObject item = new JsonObject();
            // Pressure is re-clamped with current settings as it is written; the in-memory value
            // is left as it was.
            item.addProperty("pressure", clampPressure(entry.getValue().pressure, settings, shopEntry));
            item.addProperty("lastUpdated", Instant.ofEpochMilli(entry.getValue().lastUpdatedMillis).toString());

            JsonArray history = new JsonArray();
            // Saving also prunes in-memory history: it is cleared when history is off and trimmed
            // to the current maximum otherwise.
            if (settings.isHistoryDisabled()) {
                entry.getValue().history.clear();
            } else {
                trimHistory(entry.getValue().history, settings);
                for (PriceHistorySample sample : entry.getValue().history) {
                    JsonObject sampleJson = new JsonObject();
                    sampleJson.addProperty("t", sample.timestampMillis());
                    sampleJson.addProperty("b", sample.buyPrice());
                    sampleJson.addProperty("s", sample.sellPrice());
                    history.add(sampleJson);
                }
            }
            item.add("history", history);
            items.add(entry.getKey(), item);
        }
        root.add("items", items);

        // Flags reset only after the write returns, so a failed write keeps the state dirty and
        // the next save tries again.
        AtomicFiles.writeString(pricesFile, root.toString());
        dirty = false;
        successfulDynamicTransactionsSinceSave = 0;
    }

    /**
     * Logs instead of throwing, which lets the autosave path in recordSuccessfulTransactions call
     * it without handling IOException.
     */
    public void saveQuietly() {
        try {
            saveIfDirty();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save dynamic shop prices: " + e.getMessage());
        }
    }

    public PriceHistory getPriceHistory(String categoryId, ShopEntry entry) {
        if (!entry.isDynamic()) {
            // Fixed entries report no history and canBuy and canSell both false, whatever the
            // entry allows.
            return new PriceHistory(false, false, 0L, 0L, List.of());
        }

        long now = Instant.now().toEpochMilli();
        DynamicPricingSettings settings = resolveSettings(categoryId, entry);
        PriceState state = states.get(key(categoryId, entry.getItemId()));
        DynamicPrices prices = calculatePrices(entry, decayedPressure(categoryId, entry, now, settings), settings);

        if (!settings.isHistoryDisabled() && state != null) {
            // Works on a copy: the current-price point appended here is shown but never stored.
            List<PriceHistorySample> samples = new ArrayList<>(state.history);
            PriceHistorySample current = new PriceHistorySample(
                    now,
                    prices.buyPrice(),
                    prices.sellPrice()
            );
            // The current point is added only when its prices differ from the last stored sample,
            // then the copy is trimmed to the maximum.
            if (samples.isEmpty() || !samePrices(samples.get(samples.size() - 1), current)) {
                samples.add(current);
            }
            trimHistory(samples, settings);

            return new PriceHistory(
                    entry.isCanBuy(),
                    entry.isCanSell(),
                    prices.buyPrice(),
                    prices.sellPrice(),
                    samples
            );
        }

        // Reading with history off discards stored samples and marks the state dirty so the next
        // save drops them from the file.
        if (state != null && !state.history.isEmpty()) {
            state.history.clear();
            dirty = true;
        }

        return new PriceHistory(
                entry.isCanBuy(),
                entry.isCanSell(),
                prices.buyPrice(),
                prices.sellPrice(),
                List.of()
        );
    }

    private double applyDecay(double pressure, long lastUpdatedMillis, long nowMillis, DynamicPricingSettings settings) {
        // No decay when disabled, at zero pressure, or when time has not moved forward.
        if (settings.isDecayDisabled() || pressure == 0.0 || nowMillis <= lastUpdatedMillis) {
            return pressure;
        }

        long halfLifeMillis = safeMinutesToMillis(settings.decayHalfLifeMinutes());
        // Example: pressure 0.2, half-life 60 minutes and 120 minutes elapsed give 2 half-lives
        // and 0.2 × 0.25 = 0.05. A non-positive half-life converts to 0 ms, the division yields
        // infinity and pressure falls to 0.
        double halfLives = (double) (nowMillis - lastUpdatedMillis) / halfLifeMillis;
        return pressure * Math.pow(0.5, halfLives);
    }

    /**
     * Pressure is the multiplier minus 1, so min 0.5 and max 2.0 allow pressure from -0.5 to 1.0.
     * A disabled minimum becomes 0 and a disabled maximum becomes the long-safe limit; when max
     * falls below min, min is lowered to it. Non-finite pressure resets to 0.
     */
    private double clampPressure(double pressure, DynamicPricingSettings settings, ShopEntry entry) {
        if (!Double.isFinite(pressure)) {
            return 0.0;
        }

        double technicalMaxMultiplier = technicalMaxMultiplier(entry);
        double minMultiplier = settings.isMinMultiplierDisabled() ? 0.0 : settings.minMultiplier();
        double maxMultiplier = settings.isMaxMultiplierDisabled()
                ? technicalMaxMultiplier
                : Math.min(settings.maxMultiplier(), technicalMaxMultiplier);

        if (maxMultiplier < minMultiplier) {
            minMultiplier = maxMultiplier;
        }

        return clamp(pressure, minMultiplier - 1.0, maxMultiplier - 1.0);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String key(String categoryId, String itemId) {
        return categoryId + "|" + itemId;
    }

    private DynamicPrices calculatePrices(ShopEntry entry, double pressure, DynamicPricingSettings settings) {
        // The multiplier is clamped again with the bounds clampPressure uses, which also covers
        // callers passing unclamped pressure.
        double multiplier = clampMultiplier(1.0 + pressure, settings, entry);

        double buyReferenceBase = entry.getBuyPrice();
        // When an entry can only be sold and its buy price does not exceed the sell price, the buy
        // reference is lifted to sell + 1, giving the sell cap below a reference above the sell
        // price.
        if (!entry.isCanBuy() && entry.isCanSell() && buyReferenceBase <= entry.getSellPrice()) {
            buyReferenceBase = entry.getSellPrice() + 1.0;
        }

        long buyReferencePrice = safeRoundedPrice(buyReferenceBase, multiplier, 1L);
        long buyPrice = buyReferencePrice;
        long sellPrice = safeRoundedPrice(entry.getSellPrice(), multiplier, 0L);

        // Sell is held at least 1 below buy: buy 100, sell 80 at multiplier 1.25 gives 125 and
        // 100; buy 100, sell 100 at multiplier 1 gives 100 and 99.
        sellPrice = Math.min(sellPrice, buyReferencePrice - 1L);

        return new DynamicPrices(buyPrice, sellPrice, true);
    }

    private double clampMultiplier(double multiplier, DynamicPricingSettings settings, ShopEntry entry) {
        if (!Double.isFinite(multiplier)) {
            return 1.0;
        }

        double technicalMaxMultiplier = technicalMaxMultiplier(entry);
        double minMultiplier = settings.isMinMultiplierDisabled() ? 0.0 : settings.minMultiplier();
        double maxMultiplier = settings.isMaxMultiplierDisabled()
                ? technicalMaxMultiplier
                : Math.min(settings.maxMultiplier(), technicalMaxMultiplier);

        if (maxMultiplier < minMultiplier) {
            minMultiplier = maxMultiplier;
        }

        return clamp(multiplier, minMultiplier, maxMultiplier);
    }

    /**
     * Largest multiplier that keeps base × multiplier within long range, using the larger of the
     * buy reference and sell price: a base of 100 allows about 9.2e16. Bases below 1 count as 1, a
     * null entry uses 1, and a non-finite base limits the multiplier to 1.
     */
    private static double technicalMaxMultiplier(ShopEntry entry) {
        double maxBase = 1.0;
        if (entry != null) {
            double buyReferenceBase = entry.getBuyPrice();
            if (!entry.isCanBuy() && entry.isCanSell() && buyReferenceBase <= entry.getSellPrice()) {
                buyReferenceBase = entry.getSellPrice() + 1.0;
            }

            maxBase = Math.max(maxBase, Math.max(buyReferenceBase, entry.getSellPrice()));
        }

        if (!Double.isFinite(maxBase) || maxBase <= 0.0) {
            return 1.0;
        }

        return Math.max(0.0, Long.MAX_VALUE / maxBase);
    }

    /**
     * Returns minimum for unusable input and Long.MAX_VALUE once the product reaches long range,
     * else the rounded product but never below minimum: base 80 at 1.25 gives 100.
     */
    private static long safeRoundedPrice(double base, double multiplier, long minimum) {
        if (!Double.isFinite(base) || !Double.isFinite(multiplier) || base <= 0.0 || multiplier <= 0.0) {
            return minimum;
        }

        double value = base * multiplier;
        if (!Double.isFinite(value) || value >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }

        return Math.max(minimum, Math.round(value));
    }

    private void recordHistorySample(PriceState state, long timestampMillis, DynamicPrices prices, DynamicPricingSettings settings) {
        if (settings.isHistoryDisabled()) {
            return;
        }

        PriceHistorySample sample = new PriceHistorySample(timestampMillis, prices.buyPrice(), prices.sellPrice());
        if (!shouldAppendSample(state.history, sample, settings)) {
            return;
        }

        state.history.add(sample);
        trimHistory(state.history, settings);
    }

    /**
     * A sample is skipped only when both prices equal the last sample's; when either differs, the
     * final check passes whatever the elapsed time.
     */
    private boolean shouldAppendSample(List<PriceHistorySample> history, PriceHistorySample sample, DynamicPricingSettings settings) {
        if (history.isEmpty()) {
            return true;
        }

        PriceHistorySample last = history.get(history.size() - 1);
        if (samePrices(last, sample)) {
            return false;
        }

        long minIntervalMillis = safeMinutesToMillis(settings.historyMinSampleIntervalMinutes());
        return sample.timestampMillis() - last.timestampMillis() >= minIntervalMillis
                || last.buyPrice() != sample.buyPrice()
                || last.sellPrice() != sample.sellPrice();
    }

    private void trimHistory(List<PriceHistorySample> history, DynamicPricingSettings settings) {
        // Drops the oldest samples beyond the maximum; a maximum of 0 or below empties the list.
        int max = Math.max(0, settings.historyMaxSamples());
        int excess = history.size() - max;
        if (excess > 0) {
            history.subList(0, excess).clear();
        }
    }

    private DynamicPricingSettings resolveSettings(String categoryId, ShopEntry entry) {
        // Without a shop service the category is passed as null.
        ShopCategory category = shopService == null ? null : shopService.getCategory(categoryId);
        return DynamicPricingSettings.resolve(config, category, entry);
    }

    private DynamicPricingSettings resolveSettingsForKey(String stateKey) {
        // Splits at the first |, so an item id containing | stays whole; a key without | or a
        // missing shop service falls back to config-wide settings.
        String[] parts = stateKey.split("\\|", 2);
        if (parts.length != 2 || shopService == null) {
            return DynamicPricingSettings.fromConfig(config);
        }

        ShopCategory category = shopService.getCategory(parts[0]);
        ShopEntry entry = category == null ? null : shopService.findEntry(parts[0], parts[1]);
        return DynamicPricingSettings.resolve(config, category, entry);
    }

    private ShopEntry findEntryForStateKey(String stateKey) {
        String[] parts = stateKey.split("\\|", 2);
        if (parts.length != 2 || shopService == null) {
            return null;
        }

        return shopService.findEntry(parts[0], parts[1]);
    }

    /**
     * Non-positive minutes give 0 and values that would overflow give Long.MAX_VALUE; 90 minutes
     * gives 5,400,000 ms.
     */
    private static long safeMinutesToMillis(long minutes) {
        if (minutes <= 0L) {
            return 0L;
        }
        if (minutes > Long.MAX_VALUE / 60_000L) {
            return Long.MAX_VALUE;
        }
        return minutes * 60L * 1000L;
    }

    private static boolean samePrices(PriceHistorySample a, PriceHistorySample b) {
        return a.buyPrice() == b.buyPrice() && a.sellPrice() == b.sellPrice();
    }

    /**
     * Mutable per-item state; its history list belongs to the state and is edited in place by
     * recording, reading and saving.
     */
    private static class PriceState {
        private double pressure;
        private long lastUpdatedMillis;
        private final List<PriceHistorySample> history;

        private PriceState(double pressure, long lastUpdatedMillis, List<PriceHistorySample> history) {
            this.pressure = pressure;
            this.lastUpdatedMillis = lastUpdatedMillis;
            this.history = history;
        }
    }

    /**
     * dynamic is false only for fixed-price entries.
     */
    public record DynamicPrices(long buyPrice, long sellPrice, boolean dynamic) {
    }

    /**
     * firstPrice and lastPrice are the unit prices of the first and last unit; timestampMillis is
     * when the prices were computed.
     */
    public record TransactionPrices(long totalPrice, long firstPrice, long lastPrice, long timestampMillis) {
    }

    public record PriceHistory(
            boolean canBuy,
            boolean canSell,
            long currentBuyPrice,
            long currentSellPrice,
            List<PriceHistorySample> samples
    ) {
        public PriceHistory {
            // List.copyOf detaches the samples from the caller's list, makes them unmodifiable and
            // rejects null.
            samples = List.copyOf(samples);
        }
    }

    public record PriceHistorySample(long timestampMillis, long buyPrice, long sellPrice) {
    }
}
