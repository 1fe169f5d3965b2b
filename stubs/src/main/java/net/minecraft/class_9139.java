// Stand-in for Minecraft's PacketCodec: encodes a value to a buffer and decodes it back.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {

    /** ofStatic */
    static <B, V> class_9139<B, V> method_56437(class_9142<B, V> encoder, class_9141<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(buf, value);
            }
        };
    }

    /** tuple: one field, rebuilt by the constructor function */
    static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                    Function<T1, C> to) {
        return method_56437((buf, value) -> codec1.encode(buf, from1.apply(value)), buf -> to.apply(codec1.decode(buf)));
    }

    /** tuple: two fields written in order, rebuilt by the constructor function */
    static <B, C, T1, T2> class_9139<B, C> method_56435(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                         class_9139<? super B, T2> codec2, Function<C, T2> from2,
                                                         BiFunction<T1, T2, C> to) {
        return method_56437((buf, value) -> {
            codec1.encode(buf, from1.apply(value));
            codec2.encode(buf, from2.apply(value));
        }, buf -> {
            T1 a = codec1.decode(buf);
            return to.apply(a, codec2.decode(buf));
        });
    }
}
