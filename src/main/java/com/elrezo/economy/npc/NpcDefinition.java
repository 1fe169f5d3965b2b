/*
 * Holds one NPC's id, display name, entity type id, name visibility and ordered ability list, and
 * turns it back into the JSON object NpcService parses. toJson writes the top-level fields, then
 * calls abilityToJson for each ability in list order. For an inline shop, abilityToJson calls
 * entryToJson for each item, and entryToJson uses addIfSet to leave out per-item overrides that
 * are not set.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.shop.ShopEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One NPC file from config/migueleconomymax/npcs. toJson writes the same format NpcService reads,
 * so a definition saved from a dashboard draft loads back unchanged.
 */
public class NpcDefinition {

    private final String id;
    private final String name;
    private final String entityId;
    private final boolean nameVisible;
    private final List<NpcAbility> abilities;

    public NpcDefinition(String id, String name, String entityId, boolean nameVisible, List<NpcAbility> abilities) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        this.nameVisible = nameVisible;
        // List.copyOf keeps the list unmodifiable and separate from the caller's list, and throws
        // if any ability is null. It keeps the order, which matters because menu choices point at
        // abilities by position.
        this.abilities = List.copyOf(abilities);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEntityId() {
        return entityId;
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public List<NpcAbility> getAbilities() {
        return abilities;
    }

    /**
     * Filters in list order. An NPC with no command abilities gives an empty list.
     */
    public List<NpcAbility.CommandsAbility> getCommandsAbilities() {
        List<NpcAbility.CommandsAbility> result = new ArrayList<>();
        for (NpcAbility ability : abilities) {
            if (ability instanceof NpcAbility.CommandsAbility commands) result.add(commands);
        }
        return result;
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("name", name);
        // The parser reads the entity type from "entity", not "entityId".
        obj.addProperty("entity", entityId);
        obj.addProperty("nameVisible", nameVisible);
        JsonArray array = new JsonArray();
        // Written in list order, so a saved file loads back with every ability at the same
        // position.
        for (NpcAbility ability : abilities) {
            array.add(abilityToJson(ability));
        }
        obj.add("abilities", array);
        return obj;
    }

    private static JsonObject abilityToJson(NpcAbility ability) {
        JsonObject obj = new JsonObject();
        if (ability instanceof NpcAbility.ShopAbility shop) {
            obj.addProperty("type", "shop");
            // The parser wants exactly one of "category" and "items", so a category shop must not
            // write its empty item list.
            if (!shop.isInline()) {
                obj.addProperty("category", shop.category());
            } else {
                obj.addProperty("shopName", shop.shopName());
                JsonArray items = new JsonArray();
                for (ShopEntry entry : shop.items()) items.add(entryToJson(entry));
                obj.add("items", items);
            }
        } else if (ability instanceof NpcAbility.DialogueAbility dialogue) {
            obj.addProperty("type", "dialogue");
            JsonArray lines = new JsonArray();
            dialogue.lines().forEach(lines::add);
            obj.add("lines", lines);
            obj.addProperty("delayTicks", dialogue.delayTicks());
        } else if (ability instanceof NpcAbility.CommandsAbility commands) {
            obj.addProperty("type", "commands");
            JsonArray list = new JsonArray();
            commands.commands().forEach(list::add);
            obj.add("commands", list);
        } else if (ability instanceof NpcAbility.BankerAbility) {
            obj.addProperty("type", "banker");
        } else if (ability instanceof NpcAbility.MarketAbility) {
            // The sealed interface has six records and five are tested above, so only
            // OrdersAbility reaches the final branch. A new ability type needs its own branch
            // ahead of it.
            obj.addProperty("type", "market");
        } else {
            obj.addProperty("type", "orders");
        }
        return obj;
    }

    private static JsonObject entryToJson(ShopEntry entry) {
        JsonObject obj = new JsonObject();
        obj.addProperty("item", entry.getItemId());
        obj.addProperty("displayName", entry.getDisplayName());
        // Prices are whole numbers held as doubles; the parser rejects "15.0", so they are
        // written as longs.
        obj.addProperty("buyPrice", (long) entry.getBuyPrice());
        obj.addProperty("sellPrice", (long) entry.getSellPrice());
        obj.addProperty("quantity", entry.getQuantity());
        obj.addProperty("canBuy", entry.isCanBuy());
        obj.addProperty("canSell", entry.isCanSell());
        obj.addProperty("dynamic", entry.isDynamic());
        obj.addProperty("pressureChange", entry.getPressureChange());
        // Each dynamic-pricing override is written only when it is set. A null leaves the key out
        // rather than writing a JSON null.
        addIfSet(obj, "dynamic_pricing_save_every_successful_transactions", entry.getDynamicPricingSaveEverySuccessfulTransactionsOverride());
        addIfSet(obj, "dynamic_pricing_decay_half_life_minutes", entry.getDynamicPricingDecayHalfLifeMinutesOverride());
        addIfSet(obj, "dynamic_pricing_min_multiplier", entry.getDynamicPricingMinMultiplierOverride());
        addIfSet(obj, "dynamic_pricing_max_multiplier", entry.getDynamicPricingMaxMultiplierOverride());
        addIfSet(obj, "dynamic_pricing_default_pressure_change", entry.getDynamicPricingDefaultPressureChangeOverride());
        addIfSet(obj, "dynamic_pricing_history_max_samples", entry.getDynamicPricingHistoryMaxSamplesOverride());
        addIfSet(obj, "dynamic_pricing_history_min_sample_interval_minutes", entry.getDynamicPricingHistoryMinSampleIntervalMinutesOverride());
        // Item data is kept as a JSON string but the parser wants an object.
        if (entry.hasItemData()) obj.add("components", JsonParser.parseString(entry.getItemDataJson()));
        return obj;
    }

    private static void addIfSet(JsonObject obj, String key, Number value) {
        if (value != null) obj.addProperty(key, value);
    }
}
