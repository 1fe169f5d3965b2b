// Stand-in for Minecraft's ServerWorld: the overworld with its entities and ticking block entities.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();

    public class_3218(MinecraftServer server) {
        super(class_1937.field_25179);
        this.server = server;
    }

    /** getServer */
    public MinecraftServer method_8503() {
        return server;
    }

    /** spawnEntity */
    public boolean method_8649(class_1297 entity) {
        // A duplicate UUID replaces the older entity; ServerWorld refuses it and returns false.
        entities.put(entity.method_5667(), entity);
        return true;
    }

    /** getEntity(uuid): null when absent */
    public class_1297 method_14190(UUID uuid) {
        return entities.get(uuid);
    }

    /** isChunkLoaded(chunk pos as long): entities are loaded everywhere in the stand-in world */
    public boolean method_37116(long chunkPos) {
        return true;
    }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() {
        return new ArrayList<>(entities.values());
    }

    void removeEntity(class_1297 entity) {
        entities.remove(entity.method_5667());
    }

    /** Stand-in: one tick of every block entity through its block's ticker. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (class_2586 be : new ArrayList<>(blockEntities.values())) {
            class_2680 state = method_8320(be.method_11016());
            if (!(state.method_26204() instanceof class_2343 provider)) continue;
            class_5558 ticker = provider.method_31645(this, state, (class_2591) be.method_11017());
            if (ticker != null) ticker.tick(this, be.method_11016(), state, be);
        }
    }
}
