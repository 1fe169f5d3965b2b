// Stand-in for Fabric API's PayloadTypeRegistry: the codec of every payload id, per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("C2S");
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("S2C");

    private final String side;
    private final Map<class_2960, class_9139<? super B, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String side) {
        this.side = side;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.comp_2242(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered!");
        }
    }

    /**
     * Stand-in: runs a payload through its registered codec (encode into a fresh buffer, then
     * decode), as the network would, and hands back the decoded copy.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends class_8710> T roundTrip(PayloadTypeRegistry<class_9129> registry, T payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139 codec = registry.codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + registry.side);
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        T copy = (T) codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread after decoding");
        }
        return copy;
    }

    /** Stand-in: forgets every registration (a new host starts fresh). */
    public static void resetAll() {
        C2S.codecs.clear();
        S2C.codecs.clear();
    }
}
