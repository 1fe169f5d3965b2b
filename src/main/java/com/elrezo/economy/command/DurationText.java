package com.elrezo.economy.command;

/** A short duration for chat: "2h 5m", "45s". */
public final class DurationText {

    private DurationText() {}

    /** The two largest non-zero units of hours, minutes and seconds; "0s" for nothing left. */
    public static String of(long seconds) {
        long s = Math.max(0, seconds);
        long hours = s / 3600;
        long minutes = (s % 3600) / 60;
        long rest = s % 60;
        if (hours > 0) {
            return minutes > 0 ? hours + "h " + minutes + "m" : hours + "h";
        }
        if (minutes > 0) {
            return rest > 0 ? minutes + "m " + rest + "s" : minutes + "m";
        }
        return rest + "s";
    }
}
