// Stand-in for Minecraft's EntityArgumentType (player only: an online player by name, or @s).
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2186 implements ArgumentType<String> {
    private static final SimpleCommandExceptionType PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470("No player was found"));

    private class_2186() {
    }

    /** player */
    public static class_2186 method_9305() {
        return new class_2186();
    }

    /** getPlayer */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        class_2168 source = context.getSource();
        // Any selector but @s is looked up as a literal name here, so @p or @a finds no player,
        // unlike Minecraft's selector parsing.
        class_3222 player = "@s".equals(selector) ? source.method_44023()
                : source.method_9211().method_3760().method_14566(selector);
        if (player == null) throw PLAYER_NOT_FOUND.create();
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readToSpace();
        if (name.isEmpty()) throw CommandSyntaxException.create("Expected a player name", reader);
        return name;
    }
}
