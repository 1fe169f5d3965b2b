// Stand-in for Minecraft's Text (net.minecraft.text.Text).
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    /** translatable */
    static class_5250 method_43471(String key) {
        // The key itself is the text; Minecraft translates it.
        return new class_5250(key);
    }
}
