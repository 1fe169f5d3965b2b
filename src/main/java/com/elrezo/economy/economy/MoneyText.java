package com.elrezo.economy.economy;

import com.elrezo.economy.compat.ChatCompat;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Builds a money amount for chat, applying the {@code [display]} settings in one
 * place so every messaged figure agrees: a shortened amount shows its exact
 * figure and the currency name when hovered. Code that has no chat component
 * to hover goes through {@link #plain} instead.
 */
public final class MoneyText {

    private MoneyText() {}

    /** An amount without an explicit sign — the everyday case (a balance, a price, a fee). */
    public static class_5250 of(EconomyService economy, long amount) {
        return build(economy, economy.getConfig().getCurrencySymbol(), amount, amount);
    }

    /**
     * An amount carrying its own sign ({@code +$1.25K} / {@code -$500}). A hovered
     * delta shows the exact figure with the same sign.
     */
    public static class_5250 signed(EconomyService economy, long amount) {
        if (amount == 0) {
            return of(economy, 0);
        }
        String sign = amount > 0 ? "+" : "-";
        // Negating Long.MIN_VALUE overflows, so its magnitude is clamped to Long.MAX_VALUE.
        long magnitude = amount > 0 ? amount : (amount == Long.MIN_VALUE ? Long.MAX_VALUE : -amount);
        return build(economy, sign + economy.getConfig().getCurrencySymbol(), magnitude, amount);
    }

    /** The plain string for the few places that cannot show a hover. */
    public static String plain(EconomyService economy, long amount) {
        return economy.formatCurrencyBalance(amount);
    }

    private static class_5250 build(EconomyService economy, String prefix, long displayAmount, long exactAmount) {
        String display = MoneyFormat.display(displayAmount, economy.moneyStyle());
        class_5250 component = class_2561.method_43470(prefix + display);
        // Compared against the grouped exact form of the same magnitude, so any compacting, and
        // only compacting, adds a hover.
        String exact = MoneyFormat.exact(displayAmount);
        // Only when the number is actually shortened — a full figure carries
        // every digit already and needs no hover.
        if (!display.equals(exact)) {
            class_2561 hover = class_2561.method_43470(
                MoneyFormat.exact(exactAmount) + " " + economy.getConfig().getCurrencyName());
            component.method_27694(style -> style.method_10949(ChatCompat.showText(hover)));
        }
        return component;
    }
}
