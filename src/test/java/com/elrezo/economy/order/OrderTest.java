/*
 * Tests the order flow end to end through a Host started on a temporary game directory. Each test
 * writes a config.toml, starts the Host and drives players with text lines ("send <player>
 * <Payload> args", "<player>: /command", "give"). It then checks the printed lines against
 * expected fragments and reads balances, order state and inventories straight from the services.
 * The shared host field must be set by start or Host.start before the balance and stone helpers
 * run, and the @AfterEach method shuts it down.
 */
package com.elrezo.economy.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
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

class OrderTest {
    @TempDir
    Path gameDir;
    private Host host;

    @AfterEach
    void stop() {
        // host stays null when a test fails before any Host starts, so stopping is skipped.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void createEscrowsThePriceAndTheTax() throws IOException {
        // A 10 percent creation tax applies to every order created in this test.
        start("[orders]\ncreation_tax_percent = 10.0\n");
        long before = balance("Alice");
        List<String> out = host.run("send Alice CreateOrderRequestPayload minecraft:stone 64 2");
        expect(out, "[Alice] <- CreateOrderResultPayload[success=true");
        expect(out, "[Alice] <- OrdersSnapshotPayload[");
        // 64 items at 2 each escrow 128; 10 percent of 128 is 12.8, and the expected 12 means the
        // fraction is dropped, for 140 in all.
        assertEquals(before - 128 - 12, balance("Alice"));
        // The most recent transaction for Alice is the tax, so it is recorded after the escrow.
        assertEquals(TransactionType.ORDER_CREATION_TAX, MiguelEconomy.getEconomyService().getTransactionStore()
                .getRecent(host.player("Alice").method_5667(), 1).get(0).type());
        assertEquals(1, MiguelEconomy.getOrderService().getOrders().size());

        expect(host.run("send Alice CreateOrderRequestPayload minecraft:nothing 1 2"), "Unknown item");
        expect(host.run("send Alice CreateOrderRequestPayload minecraft:stone 0 2"), "Quantity must be at least 1.");
        expect(host.run("send Alice CreateOrderRequestPayload minecraft:stone 1 0"), "Price per item must be at least 1.");
        // 1000 x 1000 needs 1,000,000, more than Alice holds.
        expect(host.run("send Alice CreateOrderRequestPayload minecraft:stone 1000 1000"), "message=Insufficient");
        // The four refused requests took nothing; the balance is still down only the 140 from the
        // first order.
        assertEquals(before - 140, balance("Alice"));
    }

    @Test
    void deliverPaysAndAStalePriceIsRefused() throws IOException {
        String id = startWithOrder();
        host.run("give Bob minecraft:stone 64");
        long bob = balance("Bob");
        // The order's price is 2, so offering 3 is refused as a changed price.
        expect(host.run("send Bob FulfillOrderRequestPayload " + id + " 3 10"), "Order price changed.");
        expect(host.run("send Alice FulfillOrderRequestPayload " + id + " 2 10"), "You cannot fulfill your own order.");
        // Neither refusal moved coins or stone.
        assertEquals(bob, balance("Bob"));
        assertEquals(64, stone("Bob"));

        expect(host.run("send Bob FulfillOrderRequestPayload " + id + " 2 40"), "success=true, message=Delivered 40x Stone");
        // 40 delivered at 2 each pays Bob 80, and 64 - 40 leaves him 24 stone.
        assertEquals(bob + 80, balance("Bob"));
        assertEquals(24, stone("Bob"));
        // Carol was never given stone, so the check reports 0 held.
        expect(host.run("send Carol FulfillOrderRequestPayload " + id + " 2 10"), "You need 10x Stone to deliver. You have 0.");
        // A larger amount than the order still wants delivers only what fills it.
        expect(host.run("send Bob FulfillOrderRequestPayload " + id + " 2 30"), "Delivered 24x Stone");
        // 40 + 24 has filled all 64, so any further delivery is refused.
        expect(host.run("send Bob FulfillOrderRequestPayload " + id + " 2 1"), "That order is already filled.");
    }

