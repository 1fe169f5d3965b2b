package com.elrezo.economy.fabric;

import com.elrezo.economy.client.shop.ShopBlockConfigScreen;
import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.shop.ShopPackets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Only receivers are registered here; each payload is handled according to the screen currently
 * open.
 */
public class MiguelEconomyFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The payload types are registered once in MiguelEconomyFabric; only the receivers live here.
        // Open and refresh share one snapshot payload, so an open shop screen is updated in place
        // (keeping search, category and scroll) and anything else opens a new one.
        ClientPlayNetworking.registerGlobalReceiver(ShopPackets.ShopSnapshotPayload.TYPE, (payload, context) -> {
            if (context.client().field_1755 instanceof ShopScreen screen) {
                screen.updateSnapshot(payload.snapshot());
            } else {
                // Both of the screen's outgoing hooks are ClientPlayNetworking::send, so every
                // payload it builds goes straight to the server.
                context.client().method_1507(new ShopScreen(payload.snapshot(),
                        ClientPlayNetworking::send, ClientPlayNetworking::send));
            }
        });
        // A late history reply for a closed shop is dropped; ShopScreen itself drops one for
        // another item.
        ClientPlayNetworking.registerGlobalReceiver(ShopPackets.PriceHistoryResponsePayload.TYPE, (payload, context) -> {
            if (context.client().field_1755 instanceof ShopScreen screen) {
                screen.updatePriceHistory(payload);
            }
        });
        // The server re-sends the block snapshot after every selection attempt; updateSnapshot takes
        // the new position too, so an open config screen is always refreshed in place.
        ClientPlayNetworking.registerGlobalReceiver(ShopPackets.ShopBlockConfigSnapshotPayload.TYPE, (payload, context) -> {
            if (context.client().field_1755 instanceof ShopBlockConfigScreen screen) {
                screen.updateSnapshot(payload);
            } else {
                // The config screen sends through the same ClientPlayNetworking::send, with no
                // state of its own between it and the server.
                context.client().method_1507(new ShopBlockConfigScreen(payload, ClientPlayNetworking::send));
            }
        });
    }
}
