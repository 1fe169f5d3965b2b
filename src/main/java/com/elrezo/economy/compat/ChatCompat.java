package com.elrezo.economy.compat;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;

/** Hover and click events, whose constructors differ between Minecraft versions. */
public final class ChatCompat {

    private ChatCompat() {}

    public static class_2568 showText(class_2561 text) {
        return new class_2568(class_2568.class_5247.field_24342, text);
    }

    /** Clicking runs the command as the player who clicked. */
    public static class_2558 runCommand(String command) {
        return new class_2558(class_2558.class_2559.field_11750, command);
    }
}
