/*
 * Pays each player one reward per UTC calendar day and tracks consecutive-day streaks in a map
 * keyed by the player's UUID string. initialize must run first: it sets the data file path and
 * replaces the map with what the JSON file holds. claim reads the stored day, works out the streak
 * and bonus from the economy config, deposits through the economy service, logs a DAILY_REWARD
 * transaction and then records the new claim day. save writes the map back atomically, so claims
 * made since the last save exist only in memory until it is called.
 */
package com.elrezo.economy.daily;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One daily reward per UTC day, with an optional streak bonus for consecutive days.
 * Claims are kept in data/daily.json, keyed by player UUID.
 */
public class DailyRewardService {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Path dataFile;
    /**
     * Starts empty, so without a file nobody has claimed yet. Keys are UUID.toString() values,
     * which the lookups in claim also use.
     */
    private Map<String, Claim> claims = new LinkedHashMap<>();

    public void initialize(Path configDir) throws IOException {
        dataFile = configDir.resolve("data").resolve("daily.json");
        if (Files.exists(dataFile)) {
            Map<String, Claim> loaded;
            try {
                // The TypeToken keeps the generic map type at runtime, so Gson builds Claim
                // records instead of generic maps for the values.
                loaded = GSON.fromJson(Files.readString(dataFile),
                        new TypeToken<LinkedHashMap<String, Claim>>() {}.getType());
            } catch (RuntimeException e) {
                // Gson reports malformed JSON with unchecked exceptions. Rethrowing them as
                // IOException lets the caller treat a bad file like any other load failure, and
                // the current map is left as it was.
                throw new IOException("Invalid JSON in " + dataFile.getFileName() + ": " + e.getMessage());
            }
            // Gson can return null, for example for a JSON null, and the empty map is kept instead
            // of being replaced by null.
            if (loaded != null) {
                claims = loaded;
            }
        }
    }

    public ClaimResult claim(UUID playerId, String playerName) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Seconds left until the next UTC midnight, returned in every result so the player can be
        // told when to try again. Example: at 23:59:00 UTC it is 60.
        long secondsUntilReset = today.plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
                - Instant.now().getEpochSecond();
        Claim last = claims.get(playerId.toString());
        // Days are compared as ISO yyyy-MM-dd strings from LocalDate.toString, so the stored value
        // must keep that form. A second claim on the same day returns before touching the balance
        // or the map.
        if (last != null && today.toString().equals(last.lastClaimDay)) {
            return new ClaimResult(Status.ALREADY_CLAIMED, null, 0, 0, last.streak, secondsUntilReset);
        }

        EconomyService economy = MiguelEconomy.getEconomyService();
        EconomyConfig config = economy.getConfig();
        // A claim on the day after the last one continues the streak; any gap starts over at 1.
        int streak = last != null && today.minusDays(1).toString().equals(last.lastClaimDay)
                ? last.streak + 1 : 1;
        // The first day of a streak pays no bonus, and the bonus stops growing at the max days.
        long bonus = 0;
        if (config.isDailyStreakEnabled()) {
            // Example with streak_bonus 10 and streak_max_days 7: streak 1 gives 0, streak 3 gives
            // 20, and streak 12 is capped at 7 and gives 60. Math.max keeps the bonus at 0 when
            // streak_max_days is 0 or below.
            int bonusDays = Math.min(streak, config.getDailyStreakMaxDays()) - 1;
            bonus = config.getDailyStreakBonus() * Math.max(bonusDays, 0);
        }
        // With the defaults (reward 100), a third straight day pays 100 + 20 = 120.
        long total = config.getDailyReward() + bonus;

        // A failed deposit returns FAILED with the economy's message and leaves the claim map
        // unchanged, so the player can try again the same day.
        EconomyService.EconomyResult result = economy.deposit(playerId, playerName, total);
        if (!result.isSuccess()) {
            return new ClaimResult(Status.FAILED, result.getMessage(), 0, 0, streak, secondsUntilReset);
        }
        // The balance is read after the deposit, so the logged figure already includes the reward.
        economy.logTransaction(new TransactionRecord(
                null, Instant.now(), TransactionType.DAILY_REWARD,
                playerId, playerName,
                null, null,
                total,
                economy.getBalance(playerId),
                null, null, 0,
                null,
                Map.of("streak", Integer.toString(streak))));

        // Recorded only after a successful deposit. It replaces any earlier record, since the last
        // day and streak are all the next claim needs.
        claims.put(playerId.toString(), new Claim(today.toString(), streak));
        return new ClaimResult(Status.SUCCESS, null, total, bonus, streak, secondsUntilReset);
    }

    /**
     * Needs dataFile, which initialize sets. Errors are printed instead of thrown, and the
     * in-memory claims stay intact for the next attempt.
     */
    public void save() {
        try {
            Files.createDirectories(dataFile.getParent());
            AtomicFiles.writeString(dataFile, GSON.toJson(claims));
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save daily rewards: " + e.getMessage());
        }
    }

    /** The last claim of one player; lastClaimDay is an ISO date in UTC. */
    private record Claim(String lastClaimDay, int streak) {}

    public enum Status {
        SUCCESS,
        ALREADY_CLAIMED,
        FAILED
    }

    /**
     * total and bonus are 0 unless status is SUCCESS, and message is set only for FAILED. streak
     * is the stored streak for ALREADY_CLAIMED and the streak that would have been recorded for
     * FAILED.
     */
    public record ClaimResult(Status status, String message, long total, long bonus, int streak,
                              long secondsUntilReset) {

        public boolean isSuccess() {
            return status == Status.SUCCESS;
        }
    }
}
