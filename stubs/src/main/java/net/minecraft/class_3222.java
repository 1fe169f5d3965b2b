// Stand-in for Minecraft's ServerPlayerEntity: a connected player whose received messages go to the host's output.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import standin.Output;

public class class_3222 extends class_1657 {
    /** server */
    public final MinecraftServer field_13995;
    private int permissionLevel;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13995 = server;
    }

    /** getServer (stand-in: ServerPlayerEntity.server is the real accessor) */
    public MinecraftServer method_5682() {
        return field_13995;
    }

    /** getCommandSource */
    public class_2168 method_64396() {
        return class_2168.of(this);
    }

    /** sendMessage */
    public void method_64398(class_2561 message) {
        receive(message.getString());
    }

    /** sendMessageToClient(message, overlay) */
    public void method_43502(class_2561 message, boolean overlay) {
        // overlay is ignored; Minecraft shows overlay messages above the hotbar, not in chat.
        receive(message.getString());
    }

    @Override
    public boolean method_64475(int level) {
        return permissionLevel >= level;
    }

    // Stand-in: every chat line a player gets goes to the host's output.
    public void receive(String line) {
        Output.line("[" + method_5477().getString() + "] " + line);
    }

    public void receiveError(String line) {
        Output.line("[" + method_5477().getString() + "] ERROR " + line);
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }
}
