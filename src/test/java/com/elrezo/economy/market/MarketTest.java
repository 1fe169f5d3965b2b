/*
 * Tests the player market. It covers listing items by command or by
 * CreateMarketListingRequestPayload, buying through MarketBuyRequestPayload, repricing and
 * cancelling, and keeping listings through a restart and a broken data file. Tests drive a Host
 * with command lines and "send" lines that deliver client payloads. They then check printed lines
 * and compare balances, stone counts and listings read straight from MiguelEconomy's services.
 * listStone is the shared setup: Alice lists 16 of her 32 stone at 500.
 */
package com.elrezo.economy.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.economy.TransactionStore;
import com.elrezo.economy.economy.TransactionType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class MarketTest {
    @TempDir
    Path gameDir;
    /**
     * Each test sets this field; stop() ends it only when a test actually started one.
     */
    private Host host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void marketOpensOrRefusesByTheCommandToggle() throws IOException {
        host = Host.start(gameDir);
        // /market answers with a market snapshot, and the open-request payload on the next line
        // gets the same answer.
        expect(host.run("Alice: /market"), "[Alice] <- MarketSnapshotPayload[");
        expect(host.run("send Alice OpenMarketRequestPayload"), "[Alice] <- MarketSnapshotPayload[");
        host.stop();
        // After a restart with market = false, the command is refused and points the player to a
        // Market NPC.
        Files.writeString(gameDir.resolve("config/migueleconomymax/config.toml"), "[commands]\nmarket = false\n");
        host = Host.start(gameDir);
        expect(host.run("Alice: /market"), "The market can only be used at a Market NPC.");
    }

    @Test
    void sellListsFromTheMainHandWithItsRefusals() {
        host = Host.start(gameDir);
        host.run("give Alice minecraft:stone 32");
        // Lists 16 stone at 500 from the main hand, leaving 16 in the inventory and one listing.
        expect(host.run("Alice: /market sell 500 16"), "[Alice] Listed 16x Stone on the market for");
        assertEquals(16, stone("Alice"));
        assertEquals(1, MiguelEconomy.getMarketService().getListings().size());

        // 17 exceeds the 16 still held, so it is refused.
        expect(host.run("Alice: /market sell 500 17"), "You only have 16x Stone in your hand.");
        // A price of 1.5 is refused with an error.
        expect(host.run("Alice: /market sell 1.5"), "[Alice] ERROR");
        // Switches Alice to slot 4, which holds nothing, so the next sell has no item to list.
        host.run("hold Alice 4");
        expect(host.run("Alice: /market sell 500"), "Hold the item you want to sell in your main hand.");
        // None of the refusals took items or added a listing.
        assertEquals(16, stone("Alice"));
        assertEquals(1, MiguelEconomy.getMarketService().getListings().size());
    }

    @Test
    void buyPaysTheSellerAndGivesTheItems() throws IOException {
        host = Host.start(gameDir);
        String id = listStone();
        long alice = balance("Alice");
        long bob = balance("Bob");
        // The expected price, 500, matches the listing, so the buy succeeds. Both players are
        // told, and the buyer is sent a fresh snapshot.
        List<String> out = host.run("send Bob MarketBuyRequestPayload " + id + " 500");
        expect(out, "[Bob] <- MarketBuyResultPayload[success=true, message=Bought 16x Stone from Alice");
        expect(out, "[Alice] Bob bought your 16x Stone for");
        expect(out, "[Bob] <- MarketSnapshotPayload[");
        assertEquals(16, stone("Bob"));
        // The 500 moves from the buyer to the seller, and the listing is gone.
        assertEquals(bob - 500, balance("Bob"));
        assertEquals(alice + 500, balance("Alice"));
        assertTrue(MiguelEconomy.getMarketService().getListings().isEmpty());
        TransactionStore ledger = MiguelEconomy.getEconomyService().getTransactionStore();
        // Each player's newest ledger entry records their side of the trade.
        assertEquals(TransactionType.MARKET_BUY, ledger.getRecent(host.player("Bob").method_5667(), 1).get(0).type());
        assertEquals(TransactionType.MARKET_SELL, ledger.getRecent(host.player("Alice").method_5667(), 1).get(0).type());
    }

    @Test
    void stalePoorFullAndVanishedBuysChangeNothing() {
        host = Host.start(gameDir);
        String id = listStone();
        // Carol joins; taking 900 leaves her 100, less than the 500 price.
        host.player("Carol");
        host.run("console: /eco take Carol 900");
        long alice = balance("Alice");
        long bob = balance("Bob");
        long carol = balance("Carol");

        // A stale expected price (400 against 500) is refused before any money moves.
        expect(host.run("send Bob MarketBuyRequestPayload " + id + " 400"), "Market price changed.");
        // Carol cannot afford 500 with her 100.
        expect(host.run("send Carol MarketBuyRequestPayload " + id + " 500"), "message=Insufficient");
        // A full inventory fails after both payments, so both are undone, and so are the 4 stone
        // that topped up the offhand.
        host.run("give Bob minecraft:stone 60");
        host.run("offhand Bob");
        // 2,304 dirt is 36 stacks of 64, enough to fill the main inventory so the 16 stone cannot
        // fit.
        host.run("give Bob minecraft:dirt 2304");
        expect(host.run("send Bob MarketBuyRequestPayload " + id + " 500"), "Not enough inventory space for 16x Stone.");
        // The stack read here is back to 60, so the 4 stone that topped it up toward 64 were taken
        // back.
        assertEquals(60, host.player("Bob").method_31548().field_7544.get(0).method_7947());
        expect(host.run("send Bob MarketBuyRequestPayload nosuchid 500"), "That listing is no longer available.");
        expect(host.run("send Alice MarketBuyRequestPayload " + id + " 500"), "You cannot buy your own listing.");

        // All five refused buys together changed no balance, no item count and no listing.
        assertEquals(alice, balance("Alice"));
        assertEquals(bob, balance("Bob"));
        assertEquals(carol, balance("Carol"));
        assertEquals(0, stone("Bob") + stone("Carol"));
        assertEquals(1, MiguelEconomy.getMarketService().getListings().size());
    }

    @Test
    void listFromSlotRepriceAndCancel() {
        host = Host.start(gameDir);
        host.run("give Alice minecraft:stone 32");
        // The payload arguments are slot 0, quantity 40 and price 100; the slot holds only 32.
        expect(host.run("send Alice CreateMarketListingRequestPayload 0 40 100"), "success=false, message=You only have 32x Stone in that slot.");
        // Negative quantities are refused with the at-least-1 message.
        expect(host.run("send Alice CreateMarketListingRequestPayload 0 -5 100"), "success=false, message=Quantity must be at least 1.");
        // Listing 8 takes them from the slot, leaving 24.
        expect(host.run("send Alice CreateMarketListingRequestPayload 0 8 100"), "MarketActionResultPayload[success=true");
        assertEquals(24, stone("Alice"));
        String id = MiguelEconomy.getMarketService().getListings().get(0).getId();

        // Only the owner may reprice; Bob's attempt is refused.
        expect(host.run("send Bob MarketManageListingRequestPayload price " + id + " 1"), "You can only change your own listings.");
        host.run("send Alice MarketManageListingRequestPayload price " + id + " 250");
        assertEquals(250, MiguelEconomy.getMarketService().find(id).getPrice());

        // Cancelling returns the 8 listed stone to Alice, bringing her back to 32.
        expect(host.run("send Alice MarketManageListingRequestPayload cancel " + id + " 0"), "success=true, message=Cancelled");
        assertEquals(32, stone("Alice"));
        assertTrue(MiguelEconomy.getMarketService().getListings().isEmpty());
    }

    @Test
    void listingsSurviveARestart() {
        host = Host.start(gameDir);
        String id = listStone();
        host.stop();
        host = Host.start(gameDir);
        // After the restart, the listing is reloaded with its count and price and can still be
        // bought.
        MarketService.Listing listing = MiguelEconomy.getMarketService().find(id);
        assertEquals(16, listing.getCount());
        assertEquals(500, listing.getPrice());
        expect(host.run("send Bob MarketBuyRequestPayload " + id + " 500"), "success=true");
        assertEquals(16, stone("Bob"));
    }

    // A broken market.json is reported by name and the listings held stay; the server still starts.
    @Test
    void aBrokenFileIsReportedAndKeepsTheListings() throws IOException {
        host = Host.start(gameDir);
        listStone();
        // Truncates market.json so that it no longer parses.
        Files.writeString(gameDir.resolve("config/migueleconomymax/data/market.json"), "{\"listings\": [");
        // Reload reports the broken file by name, while the listing already in memory stays.
        expect(host.run("console: /eco reload"), "market.json");
        assertEquals(1, MiguelEconomy.getMarketService().getListings().size());
        host.stop();
        // Even with the broken file, the host starts, and a later reload reports the file again.
        host = Host.start(gameDir);
        expect(host.run("console: /eco reload"), "market.json");
    }

    private String listStone() {
        host.run("give Alice minecraft:stone 32");
        host.run("Alice: /market sell 500 16");
        return MiguelEconomy.getMarketService().getListings().get(0).getId();
    }

    private long balance(String name) {
        return MiguelEconomy.getEconomyService().getBalance(host.player(name).method_5667());
    }

    private int stone(String name) {
        // Adds up every matching stack in InventoryCompat.mainItems, so stone split across slots
        // counts as one total.
        return InventoryCompat.mainItems(host.player(name)).stream()
                .filter(stack -> stack.method_7909() == class_1802.field_20391).mapToInt(class_1799::method_7947).sum();
    }

    private static void expect(List<String> lines, String text) {
        // Substring match on any line; the failure message prints every line.
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), () -> "no \"" + text + "\" in " + lines);
    }
}
