package com.elrezo.economy.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Builds item stacks from stored data-component JSON ({"minecraft:custom_data": {...},
 * "minecraft:custom_name": "..."}). The server is where the registries come from; the
 * components read here need none.
 */
public final class ItemDataCompat {

    private ItemDataCompat() {}

    /** A stack of one; an unknown item or component throws an IllegalArgumentException. */
    public static class_1799 stackWithData(String itemId, String componentsJson, MinecraftServer server) {
        class_2960 id = RegistryCompat.parse(itemId);
        if (!RegistryCompat.hasItem(id)) {
            throw new IllegalArgumentException("unknown item " + itemId);
        }
        class_1799 stack = new class_1799(RegistryCompat.itemById(id));
        if (componentsJson == null || componentsJson.isBlank()) {
            return stack;
        }
        JsonObject components = JsonParser.parseString(componentsJson).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : components.entrySet()) {
            switch (RegistryCompat.parse(entry.getKey()).toString()) {
                case "minecraft:custom_data" ->
                    stack.method_57379(class_9334.field_49628, class_9279.method_57456(toNbt(entry.getValue().getAsJsonObject())));
                case "minecraft:custom_name" ->
                    stack.method_57379(class_9334.field_49631, class_2561.method_43470(entry.getValue().getAsString()));
                default -> throw new IllegalArgumentException("unsupported component " + entry.getKey());
            }
        }
        return stack;
    }

    /**
     * The reverse of {@link #stackWithData}: the stack's data components as compact JSON, or null
     * when it carries none.
     */
    public static String componentsJson(class_1799 stack, MinecraftServer server) {
        JsonObject components = new JsonObject();
        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData != null) {
            components.add("minecraft:custom_data", toJson(customData.method_57461()));
        }
        class_2561 customName = stack.method_57824(class_9334.field_49631);
        if (customName != null) {
            components.addProperty("minecraft:custom_name", customName.getString());
        }
        return components.size() == 0 ? null : components.toString();
    }

    private static JsonObject toJson(class_2487 nbt) {
        JsonObject json = new JsonObject();
        for (String key : nbt.method_10541()) {
            switch (nbt.method_10540(key)) {
                case 8 -> json.addProperty(key, nbt.method_10558(key));
                case 1 -> json.addProperty(key, nbt.method_10577(key));
                case 6 -> json.addProperty(key, nbt.method_10574(key));
                case 10 -> json.add(key, toJson(nbt.method_10562(key)));
                default -> json.addProperty(key, nbt.method_10537(key));
            }
        }
        return json;
    }

    /** Numbers written without a fraction or exponent become longs, others doubles; arrays and nulls are not supported. */
    private static class_2487 toNbt(JsonObject json) {
        class_2487 nbt = new class_2487();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                nbt.method_10566(key, toNbt(value.getAsJsonObject()));
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                nbt.method_10556(key, value.getAsBoolean());
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                JsonPrimitive number = value.getAsJsonPrimitive();
                if (number.getAsString().matches("-?\\d+")) {
                    nbt.method_10544(key, number.getAsLong());
                } else {
                    nbt.method_10549(key, number.getAsDouble());
                }
            } else if (value.isJsonPrimitive()) {
                nbt.method_10582(key, value.getAsString());
            } else {
                throw new IllegalArgumentException("unsupported custom data value for " + key);
            }
        }
        return nbt;
    }
}
