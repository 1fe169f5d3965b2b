/*
 * Holds one replaceable callback for each NPC packet sent to a player: the ability menu, opening
 * the banker screen, refreshing it and reporting a banker result. Each setter overwrites its
 * static field. The matching send method passes its player and payload to whichever function was
 * set last, and does nothing while that field is still null.
 */
package com.elrezo.economy.npc;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

/**
 * Static hooks for sending the NPC menu and the banker screen to a player.
 * Each call does nothing until its function has been set.
 */
public class NpcNetworkBridge {

    private static BiConsumer<class_3222, NpcPackets.NpcMenuSnapshotPayload> openNpcMenuFn;
    private static BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> openBankerFn;
    /**
     * This takes the same snapshot payload type as openBankerFn; which of the two is called
     * decides how the snapshot is handled.
     */
    private static BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> refreshBankerFn;
    private static BiConsumer<class_3222, NpcPackets.NpcBankerResultPayload> bankerResultFn;

    public static void setOpenNpcMenuFn(BiConsumer<class_3222, NpcPackets.NpcMenuSnapshotPayload> fn) {
        openNpcMenuFn = fn;
    }

    /**
     * Nothing here checks the player or payload, so both reach the set function exactly as given.
     */
    public static void openNpcMenu(class_3222 player, NpcPackets.NpcMenuSnapshotPayload payload) {
        if (openNpcMenuFn != null) openNpcMenuFn.accept(player, payload);
    }

    public static void setOpenBankerFn(BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> fn) {
        openBankerFn = fn;
    }

    public static void openBanker(class_3222 player, NpcPackets.NpcBankerSnapshotPayload payload) {
        if (openBankerFn != null) openBankerFn.accept(player, payload);
    }

    public static void setRefreshBankerFn(BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> fn) {
        refreshBankerFn = fn;
    }

    public static void refreshBanker(class_3222 player, NpcPackets.NpcBankerSnapshotPayload payload) {
        if (refreshBankerFn != null) refreshBankerFn.accept(player, payload);
    }

    public static void setBankerResultFn(BiConsumer<class_3222, NpcPackets.NpcBankerResultPayload> fn) {
        bankerResultFn = fn;
    }

    public static void sendBankerResult(class_3222 player, NpcPackets.NpcBankerResultPayload payload) {
        if (bankerResultFn != null) bankerResultFn.accept(player, payload);
    }
}
