// The stand-in's PayloadTypeRegistry: the codec of every payload id in one direction, and the
// network's trip through it.
package standin;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PayloadTypes implements PayloadTypeRegistry<class_9129> {
    public static final PayloadTypes C2S = new PayloadTypes("C2S");
    public static final PayloadTypes S2C = new PayloadTypes("S2C");

    private final String side;
    private final Map<class_2960, class_9139<? super class_9129, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypes(String side) {
        this.side = side;
    }

    @Override
    public <T extends class_8710> class_8710.class_9155<? super class_9129, T> register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        if (codecs.putIfAbsent(id.comp_2242(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered!");
        }
        return new class_8710.class_9155<>(id);
    }

    /**
     * Runs a payload through its registered codec (encode into a fresh buffer, then decode), as the
     * network would, and hands back the decoded copy.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends class_8710> T roundTrip(T payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139 codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + side);
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        T copy = (T) codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread after decoding");
        }
        return copy;
    }

    /** Forgets every registration (a new host starts fresh). */
    public static void resetAll() {
        C2S.codecs.clear();
        S2C.codecs.clear();
    }
}
