// Stand-in for Fabric API's ServerPlayNetworking: server receivers and server-to-client sends.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import standin.Output;
import standin.PayloadTypes;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (RECEIVERS.containsKey(id.comp_2242())) return false;
        RECEIVERS.put(id.comp_2242(), handler);
        return true;
    }

    /**
     * Sends a payload to one player: through its codec, then to the local client's receiver if that
     * player is the client's and one is registered, else printed as "[Name] <- Payload[...]".
     */
    public static void send(class_3222 player, class_8710 payload) {
        class_8710 copy = PayloadTypes.S2C.roundTrip(payload);
        if (!ClientPlayNetworking.deliver(player, copy)) {
            Output.line("[" + player.method_5477().getString() + "] <- " + copy);
        }
    }

    /** Stand-in: a client-to-server payload arriving from a player (already through its codec). */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().comp_2242());
        if (handler == null) return false;
        MinecraftServer server = player.field_13995;
        handler.receive(payload, new Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public class_3222 player() {
                return player;
            }
        });
        return true;
    }

    public static void resetAll() {
        RECEIVERS.clear();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * This stub's Context offers only server() and player(); Fabric's also has responseSender().
     */
    public interface Context {
        MinecraftServer server();

        class_3222 player();
    }
}
