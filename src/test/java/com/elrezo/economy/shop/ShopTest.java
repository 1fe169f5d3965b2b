package com.elrezo.economy.shop;

import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.economy.EconomyConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Screen coordinates follow ShopScreen's layout in the 480x270 stand-in GUI: the panel starts at
 * (32, 4), the first card row at y 64, cards are 98 px apart, BUY sits at card x + 5..44 and
 * SELL at card x + 48..87, both at y 98..110.
 */
class ShopTest {

    /**
     * Each bought unit adds 0.1 pressure, so the first buy raises the price from 10 to 11.
     */
    private static final String GEMS = """
            {"id": "gems", "name": "Gems", "icon": "minecraft:diamond", "items": [
              {"item": "minecraft:diamond", "displayName": "Diamond", "buyPrice": 10, "sellPrice": 5,
               "quantity": 1, "canBuy": true, "canSell": true, "dynamic": true, "pressureChange": 0.1}]}
            """;

    @TempDir
    Path dir;
    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private List<String> run(String line) {
        return host.run(line);
    }

    private List<String> screen() {
        return run("screen " + dir.resolve("shop.png"));
    }

    /**
     * The first start writes the default blocks.json into the empty folder; then a dynamic gems
     * shop and a broken file (skipped) are added.
     */
    private void startWithGems() throws Exception {
        host = Host.start(dir);
        Path shops = dir.resolve("config/migueleconomymax/shops");
        Files.writeString(shops.resolve("gems.json"), GEMS);
        // The truncated JSON is skipped, so the grid shows 2 block items + 1 diamond = 3 items.
        Files.writeString(shops.resolve("broken.json"), "{\"id\": \"broken\"");
        // A restart is needed for the new files to load. The first start only wrote the defaults.
        host.stop();
        host = Host.start(dir);
    }

    @Test
    void shopOpensAndTradesThroughTheScreen() throws Exception {
        host = Host.start(dir);
        assertTrue(Files.exists(dir.resolve("config/migueleconomymax/shops/blocks.json")));
        run("Alice: /shop");
        ShopScreen opened = assertInstanceOf(ShopScreen.class, class_310.method_1551().field_1755);
        List<String> shown = screen();
        assertTrue(shown.containsAll(List.of("[screen] Stone", "[screen] Oak Log", "[screen] $2", "[screen] $8",
                "[screen] $1,000", "[screen] Own 0", "[screen] 2 items")), shown.toString());

        // With the third card at x 242 and 98 px spacing, the first card is at x 46. BUY spans
        // 51..90 and SELL spans 94..133, so x 60 hits BUY.
        assertTrue(run("click 60 104").contains("[Alice] Bought 64x Stone for $2."));
        // The refreshed snapshot updates the open screen in place
        assertSame(opened, class_310.method_1551().field_1755);
        shown = screen();
        // The start balance of $1,000 minus $2 leaves $998.
        assertTrue(shown.contains("[screen] $998") && shown.contains("[screen] Own 64"), shown.toString());

        // Shift-click opens the quantity modal with "1"; replace it with 3 and submit with Enter
        run("shiftclick 60 104");
        assertTrue(screen().contains("[screen] Buy Quantity"));
        // 259 is GLFW's Backspace key, which clears the prefilled 1.
        run("key 259");
        run("type 3");
        // 3 x $2 = $6, which leaves $992. 64 + 192 gives Own 256.
        assertTrue(run("key 257").contains("[Alice] Bought 3 x 64 (192 items) Stone for $6."));
        shown = screen();
        assertTrue(shown.contains("[screen] $992") && shown.contains("[screen] Own 256"), shown.toString());

        // x 100 is inside SELL (94..133). Selling one lot of 64 leaves 192.
        assertTrue(run("click 100 104").contains("[Alice] Sold 64x Stone for $1."));
        assertTrue(screen().contains("[screen] Own 192"));
    }

    @Test
    void pickerAndSearchNarrowTheGrid() throws Exception {
        startWithGems();
        run("Alice: /shop");
        assertTrue(screen().contains("[screen] 3 items"));

        // Search field: typing filters by name or id
        run("click 200 45");
        run("type oak");
        List<String> shown = screen();
        assertTrue(shown.contains("[screen] Oak Log") && shown.contains("[screen] 1 item"), shown.toString());
        assertFalse(shown.contains("[screen] Stone"));
        // Three Backspaces clear "oak" and restore the full grid.
        for (int i = 0; i < 3; i++) run("key 259");

        // Picker: All Categories, Blocks, Gems in one row of a 412 px modal centred at y 103
        run("click 90 45");
        assertTrue(screen().contains("[screen] Select Category"));
        // x 420 falls on the third entry of the row, which is Gems.
        run("click 420 145");
        shown = screen();
        assertTrue(shown.contains("[screen] Diamond") && shown.contains("[screen] 1 item"), shown.toString());
        assertFalse(shown.contains("[screen] Stone"));

        // A refresh with fewer categories leaves the kept index past the end: an empty grid
        Files.delete(dir.resolve("config/migueleconomymax/shops/gems.json"));
        run("console: /eco reload");
        // The trade result brings the new snapshot to the open screen. The picker still points at
        // the third category, which no longer exists.
        run("send Alice ShopActionPayload buy blocks minecraft:stone 2 1");
        assertTrue(screen().contains("[screen] No items found"));
    }

