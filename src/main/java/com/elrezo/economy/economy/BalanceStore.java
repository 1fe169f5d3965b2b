package com.elrezo.economy.economy;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.elrezo.economy.util.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceStore {
    private final ConcurrentHashMap<UUID, Long> balances = new ConcurrentHashMap<>();
    private Path balancesFile;
    /** True once a load has parsed cleanly (or the file was created fresh). While false, {@link #save()}
     *  refuses to write so an attempt to fix a broken balances.json can't be undone by an unintended save. */
    private boolean loadedSuccessfully;

    private static final int CURRENT_VERSION = 1;

    public void setBalancesFile(Path balancesFile) {
        this.balancesFile = balancesFile;
    }

    /**
     * An unknown player reads as zero; use hasBalance to tell that apart from a stored zero.
     */
    public long getBalance(UUID playerId) {
        return balances.getOrDefault(playerId, 0L);
    }

    public void setBalance(UUID playerId, long amount) {
        balances.put(playerId, amount);
    }

    public void removeBalance(UUID playerId) {
        balances.remove(playerId);
    }

    public boolean hasBalance(UUID playerId) {
        return balances.containsKey(playerId);
    }

    public void load(EconomyConfig config) throws IOException {
        // With no file configured the store is memory-only; save() returns without writing.
        if (balancesFile == null) {
            balances.clear();
            loadedSuccessfully = true;
            return;
        }
        // A missing file is treated as a first run, not a failure, so saving is enabled straight
        // away.
        if (!Files.exists(balancesFile)) {
            // Nothing to preserve; start fresh and persist an empty (valid) file.
            balances.clear();
            Files.createDirectories(balancesFile.getParent());
            loadedSuccessfully = true;
            save();
            return;
        }

        // Parse streaming into a local map instead of mutating `balances` as we go, so a failure mid-file can't partially wipe the player data already in memory. The whole file is committed to `balances` only once it has been read end-to-end without error.
        Map<UUID, Long> loaded = new LinkedHashMap<>();
        // Counts entries dropped for a bad UUID, unparseable amount or non-scalar value; a
        // duplicate UUID is not counted, the later entry simply wins.
        int skipped = 0;
        try (JsonReader reader = new JsonReader(Files.newBufferedReader(balancesFile))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // A "balances" key whose value is not an object falls through to skipValue, so it
                // is ignored rather than treated as an error.
                if ("balances".equals(key) && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String uuidStr = reader.nextName();
                        JsonToken token = reader.peek();
                        // Gson's nextString accepts both numeric and quoted values, so "150" and
                        // 150 load alike; a fractional or out-of-range number fails Long.parseLong
                        // and is counted as skipped.
                        if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
                            String rawBalance = reader.nextString();

                            try {
                                // Skip (and count) an unparseable UUID / balance so one bad entry doesn't abort the whole load
                                loaded.put(UUID.fromString(uuidStr), Math.max(0, Long.parseLong(rawBalance))); // Load a negative balance as zero
                            } catch (IllegalArgumentException ignored) {
                                skipped++;
                            }
                        } else {
                            // Objects, arrays, booleans and nulls are skipped as a single value so
                            // the reader stays aligned on the next key.
                            reader.skipValue();
                            skipped++;
                        }
                    }
                    reader.endObject();
                } else {
                    // Skip other top-level keys (such as "version") instead of failing on them
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            // If a reload fails after an earlier good load, loadedSuccessfully stays true, so the
            // in-memory balances keep working and can still be saved; only a first failed load
            // blocks saving.
            throw new IOException("Could not read " + balancesFile.getFileName() + " (" + e + ")."
                    + (loadedSuccessfully
                    ? " Keeping the balances already in memory."
                    : " Balances are NOT loaded and saving is disabled so the file is not overwritten; fix or remove it, then run /eco reload or restart."), e);
        }
        if (skipped > 0) {
            System.err.println("[MiguelEconomy] Skipped " + skipped + " unreadable entr" + (skipped == 1 ? "y" : "ies") + " in " + balancesFile.getFileName() + ".");
        }

        // Clear and refill only after the whole file parsed, so readers of the concurrent map
        // briefly see an empty store but never a half-read file.
        balances.clear();
        balances.putAll(loaded);
        loadedSuccessfully = true;
    }

    public void save() throws IOException {
        if (balancesFile == null) {
            return;
        }
        if (!loadedSuccessfully) {
            // A failed load left us with no in-memory balance data; persisting now would flush that empty state to disk and destroy every balance.
            throw new IOException("Refusing to write " + balancesFile.getFileName() + ": it has never been read successfully, so writing now would replace it with an empty file. Fix or remove it and restart the server.");
        }

        Files.createDirectories(balancesFile.getParent());

        // Writing to a temp file and committing it keeps the existing balances.json whole if the
        // write throws partway.
        Path tempFile = AtomicFiles.createTemp(balancesFile);
        try (JsonWriter writer = new JsonWriter(Files.newBufferedWriter(tempFile))) {
            writer.setIndent("  ");
            writer.beginObject();
            // The version field is written but load ignores it, so older readers skip it as an
            // unknown key.
            writer.name("version").value(CURRENT_VERSION);
            writer.name("balances").beginObject();
            for (Map.Entry<UUID, Long> entry : balances.entrySet()) {
                writer.name(entry.getKey().toString()).value(entry.getValue());
            }
            writer.endObject();
            writer.endObject();
        }
        AtomicFiles.commit(tempFile, balancesFile);
    }

    public Map<UUID, Long> getBalances() {
        // A read-only live view, not a snapshot: later changes to balances show through it.
        return Collections.unmodifiableMap(balances);
    }

}
