package com.elrezo.economy.block;

/**
 * What a Tier 2 Shop Block does with its configured item: BUY pulls it out of the shop into the
 * block's inventory, SELL sells it from there. Tier 1 blocks always sell.
 */
public enum ShopBlockMode {
    /**
     * The id is what gets saved under Mode, and fromId matches it ignoring case; changing it makes
     * saved BUY blocks load as SELL.
     */
    BUY("buy", "Buy"),
    SELL("sell", "Sell");

    private final String id;
    private final String displayName;

    ShopBlockMode(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Null or unknown ids fall back to SELL, the same way the config screen normalizes a mode, so
     * the result is never null.
     */
    public static ShopBlockMode fromId(String id) {
        // Called on the constant with the id as the argument, so a null id just gives false.
        return BUY.id.equalsIgnoreCase(id) ? BUY : SELL;
    }
}
