package com.elrezo.economy.compat;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2191;
import net.minecraft.server.MinecraftServer;

/** Server lookups whose shape changed between Minecraft versions. */
public final class ServerCompat {

    private ServerCompat() {}

    /** The players a game-profile argument names: online players or players the server has cached. */
    public static Collection<PlayerRef> gameProfiles(CommandContext<class_2168> context, String argument)
        throws CommandSyntaxException {
        List<PlayerRef> refs = new ArrayList<>();
        for (GameProfile profile : class_2191.method_9330(context, argument)) {
            refs.add(new PlayerRef(profile.getId(), profile.getName()));
        }
        return refs;
    }

    /** The name in the server's user cache, or null when the player is not cached. */
    public static String cachedPlayerName(MinecraftServer server, UUID id) {
        if (server.method_3793() == null) {
            return null;
        }
        return server.method_3793().method_14512(id).map(GameProfile::getName).orElse(null);
    }
}
