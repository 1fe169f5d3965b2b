package com.elrezo.economy.item;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * A physical banknote. Each stack carries its value per item in custom data; using it redeems
 * value x count into the holder's balance and consumes the whole stack.
 */
public class MoneyItem extends class_1792 {

    /**
     * Every note stores its value under this key; changing it makes existing notes read as worth
     * 0.
     */
    private static final String VALUE_KEY = "migueleconomy_value";

    /** Set once the item is registered. */
    public static class_1792 INSTANCE;

    public MoneyItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /** A single money item worth value. */
    public static class_1799 create(long value) {
        class_1799 stack = new class_1799(INSTANCE);
        class_2487 nbt = new class_2487();
        nbt.method_10544(VALUE_KEY, value);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return stack;
    }

    /** Value of one item of the stack; 0 for anything that is not a money item. */
    public static long getValue(class_1799 stack) {
        // Compared by identity, so another item carrying the same key is still worth 0.
        if (stack.method_7960() || stack.method_7909() != INSTANCE) {
            return 0L;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        // A stack without custom data is worth 0.
        return data == null ? 0L : data.method_57461().method_10537(VALUE_KEY);
    }

    /** Redeems value x count of the stack into the player's balance; the caller empties the stack. */
    public static EconomyService.EconomyResult redeem(class_3222 player, class_1799 stack) {
        long total;
        try {
            // multiplyExact refuses a product past Long.MAX_VALUE instead of wrapping it negative;
            // e.g. value 5,000,000,000,000,000,000 x 2 is refused.
            total = Math.multiplyExact(getValue(stack), stack.method_7947());
        } catch (ArithmeticException e) {
            return EconomyService.EconomyResult.fail("Balance would overflow. Amount is too large.");
        }
        return MiguelEconomy.getEconomyService().redeemMoneyItem(player.method_5667(), player.method_5477().getString(), total);
    }

    @Override
    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Only the server redeems; the client and non-server players return without touching the
        // balance.
        if (world.method_8608() || !(user instanceof class_3222 player)) {
            return class_1269.field_5812;
        }

        class_1799 stack = player.method_5998(hand);
        long value = getValue(stack);
        // redeem has no sign check of its own, so this is what stops a note with value 0 or less
        // from being used.
        if (value <= 0) {
            player.method_43502(class_2561.method_43470("This money item has no value."), false);
            return class_1269.field_5814;
        }

        // Taken before redeem so the message shows the count that was redeemed.
        int count = stack.method_7947();
        EconomyService.EconomyResult result = redeem(player, stack);
        if (!result.isSuccess()) {
            player.method_43502(class_2561.method_43470(result.getMessage()), false);
            return class_1269.field_5814;
        }

        // The stack is only taken once the money is in the balance.
        player.method_6122(hand, class_1799.field_8037);
        player.method_43502(class_2561.method_43470("Redeemed " + count + "x Money Item for ")
                .method_10852(MoneyText.of(MiguelEconomy.getEconomyService(), value * count))
                .method_10852(class_2561.method_43470(".")), false);
        return class_1269.field_5812;
    }
}
