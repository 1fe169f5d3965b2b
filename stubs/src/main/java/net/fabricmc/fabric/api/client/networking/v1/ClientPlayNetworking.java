// Stand-in for Fabric API's ClientPlayNetworking: the local client's receivers and its sends.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import standin.PayloadTypes;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    private static class_3222 boundPlayer;

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (RECEIVERS.containsKey(id.comp_2242())) return false;
        RECEIVERS.put(id.comp_2242(), handler);
        return true;
    }

    /** Sends a payload to the server as the bound player, through its registered codec. */
    public static void send(class_8710 payload) {
        if (boundPlayer == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_8710 copy = PayloadTypes.C2S.roundTrip(payload);
        if (!ServerPlayNetworking.receive(boundPlayer, copy)) {
            System.err.println("[standin] No server receiver for " + payload.method_56479().comp_2242());
        }
    }

    /** Stand-in: the local client plays as this player (the first one who joins). */
    public static void bind(class_3222 player) {
        if (boundPlayer == null) boundPlayer = player;
    }

    /** Stand-in: hands a server payload to the client's receiver; false when there is none for it. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_3222 player, class_8710 payload) {
        if (player != boundPlayer) return false;
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().comp_2242());
        if (handler == null) return false;
        handler.receive(payload, () -> class_310.method_1551());
        return true;
    }

    public static void resetAll() {
        RECEIVERS.clear();
        boundPlayer = null;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
