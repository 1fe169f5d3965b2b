package com.elrezo.economy.order;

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

import net.minecraft.server.MinecraftServer;

/**
 * Holds buy orders and keeps them in data/orders.json. The money for the unfilled part of an open
 * order is held in escrow (already withdrawn from the owner); delivered items wait in the order
 * until the owner claims them. An order is dropped once it is filled or cancelled and nothing is
 * left to claim.
 */
public class OrderService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Insertion order is kept, so getOrders and the saved file list orders oldest first, and load
     * keeps the order found in the file.
     */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private Path ordersFile;
    private boolean dirty;

    public void initialize(Path configDir) throws IOException {
        ordersFile = configDir.resolve("data").resolve("orders.json");
        load();
    }

    /** Replaces the in-memory orders with the file; callers save pending changes first. */
    public void reload(MinecraftServer server) throws IOException {
        load();
    }

    /** Orders hold plain item ids, so the server is not needed to write them. */
    public void saveIfDirty(MinecraftServer server) throws IOException {
        if (!dirty) {
            return;
        }
        // This does nothing when the data folder already exists, so it can run before every write.
        Files.createDirectories(ordersFile.getParent());
        AtomicFiles.writeString(ordersFile, GSON.toJson(new Stored(new ArrayList<>(orders.values()))));
        dirty = false;
    }

    public void saveQuietly(MinecraftServer server) {
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save orders: " + e.getMessage());
        }
    }

    /**
     * Returns a copy, so callers can iterate while orders are created or dropped.
     */
    public List<Order> getOrders() {
        return new ArrayList<>(orders.values());
    }

    public Order find(String id) {
        return orders.get(id);
    }

    public Order create(UUID ownerId, String ownerName, String itemId, int quantity, long pricePerItem) {
        String id;
        // An id is the first 8 characters of a random UUID, for example "3f2a9c1b". If it collides
        // with an id already held, another is drawn.
        do {
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (orders.containsKey(id));
        Order order = new Order(id, ownerId, ownerName, itemId, quantity, pricePerItem);
        orders.put(id, order);
        changed();
        return order;
    }

    /**
     * Delivering never drops the order here. The items become claimable and stay until the owner
     * takes them.
     */
    public void addDelivered(Order order, int amount) {
        order.delivered += amount;
        changed();
    }

    /**
     * For example, quantity 64, delivered 64 and claimed 40: claiming 24 brings claimable to 0 and
     * removes the order.
     */
    public void addClaimed(Order order, int amount) {
        order.claimed += amount;
        dropIfDone(order);
        changed();
    }

    /**
     * An order with unclaimed items stays until they are claimed. With none left, it is removed at
     * once.
     */
    public void cancel(Order order) {
        order.cancelled = true;
        dropIfDone(order);
        changed();
    }

    private void dropIfDone(Order order) {
        // Runs before changed(), so the save that follows already leaves out a removed order.
        if (!order.isOpen() && order.getClaimable() == 0) {
            orders.remove(order.id);
        }
    }

    /**
     * Orders hold escrowed money and delivered items, so every change is written at once; a
     * failed write stays dirty and is retried by the next saveIfDirty.
     */
    private void changed() {
        dirty = true;
        saveQuietly(null);
    }

    private void load() throws IOException {
        Map<String, Order> loaded = new LinkedHashMap<>();
        if (Files.exists(ordersFile)) {
            // Parsed into a new map, so a broken file leaves the orders already held.
            try {
                for (Order order : GSON.fromJson(Files.readString(ordersFile), Stored.class).orders()) {
                    loaded.put(order.id, order);
                }
            } catch (RuntimeException e) {
                // Gson errors are unchecked, and so is the failure on an empty file, for which
                // fromJson gives null. Wrapping them lets callers treat a bad file like any other
                // read failure.
                throw new IOException("Invalid JSON in " + ordersFile.getFileName() + ": " + e.getMessage());
            }
        }
        // Reached only after parsing succeeds. A missing file clears all orders.
        orders.clear();
        orders.putAll(loaded);
        dirty = false;
    }

    private record Stored(List<Order> orders) {
    }

    /**
     * Progress is kept as counts: remaining is quantity - delivered and claimable is delivered -
     * claimed. For example, quantity 64, delivered 40 and claimed 10 give remaining 24 and
     * claimable 30.
     */
    public static final class Order {
        private final String id;
        private final UUID ownerId;
        private final String ownerName;
        private final String itemId;
        private final int quantity;
        private final long pricePerItem;
        private int delivered;
        private int claimed;
        private boolean cancelled;

        private Order(String id, UUID ownerId, String ownerName, String itemId, int quantity, long pricePerItem) {
            this.id = id;
            this.ownerId = ownerId;
            this.ownerName = ownerName;
            this.itemId = itemId;
            this.quantity = quantity;
            this.pricePerItem = pricePerItem;
        }

        public String getId() {
            return id;
        }

        public UUID getOwnerId() {
            return ownerId;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public String getItemId() {
            return itemId;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getPricePerItem() {
            return pricePerItem;
        }

        public int getDelivered() {
            return delivered;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * An order that is no longer open can still hold claimable items.
         */
        public boolean isOpen() {
            return !cancelled && delivered < quantity;
        }

        /** Items still wanted; zero once the order is filled or cancelled. */
        public int getRemaining() {
            return cancelled ? 0 : quantity - delivered;
        }

        /** Delivered items the owner has not claimed yet. */
        public int getClaimable() {
            return delivered - claimed;
        }
    }
}
