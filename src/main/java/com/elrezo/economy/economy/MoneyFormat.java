package com.elrezo.economy.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Human-friendly money amounts for chat. Accepts plain numbers ({@code 1500}),
 * thousands separators ({@code 1,500}), and K/M/B/T suffixes ({@code 1.5k} ->
 * 1500), in any letter case and with whitespace anywhere in the token ignored.
 * The whole result must be a whole number that fits in the storage's signed
 * 64-bit range.
 *
 * <p><b>Display.</b> {@link #display} honours the same suffixes in the other
 * direction, per the given {@link Style}: an amount shows in full
 * ({@code 12,345}) below a configurable threshold, and at or above it collapses
 * to a K/M/B/T form ({@code 1.25M}). The exact figure can still be shown in
 * hover text (see {@code MoneyText}).
 *
 * Pure: no Minecraft imports, so the parsing, the formatting, and the field
 * filter below are all unit-testable. Fractions are parsed exactly
 * ({@link java.math.BigDecimal}), so {@code 0.1k} is 100, never 99.99999.
 */
public final class MoneyFormat {

    private MoneyFormat() {}

    /** Why a string was rejected, in the order the checks run. */
    public enum Error {
        EMPTY,
        /** Not a number, or two suffixes, or junk around the value. */
        MALFORMED,
        /** {@code 1.5} or {@code 0.0005k} - a fraction of the minor unit. */
        NOT_WHOLE,
        /** Outside the storage's 64-bit range, or outside the given limits. */
        OUT_OF_RANGE
    }

    public sealed interface ParseResult permits ParseResult.Ok, ParseResult.Err {
        /** The exact whole-unit amount. */
        record Ok(long value) implements ParseResult {}

        record Err(Error error, String input) implements ParseResult {}
    }

    /** k, m, b, t - powers of a thousand, through trillions. */
    private static final char[] SUFFIXES = {'k', 'm', 'b', 't'};
    /** The compact display form of the same four ({@link #compact}). */
    private static final String[] COMPACT_SUFFIXES = {"K", "M", "B", "T"};

    /**
     * Parses {@code input} as a whole amount. The value is always a non-null
     * {@link ParseResult}. Digits, grouping separators ({@code ,} and {@code _}),
     * whitespace, a single leading {@code +} or {@code -}, and a single suffix
     * after the digits are allowed.
     */
    public static ParseResult parse(String input) {
        String original = (input == null ? "" : input);
        // Whitespace, commas and underscores are stripped before any check, so "1, 5 0 0" parses
        // as 1500.
        String s = original.replaceAll("\\s", "").replace(",", "").replace("_", "");
        if (s.isEmpty()) {
            return new ParseResult.Err(Error.EMPTY, original);
        }

        boolean negative = false;
        // Only one sign is taken off; a second one fails the digit pattern below as MALFORMED.
        if (s.charAt(0) == '+' || s.charAt(0) == '-') {
            negative = s.charAt(0) == '-';
            s = s.substring(1);
        }

        int exponent = 0;
        if (!s.isEmpty()) {
            // Only the last character may be a suffix, so "1kk" keeps one k in front and is
            // rejected.
            char last = Character.toLowerCase(s.charAt(s.length() - 1));
            for (int i = 0; i < SUFFIXES.length; i++) {
                if (last == SUFFIXES[i]) {
                    exponent = (i + 1) * 3;
                    s = s.substring(0, s.length() - 1);
                    break;
                }
            }
        }

        // Digits with at most one dot, digits required on at least one side.
        if (!s.matches("\\d+\\.?\\d*|\\.\\d+")) {
            return new ParseResult.Err(Error.MALFORMED, original);
        }

        // stripTrailingZeros makes 1.50k and 1.5k both scale to 1500; a positive scale left over
        // means a real fraction.
        BigDecimal value = new BigDecimal(s).scaleByPowerOfTen(exponent).stripTrailingZeros();
        if (value.scale() > 0) {
            // 1.5k is 1500 exactly; 1.5 would be a fraction of the minor unit.
            return new ParseResult.Err(Error.NOT_WHOLE, original);
        }
        try {
            long result = value.longValueExact();
            // The sign is applied after the exact conversion, so Long.MIN_VALUE itself cannot be
            // entered and comes back as OUT_OF_RANGE.
            return new ParseResult.Ok(negative ? Math.negateExact(result) : result);
        } catch (ArithmeticException e) {
            return new ParseResult.Err(Error.OUT_OF_RANGE, original);
        }
    }

    /** As {@link #parse(String)}, but also enforces an inclusive range. */
    public static ParseResult parse(String input, long min, long max) {
        ParseResult parsed = parse(input);
        if (parsed instanceof ParseResult.Ok ok && (ok.value() < min || ok.value() > max)) {
            // Reports the caller's raw text, not the cleaned token.
            return new ParseResult.Err(Error.OUT_OF_RANGE, input == null ? "" : input);
        }
        return parsed;
    }

    /** A chat-ready explanation of each rejection. */
    public static String errorMessage(Error error, String input, String currencyName) {
        return switch (error) {
            case EMPTY -> "Enter an amount, for example 500, 25k, or 1.5b.";
            case MALFORMED -> "\"" + input + "\" is not a valid amount. Use digits with an optional K, M, B, or T suffix (e.g. 1.5b).";
            case NOT_WHOLE -> "\"" + input + "\" is not a whole amount of " + currencyName + ". Try 1500 or 1.5k.";
            case OUT_OF_RANGE -> "\"" + input + "\" is out of range.";
        };
    }

    /**
     * Keeps a text box to the token alphabet: digits, thousands separators
     * (comma, underscore), one optional dot, and one optional trailing suffix
     * letter.
     */
    public static final Predicate<String> FIELD_FILTER =
        s -> s.matches("[0-9,_]*\\.?[0-9,_]*[kKmMbBtT]?");

    /*
     * ----------------------------------------------------------------------
     * Display shortening.
     * ----------------------------------------------------------------------
     */

    /**
     * How a balance is shown. Built from the {@code [display]} section by the
     * service, then handed to every formatter — the formatters themselves stay
     * pure and take the style as a plain value.
     *
     * @param compactEnabled   master switch; off shows every digit, always
     * @param compactThreshold |amount| at or above this is compacted; below it is
     *                         shown fully
     * @param maxDecimals      most digits kept after a compact amount's point
     */
    public record Style(boolean compactEnabled, long compactThreshold, int maxDecimals) {
        /**
         * Amounts of a million or more are compacted to at most two decimals.
         */
        public static final Style DEFAULT = new Style(true, 1_000_000L, 2);
    }

    /** The full count, grouped by thousands: {@code exact(1234567)} = "1,234,567". */
    public static String exact(long amount) {
        return String.format(Locale.US, "%,d", amount);
    }

    /**
     * The amount compacted to its largest fitting K/M/B/T unit, at most
     * {@code maxDecimals} digits after the point (capped at 4) and trailing
     * zeroes stripped, truncated toward zero. e.g.
     * {@code 1_250_000} &rarr; "1.25M", {@code 2_000_000_000} &rarr; "2B",
     * {@code 642} &rarr; "642" (no suffix below a thousand).
     */
    public static String compact(long amount, int maxDecimals) {
        BigDecimal value = BigDecimal.valueOf(amount);
        BigDecimal magnitude = value.abs();
        // Largest unit this amount reaches; below a thousand falls through to plain.
        int suffixIndex = -1;
        for (int i = SUFFIXES.length - 1; i >= 0; i--) {
            // Compared as BigDecimal so Long.MIN_VALUE's magnitude needs no special case; 999,999
            // stops at K, 1,000,000 reaches M.
            if (magnitude.compareTo(BigDecimal.TEN.pow((i + 1) * 3)) >= 0) {
                suffixIndex = i;
                break;
            }
        }
        if (suffixIndex < 0) {
            return Long.toString(amount);
        }
        BigDecimal scaled = value
            .movePointLeft((suffixIndex + 1) * 3)
            .setScale(Math.max(0, Math.min(4, maxDecimals)), RoundingMode.DOWN)
            .stripTrailingZeros();
        return scaled.toPlainString() + COMPACT_SUFFIXES[suffixIndex];
    }

    /**
     * The single entry point for showing an amount. Below {@code compactThreshold}
     * (or with {@code compactEnabled} off, or no style) the full grouped number
     * shows; at or above it the {@link #compact compacted} form shows instead.
     */
    public static String display(long amount, Style style) {
        if (style == null || !style.compactEnabled()) {
            return exact(amount);
        }
        BigDecimal magnitude = BigDecimal.valueOf(amount).abs();
        // The threshold is compared with the magnitude, so negative amounts compact the same way
        // as positive ones.
        if (magnitude.compareTo(BigDecimal.valueOf(style.compactThreshold())) < 0) {
            return exact(amount);
        }
        return compact(amount, style.maxDecimals());
    }

    /** Same as {@link #display(long, Style)}, with the fraction truncated toward zero. */
    public static String display(double amount, Style style) {
        // A cast to long caps out-of-range doubles at the long limits and turns NaN into 0.
        return display((long) amount, style);
    }
}
