// Stand-in for Minecraft's GameProfileArgumentType: players by name, online or known to the user cache.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.server.MinecraftServer;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class class_2191 implements ArgumentType<String> {
    private static final SimpleCommandExceptionType UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(class_2561.method_43470("Unknown player"));

    private class_2191() {
    }

    /** gameProfile */
    public static class_2191 method_9329() {
        return new class_2191();
    }

    /** getProfileArgument */
    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        class_2168 source = context.getSource();
        MinecraftServer server = source.method_9211();
        if ("@s".equals(selector) && source.method_44023() != null) {
            return List.of(source.method_44023().method_7334());
        }
        class_3222 online = server.method_3760().method_14566(selector);
        if (online != null) return List.of(online.method_7334());
        Optional<GameProfile> cached = server.method_3793().method_14515(selector);
        if (cached.isEmpty()) throw UNKNOWN_PLAYER.create();
        // Always a single profile in this stub, because a selector such as @a, which could match
        // several players in Minecraft, is looked up as a plain name.
        return List.of(cached.get());
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readToSpace();
        if (name.isEmpty()) throw CommandSyntaxException.create("Expected a player name", reader);
        return name;
    }
}
