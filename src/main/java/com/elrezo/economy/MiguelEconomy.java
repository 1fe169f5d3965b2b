/*
 * Builds every service in a fixed order and stores each in a static field that the matching static
 * getter returns. The shop, market and order handlers are wired to the economy service and to the
 * shop and price services built before them. Most file loading goes through load, which turns a
 * failed read into a log line so init moves on to the next service. The initialized flag is false
 * while init runs and becomes true only after the last service is built.
 */
package com.elrezo.economy;

import com.elrezo.economy.api.AddonRegistry;
import com.elrezo.economy.claim.ClaimService;
import com.elrezo.economy.daily.DailyRewardService;
import com.elrezo.economy.dashboard.DashboardService;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.market.MarketActionHandler;
import com.elrezo.economy.market.MarketService;
import com.elrezo.economy.npc.NpcService;
import com.elrezo.economy.npc.NpcSpawnTracker;
import com.elrezo.economy.order.OrderActionHandler;
import com.elrezo.economy.order.OrderService;
import com.elrezo.economy.request.PaymentRequestService;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopPriceService;
import com.elrezo.economy.shop.ShopService;
import com.elrezo.economy.shop.ShopTransactionService;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The platform-neutral core: builds every service once and hands them out. The loader glue
 * calls {@link #init} first; every getter below depends on it.
 */
public final class MiguelEconomy {
    /**
     * Only IOException is caught by load, so a runtime exception from any initialize call leaves
     * init early and this flag stays false.
     */
    private static boolean initialized;

    private static EconomyService economyService;
    private static ShopService shopService;
    private static ShopPriceService shopPriceService;
    private static ShopTransactionService shopTransactionService;
    private static ShopActionHandler shopActionHandler;
    private static MarketService marketService;
    private static MarketActionHandler marketActionHandler;
    private static OrderService orderService;
    private static OrderActionHandler orderActionHandler;
    private static NpcService npcService;
    private static NpcSpawnTracker npcSpawnTracker;
    private static DailyRewardService dailyRewardService;
    private static PaymentRequestService paymentRequestService;
    private static ClaimService claimService;
    private static AddonRegistry addonRegistry;
    private static DashboardService dashboardService;

    private MiguelEconomy() {}

    /**
     * Builds and loads every service. A file that fails to load is logged and the service keeps
     * what it holds, so one broken file does not take the rest of the mod down (the shop, price
     * and NPC services log their own load failures). The platform names the loader ("Fabric").
     */
    public static void init(Path dir, String platform) {
        // Cleared first, so a second call to init reports not ready until every service has been
        // rebuilt.
        initialized = false;

        economyService = new EconomyService();
        // The economy service loads first because the price service reads its config and the shop,
        // market and order handlers take it as a dependency.
        load("economy", () -> economyService.initialize(dir));
        shopService = new ShopService();
        // Not wrapped in load: init declares no checked exception, so this initialize cannot throw
        // IOException, and by the class comment it logs its own failures.
        shopService.initialize(dir);
        shopPriceService = new ShopPriceService();
        // Comes after both the economy load and the shop initialize, because it is handed the
        // economy config and the shop service.
        shopPriceService.initialize(dir, economyService.getConfig(), shopService);
        // The transaction service and the action handler receive the same instances built above
        // rather than building their own.
        shopTransactionService = new ShopTransactionService(shopService, shopPriceService, economyService);
        shopActionHandler = new ShopActionHandler(shopService, shopPriceService, economyService, shopTransactionService);

        marketService = new MarketService();
        load("market", () -> marketService.initialize(dir));
        marketActionHandler = new MarketActionHandler(marketService, economyService);

        orderService = new OrderService();
        load("orders", () -> orderService.initialize(dir));
        orderActionHandler = new OrderActionHandler(orderService, economyService);

        npcService = new NpcService();
        npcService.initialize(dir);
        npcSpawnTracker = new NpcSpawnTracker();
        load("NPC spawns", () -> npcSpawnTracker.initialize(dir));
        dailyRewardService = new DailyRewardService();
        load("daily rewards", () -> dailyRewardService.initialize(dir));
        // Built with no load step, unlike the services around it.
        paymentRequestService = new PaymentRequestService();
        claimService = new ClaimService();
        load("claims", () -> claimService.initialize(dir));
        // A new registry is made on every init, so addons registered before a later init are not
        // in the new one.
        addonRegistry = new AddonRegistry(dir);
        dashboardService = new DashboardService();
        load("dashboard", () -> dashboardService.initialize(dir));

        // Reached only when every step above returned normally.
        initialized = true;
    }

    /**
     * Needed because Runnable cannot throw the checked IOException that the initialize methods
     * declare.
     */
    private interface Loader {
        void load() throws IOException;
    }

    /**
     * Catches only IOException; any other exception leaves load and stops init here, so every
     * later service is skipped.
     */
    private static void load(String what, Loader loader) {
        try {
            loader.load();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to load " + what + ": " + e.getMessage());
        }
    }

    /**
     * Lets callers check readiness before using the getters.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Each getter returns the field as init last set it: null before the first init, and during a
     * later init a mix of new and previous instances.
     */
    public static EconomyService getEconomyService() {
        return economyService;
    }

    public static ShopService getShopService() {
        return shopService;
    }

    public static ShopPriceService getShopPriceService() {
        return shopPriceService;
    }

    public static ShopTransactionService getShopTransactionService() {
        return shopTransactionService;
    }

    public static ShopActionHandler getShopActionHandler() {
        return shopActionHandler;
    }

    public static MarketService getMarketService() {
        return marketService;
    }

    public static MarketActionHandler getMarketActionHandler() {
        return marketActionHandler;
    }

    public static OrderService getOrderService() {
        return orderService;
    }

    public static OrderActionHandler getOrderActionHandler() {
        return orderActionHandler;
    }

    public static NpcService getNpcService() {
        return npcService;
    }

    public static NpcSpawnTracker getNpcSpawnTracker() {
        return npcSpawnTracker;
    }

    public static DailyRewardService getDailyRewardService() {
        return dailyRewardService;
    }

    public static PaymentRequestService getPaymentRequestService() {
        return paymentRequestService;
    }

    public static ClaimService getClaimService() {
        return claimService;
    }

    public static AddonRegistry getAddonRegistry() {
        return addonRegistry;
    }

    public static DashboardService getDashboardService() {
        return dashboardService;
    }
}
