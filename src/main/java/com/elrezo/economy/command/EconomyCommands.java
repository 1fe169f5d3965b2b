/*
 * Registers the server's economy chat commands on a Brigadier dispatcher. Each command is carried
 * out by handing off to services reached through MiguelEconomy's static getters. Player commands
 * cover the shop, market, orders, menu, balance lookups, payments, daily rewards and payment
 * requests. The "eco" tree sits behind the source check method_9259(2) and adds balance
 * administration, reload, dashboard link, sync and status, money items, addons, claims and NPC
 * spawns. Executors return 1 or a count on success and 0 on failure, and they report text back to
 * the command source. Reload and sync run reloadAll inside dashboard callbacks, and reloadAll
 * saves dirty data before it reloads services in a fixed order.
 */
package com.elrezo.economy.command;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.api.MiguelEconomyAddon;
import com.elrezo.economy.claim.ClaimCommands;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.compat.PlayerRef;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.daily.DailyRewardService;
import com.elrezo.economy.dashboard.DashboardService;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuNetworkBridge;
import com.elrezo.economy.npc.NpcDefinition;
import com.elrezo.economy.npc.NpcSpawnTracker;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.request.PaymentRequestService;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopSnapshot;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2191;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Has no instance state; every member is static. All mutable data lives in the services returned
 * by the MiguelEconomy getters.
 */
