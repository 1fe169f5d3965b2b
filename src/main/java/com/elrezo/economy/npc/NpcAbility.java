package com.elrezo.economy.npc;

import com.elrezo.economy.shop.ShopEntry;

import java.util.List;

/**
 * One option in an NPC's menu. The JSON "type" ids are shop, dialogue, commands, banker, market
 * and orders; NpcService parses them and NpcDefinition.toJson writes them back.
 */
public sealed interface NpcAbility {

    /**
     * A category shop holds only the category id; an inline shop holds a name and its own items.
     */
    record ShopAbility(String category, String shopName, List<ShopEntry> items) implements NpcAbility {
        /**
         * A null category marks an inline shop. shopName and items are written and used only in
         * that case.
         */
        public boolean isInline() {
            return category == null;
        }
    }

    /** Lines are sent delayTicks apart, the first one at once. */
    record DialogueAbility(List<String> lines, int delayTicks) implements NpcAbility {
    }

    /** Each command runs as the server console, in list order. */
    record CommandsAbility(List<String> commands) implements NpcAbility {
    }

    /**
     * Banker, market and orders carry no data; the type alone decides what happens.
     */
    record BankerAbility() implements NpcAbility {
    }

    record MarketAbility() implements NpcAbility {
    }

    record OrdersAbility() implements NpcAbility {
    }
}
