/*
 * Answers a player's use of a spawned NPC and then the option they pick. handleInteract maps the
 * clicked entity to its spawn record and definition, and sends a menu with one label per ability.
 * handleMenuSelect later gets the spawn id and a position in that list back from the client, and
 * runs the ability found there. Inline shops are remembered per player in a static map, so later
 * shop trades can find their items through getOpenInlineShop and findInlineEntry.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopNetworkBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of using an NPC: the click sends the ability menu, and a menu choice runs that
 * ability for the player.
 */
public class NpcInteractionHandler {

    // The inline NPC shop (name and items) each player opened last; trades in the "npc_shop"
    // category are looked up here and answered with it.
    private static final Map<UUID, NpcAbility.ShopAbility> openInlineShops = new HashMap<>();

    /** Returns false for entities that are not tracked NPCs, leaving them to vanilla. */
    public static boolean handleInteract(class_3222 player, class_1297 entity) {
        // Entities without a spawn record return false here, so the interaction is not consumed.
        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker().findByEntity(entity.method_5667());
        if (record == null) return false;
        NpcDefinition def = MiguelEconomy.getNpcService().getDefinition(record.getNpcId());
        // The entity is tracked but its definition is gone. The click is still consumed, and the
        // player only gets a chat message.
        if (def == null) {
            player.method_43502(class_2561.method_43470("This NPC is not available right now."), false);
            return true;
        }
        // Labels are added in ability order, so menu option i is ability i. handleMenuSelect
        // depends on that.
        List<String> options = new ArrayList<>();
        for (NpcAbility ability : def.getAbilities()) {
            options.add(label(ability));
        }
        // The spawn id, not the entity id, goes to the client and comes back with the choice.
        NpcNetworkBridge.openNpcMenu(player, new NpcPackets.NpcMenuSnapshotPayload(record.getSpawnId(), def.getName(), options));
        return true;
    }

    public static void handleMenuSelect(class_3222 player, String spawnId, int index) {
        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker().getSpawn(spawnId);
        NpcDefinition def = record == null ? null : MiguelEconomy.getNpcService().getDefinition(record.getNpcId());
        // The spawn id and index both come from the client. A stale spawn, a removed definition or
        // an index outside 0 to size-1 ends the call silently.
        if (def == null || index < 0 || index >= def.getAbilities().size()) return;
        NpcAbility ability = def.getAbilities().get(index);

        if (ability instanceof NpcAbility.ShopAbility shop) {
            openShop(player, shop);
        } else if (ability instanceof NpcAbility.DialogueAbility dialogue) {
            List<String> lines = new ArrayList<>();
            // Each line is prefixed with the NPC's name, so a name "Guard" and a line "Halt" are
            // sent as "Guard: Halt".
            for (String line : dialogue.lines()) lines.add(def.getName() + ": " + line);
            NpcServerTick.startDialogue(player, lines, dialogue.delayTicks());
        } else if (ability instanceof NpcAbility.CommandsAbility commands) {
            MinecraftServer server = player.method_5682();
            for (String command : commands.commands()) {
                // Each command runs through the server's own command source rather than the
                // player's, one after another in list order.
                server.method_3734().method_44252(server.method_3739(), command);
            }
        } else if (ability instanceof NpcAbility.BankerAbility) {
            NpcNetworkBridge.openBanker(player, NpcBankerHandler.createSnapshot(player));
        } else if (ability instanceof NpcAbility.MarketAbility) {
            MarketNetworkBridge.openMarket(player, MiguelEconomy.getMarketActionHandler().createSnapshot(player));
        } else if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
            player.method_43502(class_2561.method_43470("Orders are disabled."), false);
        } else {
            OrderNetworkBridge.openOrders(player, MiguelEconomy.getOrderActionHandler().createSnapshot(player));
        }
    }

    private static void openShop(class_3222 player, NpcAbility.ShopAbility shop) {
        if (shop.isInline()) {
            // The shop is stored before the snapshot is sent, so a trade that arrives right after
            // finds it. Opening another inline shop replaces the entry, and opening a category
            // shop leaves the old one in place.
            openInlineShops.put(player.method_5667(), shop);
            ShopNetworkBridge.openShop(player, MiguelEconomy.getShopActionHandler()
                    .createInlineSnapshot(player, shop.shopName(), shop.items()));
            return;
        }
        ShopCategory category = MiguelEconomy.getShopService().getCategory(shop.category());
        if (category == null) {
            player.method_43502(class_2561.method_43470("Shop category '" + shop.category() + "' was not found."), false);
            return;
        }
        ShopNetworkBridge.openShop(player, MiguelEconomy.getShopActionHandler().createSnapshotForCategory(player, category));
    }

    /** The inline shop this player opened last, or null. */
    public static NpcAbility.ShopAbility getOpenInlineShop(UUID playerId) {
        return openInlineShops.get(playerId);
    }

    /** The entry of the inline shop this player opened last, or null. */
    public static ShopEntry findInlineEntry(UUID playerId, String itemId) {
        // Matches by item id and returns the first entry found, so if one inline shop lists the
        // same item twice, only the first is used.
        NpcAbility.ShopAbility shop = openInlineShops.get(playerId);
        if (shop == null) return null;
        for (ShopEntry entry : shop.items()) {
            if (entry.getItemId().equals(itemId)) return entry;
        }
        return null;
    }

    public static boolean isTrackedNpcEntity(class_1297 entity) {
        return MiguelEconomy.getNpcSpawnTracker().findByEntity(entity.method_5667()) != null;
    }

    private static String label(NpcAbility ability) {
        if (ability instanceof NpcAbility.ShopAbility shop) {
            if (shop.isInline()) return shop.shopName();
            ShopCategory category = MiguelEconomy.getShopService().getCategory(shop.category());
            // A category that no longer exists is labelled with its raw id, and openShop reports
            // it as not found when it is picked.
            return category == null ? shop.category() : category.getName();
        }
        if (ability instanceof NpcAbility.DialogueAbility) return "Talk";
        if (ability instanceof NpcAbility.CommandsAbility) return "Services";
        if (ability instanceof NpcAbility.BankerAbility) return "Banker";
        if (ability instanceof NpcAbility.MarketAbility) return "Market";
        return "Orders";
    }
}