public class EconomyCommands {
    /**
     * Caps how many rows balancetop and baltop print. With 25 recorded balances only the first 10
     * after sorting are shown; with 4 balances all 4 are shown.
     */
    private static final int BALANCE_TOP_LIMIT = 10;
    /**
     * Radius used by "eco npc purge" when no radius is typed. A typed radius must be between 1 and
     * 128.
     */
    private static final int DEFAULT_NPC_PURGE_RADIUS = 16;
    /**
     * Thrown by getSingleGameProfile when the argument resolves to no profile, or to a single
     * profile whose id is null.
     */
    private static final SimpleCommandExceptionType ERROR_PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470("Player not found."));
    /**
     * Thrown by getSingleGameProfile when the argument resolves to more than one profile, because
     * pay and the eco balance subcommands each act on exactly one account.
     */
    private static final SimpleCommandExceptionType ERROR_MULTIPLE_PLAYERS_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470(
                    "Multiple players found. Use an exact player name or UUID."));

    /**
     * Builds every command tree on the given dispatcher. TransactionCommand adds its own commands
     * first, and the rest are literal roots built here, with "eco" holding the admin subtree. Some
     * roots share one handler method: balancetop and baltop, and order and orders. Balance, bal
     * and money instead each repeat the same inline body.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        TransactionCommand.register(dispatcher);

        dispatcher.register(class_2170.method_9247("shop")
                .executes(context -> {
                    // The flag is looked up on every execution, not captured when the tree is
                    // built, so the next call sees a value changed by a reload.
                    if (!MiguelEconomy.getEconomyService().getConfig().isShopCommandEnabled()) {
                        // Disabled state ends the command with result 0, before any player lookup
                        // or snapshot work.
                        context.getSource().method_9213(class_2561.method_43470("The shop can only be used at a Shop NPC."));
                        return 0;
                    }
                    // The player is fetched only after the config gate, so a disabled /shop gives
                    // the NPC hint no matter who runs it.
                    class_3222 player = context.getSource().method_9207();
                    // Both the initialization state and hasCategories are checked before a
                    // snapshot is built, so the shop screen is not opened when no categories are
                    // loaded.
                    if (!MiguelEconomy.isInitialized() || !MiguelEconomy.getShopService().hasCategories()) {
                        context.getSource().method_9213(class_2561.method_43470("No shops are loaded."));
                        return 0;
                    }
                    // The snapshot is built for this player and then passed to
                    // ShopNetworkBridge.openShop, which is what sends it to that player.
                    ShopSnapshot snapshot = MiguelEconomy.getShopActionHandler().createSnapshot(player);
                    ShopNetworkBridge.openShop(player, snapshot);
                    return 1;
                }));

        dispatcher.register(class_2170.method_9247("market")
                .executes(context -> {
                    // Same per-execution gate as /shop. Unlike /shop, no loaded-data check
                    // follows, so a market snapshot is built whenever the flag is on.
                    if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                        context.getSource().method_9213(class_2561.method_43470("The market can only be used at a Market NPC."));
                        return 0;
                    }
                    class_3222 player = context.getSource().method_9207();
                    // The snapshot comes from the market action handler and is passed straight to
                    // MarketNetworkBridge.openMarket for this player.
                    MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
                    MarketNetworkBridge.openMarket(player, snapshot);
                    return 1;
                })
                .then(class_2170.method_9247("sell")
                        .then(MoneyArgument.arg("price")
                                .executes(context -> {
                                    // Each executable market node repeats the gate, because
                                    // Brigadier runs only the executor of the deepest matched
                                    // node. "/market sell 50" therefore never passes through the
                                    // root executor's check.
                                    if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                                        context.getSource().method_9213(class_2561.method_43470("The market can only be used at a Market NPC."));
                                        return 0;
                                    }
                                    class_3222 player = context.getSource().method_9207();
                                    // The price is read with a lower bound of 1 and Long.MAX_VALUE
                                    // as the upper bound. The boolean from handleSell becomes the
                                    // 1 or 0 result.
                                    long price = MoneyArgument.get(context, "price", 1L, Long.MAX_VALUE);
                                    return MiguelEconomy.getMarketActionHandler().handleSell(player, price) ? 1 : 0;
                                })
                                .then(class_2170.method_9244("quantity", IntegerArgumentType.integer(1))
                                        .executes(context -> {
                                            // Third copy of the market gate, for the form that
                                            // also has a quantity.
                                            if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                                                context.getSource().method_9213(class_2561.method_43470("The market can only be used at a Market NPC."));
                                                return 0;
                                            }
                                            class_3222 player = context.getSource().method_9207();
                                            long price = MoneyArgument.get(context, "price", 1L, Long.MAX_VALUE);
                                            // IntegerArgumentType.integer(1) already makes
                                            // "/market sell 50 0" fail at parse time, so the
                                            // quantity here is at least 1.
                                            int quantity = IntegerArgumentType.getInteger(context, "quantity");
                                            // The overload of handleSell that takes a quantity is
                                            // used here; the shorter form above calls the version
                                            // without one.
                                            return MiguelEconomy.getMarketActionHandler().handleSell(player, price, quantity) ? 1 : 0;
                                        })))));

        // Bare "/order" and "/orders" both go to openOrders, so their enable checks live in one
        // place. Only "cancel" has its own executor.
        dispatcher.register(class_2170.method_9247("order")
                .executes(context -> openOrders(context.getSource()))
                .then(class_2170.method_9247("cancel")
                        .then(class_2170.method_9244("orderId", StringArgumentType.word())
                                .executes(context -> {
                                    // The cancel path checks only the command flag. It does not
                                    // consult isOrdersEnabled the way openOrders does.
                                    if (!MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled()) {
                                        context.getSource().method_9213(class_2561.method_43470("Orders can only be used at an Orders NPC."));
                                        return 0;
                                    }
                                    class_3222 player = context.getSource().method_9207();
                                    // The order id is read as a single word, so it cannot contain
                                    // spaces.
                                    String orderId = StringArgumentType.getString(context, "orderId");
                                    // handleCancelOrder gets two callbacks: one sends a refreshed
                                    // orders snapshot to this player, and the other sends the
                                    // cancel outcome. The handler decides when each is used, and
                                    // its boolean result maps to 1 or 0.
                                    return MiguelEconomy.getOrderActionHandler().handleCancelOrder(player, orderId,
                                            snapshot -> OrderNetworkBridge.refreshOrders(player, snapshot),
                                            payload -> OrderNetworkBridge.sendCancelResult(player, payload)) ? 1 : 0;
                                }))));

        dispatcher.register(class_2170.method_9247("orders")
                .executes(context -> openOrders(context.getSource())));

        dispatcher.register(class_2170.method_9247("menu")
                .executes(context -> {
                    // Unlike the NPC-bound commands, the disabled message here says the menu is
                    // off for the whole server.
                    if (!MiguelEconomy.getEconomyService().getConfig().isMenuCommandEnabled()) {
                        context.getSource().method_9213(class_2561.method_43470("The menu is disabled on this server."));
                        return 0;
                    }
                    class_3222 player = context.getSource().method_9207();
                    // MenuActionHandler.createSnapshot is called statically, whereas shop, market
                    // and order snapshots come from handler instances through MiguelEconomy.
                    MenuNetworkBridge.openMenu(player, MenuActionHandler.createSnapshot(player));
                    return 1;
                }));

        dispatcher.register(class_2170.method_9247("balance").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            EconomyService service = getService();
            // The balance is looked up by the UUID from method_5667, so it follows the account and
            // not the display name.
            long balance = service.getBalance(player.method_5667());
            // The text is passed as a supplier with false as the second argument. This file uses
            // that form for personal output, described in its own comment as no-broadcast.
            context.getSource().method_9226(() -> class_2561.method_43470("Your balance: ")
                    .method_10852(MoneyText.of(service, balance)), false);
            // The command result is an int, so the long balance is clamped. A balance of
            // 3,000,000,000 returns 2,147,483,647, while 250 returns 250. A negative balance
            // passes through unchanged because Math.min keeps the smaller value.
            return (int) Math.min(balance, Integer.MAX_VALUE);
        }));

        // Same body as /balance, repeated rather than redirected, so any change to the balance
        // message must be made in all three copies.
        dispatcher.register(class_2170.method_9247("bal").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            EconomyService service = getService();
            long balance = service.getBalance(player.method_5667());
            context.getSource().method_9226(() -> class_2561.method_43470("Your balance: ")
                    .method_10852(MoneyText.of(service, balance)), false);
            return (int) Math.min(balance, Integer.MAX_VALUE);
        }));

        // Third copy of the balance lookup and message.
        dispatcher.register(class_2170.method_9247("money").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            EconomyService service = getService();
            long balance = service.getBalance(player.method_5667());
            context.getSource().method_9226(() -> class_2561.method_43470("Your balance: ")
                    .method_10852(MoneyText.of(service, balance)), false);
            return (int) Math.min(balance, Integer.MAX_VALUE);
        }));

        // Both aliases go through registerBalanceTop, so the ranking logic exists only once, in
        // showBalanceTop.
        registerBalanceTop(dispatcher, "balancetop");
        registerBalanceTop(dispatcher, "baltop");

        // The target is parsed with class_2191's argument and resolved to PlayerRef values through
        // ServerCompat. The target may be offline: the notice further down is delivered only if
        // that player is online.
        dispatcher.register(class_2170.method_9247("pay")
                .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(MoneyArgument.arg("amount")
                                .executes(context -> {
                                    class_3222 sender = context.getSource().method_9207();
                                    // This runs before any money moves. If the name matches zero
                                    // profiles, several profiles, or one profile without an id, a
                                    // CommandSyntaxException ends the command and Brigadier shows
                                    // its text to the sender.
                                    PlayerRef target = getSingleGameProfile(context, "player");
                                    UUID targetId = target.id();
                                    // nameOrEmpty may return an empty string, which would make the
                                    // feedback read "Sent ... to ." The UUID, not this name,
                                    // identifies the account that is credited.
                                    String targetName = getProfileName(target);
                                    // The amount is read with a lower bound of 1 and
                                    // Long.MAX_VALUE as the upper bound, as in give and take.
                                    long amount = MoneyArgument.get(context, "amount", 1L, Long.MAX_VALUE);

                                    EconomyService service = getService();

                                    if (amount < 1) {
                                        context.getSource().method_9213(class_2561.method_43470("Amount must be at least 1."));
                                        return 0;
                                    }

                                    // Sender and target are each passed as a UUID plus a name. The
                                    // service decides whether the transfer happens, and its result
                                    // carries any failure text.
                                    EconomyService.EconomyResult result = service.pay(
                                            sender.method_5667(),
                                            sender.method_5477().getString(),
                                            targetId,
                                            targetName,
                                            amount
                                    );

                                    if (result.isSuccess()) {
                                        // The sender's confirmation uses false, like the other
                                        // personal output, and formats the amount through
                                        // MoneyText.
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("Sent ")
                                                        .method_10852(MoneyText.of(service, amount))
                                                        .method_10852(class_2561.method_43470(" to " + targetName + ".")),
                                                false
                                        );
                                        // The recipient is told only if online, and the notice
                                        // names the sender by method_5477's string.
                                        sendToOnlinePlayer(context.getSource(), target, class_2561.method_43470("Received ")
                                                .method_10852(MoneyText.of(service, amount))
                                                .method_10852(class_2561.method_43470(" from " + sender.method_5477().getString() + ".")));
                                        // A successful payment returns the amount clamped to int,
                                        // so paying 5,000,000,000 returns 2,147,483,647.
                                        return (int) Math.min(amount, Integer.MAX_VALUE);
                                    }

                                    // Every rejection reason comes from the service's result
                                    // message, so this command adds no wording of its own for
                                    // failed payments.
                                    context.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                                    return 0;
                                }))));

        // claimDaily is declared to throw CommandSyntaxException. Brigadier turns such an
        // exception into an error shown to the source.
        dispatcher.register(class_2170.method_9247("daily")
                .executes(context -> claimDaily(context.getSource())));

        // "/request accept <id>" and "/request deny <id>" both go to answerRequest and differ only
        // in the boolean. "/request <player> <amount>" creates a request. The optional reason is a
        // greedy string that takes the rest of the line, and null is passed when it is absent.
        dispatcher.register(class_2170.method_9247("request")
                .then(class_2170.method_9247("accept")
                        .then(class_2170.method_9244("requestId", StringArgumentType.word())
                                .executes(context -> answerRequest(context.getSource(),
                                        StringArgumentType.getString(context, "requestId"), true))))
                .then(class_2170.method_9247("deny")
                        .then(class_2170.method_9244("requestId", StringArgumentType.word())
                                .executes(context -> answerRequest(context.getSource(),
                                        StringArgumentType.getString(context, "requestId"), false))))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(MoneyArgument.arg("amount")
                                .executes(context -> createRequest(context.getSource(),
                                        class_2186.method_9315(context, "player"),
                                        MoneyArgument.get(context, "amount", 1L, Long.MAX_VALUE), null))
                                .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                                        .executes(context -> createRequest(context.getSource(),
                                                class_2186.method_9315(context, "player"),
                                                MoneyArgument.get(context, "amount", 1L, Long.MAX_VALUE),
                                                StringArgumentType.getString(context, "reason")))))));

        // The method_9259(2) gate covers the whole eco subtree: give, take, set, reset, reload,
        // dashboard, moneyitem, addons, the ClaimCommands node and the NPC commands. For
        // moneyitem, value is at least 1, count is 1 to 64, and one item is given when count is
        // omitted. The NPC spawnId arguments suggest the tracker's current spawn ids.
        dispatcher.register(class_2170.method_9247("eco")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("give")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .then(MoneyArgument.arg("amount")
                                        .executes(context -> {
                                            // Same single-profile resolution as /pay, so an
                                            // ambiguous or unknown name fails before the service
                                            // is called.
                                            PlayerRef target = getSingleGameProfile(context, "player");
                                            UUID targetId = target.id();
                                            String targetName = getProfileName(target);
                                            long amount = MoneyArgument.get(context, "amount", 1L, Long.MAX_VALUE);
                                            EconomyService service = getService();
                                            // Name and id come from helpers that fall back for
                                            // sources that are not players, so give, take, set and
                                            // reset all work from the console.
                                            String adminName = getAdminName(context.getSource());
                                            UUID adminId = getAdminId(context.getSource());

                                            // give, take and set each receive the admin's identity
                                            // and the target's identity. Apart from the service
                                            // call and wording, they differ only in the amount's
                                            // lower bound.
                                            EconomyService.EconomyResult result = service.give(
                                                    adminId,
                                                    adminName,
                                                    targetId,
                                                    targetName,
                                                    amount
                                            );

                                            // Admin feedback passes true as the second argument,
                                            // where personal output passes false. The target hears
                                            // about it only if online.
                                            if (result.isSuccess()) {
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("Gave ")
                                                                .method_10852(MoneyText.of(service, amount))
                                                                .method_10852(class_2561.method_43470(" to " + targetName + ".")),
                                                        true
                                                );
                                                sendToOnlinePlayer(context.getSource(), target, class_2561.method_43470("You received ")
                                                        .method_10852(MoneyText.of(service, amount))
                                                        .method_10852(class_2561.method_43470(" from an administrator.")));
                                                // Like /pay, the result is the amount clamped to
                                                // int.
                                                return (int) Math.min(amount, Integer.MAX_VALUE);
                                            }

                                            // Failure text comes from the service result
                                            // unchanged.
                                            context.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                                            return 0;
                                        }))))
                .then(class_2170.method_9247("take")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .then(MoneyArgument.arg("amount")
                                        .executes(context -> {
                                            PlayerRef target = getSingleGameProfile(context, "player");
                                            UUID targetId = target.id();
                                            String targetName = getProfileName(target);
                                            long amount = MoneyArgument.get(context, "amount", 1L, Long.MAX_VALUE);
                                            EconomyService service = getService();
                                            String adminName = getAdminName(context.getSource());
                                            UUID adminId = getAdminId(context.getSource());

                                            // Whether taking more than the current balance is
                                            // allowed is decided by service.take. A refusal
                                            // arrives as a failed result with its message.
                                            EconomyService.EconomyResult result = service.take(
                                                    adminId,
                                                    adminName,
                                                    targetId,
                                                    targetName,
                                                    amount
                                            );

                                            if (result.isSuccess()) {
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("Took ")
                                                                .method_10852(MoneyText.of(service, amount))
                                                                .method_10852(class_2561.method_43470(" from " + targetName + ".")),
                                                        true
                                                );
                                                sendToOnlinePlayer(context.getSource(), target, class_2561.method_43470("An administrator took ")
                                                        .method_10852(MoneyText.of(service, amount))
                                                        .method_10852(class_2561.method_43470(" from your balance.")));
                                                // Returns the taken amount clamped to int, the same
                                                // way give does.
                                                return (int) Math.min(amount, Integer.MAX_VALUE);
                                            }

                                            context.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                                            return 0;
                                        }))))
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .then(MoneyArgument.arg("amount")
                                        .executes(context -> {
                                            PlayerRef target = getSingleGameProfile(context, "player");
                                            UUID targetId = target.id();
                                            String targetName = getProfileName(target);
                                            // set reads the amount with a lower bound of 0, so an
                                            // admin can zero a balance; give and take start at 1.
                                            long amount = MoneyArgument.get(context, "amount", 0L, Long.MAX_VALUE);
                                            EconomyService service = getService();
                                            String adminName = getAdminName(context.getSource());
                                            UUID adminId = getAdminId(context.getSource());

                                            EconomyService.EconomyResult result = service.set(
                                                    adminId,
                                                    adminName,
                                                    targetId,
                                                    targetName,
                                                    amount
                                            );

                                            if (result.isSuccess()) {
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("Set " + targetName + "'s balance to ")
                                                                .method_10852(MoneyText.of(service, amount))
                                                                .method_10852(class_2561.method_43470(".")),
                                                        true
                                                );
                                                sendToOnlinePlayer(context.getSource(), target, class_2561.method_43470("Your balance was set to ")
                                                        .method_10852(MoneyText.of(service, amount))
                                                        .method_10852(class_2561.method_43470(" by an administrator.")));
                                                // Returns 1 rather than the amount. Returning the
                                                // amount would make a set to 0 produce the same
                                                // result as a failure.
                                                return 1;
                                            }

                                            context.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                                            return 0;
                                        }))))
                .then(class_2170.method_9247("reset")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .executes(context -> {
                                    PlayerRef target = getSingleGameProfile(context, "player");
                                    UUID targetId = target.id();
                                    String targetName = getProfileName(target);
                                    EconomyService service = getService();
                                    String adminName = getAdminName(context.getSource());
                                    UUID adminId = getAdminId(context.getSource());
                                    // The starting balance is read from config before reset runs
                                    // and is used only for the two messages; service.reset does
                                    // the reset itself.
                                    long starting = service.getConfig().getStartingBalance();

                                    // reset takes no amount; the service decides what the account
                                    // becomes.
                                    EconomyService.EconomyResult result = service.reset(
                                            adminId,
                                            adminName,
                                            targetId,
                                            targetName
                                    );

                                    if (result.isSuccess()) {
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("Reset " + targetName + "'s balance to ")
                                                        .method_10852(MoneyText.of(service, starting))
                                                        .method_10852(class_2561.method_43470(".")),
                                                true
                                        );
                                        sendToOnlinePlayer(context.getSource(), target, class_2561.method_43470("Your balance was reset to ")
                                                .method_10852(MoneyText.of(service, starting))
                                                .method_10852(class_2561.method_43470(" by an administrator.")));
                                        // As with set, the result is 1 on success whatever the
                                        // starting balance is.
                                        return 1;
                                    }

                                    context.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                                    return 0;
                                })))
                .then(class_2170.method_9247("reload").executes(context -> {
                    // Asks the dashboard service for a sync with true as its second argument, and
                    // everything else happens in the callback. The command returns 1 once the
                    // request starts, and later outcomes are reported to this same source.
                    class_2168 source = context.getSource();
                    source.method_9226(() -> class_2561.method_43470("Reloading MiguelEconomy..."), false);
                    MiguelEconomy.getDashboardService().syncConfigAsync(source.method_9211(), true, dashboardSync -> {
                        try {
                            // reloadAll runs whether or not the dashboard sync succeeded, so a
                            // local reload still happens when the sync result is a failure. Only
                            // an IOException or RuntimeException from reloadAll stops the callback
                            // early.
                            reloadAll(source);
                        } catch (IOException | RuntimeException e) {
                            source.method_9213(class_2561.method_43470("Failed to reload configuration: " + e));
                            return;
                        }

                        // A draft counts as applied only when the sync both succeeded and changed
                        // something. A successful sync that changed nothing gets the plain reload
                        // message and sends no acknowledgement.
                        boolean applied = dashboardSync.isSuccess() && dashboardSync.isChanged();
                        // A failed sync is shown as an error but does not undo the reload that
                        // already ran.
                        if (!dashboardSync.isSuccess()) {
                            source.method_9213(class_2561.method_43470(dashboardSync.getMessage()));
                        }
                        source.method_9226(() -> class_2561.method_43470(applied
                                ? "Dashboard draft applied. MiguelEconomy configuration, shops, market, and orders reloaded."
                                : "MiguelEconomy configuration, shops, market, and orders reloaded."), true);
                        // The acknowledgement goes out only for an applied draft. It passes back
                        // the config, shop, NPC and balance draft timestamps and the applied
                        // addons from the sync result.
                        if (applied) {
                            MiguelEconomy.getDashboardService().acknowledgeAppliedAsync(source.method_9211(),
                                    dashboardSync.getConfigDraftUpdatedAt(), dashboardSync.getShopDraftUpdatedAt(),
                                    dashboardSync.getNpcDraftUpdatedAt(), dashboardSync.getBalanceDraftUpdatedAt(),
                                    dashboardSync.getAppliedAddons(), ack -> {
                                // An acknowledgement failure is only reported to the source;
                                // nothing is retried here.
                                if (!ack.isSuccess()) {
                                    source.method_9213(class_2561.method_43470(ack.getMessage()));
                                }
                            });
                        }
                    });
                    return 1;
                }))
                .then(class_2170.method_9247("dashboard")
                        .then(class_2170.method_9247("link").executes(context -> {
                            // Linking runs asynchronously and the command returns 1 right away.
                            // The callback shows success as normal feedback and failure as an
                            // error.
                            class_2168 source = context.getSource();
                            source.method_9226(() -> class_2561.method_43470("Contacting the dashboard..."), false);
                            MiguelEconomy.getDashboardService().startLinkAsync(source.method_9211(), result -> {
                                if (result.isSuccess()) {
                                    source.method_9226(() -> class_2561.method_43470(result.getMessage()), false);
                                } else {
                                    source.method_9213(class_2561.method_43470(result.getMessage()));
                                }
                            });
                            return 1;
                        }))
                        .then(class_2170.method_9247("sync").executes(context -> {
                            // Sync passes false where reload passes true, and sync stops early
                            // where reload does not.
                            class_2168 source = context.getSource();
                            source.method_9226(() -> class_2561.method_43470("Contacting the dashboard..."), false);
                            MiguelEconomy.getDashboardService().syncConfigAsync(source.method_9211(), false, result -> {
                                // A failed sync returns before anything is reloaded.
                                if (!result.isSuccess()) {
                                    source.method_9213(class_2561.method_43470(result.getMessage()));
                                    return;
                                }
                                // An unchanged draft only shows the service's message; no reload
                                // and no acknowledgement follow.
                                if (!result.isChanged()) {
                                    source.method_9226(() -> class_2561.method_43470(result.getMessage()), false);
                                    return;
                                }

                                // A failure here means the draft was written but not loaded. The
                                // return skips the acknowledgement below, so the dashboard is not
                                // told it was applied.
                                try {
                                    reloadAll(source);
                                } catch (IOException | RuntimeException e) {
                                    source.method_9213(class_2561.method_43470("Dashboard draft was written, but reload failed: " + e));
                                    return;
                                }

                                source.method_9226(() -> class_2561.method_43470("Dashboard draft applied and MiguelEconomy reloaded."), true);
                                // Same acknowledgement as the reload path, sent only after
                                // reloadAll has completed without throwing.
                                MiguelEconomy.getDashboardService().acknowledgeAppliedAsync(source.method_9211(),
                                        result.getConfigDraftUpdatedAt(), result.getShopDraftUpdatedAt(),
                                        result.getNpcDraftUpdatedAt(), result.getBalanceDraftUpdatedAt(),
                                        result.getAppliedAddons(), ack -> {
                                    if (!ack.isSuccess()) {
                                        source.method_9213(class_2561.method_43470(ack.getMessage()));
                                    }
                                });
                            });
                            return 1;
                        }))
                        .then(class_2170.method_9247("status").executes(context -> {
                            // status is synchronous, so its result sets the command's return value
                            // directly, unlike link and sync, which always return 1.
                            DashboardService.DashboardResult result = MiguelEconomy.getDashboardService().status();
                            if (result.isSuccess()) {
                                context.getSource().method_9226(() -> class_2561.method_43470(result.getMessage()), false);
                                return 1;
                            }
                            context.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                            return 0;
                        })))
                .then(class_2170.method_9247("moneyitem")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(MoneyArgument.arg("value")
                                        .executes(context -> handleMoneyItem(
                                                context.getSource(),
                                                class_2186.method_9315(context, "player"),
                                                MoneyArgument.get(context, "value", 1L, Long.MAX_VALUE),
                                                1))
                                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 64))
                                                .executes(context -> handleMoneyItem(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "player"),
                                                        MoneyArgument.get(context, "value", 1L, Long.MAX_VALUE),
                                                        IntegerArgumentType.getInteger(context, "count")))))))
                .then(class_2170.method_9247("addons")
                        .executes(context -> listAddons(context.getSource())))
                .then(ClaimCommands.buildNode())
                .then(class_2170.method_9247("npc")
                        .then(class_2170.method_9247("spawn")
                                .then(class_2170.method_9244("npcId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9264(
                                                MiguelEconomy.getNpcService().getDefinitions().stream()
                                                        .map(NpcDefinition::getId),
                                                builder))
                                        .executes(context -> spawnNpc(context.getSource(),
                                                StringArgumentType.getString(context, "npcId")))))
                        .then(class_2170.method_9247("list")
                                .executes(context -> listNpcs(context.getSource())))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9247("nearest")
                                        .executes(context -> removeNearestNpc(context.getSource())))
                                .then(class_2170.method_9244("spawnId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9264(
                                                MiguelEconomy.getNpcSpawnTracker().getSpawns().stream()
                                                        .map(NpcSpawnTracker.SpawnRecord::getSpawnId),
                                                builder))
                                        .executes(context -> removeNpc(context.getSource(),
                                                StringArgumentType.getString(context, "spawnId")))))
                        .then(class_2170.method_9247("move")
                                .then(class_2170.method_9244("spawnId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9264(
                                                MiguelEconomy.getNpcSpawnTracker().getSpawns().stream()
                                                        .map(NpcSpawnTracker.SpawnRecord::getSpawnId),
                                                builder))
                                        .executes(context -> moveNpc(context.getSource(),
                                                StringArgumentType.getString(context, "spawnId")))))
                        .then(class_2170.method_9247("purge")
                                .executes(context -> purgeNpcs(context.getSource(), DEFAULT_NPC_PURGE_RADIUS))
                                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 128))
                                        .executes(context -> purgeNpcs(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "radius"))))))
        );
    }

    /**
     * Looks up the typed definition id (the argument suggests every loaded definition id) and
     * spawns it at the source's exact position, with method_9210's field_1342 as the yaw. The
     * tracker returns a record whose spawn id is echoed back, because remove and move take that
     * id, not the definition id.
     */
    private static int spawnNpc(class_2168 source, String npcId) {
        NpcDefinition definition = MiguelEconomy.getNpcService().getDefinition(npcId);
        // An unknown definition id is refused before anything is spawned.
        if (definition == null) {
            source.method_9213(class_2561.method_43470("No NPC definition named '" + npcId + "'."));
            return 0;
        }

        class_243 pos = source.method_9222();
        float yaw = source.method_9210().field_1342;
        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker()
                .spawn(source.method_9225(), definition, pos.field_1352, pos.field_1351, pos.field_1350, yaw);
        source.method_9226(() -> class_2561.method_43470("Spawned NPC '" + npcId
                + "' (spawn id " + record.getSpawnId() + ")."), true);
        return 1;
    }

    /**
     * Lists each tracked spawn as a clickable chat line and returns how many there are, or 0 when
     * none are tracked.
     */
    private static int listNpcs(class_2168 source) {
        List<NpcSpawnTracker.SpawnRecord> spawns = MiguelEconomy.getNpcSpawnTracker().getSpawns();
        if (spawns.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No NPCs are spawned."), false);
            return 0;
        }

        source.method_9226(() -> class_2561.method_43470(spawns.size() + " NPC(s) spawned:"), false);
        for (NpcSpawnTracker.SpawnRecord record : spawns) {
            // The position is formatted with Locale.ROOT to one decimal, so x = 10.25 shows as
            // "10.3" with a dot separator on any server locale.
            String line = " - " + record.getSpawnId() + " (" + record.getNpcId() + ") in "
                    + record.getDimension() + " at "
                    + String.format(Locale.ROOT, "%.1f, %.1f, %.1f",
                    record.getX(), record.getY(), record.getZ());
            // The teleport command uses the raw doubles, not the rounded text, so a click lands on
            // the exact recorded spot. Running it "in" the stored dimension lets it work from
            // another world.
            String teleportCommand = "/execute in " + record.getDimension() + " run tp @s "
                    + record.getX() + " " + record.getY() + " " + record.getZ();
            // Clicking the line teleports the viewer to the spawn.
            class_2561 message = class_2561.method_43470(line)
                    .method_27694(style -> style.method_10958(ChatCompat.runCommand(teleportCommand)));
            // Intentional no-broadcast: command output is returned to the invoking command source only.
            source.method_9226(() -> message, false);
        }
        // For three listed spawns the command result is 3.
        return spawns.size();
    }

    /**
     * Finds the tracked spawn nearest the source, comparing only spawns in the dimension
     * identified by the source world's key, given as a string.
     */
    private static int removeNearestNpc(class_2168 source) {
        NpcSpawnTracker tracker = MiguelEconomy.getNpcSpawnTracker();
        String dimension = source.method_9225().method_27983().method_29177().toString();
        class_243 pos = source.method_9222();
        NpcSpawnTracker.SpawnRecord nearest = tracker.findNearest(dimension, pos.field_1352, pos.field_1351, pos.field_1350);
        // A null from findNearest means no tracked spawn exists in this dimension, whatever exists
        // in others.
        if (nearest == null) {
            source.method_9213(class_2561.method_43470("No NPCs found in this dimension."));
            return 0;
        }
        String spawnId = nearest.getSpawnId();
        // Removes by the found spawn id, passing the server as removeNpc does.
        tracker.remove(spawnId, source.method_9211());
        source.method_9226(() -> class_2561.method_43470("Removed NPC spawn '" + spawnId + "'."), true);
        return 1;
    }

    /**
     * Removes the spawn with exactly this id. The tracker's boolean tells an unknown id apart from
     * a removal.
     */
    private static int removeNpc(class_2168 source, String spawnId) {
        boolean removed = MiguelEconomy.getNpcSpawnTracker().remove(spawnId, source.method_9211());
        if (!removed) {
            source.method_9213(class_2561.method_43470("No NPC spawn with id '" + spawnId + "'."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Removed NPC spawn '" + spawnId + "'."), true);
        return 1;
    }

    /**
     * Checks that the id exists first so an unknown id gets its own message; a false from move
     * after that is reported as a separate failure. The spawn moves to the source's position and
     * yaw, and method_9225 is passed as well, so the target world can differ from where it was.
     */
    private static int moveNpc(class_2168 source, String spawnId) {
        NpcSpawnTracker tracker = MiguelEconomy.getNpcSpawnTracker();
        if (tracker.getSpawn(spawnId) == null) {
            source.method_9213(class_2561.method_43470("No NPC spawn with id '" + spawnId + "'."));
            return 0;
        }

        class_243 pos = source.method_9222();
        float yaw = source.method_9210().field_1342;
        boolean moved = tracker.move(spawnId, source.method_9225(), pos.field_1352, pos.field_1351, pos.field_1350, yaw,
                source.method_9211());
        if (!moved) {
            source.method_9213(class_2561.method_43470("Failed to move NPC spawn '" + spawnId + "'."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Moved NPC spawn '" + spawnId + "' to your position."), true);
        return 1;
    }

    /**
     * Asks the tracker to remove NPC entities it does not track within radius blocks of the
     * source, in the source's world. The count removed is the result, so 0 also means nothing was
     * found.
     */
    private static int purgeNpcs(class_2168 source, int radius) {
        class_243 pos = source.method_9222();
        int removed = MiguelEconomy.getNpcSpawnTracker().purgeUntracked(
                source.method_9225(), pos.field_1352, pos.field_1351, pos.field_1350, radius);

        if (removed == 0) {
            source.method_9226(() -> class_2561.method_43470("No untracked NPC entities found within "
                    + radius + " blocks in this dimension."), false);
            return 0;
        }

        // One removed gives "1 untracked NPC entity", and four give "4 untracked NPC entities".
        String plural = removed == 1 ? "entity" : "entities";
        source.method_9226(() -> class_2561.method_43470("Removed " + removed + " untracked NPC " + plural
                + " within " + radius + " blocks in this dimension."), true);
        return removed;
    }

    /**
     * Prints one line per registered addon, including a config file path built from its id, and
     * returns the addon count or 0.
     */
    private static int listAddons(class_2168 source) {
        List<MiguelEconomyAddon> addons = MiguelEconomy.getAddonRegistry().getAddons();
        if (addons.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No addons detected."), false);
            return 0;
        }

        source.method_9226(() -> class_2561.method_43470(addons.size() + " addon(s) detected:"), false);
        for (MiguelEconomyAddon addon : addons) {
            // For an addon with id "shops", the path printed is
            // config/migueleconomymax/addons/shops.toml.
            String line = " - " + addon.id() + " (" + addon.name() + " v" + addon.version()
                    + ") config: config/migueleconomymax/addons/" + addon.id() + ".toml";
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        return addons.size();
    }

    /**
     * Claims the reward through DailyRewardService using the player's UUID and name. The service
     * decides eligibility, total, streak and bonus, and this method only turns the result into
     * chat lines.
     */
    private static int claimDaily(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        EconomyService service = getService();
        DailyRewardService.ClaimResult result = MiguelEconomy.getDailyRewardService()
                .claim(player.method_5667(), player.method_5477().getString());

        // ALREADY_CLAIMED is tested before isSuccess, so that status gets the countdown built from
        // secondsUntilReset instead of the generic result message.
        if (result.status() == DailyRewardService.Status.ALREADY_CLAIMED) {
            source.method_9213(class_2561.method_43470("You already claimed your daily reward. Next reward in "
                    + DurationText.of(result.secondsUntilReset()) + "."));
            return 0;
        }

        if (!result.isSuccess()) {
            source.method_9213(class_2561.method_43470(result.message()));
            return 0;
        }

        // The total is styled with one class_124 constant and the streak suffix with another, so
        // the two parts look different in one line.
        class_5250 message = class_2561.method_43470("Daily reward claimed: ")
                .method_10852(MoneyText.of(service, result.total()).method_27692(class_124.field_1060));
        // The streak suffix appears only when streaks are enabled in config; a streak of 5 appends
        // " (day 5 streak)".
        if (service.getConfig().isDailyStreakEnabled()) {
            message.method_10852(class_2561.method_43470(" (day " + result.streak() + " streak)")
                    .method_27692(class_124.field_1080));
        }
        source.method_9226(() -> message, false);

        // The bonus gets its own line only when positive, so a zero bonus adds nothing.
        if (result.bonus() > 0) {
            source.method_9226(() -> class_2561.method_43470("Streak bonus: ")
                    .method_10852(MoneyText.of(service, result.bonus()))
                    .method_27692(class_124.field_1080), false);
        }
        return 1;
    }

    /**
     * Creates a payment request from the source player to the target. PaymentRequestService
     * validates it and builds the reply, shown as an error on failure and as feedback otherwise.
     * The amount has a lower bound of 1, and reason is null when none was typed.
     */
    private static int createRequest(class_2168 source, class_3222 target, long amount, String reason)
            throws CommandSyntaxException {
        class_3222 requester = source.method_9207();
        PaymentRequestService.Result result = MiguelEconomy.getPaymentRequestService()
                .create(requester, target, amount, reason);
        if (!result.success()) {
            source.method_9213(result.message());
            return 0;
        }
        // result::message serves directly as the feedback supplier, because the service already
        // returns display text.
        source.method_9226(result::message, false);
        return 1;
    }

    /**
     * The boolean picks accept or deny for the same request id. Both share the result handling, so
     * the wording of either outcome comes from PaymentRequestService.
     */
    private static int answerRequest(class_2168 source, String requestId, boolean accept)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        PaymentRequestService service = MiguelEconomy.getPaymentRequestService();
        PaymentRequestService.Result result = accept
                ? service.accept(player, requestId)
                : service.deny(player, requestId);
        if (!result.success()) {
            source.method_9213(result.message());
            return 0;
        }
        source.method_9226(result::message, false);
        return 1;
    }

    private static EconomyService getService() {
        return MiguelEconomy.getEconomyService();
    }

    /**
     * Registers one root literal that shows the ranking; it is called once per alias.
     */
    private static void registerBalanceTop(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .executes(context -> showBalanceTop(context.getSource())));
    }

    /**
     * Sorts recorded balances richest first and prints up to BALANCE_TOP_LIMIT ranked lines. The
     * result is the number of lines printed.
     */
    private static int showBalanceTop(class_2168 source) {
        EconomyService service = getService();
        // The entries go into a new list, so the sort and limit below work on that list and not on
        // the store's map.
        List<Map.Entry<UUID, Long>> balances = new ArrayList<>(service.getBalanceStore().getBalances().entrySet());

        if (balances.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No player balances have been recorded yet."), false);
            return 0;
        }

        int shown = Math.min(BALANCE_TOP_LIMIT, balances.size());
        // Higher balances come first, and equal balances fall back to ascending UUID strings. Two
        // balances of 500 whose UUIDs start "3f" and "0a" list the "0a" one first, the same way on
        // every call.
        Comparator<Map.Entry<UUID, Long>> byBalance = Comparator
                .comparingLong(Map.Entry<UUID, Long>::getValue)
                .reversed()
                .thenComparing(entry -> entry.getKey().toString());

        balances = new ArrayList<>(balances.stream()
                .sorted(byBalance)
                .limit(shown)
                .toList());

        int limit = Math.min(BALANCE_TOP_LIMIT, balances.size());
        source.method_9226(() -> class_2561.method_43470("Top " + limit + " richest players:"), false);

        for (int i = 0; i < limit; i++) {
            Map.Entry<UUID, Long> entry = balances.get(i);
            int rank = i + 1;
            // Each row resolves its name separately, so one missing name shows that player's UUID
            // without affecting other rows.
            String playerName = getBalanceTopName(source, entry.getKey());
            long balance = entry.getValue();
            source.method_9226(() -> class_2561.method_43470(rank + ". " + playerName + " - ")
                    .method_10852(MoneyText.of(service, balance)), false);
        }

        return limit;
    }

    private static String getBalanceTopName(class_2168 source, UUID playerId) {
        // Prefer the online player's name, then the cached name, then the raw UUID.
        class_3222 onlinePlayer = source.method_9211().method_3760().method_14602(playerId);
        // If the player list lookup returns null, the lookup moves on to the name cache in
        // ServerCompat. If that is also null, the UUID string is used, so every row has some text.
        if (onlinePlayer != null) {
            return onlinePlayer.method_5477().getString();
        }

        String cachedName = ServerCompat.cachedPlayerName(source.method_9211(), playerId);
        return cachedName != null ? cachedName : playerId.toString();
    }

    /**
     * Resolve the profile argument to exactly one {@link PlayerRef} with a known id.
     */
    private static PlayerRef getSingleGameProfile(CommandContext<class_2168> context, String argument)
            throws CommandSyntaxException {
        // A single profile with a null id counts as not found, because pay and the eco subcommands
        // need the UUID to address the account.
        Collection<PlayerRef> profiles = ServerCompat.gameProfiles(context, argument);
        if (profiles.isEmpty()) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        } else if (profiles.size() > 1) {
            throw ERROR_MULTIPLE_PLAYERS_FOUND.create();
        } else {
            PlayerRef profile = profiles.iterator().next();
            if (profile.id() == null) {
                throw ERROR_PLAYER_NOT_FOUND.create();
            }
            return profile;
        }
    }

    /**
     * Keeps names non-null for message building; a profile without a name yields empty text.
     */
    private static String getProfileName(PlayerRef profile) {
        return profile.nameOrEmpty();
    }

    // Targeted delivery (not broadcast): only the target player, if online,
    // receives the message. Offline targets are silently skipped.
    private static void sendToOnlinePlayer(class_2168 source, PlayerRef profile, class_2561 message) {
        UUID playerId = profile.id();
        // A profile without an id has nothing to look up, so the method returns without sending.
        if (playerId == null) {
            return;
        }
        class_3222 onlinePlayer = source.method_9211().method_3760().method_14602(playerId);
        if (onlinePlayer != null) {
            onlinePlayer.method_64398(message);
        }
    }

    /**
     * Saves dirty data, reloads config and services, then notifies claims, addons and the
     * dashboard. Both callers catch IOException and RuntimeException from here to report the
     * failure. A failure partway leaves the earlier steps done.
     */
    private static void reloadAll(class_2168 source) throws IOException {
        EconomyService service = getService();
        // The claim flag is captured before service.reload, so onReload receives the value from
        // before the reload, for example true when a reload has just switched claims off.
        boolean claimWasEnabled = service.getConfig().isClaimEnabled();
        // Pending shop price, market and order changes are written out before any of those
        // services reloads further down.
        MiguelEconomy.getShopPriceService().saveIfDirty();
        MiguelEconomy.getMarketService().saveIfDirty(source.method_9211());
        MiguelEconomy.getOrderService().saveIfDirty(source.method_9211());
        service.reload();
        MiguelEconomy.getShopService().reload();
        // Templates are resolved only after the shop service reload, so they are built from the
        // freshly loaded shop data.
        MiguelEconomy.getShopService().resolveTemplates(source.method_9211());
        MiguelEconomy.getShopPriceService().reload();
        MiguelEconomy.getMarketService().reload(source.method_9211());
        MiguelEconomy.getOrderService().reload(source.method_9211());
        MiguelEconomy.getNpcService().reload();
        // NPC shop templates are resolved after both the shop and the NPC reloads above, and
        // before the spawn tracker reapplies definitions.
        MiguelEconomy.getNpcService().resolveShopTemplates(source.method_9211());
        // Spawns in unloaded areas are counted as deferred and updated later.
        int deferredNpcs = MiguelEconomy.getNpcSpawnTracker().reapplyDefinitions(source.method_9211());
        MiguelEconomy.getClaimService().onReload(source.method_9211(), claimWasEnabled);
        MiguelEconomy.getAddonRegistry().reloadConfigs();
        MiguelEconomy.getDashboardService().onConfigReloaded(source.method_9211());
        // A notice goes out only when spawns were deferred: 1 reads "1 NPC is ..." and 3 reads "3
        // NPCs are ...".
        if (deferredNpcs > 0) {
            String plural = deferredNpcs == 1 ? "NPC is" : "NPCs are";
            source.method_9226(() -> class_2561.method_43470(deferredNpcs + " " + plural
                    + " in unloaded areas and will pick up the new definition once someone goes there."), false);
        }
    }

    /**
     * Shared by /order and /orders, with two gates: isOrdersCommandEnabled allows or blocks the
     * slash command, and isOrdersEnabled turns the feature off. method_9207 sits between them, so
     * the command gate answers before a player is required.
     */
    private static int openOrders(class_2168 source) throws CommandSyntaxException {
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled()) {
            source.method_9213(class_2561.method_43470("Orders can only be used at an Orders NPC."));
            return 0;
        }
        class_3222 player = source.method_9207();
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
            source.method_9213(class_2561.method_43470("Orders are disabled."));
            return 0;
        }
        // The snapshot is built for this player and sent through OrderNetworkBridge.openOrders.
        OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
        OrderNetworkBridge.openOrders(player, snapshot);
        return 1;
    }

    /**
     * Falls back to "Console" when method_9207 throws, so eco subcommands can run from sources
     * that are not players.
     */
    private static String getAdminName(class_2168 source) {
        try {
            return source.method_9207().method_5477().getString();
        } catch (Exception e) {
            return "Console";
        }
    }

    /**
     * Admin UUID of the command source; non-player sources such as the
     * console get the all-zero UUID.
     */
    private static UUID getAdminId(class_2168 source) {
        try {
            return source.method_9207().method_5667();
        } catch (Exception e) {
            return new UUID(0L, 0L);
        }
    }

    /**
     * Builds a stack of count money items, each worth value, and gives it to the target. The
     * result is always 1.
     */
    private static int handleMoneyItem(class_2168 source, class_3222 target, long value, int count) {
        class_1799 stack = MoneyItem.create(value);
        stack.method_7939(count);

        // When method_7394 returns false or the stack is not empty afterwards, the stack is passed
        // to method_7328 so the remaining items are dropped rather than lost.
        if (!target.method_31548().method_7394(stack) || !stack.method_7960()) {
            target.method_7328(stack, false);
        }

        // The feedback gives the count and the value per item, not a total. Three items gives
        // "Gave 3x Money Item (" followed by the MoneyText value and " each)".
        source.method_9226(() -> class_2561.method_43470("Gave " + count + "x Money Item (")
                .method_10852(MoneyText.of(getService(), value))
                .method_10852(class_2561.method_43470(" each) to " + target.method_5477().getString() + ".")), true);

        return 1;
    }
}
