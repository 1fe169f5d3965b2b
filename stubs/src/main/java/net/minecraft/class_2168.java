// Stand-in for Minecraft's ServerCommandSource: who runs a command (a player or the console).
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.server.MinecraftServer;
import standin.Output;

import java.util.function.Supplier;

public class class_2168 implements class_2172 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType(class_2561.method_43470("A player is required to run this command here"));

    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    private class_2168(MinecraftServer server, class_3222 player, int level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    public static class_2168 console(MinecraftServer server) {
        return new class_2168(server, null, 4);
    }

    public static class_2168 of(class_3222 player) {
        return new class_2168(player.field_13995, player, player.getPermissionLevel());
    }

    /** getServer */
    public MinecraftServer method_9211() { return server; }

    /** getPlayer: null for the console */
    public class_3222 method_44023() { return player; }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw REQUIRES_PLAYER.create();
        return player;
    }

    /** getWorld */
    public class_3218 method_9225() {
        // Always the server's overworld here, even for a player, unlike Minecraft, which gives the
        // world the source is in.
        return server.method_30002();
    }

    /** getPosition */
    public class_243 method_9222() {
        return player != null ? player.method_19538() : new class_243(0, 0, 0);
    }

    /** getRotation (only the yaw is kept) */
    public class_241 method_9210() {
        return new class_241(0.0F, player != null ? player.method_36454() : 0.0F);
    }

    @Override
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored in this stub, unlike Minecraft, which also relays the feedback
        // to other operators when it is true.
        method_45068(feedback.get());
    }

    /** sendMessage */
    public void method_45068(class_2561 message) {
        if (player != null) player.receive(message.getString());
        else Output.line("[console] " + message.getString());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        if (player != null) player.receiveError(message.getString());
        else Output.line("[console] ERROR " + message.getString());
    }
}
