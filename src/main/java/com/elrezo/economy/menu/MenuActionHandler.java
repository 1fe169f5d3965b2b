package com.elrezo.economy.menu;

import java.util.List;

import net.minecraft.class_3222;

/**
 * Builds the main menu and runs the section a player picks from it.
 */
public class MenuActionHandler {

    // Each section id is also the command that opens it, so picking a section runs exactly the
    // path of /shop, /market, /orders or /daily, with the same toggles and messages.
    private static final List<String> SECTIONS = List.of("shop", "market", "orders", "daily");

    public static MenuPackets.MenuSnapshotPayload createSnapshot(class_3222 player) {
        return new MenuPackets.MenuSnapshotPayload(SECTIONS);
    }

    public static void handleSelect(class_3222 player, String sectionId) {
        // The id comes from the client, so only the listed sections may be run as a command.
        if (!SECTIONS.contains(sectionId)) {
            return;
        }
        // The section id is run unchanged as the command text from the player, so renaming one of
        // those commands breaks its menu entry.
        player.method_5682().method_3734().method_44252(player.method_64396(), sectionId);
    }
}
