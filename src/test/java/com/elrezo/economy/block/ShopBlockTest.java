/*
 * Runs the mod in a Host on a temporary game directory and drives it with host commands. It then
 * checks balances, transaction records and block-entity state. The tests cover four areas:
 * redeeming money items and where overflow lands, a tier 1 block selling inserted items for its
 * owner, a tier 2 block buying until its owner runs out of money and keeping its data through NBT,
 * and a refused selection from out of range. Each test starts its own host, and the AfterEach
 * method stops it.
 */
package com.elrezo.economy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.item.MoneyItem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_7225;
import net.minecraft.class_7706;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class ShopBlockTest {
    @TempDir
    Path gameDir;
    private Host host;

    /**
     * host stays null if a test fails before Host.start, which is why it is checked.
     */
    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Two items worth 500 each redeem for 1000 in one use, and Alice's newest transaction is
     * recorded as MONEY_REDEEM.
     */
    @Test
    void moneyItemsRedeemValueTimesCountAndAreInTheCreativeTab() throws IOException {
        host = Host.start(gameDir);
        long before = balance("Alice");
        expect(host.run("console: /eco moneyitem Alice 500 2"), "Gave 2x Money Item (");
        expect(host.run("use Alice"), "[Alice] Redeemed 2x Money Item for ");
        assertEquals(before + 1000, balance("Alice"));
        assertTrue(host.player("Alice").method_6047().method_7960());
        assertEquals(TransactionType.MONEY_REDEEM, MiguelEconomy.getEconomyService().getTransactionStore()
                .getRecent(uuid("Alice"), 1).get(0).type());

        // With a nearly full inventory what does not fit is dropped at the player; with a full one, all.
        host.run("give Alice minecraft:dirt 2240");
        // The three commands give 60 + 10 + 1 = 71 items worth 5 each. The pattern below expects
        // exactly two dropped item entities in the overworld: a stack of 6 and a single item, both
        // carrying the value 5.
        host.run("console: /eco moneyitem Alice 5 60");
        host.run("console: /eco moneyitem Alice 5 10");
        host.run("console: /eco moneyitem Alice 5");
        String dropped = "";
        // Names of all item entities are joined with ';' in iteration order, and the pattern
        // depends on that order.
        for (class_1297 entity : host.server().method_30002().method_27909()) {
            if (entity instanceof class_1542) dropped += entity.method_5477().getString() + ";";
        }
        assertTrue(dropped.matches("Item 6 migueleconomy:money .*migueleconomy_value:5L.*;Item 1 .*5L.*;"), dropped);

        // Fires the item-group modify event on a fresh entries list and expects three items to be
        // added, with the money item first.
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).invoker().modifyEntries(entries);
        assertEquals(3, entries.items().size());
        assertEquals(MoneyItem.INSTANCE, entries.items().get(0));
    }

    @Test
    void tier1BlockSellsInsertedItemsForItsOwner() throws IOException {
        host = Host.start(gameDir);
        // Alice places the block and so becomes its owner, as the screen's "Owner: Alice" line
        // confirms.
        host.run("place Alice migueleconomy:shop_block_tier1 1 64 0");
        host.run("useblock Alice 1 64 0");
        List<String> screen = host.run("screen " + gameDir.resolve("block.png"));
        expect(screen, "[screen] Owner: Alice");
        expect(screen, "[screen] Stone");
        expect(host.run("send Alice ShopBlockSelectItemPayload 1,64,0 blocks minecraft:stone sell"),
                "[Alice] Tier 1 Shop Block configured to sell Stone.");
        // Using someone else's block and configuring it are both refused with the same owner
        // message.
        expect(host.run("useblock Bob 1 64 0"), "[Bob] This Shop Block belongs to Alice.");
        expect(host.run("send Bob ShopBlockSelectItemPayload 1,64,0 blocks minecraft:oak_log sell"),
                "[Bob] This Shop Block belongs to Alice.");
        // An operator may open another player's block and is sent its config snapshot instead.
        host.run("op Carol");
        expect(host.run("useblock Carol 1 64 0"), "[Carol] <- ShopBlockConfigSnapshotPayload[");

        long sellPrice = MiguelEconomy.getShopPriceService().getPrices("blocks",
                MiguelEconomy.getShopService().findEntry("blocks", "minecraft:stone")).sellPrice();
        long before = balance("Alice");
        // 128 stone and 60 ticks pay Alice twice sellPrice, so the test treats sellPrice as the
        // payment for 64 items. The sale is logged as SHOP_SELL.
        host.run("insert 1 64 0 minecraft:stone 128");
        host.run("tick 60");
        assertEquals(before + 2 * sellPrice, balance("Alice"));
        Tier1ShopBlockEntity blockEntity = (Tier1ShopBlockEntity) host.server().method_30002().method_8321(new class_2338(1, 64, 0));
        assertTrue(blockEntity.method_5442());
        assertEquals(TransactionType.SHOP_SELL, MiguelEconomy.getEconomyService().getTransactionStore()
                .getRecent(uuid("Alice"), 1).get(0).type());
    }

    @Test
    void tier2BlockBuysUntilTheOwnerCannotPayAndKeepsItsState() {
        host = Host.start(gameDir);
        host.run("place Alice migueleconomy:shop_block_tier2 0 64 2");
        expect(host.run("send Alice ShopBlockSelectItemPayload 0,64,2 blocks minecraft:stone buy"),
                "[Alice] Tier 2 Shop Block configured to buy Stone.");
        long buyPrice = MiguelEconomy.getShopPriceService().getPrices("blocks",
                MiguelEconomy.getShopService().findEntry("blocks", "minecraft:stone")).buyPrice();
        EconomyService economy = MiguelEconomy.getEconomyService();
        // Alice's balance is set to exactly three times buyPrice.
        economy.set(new UUID(0L, 0L), "Console", uuid("Alice"), "Alice", 3 * buyPrice);

        // In 100 ticks the block buys until the money runs out. That leaves 3 * 64 stone and a
        // balance of 0, so each buyPrice pays for 64 items.
        host.run("tick 100");
        assertEquals(0, balance("Alice"));
        Tier2ShopBlockEntity blockEntity = (Tier2ShopBlockEntity) host.server().method_30002().method_8321(new class_2338(0, 64, 2));
        assertEquals(3 * 64, stoneIn(blockEntity));

        // Saved data read into a new block entity keeps owner, item, mode and inventory.
        class_7225.class_7874 registries = host.server().method_30611();
        // Round trip: the entity's NBT is written, read into a new entity at the same position and
        // state, and each saved field is compared.
        class_2487 nbt = blockEntity.method_38244(registries);
        Tier2ShopBlockEntity loaded = new Tier2ShopBlockEntity(blockEntity.method_11016(), blockEntity.method_11010());
        loaded.method_58690(nbt, registries);
        assertEquals(uuid("Alice"), loaded.getOwnerUuid());
        assertEquals("Alice", loaded.getOwnerName());
        assertEquals("minecraft:stone", loaded.getConfiguredItemId());
        assertEquals(ShopBlockMode.BUY, loaded.getMode());
        assertEquals(3 * 64, stoneIn(loaded));
    }

    @Test
    void selectionFromTooFarAwayIsRefused() {
        host = Host.start(gameDir);
        // The block is placed at x 40. The selection payload is refused as too far, and the block
        // keeps its defaults: an empty item id and SELL mode.
        host.run("place Alice migueleconomy:shop_block_tier2 40 64 0");
        expect(host.run("send Alice ShopBlockSelectItemPayload 40,64,0 blocks minecraft:stone buy"),
                "[Alice] That shop block is too far away.");
        Tier2ShopBlockEntity blockEntity = (Tier2ShopBlockEntity) host.server().method_30002().method_8321(new class_2338(40, 64, 0));
        assertEquals("", blockEntity.getConfiguredItemId());
        assertEquals(ShopBlockMode.SELL, blockEntity.getMode());
    }

    private long balance(String name) {
        return MiguelEconomy.getEconomyService().getBalance(uuid(name));
    }

    private UUID uuid(String name) {
        return host.player(name).method_5667();
    }

    /**
     * Counts the items in every slot whatever their kind. This matches stone only because the tier
     * 2 test fills the block with nothing else.
     */
    private static int stoneIn(ShopBlockEntity blockEntity) {
        int count = 0;
        for (int i = 0; i < blockEntity.method_5439(); i++) {
            class_1799 stack = blockEntity.method_5438(i);
            count += stack.method_7947();
        }
        return count;
    }

    /**
     * Passes when any line contains the text. On failure it prints every line.
     */
    private static void expect(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), "expected '" + text + "' in " + out);
    }
}
