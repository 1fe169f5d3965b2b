/*
 * Bills claimed chunks on an interval measured by its own clock. The clock is seeded from wall
 * time when the server starts and then advances 50 ms per server tick. Chunk counts come from
 * every registered provider, merged per owner. On each tick, once the interval since the last
 * charge has passed, charge withdraws cost_per_chunk times chunks from each owner, logs paid
 * charges, and notifies online owners. The last-charge time is read by initialize and written only
 * by save.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Claim upkeep: every [claims] interval_minutes each owner pays [claims] cost_per_chunk for every
 * chunk the registered claim providers report. The time of the last charge is kept in
 * data/claims.json.
 */
public class ClaimService {

    /**
     * One server tick at 20 ticks per second; a tick that takes longer still adds only this, so
     * slow servers stretch the interval.
     */
    private static final long TICK_MILLIS = 50L;

    private final List<ClaimProvider> providers = new ArrayList<>();
    private Path dataFile;
    /**
     * Wall-clock milliseconds of the last charge; 0 means no charge has ever been recorded.
     */
    private long lastChargeMillis;
    // The upkeep clock: wall time when the server started, then 50 ms per server tick, so the
    // interval is measured in game time. Zero until the server has started.
    private long clockMillis;

    /**
     * dataFile is set before reading, so save still has a target even when the read fails.
     */
    public void initialize(Path configDir) throws IOException {
        dataFile = configDir.resolve("data").resolve("claims.json");
        if (Files.exists(dataFile)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
                // A missing "lastCharge" key or a non-object root throws a RuntimeException, which
                // is rethrown as IOException for the caller to log.
                lastChargeMillis = root.get("lastCharge").getAsLong();
            } catch (RuntimeException e) {
                throw new IOException("Invalid JSON in " + dataFile.getFileName() + ": " + e.getMessage());
            }
        }
    }

    public void registerProvider(ClaimProvider provider) {
        providers.add(provider);
    }

    public List<ClaimProvider> getProviders() {
        return providers;
    }

    public void onServerStarted(MinecraftServer server) {
        // Because both the clock and the stored last charge are wall times, time the server was
        // down counts toward the interval. Example: a 60-minute interval whose last charge was 70
        // minutes before start is due on the first tick.
        clockMillis = System.currentTimeMillis();
        // A first start begins a fresh interval.
        if (lastChargeMillis == 0) {
            lastChargeMillis = clockMillis;
        }
    }

    public void onReload(MinecraftServer server, boolean claimWasEnabled) {
        // Switching upkeep on starts a fresh interval, so the time it was off is not billed.
        if (!claimWasEnabled && getConfig().isClaimEnabled()) {
            // Before the server starts clockMillis is 0, which resets this to 0, and
            // onServerStarted then starts a fresh interval.
            lastChargeMillis = clockMillis;
        }
    }

    public void onServerTick(MinecraftServer server) {
        // Nothing runs until onServerStarted has seeded the clock.
        if (clockMillis == 0) {
            return;
        }
        clockMillis += TICK_MILLIS;
        if (getConfig().isClaimEnabled() && millisUntilNextCharge() == 0) {
            // charge moves lastChargeMillis up to the clock, so the remaining time is positive
            // again and the next tick does not charge again.
            charge(server);
        }
    }

    public long secondsUntilNextCharge() {
        // Rounds up: 1 ms gives 1 s, 60,001 ms gives 61 s, 0 gives 0.
        return (millisUntilNextCharge() + 999L) / 1000L;
    }

    private long millisUntilNextCharge() {
        long intervalMillis = getConfig().getClaimIntervalMinutes() * 60_000L;
        // Example: a 30-minute interval is 1,800,000 ms; last charge 1,000,000 and clock 2,500,000
        // leave 300,000 ms. An overdue charge clamps to 0.
        return Math.max(0L, lastChargeMillis + intervalMillis - clockMillis);
    }

    /** Chunks claimed per owner, summed over every provider. */
    public Map<UUID, Integer> countClaims(MinecraftServer server) {
        // Keeps first-seen order across providers; an owner reported by two providers with 3 and 2
        // chunks ends up with 5.
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        for (ClaimProvider provider : providers) {
            provider.countClaims(server).forEach((owner, chunks) -> counts.merge(owner, chunks, Integer::sum));
        }
        return counts;
    }

    /**
     * Charges every owner now and starts the next interval. An owner who cannot pay is told when
     * online and keeps their balance.
     */
    public ChargeSummary charge(MinecraftServer server) {
        // Set before any withdrawal, so the interval restarts even when every owner fails to pay;
        // it is persisted only by save.
        lastChargeMillis = clockMillis;
        EconomyService economy = MiguelEconomy.getEconomyService();
        long costPerChunk = getConfig().getClaimCostPerChunk();
        int paid = 0;
        int unpaid = 0;
        long total = 0;
        for (Map.Entry<UUID, Integer> entry : countClaims(server).entrySet()) {
            UUID ownerId = entry.getKey();
            int chunks = entry.getValue();
            long cost = costPerChunk * chunks;
            String ownerName = ownerName(server, ownerId);
            class_3222 online = server.method_3760().method_14602(ownerId);
            String chunkText = " for " + chunks + " claimed chunk" + (chunks == 1 ? "" : "s");
            // A failed withdrawal leaves the balance as the economy service left it, writes no
            // transaction record, and notifies only an online owner.
            EconomyService.EconomyResult result = economy.withdraw(ownerId, ownerName, cost);
            if (!result.isSuccess()) {
                unpaid++;
                if (online != null) {
                    online.method_64398(class_2561.method_43470("You could not pay the claim upkeep of ")
                            .method_10852(MoneyText.of(economy, cost))
                            .method_10852(class_2561.method_43470(chunkText + ": " + result.getMessage()))
                            .method_27692(class_124.field_1061));
                }
                continue;
            }
            // The amount is the negative cost, and the balance is read after the withdrawal, so it
            // is the owner's new balance.
            economy.logTransaction(new TransactionRecord(
                    null, Instant.now(), TransactionType.CLAIM_UPKEEP,
                    ownerId, ownerName,
                    null, null,
                    -cost,
                    economy.getBalance(ownerId),
                    null, null, 0,
                    null,
                    Map.of("chunks", Integer.toString(chunks))));
            paid++;
            // The total counts only successful withdrawals.
            total += cost;
            if (online != null) {
                online.method_64398(class_2561.method_43470("Paid claim upkeep of ")
                        .method_10852(MoneyText.of(economy, cost))
                        .method_10852(class_2561.method_43470(chunkText + ".")));
            }
        }
        return new ChargeSummary(paid, unpaid, total);
    }

    public void save() {
        try {
            Files.createDirectories(dataFile.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("lastCharge", lastChargeMillis);
            // AtomicFiles does the write; any IOException is logged and not rethrown.
            AtomicFiles.writeString(dataFile, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save claim upkeep: " + e.getMessage());
        }
    }

    /** The owner's cached name, or the UUID text when the server has never seen them. */
    static String ownerName(MinecraftServer server, UUID ownerId) {
        // Package-private so ClaimCommands names owners the same way.
        String name = ServerCompat.cachedPlayerName(server, ownerId);
        return name != null ? name : ownerId.toString();
    }

    private static EconomyConfig getConfig() {
        // Read on every call, so a reloaded config applies from the next tick.
        return MiguelEconomy.getEconomyService().getConfig();
    }

    /**
     * paid and unpaid count owners; total is the sum withdrawn from those who paid.
     */
    public record ChargeSummary(int paid, int unpaid, long total) {}
}
