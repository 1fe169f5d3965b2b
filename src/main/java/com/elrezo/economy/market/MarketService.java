package com.elrezo.economy.market;

import com.elrezo.economy.compat.ItemDataCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Map<String, Listing> listings = new LinkedHashMap<>();
    private Path marketFile;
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
        if (!dirty || marketFile == null) {
            return;
        }
        Files.createDirectories(marketFile.getParent());
        JsonArray array = new JsonArray();
        for (Listing listing : listings.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", listing.id);
            obj.addProperty("seller", listing.sellerId.toString());
            obj.addProperty("seller_name", listing.sellerName);
            obj.addProperty("item", listing.itemId);
            if (listing.itemData != null) {
                obj.addProperty("item_data", listing.itemData);
            }
            obj.addProperty("count", listing.count);
            obj.addProperty("price", listing.price);
            obj.addProperty("created", listing.createdAt);
            array.add(obj);
        }
        JsonObject root = new JsonObject();
        root.add("listings", array);
        AtomicFiles.writeString(marketFile, GSON.toJson(root));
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
        return new ArrayList<>(listings.values());
    }

    public Listing find(String id) {
        return id == null ? null : listings.get(id);
    }

    public Listing add(UUID sellerId, String sellerName, String itemId, String itemData, int count, long price) {
        String id;
        do {
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (listings.containsKey(id));
        Listing listing = new Listing(id, sellerId, sellerName, itemId, itemData, count, price, System.currentTimeMillis());
        listings.put(id, listing);
        changed();
        return listing;
    }

    public void remove(Listing listing) {
        listings.remove(listing.id);
        changed();
    }

    public void setPrice(Listing listing, long price) {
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
        listings.clear();
        dirty = false;
        if (marketFile == null || !Files.exists(marketFile)) {
            return;
        }
        JsonObject root = JsonParser.parseString(Files.readString(marketFile)).getAsJsonObject();
        if (!root.has("listings")) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray("listings")) {
            try {
                JsonObject obj = element.getAsJsonObject();
                String itemData = obj.has("item_data") ? obj.get("item_data").getAsString() : null;
                Listing listing = new Listing(
                        obj.get("id").getAsString(),
                        UUID.fromString(obj.get("seller").getAsString()),
                        obj.has("seller_name") ? obj.get("seller_name").getAsString() : "",
                        obj.get("item").getAsString(),
                        itemData,
                        obj.get("count").getAsInt(),
                        obj.get("price").getAsLong(),
                        obj.has("created") ? obj.get("created").getAsLong() : 0L);
                listings.put(listing.id, listing);
            } catch (RuntimeException e) {
                // One broken entry is skipped rather than losing every listing in the file.
                System.err.println("[MiguelEconomy] Skipping invalid market listing in " + marketFile + ": " + e.getMessage());
            }
        }
    }

    public static final class Listing {
        private final String id;
        private final UUID sellerId;
        private final String sellerName;
        private final String itemId;
        private final String itemData;
        private final int count;
        private long price;
        private final long createdAt;

        private Listing(String id, UUID sellerId, String sellerName, String itemId, String itemData,
                        int count, long price, long createdAt) {
            this.id = id;
            this.sellerId = sellerId;
            this.sellerName = sellerName;
            this.itemId = itemId;
            this.itemData = itemData;
            this.count = count;
            this.price = price;
            this.createdAt = createdAt;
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
            class_1799 stack = null;
            if (itemData != null) {
                try {
                    stack = ItemDataCompat.stackWithData(itemId, itemData, server);
                } catch (RuntimeException e) {
                    System.err.println("[MiguelEconomy] Market listing " + id + " item '" + itemId
                            + "': " + e.getMessage() + " - using the plain item instead.");
                }
            }
            if (stack == null) {
                stack = new class_1799(RegistryCompat.itemById(RegistryCompat.parse(itemId)));
            }
            stack.method_7939(count);
            return stack;
        }
    }
}
