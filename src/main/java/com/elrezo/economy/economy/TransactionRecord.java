/*
 * An immutable ledger entry and its round trip through a flat JSON object with snake_case keys.
 * toJsonObject always writes the id-free core (timestamp, type, player id, amount, balance after)
 * and uses put to drop null strings, while a zero quantity and empty metadata are also left out.
 * fromJsonObject reverses this, reading an absent key back as null, 0 or an empty map, so a record
 * written and read again compares equal field by field. metadata must be non-null when writing,
 * because its isEmpty is called directly.
 */
package com.elrezo.economy.economy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One ledger line. {@code amount} is the signed change on {@code playerId}'s balance and
 * {@code balanceAfter} that balance afterwards; the nullable fields are left out of the JSON.
 */
public record TransactionRecord(
    String transactionId,
    Instant timestamp,
    TransactionType type,
    UUID playerId,
    String playerName,
    UUID counterpartyId,
    String counterpartyName,
    long amount,
    long balanceAfter,
    String itemId,
    String itemName,
    int quantity,
    String orderId,
    Map<String, String> metadata
) {

    /** The record as one JSON object; its toString() is the compact ledger line. */
    public JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        put(json, "id", transactionId);
        // Instant.toString gives the ISO-8601 form that Instant.parse accepts on the read side.
        json.addProperty("timestamp", timestamp.toString());
        // Stored by constant name and read back with valueOf, so renaming a TransactionType
        // constant makes older lines fail to parse.
        json.addProperty("type", type.name());
        json.addProperty("player_id", playerId.toString());
        put(json, "player_name", playerName);
        put(json, "counterparty_id", counterpartyId == null ? null : counterpartyId.toString());
        put(json, "counterparty_name", counterpartyName);
        json.addProperty("amount", amount);
        json.addProperty("balance_after", balanceAfter);
        put(json, "item_id", itemId);
        put(json, "item_name", itemName);
        // A quantity of 0 is treated as no item count: it is omitted here and restored as 0 when
        // read.
        if (quantity != 0) {
            json.addProperty("quantity", quantity);
        }
        put(json, "order_id", orderId);
        if (!metadata.isEmpty()) {
            JsonObject meta = new JsonObject();
            // Every metadata value is written as a JSON string, in the map's iteration order.
            metadata.forEach(meta::addProperty);
            json.add("metadata", meta);
        }
        return json;
    }

    /** Reads a line written by {@link #toJsonObject()}; a malformed value throws a RuntimeException. */
    public static TransactionRecord fromJsonObject(JsonObject json) {
        // LinkedHashMap keeps the metadata in the order the keys appear in the JSON.
        Map<String, String> metadata = new LinkedHashMap<>();
        if (json.has("metadata")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("metadata").entrySet()) {
                // getAsString throws on an object or array value, which fails the whole record.
                metadata.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // Read once as a string so an absent counterparty can stay null instead of reaching
        // UUID.fromString.
        String counterpartyId = string(json, "counterparty_id");
        return new TransactionRecord(
            string(json, "id"),
            Instant.parse(json.get("timestamp").getAsString()),
            TransactionType.valueOf(json.get("type").getAsString()),
            UUID.fromString(json.get("player_id").getAsString()),
            string(json, "player_name"),
            counterpartyId == null ? null : UUID.fromString(counterpartyId),
            string(json, "counterparty_name"),
            json.get("amount").getAsLong(),
            json.get("balance_after").getAsLong(),
            string(json, "item_id"),
            string(json, "item_name"),
            json.has("quantity") ? json.get("quantity").getAsInt() : 0,
            string(json, "order_id"),
            metadata
        );
    }

    /**
     * Writes the property only when value is non-null, which is what keeps optional fields out of
     * the line.
     */
    private static void put(JsonObject json, String key, String value) {
        if (value != null) {
            json.addProperty(key, value);
        }
    }

    /**
     * An absent key yields null; a present one is converted with getAsString.
     */
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null ? null : value.getAsString();
    }
}
