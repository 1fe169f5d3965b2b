// Stand-in for Minecraft's Formatting (chat colours and styles).
package net.minecraft;

public enum class_124 {
    /** YELLOW */ field_1054,
    /** GREEN */ field_1060,
    /** RED */ field_1061,
    /** GOLD */ field_1065,
    /** BOLD */ field_1067,
    /** GRAY */ field_1080
}
