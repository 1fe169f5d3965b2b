/*
 * Kinds of ledger entries, each stored in TransactionRecord JSON by its constant name.
 */
package com.elrezo.economy.economy;

public enum TransactionType {
    PAY,
    ADMIN_GIVE,
    ADMIN_TAKE,
    ADMIN_SET,
    ADMIN_RESET,
    SHOP_BUY,
    SHOP_SELL,
    ORDER_CREATION_TAX,
    ORDER_ESCROW,
    ORDER_FULFILL,
    ORDER_REFUND,
    MARKET_BUY,
    MARKET_SELL,
    MONEY_REDEEM,
    DEATH_PENALTY,
    DAILY_REWARD,
    CLAIM_UPKEEP
}
