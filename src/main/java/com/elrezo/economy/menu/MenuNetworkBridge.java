package com.elrezo.economy.menu;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

/**
 * Static hook for sending the main menu to a player.
 * The call does nothing until its function has been set.
 */
public class MenuNetworkBridge {

    private static BiConsumer<class_3222, MenuPackets.MenuSnapshotPayload> openMenuFn;

    /**
     * The last function set wins. Setting null turns openMenu back into a no-op.
     */
    public static void setOpenMenuFn(BiConsumer<class_3222, MenuPackets.MenuSnapshotPayload> fn) {
        openMenuFn = fn;
    }

    public static void openMenu(class_3222 player, MenuPackets.MenuSnapshotPayload payload) {
        if (openMenuFn != null) openMenuFn.accept(player, payload);
    }
}
