// Stand-in for Minecraft's World: block states and block entities by position.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1937 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 =
            new class_5321<>(class_2960.method_60654("dimension"), class_2960.method_60654("overworld"));

    private final class_5321<class_1937> key;
    protected final Map<class_2338, class_2680> states = new HashMap<>();
    protected final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();

    protected class_1937(class_5321<class_1937> key) {
        this.key = key;
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return key;
    }

    /** isClient */
    public boolean method_8608() {
        return false;
    }

    /** getBlockEntity: null when none */
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** getBlockState: air when nothing is placed */
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = states.get(pos);
        return state != null ? state : class_7923.field_41175.method_63535(class_2960.method_60654("air")).method_9564();
    }

    /** setBlockState: replaces the block and its block entity */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        states.put(pos, state);
        blockEntities.remove(pos);
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 be = provider.method_10123(pos, state);
            if (be != null) blockEntities.put(pos, be);
        }
        // Always true here; Minecraft returns false when the state is unchanged or the position is
        // invalid.
        return true;
    }
}
