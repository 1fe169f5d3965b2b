// Stand-in for Minecraft's AbstractBlock: settings and the use hook.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public abstract class class_4970 {
    protected class_4970(class_2251 settings) {
    }

    /** createCodec: a block codec built from the block's settings constructor */
    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> factory) {
        // This codec ignores the factory, unlike Minecraft's, which builds a block from decoded
        // settings.
        return new MapCodec<>() {
        };
    }

    /** onUse(state, world, pos, player, hit): PASS unless a block overrides it */
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    /** Stand-in: lets the host use a block the way a player's right click does. */
    public final class_1269 use(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return method_55766(state, world, pos, player, hit);
    }

    /** AbstractBlock.Settings */
    public static class class_2251 {
        /** create */
        public static class_2251 method_9637() {
            return new class_2251();
        }

        /** strength */
        public class_2251 method_9629(float hardness, float resistance) {
            return this;
        }

        /** registryKey (required since 1.21.2; the stand-in only accepts it) */
        public class_2251 method_63500(class_5321<class_2248> key) {
            return this;
        }
    }
}
