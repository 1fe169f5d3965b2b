/*
 * Bootstraps the economy mod under the Fabric loader. It initializes the shared core with a config
 * folder, then registers addons, optional claim integrations, items, blocks, block entities,
 * network payloads, receivers, commands and server events, all in one pass. The core handlers
 * never send packets themselves: this class gives each network bridge a function that sends the
 * payload with Fabric networking, and each client request is wrapped in a server task before it
 * reaches its handler. Lifecycle hooks resolve templates and spawn NPCs once the server has
 * started and save the services when it stops, while four handlers run at the end of every server
 * tick.
 */
package com.elrezo.economy.fabric;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.api.MiguelEconomyAddon;
import com.elrezo.economy.block.ShopBlockEntityTypes;
import com.elrezo.economy.block.ShopBlocks;
import com.elrezo.economy.block.Tier1ShopBlock;
import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlock;
import com.elrezo.economy.block.Tier2ShopBlockEntity;
import com.elrezo.economy.claim.ClaimServerTick;
import com.elrezo.economy.claim.integration.FtbClaimProvider;
import com.elrezo.economy.claim.integration.OpacClaimProvider;
import com.elrezo.economy.command.EconomyCommands;
import com.elrezo.economy.dashboard.ModAssets;
import com.elrezo.economy.fabric.compat.FabricRegistrar;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.market.MarketActionHandler;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuNetworkBridge;
import com.elrezo.economy.menu.MenuPackets;
import com.elrezo.economy.npc.NpcBankerHandler;
import com.elrezo.economy.npc.NpcInteractionHandler;
import com.elrezo.economy.npc.NpcNetworkBridge;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.npc.NpcServerTick;
import com.elrezo.economy.order.OrderActionHandler;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.request.PaymentRequestServerTick;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopSnapshot;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_3222;

/**
 * Fabric entrypoint class; the loader calls onInitialize during startup, and all registrations and
 * event hooks below are made from that single call.
 */