    @Test
    void dynamicPricesMoveAndTheChartGetsHistory() throws Exception {
        startWithGems();
        run("Alice: /shop");
        // Diamond is the third card (x 242)
        assertTrue(run("click 256 104").contains("[Alice] Bought 1x Diamond for $10."));
        // 10 x (1 + 0.1) = 11.
        assertTrue(screen().contains("[screen] $11"));

        // The badge at the card's top right asks the server for the history
        run("click 324 74");
        List<String> shown = screen();
        assertTrue(shown.contains("[screen] Diamond Price History") && shown.contains("[screen] Buy $11"), shown.toString());
        assertFalse(shown.contains("[screen] No price history yet"));
        assertFalse(shown.contains("[screen] Loading price history..."));

        // Each unit of a bulk trade pays the price left by the one before, up to the 2.0 cap
        assertTrue(run("send Alice ShopActionPayload buy gems minecraft:diamond 11 12")
                .contains("[Alice] Bought 12 x 1 (12 items) Diamond for $195 (dynamic prices stepped from $11 to $20)."));
        host.stop();
        // host is set to null so that @AfterEach does not stop it a second time.
        host = null;
        String saved = Files.readString(dir.resolve("config/migueleconomymax/data/shop_prices.json"));
        // "b" holds the last buy price, 20, which is 2.0 x 10.
        assertTrue(saved.contains("gems|minecraft:diamond") && saved.contains("\"b\":20"), saved);
    }

    @Test
    void storedPressureDecaysOverTime() throws Exception {
        Path data = dir.resolve("config/migueleconomymax/data");
        Files.createDirectories(data);
        // Pressure 0.4 stored one 60-minute half-life ago is 0.2 now: 10 x 1.2 = 12
        Files.writeString(data.resolve("shop_prices.json"), "{\"version\":1,\"items\":{\"gems|minecraft:diamond\":"
                + "{\"pressure\":0.4,\"lastUpdated\":\"" + java.time.Instant.now().minusSeconds(3600) + "\"}}}");
        startWithGems();
        run("Alice: /shop");
        assertTrue(screen().contains("[screen] $12"));
    }

    @Test
    void noShopsWhenEveryFileIsBad() throws Exception {
        Path shops = dir.resolve("config/migueleconomymax/shops");
        Files.createDirectories(shops);
        // "[]" is not a category object, so no shop loads.
        Files.writeString(shops.resolve("broken.json"), "[]");
        host = Host.start(dir);
        assertTrue(run("Alice: /shop").contains("[Alice] ERROR No shops are loaded."));
        // The folder was not empty, so the default blocks.json is not written.
        assertFalse(Files.exists(shops.resolve("blocks.json")));
    }

    @Test
    void tradeRulesRefuseWithTheirMessages() throws Exception {
        host = Host.start(dir);
        run("Alice: /shop");
        // The client states 5 while the stone price is 2.
        assertTrue(run("send Alice ShopActionPayload buy blocks minecraft:stone 5 1")
                .contains("[Alice] Shop price changed. Please try again."));
        // 2 x 1000 = 2,000 is above the $1,000 start balance.
        assertTrue(run("send Alice ShopActionPayload buy blocks minecraft:stone 2 1000")
                .contains("[Alice] Insufficient coins. You need $2,000."));
        assertTrue(run("send Alice ShopActionPayload sell blocks minecraft:oak_log 2 1")
                .contains("[Alice] You need 16x Oak Log to sell. You have 0."));
        // 2304 = 36 x 64, one full stack in each of the 36 main slots.
        run("give Alice minecraft:dirt 2304");
        assertTrue(run("send Alice ShopActionPayload buy blocks minecraft:stone 2 1")
                .contains("[Alice] Not enough inventory space."));
        // None of the refusals changed the start balance.
        assertTrue(run("Alice: /balance").stream().anyMatch(l -> l.contains("$1,000")));
    }

    @Test
    void shopCommandCanBeSwitchedOff() throws Exception {
        Files.createDirectories(dir.resolve("config/migueleconomymax"));
        Files.writeString(dir.resolve("config/migueleconomymax/config.toml"), "[commands]\nshop = false\n");
        host = Host.start(dir);
        assertTrue(run("Alice: /shop").contains("[Alice] ERROR The shop can only be used at a Shop NPC."));
        // Refusing /shop opens no screen.
        assertTrue(class_310.method_1551().field_1755 == null);
    }

    // Each setting comes from the item, else its category, else config.toml. A zero half-life
    // still decays (at once); only a negative one switches decay off.
    @Test
    void dynamicPricingSettingsTakeItemThenCategoryThenConfig() throws Exception {
        EconomyConfig config = new EconomyConfig();
        Path file = dir.resolve("config.toml");
        Files.writeString(file, "[dynamic_pricing]\ndynamic_pricing_min_multiplier = 0.25\n");
        config.load(file);
        ShopEntry entry = new ShopEntry("minecraft:stone", null, "Stone", 10, 5, 1, true, true, true, 0.0, 0,
                0, null, null, 3.0, null, null, null);
        ShopCategory category = new ShopCategory("blocks", "Blocks", "minecraft:stone", null, List.of(entry),
                7, 0L, null, 1.5, 0.05, null, null);
        DynamicPricingSettings settings = DynamicPricingSettings.resolve(config, category, entry);
        // The item's pressure change of 0.0 falls through to the category's 0.05. The item's 3.0
        // wins over the category's 1.5, and 0.25 comes from config.toml.
        assertEquals(new DynamicPricingSettings(0.05, 0, 0L, 0.25, 3.0, 96, 15L), settings);
        assertFalse(settings.isDecayDisabled());

        ShopEntry own = new ShopEntry("minecraft:dirt", null, "Dirt", 10, 5, 1, true, true, true, 0.5, 0,
                null, -1L, null, null, null, null, null);
        // A non-zero item pressure change is kept over the category's value.
        assertEquals(0.5, DynamicPricingSettings.resolve(config, category, own).pressureChange());
        assertTrue(DynamicPricingSettings.resolve(config, category, own).isDecayDisabled());
    }
}