    @Test
    void claimThenCancelRefundsTheUnfilledPart() throws IOException {
        String id = startWithOrder();
        host.run("give Bob minecraft:stone 64");
        host.run("send Bob FulfillOrderRequestPayload " + id + " 2 40");

        // Only the order's owner may claim the delivered items.
        expect(host.run("send Bob ClaimOrderItemsRequestPayload " + id), "You can only claim items from your own orders.");
        expect(host.run("send Alice ClaimOrderItemsRequestPayload " + id), "success=true, message=Claimed 40x Stone.");
        assertEquals(40, stone("Alice"));

        long before = balance("Alice");
        expect(host.run("send Bob CancelOrderRequestPayload " + id), "You can only cancel your own orders.");
        expect(host.run("Alice: /order cancel " + id), "[Alice] <- CancelOrderResultPayload[success=true");
        // The refund is the unfilled 24 x 2 = 48; the 12 creation tax is not returned.
        assertEquals(before + 48, balance("Alice"));
        // A cancelled order is removed, so a second cancel finds nothing.
        assertNull(MiguelEconomy.getOrderService().find(id));
        expect(host.run("Alice: /order cancel " + id), "That order is no longer available.");
    }

    @Test
    void ordersDisabledSaysSo() throws IOException {
        start("[orders]\nenabled = false\n");
        expect(host.run("Alice: /orders"), "[Alice] ERROR Orders are disabled.");
        expect(host.run("send Alice OpenOrdersRequestPayload"), "[Alice] Orders are disabled.");
        // Stopped by hand so a second Host can start on the same directory with a new config.
        host.stop();
        start("[commands]\norders = false\n");
        // With the /order command switched off, the player is told to use an NPC instead.
        expect(host.run("Alice: /order"), "Orders can only be used at an Orders NPC.");
    }

    @Test
    void ordersSurviveARestart() throws IOException {
        String id = startWithOrder();
        host.run("give Bob minecraft:stone 64");
        host.run("send Bob FulfillOrderRequestPayload " + id + " 2 40");
        host.stop();
        // Restarting on the same gameDir reloads the saved orders; host is reassigned so the
        // @AfterEach method stops the new one.
        host = Host.start(gameDir);
        OrderService.Order order = MiguelEconomy.getOrderService().find(id);
        assertEquals(64, order.getQuantity());
        assertEquals(40, order.getDelivered());
        expect(host.run("Alice: /orders"), "OrdersSnapshotPayload[");
        expect(host.run("send Alice ClaimOrderItemsRequestPayload " + id), "Claimed 40x Stone.");
    }

    private String startWithOrder() throws IOException {
        // Alice places one order for 64 stone at 2 each, paying 140; its id is read from the
        // service's only order.
        start("[orders]\ncreation_tax_percent = 10.0\n");
        host.run("send Alice CreateOrderRequestPayload minecraft:stone 64 2");
        return MiguelEconomy.getOrderService().getOrders().get(0).getId();
    }

    private void start(String config) throws IOException {
        Path file = gameDir.resolve("config/migueleconomymax/config.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        host = Host.start(gameDir);
    }

    private long balance(String name) {
        return MiguelEconomy.getEconomyService().getBalance(host.player(name).method_5667());
    }

    private int stone(String name) {
        // Sums the stack counts over every main-inventory stack of the matching item, so stone
        // split across several stacks still adds up.
        return InventoryCompat.mainItems(host.player(name)).stream()
                .filter(stack -> stack.method_7909() == class_1802.field_20391).mapToInt(class_1799::method_7947).sum();
    }

    private static void expect(List<String> lines, String text) {
        // Passes when any single line contains the text as a substring; on failure the message
        // lists all captured lines.
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), () -> "no \"" + text + "\" in " + lines);
    }
}
