// Stand-in for Mojang Brigadier's StringArgumentType: a word or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        String s = reader.readUnquotedString();
        // This stub throws "Expected string" on an empty word; Brigadier's word() returns the
        // empty string unchecked.
        if (s.isEmpty()) throw CommandSyntaxException.create("Expected string", reader);
        return s;
    }
}