public class MiguelEconomyFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // The config folder is the loader's config directory plus a fixed subfolder, and it is
        // handed to the core so its services read and write files there.
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("migueleconomymax");
        // Core init runs before anything else in this method; the addon registry used on the next
        // line is created by it, and the service getters used later come from the same core class.
        // The second argument passes the platform name as a plain string.
        MiguelEconomy.init(configDir, "Fabric");
        // Addons that other mods declare under the "migueleconomy" entrypoint join the registry,
        // which exists only from init on.
        FabricLoader.getInstance().getEntrypoints("migueleconomy", MiguelEconomyAddon.class).forEach(MiguelEconomy.getAddonRegistry()::register);

        // Set mod assets resolver
        ModAssets.setResolver(new FabricModAssetResolver());

        // Register FTB Claims integration if FTB Chunks + FTB Teams are installed
        if (FabricLoader.getInstance().isModLoaded("ftbchunks")
                && FabricLoader.getInstance().isModLoaded("ftbteams")) {
            // Catching Throwable rather than Exception also covers linkage errors raised while the
            // provider class loads, so a broken or mismatched FTB install only prints a line to
            // stderr and the mod carries on without that claim provider.
            try {
                // Both ftbchunks and ftbteams must be loaded before this provider is created; if
                // either is absent the block is skipped entirely.
                MiguelEconomy.getClaimService().registerProvider(FtbClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into FTB Chunks: " + t);
            }
        }

        // Register Open Parties and Claims integration if OPaC is installed
        if (FabricLoader.getInstance().isModLoaded("openpartiesandclaims")) {
            // Handled the same way as the FTB hook: any failure in creating or registering the
            // provider is printed and ignored, so the other claim provider, if any, stays
            // registered.
            try {
                // Providers are added one after another to the same claim service, so with both
                // claim mods present the service holds two providers.
                MiguelEconomy.getClaimService().registerProvider(OpacClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into Open Parties and Claims: " + t);
            }
        }

        // ── Register items ──
        MoneyItem.INSTANCE = FabricRegistrar.registerItem("money", MoneyItem::new);

        // ── Register blocks + block items + block entities ──
        class_2248 tier1Block = FabricRegistrar.registerBlock("shop_block_tier1", Tier1ShopBlock::new, ShopBlocks.tier1Properties());
        // The block item takes the block instance returned just above and uses the same id, so
        // each block has to be registered before its item.
        class_1792 tier1Item = FabricRegistrar.registerBlockItem("shop_block_tier1", tier1Block);
        class_2248 tier2Block = FabricRegistrar.registerBlock("shop_block_tier2", Tier2ShopBlock::new, ShopBlocks.tier2Properties());
        // The tier 2 block and item follow the same pattern as tier 1, with their own properties
        // from ShopBlocks.
        class_1792 tier2Item = FabricRegistrar.registerBlockItem("shop_block_tier2", tier2Block);

        // Add items to the creative tab entries
        FabricRegistrar.registerCreativeEntries(MoneyItem.INSTANCE, tier1Item, tier2Item);

        // A block entity type is built from a factory plus the block it belongs to, so it can only
        // be registered once tier1Block exists.
        class_2591<Tier1ShopBlockEntity> tier1Type = FabricRegistrar.registerBlockEntity("shop_block_tier1",
                Tier1ShopBlockEntity::new, tier1Block);
        // Tier 2 gets its own entity type bound to tier2Block; the two types are not shared
        // between blocks.
        class_2591<Tier2ShopBlockEntity> tier2Type = FabricRegistrar.registerBlockEntity("shop_block_tier2",
                Tier2ShopBlockEntity::new, tier2Block);
        // The suppliers capture the local registered types in lambdas, so shared code gets the
        // types through ShopBlockEntityTypes without calling the Fabric registrar itself.
        ShopBlockEntityTypes.setTier1Supplier(() -> tier1Type);
        ShopBlockEntityTypes.setTier2Supplier(() -> tier2Type);

        // ── Wire up network bridges ──
        ShopNetworkBridge.setOpenShopFn((player, snapshot) -> ServerPlayNetworking.send(player, new ShopPackets.ShopSnapshotPayload(snapshot)));
        // Open and refresh send the same ShopSnapshotPayload type, so the client receives
        // identical packets for a first open and for a later update.
        ShopNetworkBridge.setRefreshShopFn((player, snapshot) -> ServerPlayNetworking.send(player, new ShopPackets.ShopSnapshotPayload(snapshot)));
        // The shop block config payload is already built by the caller and is forwarded unchanged.
        ShopNetworkBridge.setOpenShopBlockConfigFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        // Market open and refresh both wrap the snapshot in a MarketSnapshotPayload, mirroring the
        // shop wiring above.
        MarketNetworkBridge.setOpenMarketFn((player, snapshot) -> ServerPlayNetworking.send(player, new MarketPackets.MarketSnapshotPayload(snapshot)));
        MarketNetworkBridge.setRefreshMarketFn((player, snapshot) -> ServerPlayNetworking.send(player, new MarketPackets.MarketSnapshotPayload(snapshot)));
        // The buy result arrives as a finished payload and is sent as is.
        MarketNetworkBridge.setBuyResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        // Orders open and refresh wrap the snapshot the same way as shops and markets.
        OrderNetworkBridge.setOpenOrdersFn((player, snapshot) -> ServerPlayNetworking.send(player, new OrderPackets.OrdersSnapshotPayload(snapshot)));
        OrderNetworkBridge.setRefreshOrdersFn((player, snapshot) -> ServerPlayNetworking.send(player, new OrderPackets.OrdersSnapshotPayload(snapshot)));
        // The create, fulfill, claim and cancel result functions all forward a ready-made payload
        // to the player without wrapping it.
        OrderNetworkBridge.setCreateResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        OrderNetworkBridge.setFulfillResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        OrderNetworkBridge.setClaimResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        OrderNetworkBridge.setCancelResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        // Every NPC bridge function, the banker ones included, forwards its payload unchanged; the
        // core builds them.
        NpcNetworkBridge.setOpenNpcMenuFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        NpcNetworkBridge.setOpenBankerFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        NpcNetworkBridge.setRefreshBankerFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        NpcNetworkBridge.setBankerResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        // The menu bridge works like the NPC bridges and sends the payload it receives.
        MenuNetworkBridge.setOpenMenuFn((player, payload) -> ServerPlayNetworking.send(player, payload));

        // ── Register C2S payload types ──
        PayloadTypeRegistry.playC2S()
                .register(ShopPackets.ShopActionPayload.TYPE, ShopPackets.ShopActionPayload.CODEC);
        // Each client-to-server type pairs a TYPE id with a CODEC that decodes the incoming bytes;
        // all 16 receivers registered further down use a TYPE listed in this group.
        PayloadTypeRegistry.playC2S()
                .register(ShopPackets.PriceHistoryRequestPayload.TYPE, ShopPackets.PriceHistoryRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(ShopPackets.ShopBlockSelectItemPayload.TYPE, ShopPackets.ShopBlockSelectItemPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(MarketPackets.OpenMarketRequestPayload.TYPE, MarketPackets.OpenMarketRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(MarketPackets.MarketBuyRequestPayload.TYPE, MarketPackets.MarketBuyRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(MarketPackets.CreateMarketListingRequestPayload.TYPE, MarketPackets.CreateMarketListingRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(MarketPackets.MarketManageListingRequestPayload.TYPE, MarketPackets.MarketManageListingRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(OrderPackets.OpenOrdersRequestPayload.TYPE, OrderPackets.OpenOrdersRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(OrderPackets.CreateOrderRequestPayload.TYPE, OrderPackets.CreateOrderRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(OrderPackets.FulfillOrderRequestPayload.TYPE, OrderPackets.FulfillOrderRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(OrderPackets.ClaimOrderItemsRequestPayload.TYPE, OrderPackets.ClaimOrderItemsRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(OrderPackets.CancelOrderRequestPayload.TYPE, OrderPackets.CancelOrderRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(NpcPackets.NpcMenuSelectPayload.TYPE, NpcPackets.NpcMenuSelectPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(NpcPackets.NpcBankerDepositAllPayload.TYPE, NpcPackets.NpcBankerDepositAllPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(NpcPackets.NpcBankerWithdrawPayload.TYPE, NpcPackets.NpcBankerWithdrawPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(MenuPackets.MenuSelectPayload.TYPE, MenuPackets.MenuSelectPayload.CODEC);

        // ── Register S2C payload types ──
        PayloadTypeRegistry.playS2C()
                .register(MenuPackets.MenuSnapshotPayload.TYPE, MenuPackets.MenuSnapshotPayload.CODEC);
        // These server-to-client types cover the snapshots and results sent by the bridges and
        // receivers in this method, so they can be encoded when sent.
        PayloadTypeRegistry.playS2C()
                .register(NpcPackets.NpcMenuSnapshotPayload.TYPE, NpcPackets.NpcMenuSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(NpcPackets.NpcBankerSnapshotPayload.TYPE, NpcPackets.NpcBankerSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(NpcPackets.NpcBankerResultPayload.TYPE, NpcPackets.NpcBankerResultPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(ShopPackets.ShopSnapshotPayload.TYPE, ShopPackets.ShopSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(ShopPackets.PriceHistoryResponsePayload.TYPE, ShopPackets.PriceHistoryResponsePayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(ShopPackets.ShopBlockConfigSnapshotPayload.TYPE, ShopPackets.ShopBlockConfigSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(MarketPackets.MarketSnapshotPayload.TYPE, MarketPackets.MarketSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(MarketPackets.MarketBuyResultPayload.TYPE, MarketPackets.MarketBuyResultPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(MarketPackets.MarketActionResultPayload.TYPE, MarketPackets.MarketActionResultPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(OrderPackets.OrdersSnapshotPayload.TYPE, OrderPackets.OrdersSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(OrderPackets.CreateOrderResultPayload.TYPE, OrderPackets.CreateOrderResultPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(OrderPackets.FulfillOrderResultPayload.TYPE, OrderPackets.FulfillOrderResultPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(OrderPackets.ClaimOrderItemsResultPayload.TYPE, OrderPackets.ClaimOrderItemsResultPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(OrderPackets.CancelOrderResultPayload.TYPE, OrderPackets.CancelOrderResultPayload.CODEC);

        // ── Register C2S receivers ──
        ServerPlayNetworking.registerGlobalReceiver(ShopPackets.ShopActionPayload.TYPE,
                (payload, context) -> {
                    // Each receiver wraps its work in server().execute, which queues the task on
                    // the server's executor; the player and the handlers are read inside that
                    // task, not in the receiver itself.
                    context.server().execute(() -> {
                        // The player comes from the packet context, so every handler acts on the
                        // sender of the request.
                        class_3222 player = context.player();
                        // The handler is fetched from the core on each request instead of being
                        // captured once at registration.
                        ShopActionHandler actionHandler = MiguelEconomy.getShopActionHandler();
                        // The refresh consumer captures this player, so when the handler calls it
                        // the new snapshot goes back only to the requester.
                        Consumer<ShopSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new ShopPackets.ShopSnapshotPayload(snapshot));

                        // Writing the constant first means a null action never throws; any value
                        // other than buy or sell is ignored, and nothing is sent back.
                        if ("buy".equals(payload.action())) {
                            // The category, item, the price the client displayed and the trade
                            // count are passed through as received; any checking of them is left
                            // to handleBuy.
                            actionHandler.handleBuy(player, payload.categoryId(), payload.itemId(),
                                    payload.displayedPrice(), payload.tradeCount(), refresh);
                        } else if ("sell".equals(payload.action())) {
                            // Sell carries the same fields as buy and shares the same refresh
                            // consumer.
                            actionHandler.handleSell(player, payload.categoryId(), payload.itemId(),
                                    payload.displayedPrice(), payload.tradeCount(), refresh);
                        }
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(ShopPackets.PriceHistoryRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        ShopActionHandler actionHandler = MiguelEconomy.getShopActionHandler();
                        // The handler builds the price history response for the category and item,
                        // and the receiver sends it straight back without a consumer.
                        ServerPlayNetworking.send(player, actionHandler.createPriceHistoryResponse(
                                payload.categoryId(), payload.itemId()));
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(ShopPackets.ShopBlockSelectItemPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        ShopActionHandler actionHandler = MiguelEconomy.getShopActionHandler();
                        // The block position, category, item and mode go to the handler as sent;
                        // this receiver sends no reply of its own.
                        actionHandler.handleShopBlockSelection(player, payload.pos(),
                                payload.categoryId(), payload.itemId(), payload.mode());
                    });
                });

        // Market packet receivers
        ServerPlayNetworking.registerGlobalReceiver(MarketPackets.OpenMarketRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        // The request payload carries no fields that are used; the snapshot
                        // depends only on the requesting player.
                        MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
                        // The snapshot goes out in the same payload type the market bridge uses
                        // for open and refresh.
                        ServerPlayNetworking.send(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(MarketPackets.MarketBuyRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        MarketActionHandler actionHandler = MiguelEconomy.getMarketActionHandler();
                        // Two consumers are passed: one resends the market snapshot, and one
                        // delivers the buy outcome payload to the same player.
                        Consumer<MarketSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                        Consumer<MarketPackets.MarketBuyResultPayload> result = buyResult ->
                                ServerPlayNetworking.send(player, buyResult);
                        // The listing id and the price the client saw go to the handler; which
                        // consumers it calls is decided there.
                        actionHandler.handleBuy(player, payload.listingId(), payload.displayedPrice(), refresh, result);
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(MarketPackets.CreateMarketListingRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        MarketActionHandler actionHandler = MiguelEconomy.getMarketActionHandler();
                        Consumer<MarketSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                        Consumer<MarketPackets.MarketActionResultPayload> result = actionResult ->
                                ServerPlayNetworking.send(player, actionResult);
                        // The inventory slot, quantity and price are taken from the client packet
                        // and handed to the handler unchanged.
                        actionHandler.handleCreateListing(player, payload.inventorySlot(),
                                payload.quantity(), payload.price(), refresh, result);
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(MarketPackets.MarketManageListingRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        MarketActionHandler actionHandler = MiguelEconomy.getMarketActionHandler();
                        Consumer<MarketSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                        Consumer<MarketPackets.MarketActionResultPayload> result = actionResult ->
                                ServerPlayNetworking.send(player, actionResult);
                        // The action, listing id and value are forwarded as given, so one packet
                        // type serves every manage operation the handler accepts.
                        actionHandler.handleManageListing(player, payload.action(),
                                payload.listingId(), payload.value(), refresh, result);
                    });
                });

        // Order packet receivers
        ServerPlayNetworking.registerGlobalReceiver(OrderPackets.OpenOrdersRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        // The orders-enabled flag is read from the live economy config on every
                        // open request; when it is off, the player gets a text message and no
                        // snapshot.
                        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
                            player.method_43502(class_2561.method_43470("Orders are disabled."), false);
                            // Returning here skips building the snapshot, so the client gets only
                            // the message.
                            return;
                        }
                        // When orders are enabled the snapshot is built for this player and sent
                        // in the same payload type the order bridge uses.
                        OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
                        ServerPlayNetworking.send(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(OrderPackets.CreateOrderRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        OrderActionHandler actionHandler = MiguelEconomy.getOrderActionHandler();
                        Consumer<OrdersSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                        Consumer<OrderPackets.CreateOrderResultPayload> result = createResult ->
                                ServerPlayNetworking.send(player, createResult);
                        // The requested item, quantity and price per item are forwarded; this
                        // receiver does no config check of its own, unlike the open request above.
                        actionHandler.handleCreateOrder(player, payload.requestedItem(),
                                payload.quantity(), payload.pricePerItem(), refresh, result);
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(OrderPackets.FulfillOrderRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        OrderActionHandler actionHandler = MiguelEconomy.getOrderActionHandler();
                        Consumer<OrdersSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                        Consumer<OrderPackets.FulfillOrderResultPayload> result = fulfillResult ->
                                ServerPlayNetworking.send(player, fulfillResult);
                        // The order id, the per-item price the client displayed and the amount to
                        // deliver go to the handler as received.
                        actionHandler.handleFulfillOrder(player, payload.orderId(),
                                payload.displayedPricePerItem(), payload.amountToDeliver(), refresh, result);
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(OrderPackets.ClaimOrderItemsRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        OrderActionHandler actionHandler = MiguelEconomy.getOrderActionHandler();
                        Consumer<OrdersSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                        Consumer<OrderPackets.ClaimOrderItemsResultPayload> result = claimResult ->
                                ServerPlayNetworking.send(player, claimResult);
                        // Claiming needs only the order id; refresh and result are the per-player
                        // consumers built above.
                        actionHandler.handleClaimOrderItems(player, payload.orderId(), refresh, result);
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(OrderPackets.CancelOrderRequestPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        OrderActionHandler actionHandler = MiguelEconomy.getOrderActionHandler();
                        Consumer<OrdersSnapshot> refresh = snapshot ->
                                ServerPlayNetworking.send(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                        Consumer<OrderPackets.CancelOrderResultPayload> result = cancelResult ->
                                ServerPlayNetworking.send(player, cancelResult);
                        // Cancel follows the same shape as claim, with its own result payload
                        // type.
                        actionHandler.handleCancelOrder(player, payload.orderId(), refresh, result);
                    });
                });

        // NPC packet receivers
        ServerPlayNetworking.registerGlobalReceiver(NpcPackets.NpcMenuSelectPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        // The NPC spawn id and the chosen menu index are passed to the static
                        // handler; no reply is sent from here.
                        NpcInteractionHandler.handleMenuSelect(player, payload.spawnId(), payload.index());
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(NpcPackets.NpcBankerDepositAllPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        // Deposit-all carries no fields; the handler works from the player alone.
                        NpcBankerHandler.handleDepositAll(player);
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(NpcPackets.NpcBankerWithdrawPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        // The withdraw amount is forwarded exactly as the client sent it.
                        NpcBankerHandler.handleWithdraw(player, payload.amount());
                    });
                });

        ServerPlayNetworking.registerGlobalReceiver(MenuPackets.MenuSelectPayload.TYPE,
                (payload, context) -> {
                    context.server().execute(() -> {
                        class_3222 player = context.player();
                        // The selected section id goes to the static menu handler.
                        MenuActionHandler.handleSelect(player, payload.sectionId());
                    });
                });

        // ── Register commands ──
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The commands are registered on the dispatcher each time the registration event
            // fires, whatever the environment.
            EconomyCommands.register(dispatcher);
        });

        // ── Register server lifecycle events ──
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The guard skips all saving when the core never finished initializing, so a failed
            // init does not reach these service getters.
            if (MiguelEconomy.isInitialized()) {
                // The economy service is shut down first, then the shop, market, order, claim and
                // daily reward data is saved, and the dashboard is shut down last.
                MiguelEconomy.getEconomyService().shutdown();
                MiguelEconomy.getShopPriceService().saveQuietly();
                // Market and order saves take the server instance, unlike the shop price save.
                MiguelEconomy.getMarketService().saveQuietly(server);
                MiguelEconomy.getOrderService().saveQuietly(server);
                MiguelEconomy.getClaimService().save();
                MiguelEconomy.getDailyRewardService().save();
                MiguelEconomy.getDashboardService().shutdown();
                // Clear payment request state on shutdown
                MiguelEconomy.getPaymentRequestService().clear();
            }
        });

        // ── Wire death penalty listener ──
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // The pattern check keeps the penalty to players; other dying entities are ignored.
            if (entity instanceof class_3222 player) {
                // The penalty is applied by the player's id and name, and the amount taken is
                // returned as a raw long balance.
                long lost = MiguelEconomy.getEconomyService().applyDeathPenalty(player.method_5667(), player.method_5477().getString());
                // A message is sent only when something was actually lost; a zero result, for
                // example from a small or empty balance, stays silent.
                if (lost > 0L) {
                    // The raw amount is formatted by the economy service and followed by the
                    // configured currency name, giving a line of the form "You lost <amount>
                    // <currency> due to death penalty."
                    player.method_64398(class_2561.method_43470(
                            "You lost " + MiguelEconomy.getEconomyService().formatRawBalance(lost) + " "
                                    + MiguelEconomy.getEconomyService().getConfig().getCurrencyName() + " due to death penalty."));
                }
            }
        });

        // ── Register NPC interaction events ──
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only server-side worlds and server players reach the NPC handler; a true result
            // returns field_5812, and a false one falls back to field_5811.
            if (!world.method_8608() && player instanceof class_3222 serverPlayer) {
                return NpcInteractionHandler.handleInteract(serverPlayer, entity)
                        ? class_1269.field_5812
                        : class_1269.field_5811;
            }
            // Client-side calls and non-server players get the same field_5811 result that an
            // unhandled interaction returns.
            return class_1269.field_5811;
        });

        // Prevent damage to tracked NPC entities
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Returning false cancels the damage, so tracked NPC entities take none, while every
            // other entity gets true and is unaffected.
            return !NpcInteractionHandler.isTrackedNpcEntity(entity);
        });

        // Startup work runs after the server has fully started, and only if the core was
        // initialized.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (MiguelEconomy.isInitialized()) {
                // Shop templates are resolved first, then NPC shop templates, then all tracked
                // NPCs are spawned; they run in that fixed order.
                MiguelEconomy.getShopService().resolveTemplates(server);
                MiguelEconomy.getNpcService().resolveShopTemplates(server);
                MiguelEconomy.getNpcSpawnTracker().ensureAllSpawned(server);
                // The claim service and dashboard get their start hooks after the NPCs are in
                // place.
                MiguelEconomy.getClaimService().onServerStarted(server);
                MiguelEconomy.getDashboardService().onServerStarted();
            }
        });

        // ── Register server tick handlers ──
        ServerTickEvents.END_SERVER_TICK.register(NpcServerTick::onServerTick);
        // Every handler is registered on END_SERVER_TICK, so all four run once at the end of each
        // server tick, in the order they were registered.
        ServerTickEvents.END_SERVER_TICK.register(ClaimServerTick::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(PaymentRequestServerTick::onServerTick);
        // The dashboard service is looked up on every tick through the lambda instead of being
        // captured once at registration.
        ServerTickEvents.END_SERVER_TICK.register(server -> MiguelEconomy.getDashboardService().onServerTick(server));
    }
}
