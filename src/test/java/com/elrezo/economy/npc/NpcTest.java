/*
 * Tests the configurable NPC. A trader with seven abilities is written to npcs/trader.json before
 * the Host starts. Tests then spawn it by command and check listing, moving, removing, purging
 * untracked entities, each menu ability, the banker, reloading changed definitions, restart, and
 * that NpcDefinition.toJson reads back through the parser. Each test gets its own @TempDir and
 * starts its own host. Helpers find the live entity by its display name and cut the spawn id out
 * of the spawn reply. The ability order in NPC_JSON fixes the option indexes that
 * NpcMenuSelectPayload lines send.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.item.MoneyItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpcTest {

    // One NPC with every ability: 0 category shop, 1 inline shop, 2 dialogue, 3 banker, 4 market,
    // 5 orders, 6 commands (last, where a dashboard write puts them).
    private static final String NPC_JSON = """
            {"id": "trader", "name": "Trader Tom", "entity": "minecraft:wandering_trader", "nameVisible": false,
             "abilities": [
              {"type": "shop", "category": "blocks"},
              {"type": "shop", "shopName": "Gems", "items": [{"item": "minecraft:emerald", "displayName": "Emerald",
                "buyPrice": 100, "sellPrice": 40, "quantity": 1, "canBuy": true, "canSell": true,
                "dynamic": true, "pressureChange": 0.0}]},
              {"type": "dialogue", "lines": ["Hello!", "Come again."], "delayTicks": 20},
              {"type": "banker"}, {"type": "market"}, {"type": "orders"},
              {"type": "commands", "commands": ["eco give Alice 5"]}
             ]}
            """;

    private static Host start(Path dir) throws Exception {
        Path npcs = dir.resolve("config/migueleconomymax/npcs");
        Files.createDirectories(npcs);
        // The file is written only when absent, so a restart over the same directory keeps any
        // edits made by a test.
        if (!Files.exists(npcs.resolve("trader.json"))) Files.writeString(npcs.resolve("trader.json"), NPC_JSON);
        return Host.start(dir);
    }

    private static String spawn(Host host) {
        String line = host.run("console: /eco npc spawn trader").get(0);
        assertTrue(line.startsWith("[console] Spawned NPC 'trader' (spawn id "), line);
        // The reply ends "(spawn id X).": the +9 skips "spawn id " and the −2 drops ")". For
        // "…(spawn id abc)." this returns "abc".
        return line.substring(line.indexOf("spawn id ") + 9, line.length() - 2);
    }

    // The live NPC entity, found by its name.
    private static class_1297 npc(Host host, String name) {
        // Returns the first entity in that world whose name text matches exactly, or null when
        // none does.
        for (class_1297 e : host.server().method_30002().method_27909()) {
            if (e.method_5477().getString().equals(name)) return e;
        }
        return null;
    }

    private static class_1297 npc(Host host) {
        return npc(host, "Trader Tom");
    }

    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void spawnListMoveAndRemove(@TempDir Path dir) throws Exception {
        Host host = start(dir);
        String id = spawn(host);
        class_1297 npc = npc(host);
        assertTrue(((class_1308) npc).method_5987(), "the NPC does not wander");
        // A console spawn places the NPC at 0.0, 0.0, 0.0 in the overworld.
        assertEquals(List.of("[console] 1 NPC(s) spawned:", "[console]  - " + id
                + " (trader) in minecraft:overworld at 0.0, 0.0, 0.0"), host.run("console: /eco npc list"));

        host.run("op Alice");
        // Alice is moved first, because npc move uses the mover's position.
        host.player("Alice").method_5808(10.5, 64.0, -3.5, 90.0F, 0.0F);
        assertEquals(List.of("[Alice] Moved NPC spawn '" + id + "' to your position."), host.run("Alice: /eco npc move " + id));
        // A move replaces the entity: the old one is removed, and the new one stands at Alice's x
        // of 10.5.
        assertTrue(npc.method_31481(), "the old entity is gone");
        class_1297 moved = npc(host);
        assertEquals(10.5, moved.method_23317());
        assertTrue(has(host.run("console: /eco npc list"), "at 10.5, 64.0, -3.5"));

        assertEquals(List.of("[console] Removed NPC spawn '" + id + "'."), host.run("console: /eco npc remove " + id));
        assertTrue(moved.method_31481());
        // Removing the same id a second time is an error.
        assertEquals(List.of("[console] ERROR No NPC spawn with id '" + id + "'."), host.run("console: /eco npc remove " + id));

        String near = spawn(host);
        // "nearest" removes the closest spawn; afterwards the list is empty and a second "nearest"
        // finds nothing.
        assertEquals(List.of("[console] Removed NPC spawn '" + near + "'."), host.run("console: /eco npc remove nearest"));
        assertEquals(List.of("[console] No NPCs are spawned."), host.run("console: /eco npc list"));
        assertEquals(List.of("[console] ERROR No NPCs found in this dimension."), host.run("console: /eco npc remove nearest"));
    }

    @Test
    void purgeRemovesOnlyUntrackedNpcs(@TempDir Path dir) throws Exception {
        Host host = start(dir);
        String id = spawn(host);
        // A leftover NPC entity with no spawn record, as after npc_spawns.json was edited by hand.
        class_3218 world = host.server().method_30002();
        // A villager is given the migueleconomy_npc string and added to the world without a spawn
        // record.
        class_1297 stray = RegistryCompat.entityType(RegistryCompat.parse("minecraft:villager")).method_5883(world, class_3730.field_16462);
        stray.method_5780("migueleconomy_npc");
        world.method_8649(stray);

        // The default radius is 16 blocks; only the stray is removed, and the tracked trader
        // stays.
        assertEquals(List.of("[console] Removed 1 untracked NPC entity within 16 blocks in this dimension."),
                host.run("console: /eco npc purge"));
        assertTrue(stray.method_31481());
        assertNotNull(npc(host), "the tracked NPC stays");
        // With a 5-block radius and the stray gone, nothing is left to purge.
        assertEquals(List.of("[console] No untracked NPC entities found within 5 blocks in this dimension."),
                host.run("console: /eco npc purge 5"));
    }

    @Test
    void usingTheNpcRunsEachAbility(@TempDir Path dir) throws Exception {
        Host host = start(dir);
        String id = spawn(host);
        String npc = npc(host).method_5667().toString();
        UUID alice = host.player("Alice").method_5667();

        // Drains Alice's join line so the next result can be compared exactly.
        host.run(""); // takes Alice's join line
        // Option labels follow the ability order: the category shop shows its category, the inline
        // shop its shopName, dialogue is Talk and commands is Services.
        assertEquals(List.of("[Alice] <- NpcMenuSnapshotPayload[spawnId=" + id + ", npcName=Trader Tom, options=[Blocks, "
                + "Gems, Talk, Banker, Market, Orders, Services]]"), host.run("use Alice " + npc));

        // Option 0 opens the blocks category, which holds the default Oak Log.
        host.run("send Alice NpcMenuSelectPayload " + id + " 0");
        assertTrue(has(host.run("screen " + dir.resolve("shop.png")), "[screen] Oak Log"));
        host.run("send Alice NpcMenuSelectPayload " + id + " 1");
        assertTrue(has(host.run("screen " + dir.resolve("shop.png")), "[screen] Emerald"));
        host.run("give Alice minecraft:emerald 2");
        long before = MiguelEconomy.getEconomyService().getBalance(alice);
        // Selling one emerald at 40 and then buying one at 100 leaves the balance at before − 60.
        assertTrue(has(host.run("send Alice ShopActionPayload sell npc_shop minecraft:emerald 40 1"), "Sold 1x Emerald for $40"));
        assertEquals(before + 40, MiguelEconomy.getEconomyService().getBalance(alice));
        assertTrue(has(host.run("send Alice ShopActionPayload buy npc_shop minecraft:emerald 100 1"), "Bought 1x Emerald for $100"));

        // The first dialogue line comes at once. The second waits delayTicks = 20: nothing after
        // 19 ticks, then it appears on the 20th.
        assertEquals(List.of("[Alice] Trader Tom: Hello!"), host.run("send Alice NpcMenuSelectPayload " + id + " 2"));
        assertEquals(List.of(), host.run("tick 19"));
        assertEquals(List.of("[Alice] Trader Tom: Come again."), host.run("tick"));

        assertEquals(List.of("[Alice] <- NpcBankerSnapshotPayload[balance=" + (before - 60) + ", currencySymbol=$, currencyName=coins]"),
                host.run("send Alice NpcMenuSelectPayload " + id + " 3"));
        assertTrue(has(host.run("send Alice NpcMenuSelectPayload " + id + " 4"), "MarketSnapshotPayload"));
        assertTrue(has(host.run("send Alice NpcMenuSelectPayload " + id + " 5"), "OrdersSnapshotPayload"));
        // The commands option runs "eco give Alice 5", moving her from before − 60 to before − 55.
        host.run("send Alice NpcMenuSelectPayload " + id + " 6");
        assertEquals(before - 55, MiguelEconomy.getEconomyService().getBalance(alice), "the command ran as the console");

        // The NPC ignores damage.
        assertEquals(List.of("[console] Trader Tom took no damage"), host.run("hurt " + npc));
    }

    // A trade in the inline shop refreshes that shop, at the fixed price it shows although "dynamic".
    @Test
    void inlineShopTradeRefreshesTheInlineShopAtItsPrice(@TempDir Path dir) throws Exception {
        Host host = start(dir);
        host.run("send Alice NpcMenuSelectPayload " + spawn(host) + " 1");
        host.run("click 90 45"); // the category picker names the shops shown
        // Two rounds: after each buy, the refreshed screen still shows only Gems, and the same
        // price of 100 is accepted again.
        for (int i = 0; i < 2; i++) {
            assertTrue(has(host.run("send Alice ShopActionPayload buy npc_shop minecraft:emerald 100 1"), "Bought 1x Emerald for $100"));
            List<String> screen = host.run("screen " + dir.resolve("shop.png"));
            assertTrue(has(screen, "Gems") && !has(screen, "Blocks"), screen::toString);
        }
    }

    @Test
    void bankerDepositsAndWithdraws(@TempDir Path dir) throws Exception {
        Host host = start(dir);
        String id = spawn(host);
        UUID alice = host.player("Alice").method_5667();
        host.run("use Alice " + npc(host).method_5667());
        host.run("send Alice NpcMenuSelectPayload " + id + " 3");
        // Gives Alice two money items worth 100 each.
        host.run("console: /eco moneyitem Alice 100 2");
        long start = MiguelEconomy.getEconomyService().getBalance(alice);

        // Deposit-all turns both items into 200 and sends an updated banker snapshot.
        List<String> deposit = host.run("send Alice NpcBankerDepositAllPayload");
        assertTrue(has(deposit, "NpcBankerResultPayload[success=true, message=Deposited 2x Money Item for $200.]"), deposit::toString);
        assertTrue(has(deposit, "NpcBankerSnapshotPayload[balance=" + (start + 200)), deposit::toString);
        // With the items gone, a second deposit is refused.
        assertTrue(has(host.run("send Alice NpcBankerDepositAllPayload"), "success=false, message=You have no money items to deposit."));

        assertTrue(has(host.run("send Alice NpcBankerWithdrawPayload 0"), "success=false, message=Enter an amount of at least 1."));
        // The balance is now start + 200, so withdrawing start + 201 is one too many.
        assertTrue(has(host.run("send Alice NpcBankerWithdrawPayload " + (start + 201)), "success=false, message=Insufficient"));
        // Withdrawing 250 leaves start + 200 − 250 = start − 50, as one note of value 250 in slot
        // 0.
        assertTrue(has(host.run("send Alice NpcBankerWithdrawPayload 250"), "success=true, message=Withdrew $250 as a Money Item."));
        assertEquals(start - 50, MiguelEconomy.getEconomyService().getBalance(alice));
        class_1799 note = host.player("Alice").method_31548().method_5438(0);
        assertEquals(250L, MoneyItem.getValue(note));
        assertEquals(1, note.method_7947());
    }

    // /eco reload gives a loaded NPC its new name at once; a new entity type takes a new entity.
    @Test
    void reloadAppliesChangedDefinitions(@TempDir Path dir) throws Exception {
        Host host = start(dir);
        String id = spawn(host);
        class_1297 npc = npc(host);
        Path file = dir.resolve("config/migueleconomymax/npcs/trader.json");
        // Only the name changes, so reload renames the same entity object in place.
        Files.writeString(file, NPC_JSON.replace("Trader Tom", "Trader Tim"));
        host.run("console: /eco reload");
        assertEquals("Trader Tim", npc.method_5477().getString());

        // Changing the entity type removes the old entity and spawns a villager under the new
        // name, keeping the same spawn id.
        Files.writeString(file, NPC_JSON.replace("Trader Tom", "Trader Tim").replace("wandering_trader", "villager"));
        host.run("console: /eco reload");
        assertTrue(npc.method_31481());
        assertEquals(RegistryCompat.entityType(RegistryCompat.parse("minecraft:villager")), npc(host, "Trader Tim").method_5864());
        assertTrue(has(host.run("use Alice \"Trader Tim\""), "NpcMenuSnapshotPayload[spawnId=" + id + ", npcName=Trader Tim"));
    }

    @Test
    void npcIsBackAfterRestart(@TempDir Path dir) throws Exception {
        Host host = start(dir);
        String id = spawn(host);
        // The "stop" line shuts this host down; trader.json is kept, so start reuses the same
        // definition.
        host.run("stop");

        Host again = start(dir);
        class_1297 npc = npc(again);
        assertNotNull(npc, "ensureAllSpawned put the NPC back");
        assertEquals("Trader Tom", npc.method_5477().getString());
        // The NPC comes back at its recorded position, x 0.0.
        assertEquals(0.0, npc.method_23317());
        assertTrue(has(again.run("use Alice " + npc.method_5667()), "NpcMenuSnapshotPayload[spawnId=" + id));
    }

    // NpcDefinition.toJson must read back through the parser: a dashboard draft written from it
    // loads back to what the NPC file says (category shop without items, whole-number prices,
    // "entity", a hidden name).
    @Test
    void toJsonReadsBackThroughTheParser(@TempDir Path dir) throws Exception {
        start(dir);
        NpcService service = MiguelEconomy.getNpcService();
        JsonArray npcs = new JsonArray();
        // Wraps the loaded definition's toJson in {"npcs": [...]}, writes it as a dashboard draft
        // and reloads. Comparing parsed JSON trees ignores key order and whitespace.
        npcs.add(service.getDefinition("trader").toJson());
        JsonObject draft = new JsonObject();
        draft.add("npcs", npcs);
        service.writeDashboardDraft(draft);
        service.reload();
        assertEquals(JsonParser.parseString(NPC_JSON), service.getDefinition("trader").toJson());
    }
}
