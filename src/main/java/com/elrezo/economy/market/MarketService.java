package com.elrezo.economy.market;

import com.elrezo.economy.compat.ItemDataCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.server.MinecraftServer;

/**
 * Holds the player market listings and keeps them in data/market.json. A listing owns its items:
 * they left the seller's inventory when it was created and go back only on cancel.
 */
public class MarketService {
    /**
     * Pretty printing writes market.json indented, one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Insertion order is kept, so listings appear oldest first in saves and snapshots, and a
     * reload keeps the file's order.
     */
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    private Path marketFile;
    /**
     * True while memory holds changes that are not yet in market.json.
     */
    private boolean dirty;

    public void initialize(Path configDir) throws IOException {
        marketFile = configDir.resolve("data").resolve("market.json");
        load();
    }

    /**
     * Replaces the in-memory listings with the file. Callers save pending changes first
     * (saveIfDirty), or they are lost.
     */
    public void reload(MinecraftServer server) throws IOException {
        load();
    }

    /**
     * Item stacks are kept as item id plus component JSON, so writing needs no registry access;
     * the server parameter keeps the lifecycle signature shared with reload.
     */
    public void saveIfDirty(MinecraftServer server) throws IOException {
        if (!dirty) {
            return;
        }
        Files.createDirectories(marketFile.getParent());
        // dirty clears only after the write returns, so an exception leaves it set for the next
        // try.
        AtomicFiles.writeString(marketFile, GSON.toJson(new Stored(new ArrayList<>(listings.values()))));
        dirty = false;
    }

    public void saveQuietly(MinecraftServer server) {
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save market listings: " + e.getMessage());
        }
    }

    public List<Listing> getListings() {
        // This is a copy, so callers may add or remove listings while walking it.
        return new ArrayList<>(listings.values());
    }

    public Listing find(String id) {
        // Returns null for an unknown id.
        return listings.get(id);
    }

    public void add(UUID sellerId, String sellerName, String itemId, String itemData, int count, long price) {
        String id;
        do {
            // Ids are the first 8 hex digits of a random UUID, about 4.3 billion values. The loop
            // draws again on the rare clash with an id already held.
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (listings.containsKey(id));
        listings.put(id, new Listing(id, sellerId, sellerName, itemId, itemData, count, price));
        changed();
    }

    public void remove(Listing listing) {
        listings.remove(listing.id);
        changed();
    }

    public void setPrice(Listing listing, long price) {
        // price is the only field of a listing that can change after creation.
        listing.price = price;
        changed();
    }

    /**
     * Listings move items and money, so every change is written at once; a failed write stays
     * dirty and is retried by the next saveIfDirty.
     */
    private void changed() {
        dirty = true;
        saveQuietly(null);
    }

    private void load() throws IOException {
        Map<String, Listing> loaded = new LinkedHashMap<>();
        if (Files.exists(marketFile)) {
            // Parsed into a new map, so a broken file leaves the listings already held.
            try {
                // A file whose listings field is missing or null throws a NullPointerException
                // here. It is reported as invalid JSON, like any parse error.
                for (Listing listing : GSON.fromJson(Files.readString(marketFile), Stored.class).listings()) {
                    loaded.put(listing.id, listing);
                }
            } catch (RuntimeException e) {
                throw new IOException("Invalid JSON in " + marketFile.getFileName() + ": " + e.getMessage());
            }
        }
        // A missing file yields an empty market, not an error.
        listings.clear();
        listings.putAll(loaded);
        dirty = false;
    }

    private record Stored(List<Listing> listings) {
    }

    public static final class Listing {
        /**
         * Gson reads and writes these fields by name, so renaming one stops existing market.json
         * entries from filling it.
         */
        private final String id;
        private final UUID sellerId;
        private final String sellerName;
        private final String itemId;
        private final String itemData;
        private final int count;
        private long price;

        private Listing(String id, UUID sellerId, String sellerName, String itemId, String itemData,
                        int count, long price) {
            this.id = id;
            this.sellerId = sellerId;
            this.sellerName = sellerName;
            this.itemId = itemId;
            this.itemData = itemData;
            this.count = count;
            this.price = price;
        }

        public String getId() {
            return id;
        }

        public UUID getSellerId() {
            return sellerId;
        }

        public String getSellerName() {
            return sellerName;
        }

        public String getItemId() {
            return itemId;
        }

        public int getCount() {
            return count;
        }

        public long getPrice() {
            return price;
        }

        /**
         * A fresh stack of the listed items. Item data that no longer parses falls back to the
         * plain item, as shop entries do.
         */
        public class_1799 createStack(MinecraftServer server) {
            class_1799 stack;
            try {
                stack = ItemDataCompat.stackWithData(itemId, itemData, server);
            } catch (RuntimeException e) {
                System.err.println("[MiguelEconomy] Market listing " + id + " item '" + itemId
                        + "': " + e.getMessage() + " - using the plain item instead.");
                stack = new class_1799(RegistryCompat.itemById(RegistryCompat.parse(itemId)));
            }
            // This is applied after both paths, so the fallback stack also carries the listed
            // count.
            stack.method_7939(count);
            return stack;
        }
    }
}
