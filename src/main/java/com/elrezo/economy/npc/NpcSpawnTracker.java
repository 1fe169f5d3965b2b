package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps every placed NPC in data/npc_spawns.json and owns the entities behind them. An NPC entity
 * is found again by the UUID stored in its record; a record whose entity is gone gets a new one.
 */
public class NpcSpawnTracker {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // Every NPC entity carries this command tag, so purge can tell leftover NPCs from other mobs.
    private static final String NPC_TAG = "migueleconomy_npc";

    private final List<SpawnRecord> spawns = new ArrayList<>();
    // Spawn ids whose area was not loaded when they were last refreshed; NpcServerTick retries them.
    private final Set<String> pending = new LinkedHashSet<>();
    /**
     * Set by initialize. save writes to it, so initialize must run first.
     */
    private Path file;

    public void initialize(Path modConfigDir) throws IOException {
        this.file = modConfigDir.resolve("data").resolve("npc_spawns.json");
        spawns.clear();
        pending.clear();
        if (!Files.exists(file)) return;
        Stored stored;
        try {
            stored = GSON.fromJson(Files.readString(file), Stored.class);
        } catch (RuntimeException e) {
            // Gson's parse errors are unchecked. Turning them into IOException lets the caller
            // treat a bad file like an unreadable one.
            throw new IOException("Invalid JSON in " + file.getFileName() + ": " + e.getMessage());
        }
        // An empty file, or one without a spawns list, loads as no spawns.
        if (stored != null && stored.spawns != null) spawns.addAll(stored.spawns);
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            AtomicFiles.writeString(file, GSON.toJson(new Stored(spawns)));
        } catch (IOException e) {
            // A failed save is only logged. The change stays in memory and is written by the next
            // successful save.
            System.err.println("[MiguelEconomy] Failed to save NPC spawns: " + e.getMessage());
        }
    }

    public List<SpawnRecord> getSpawns() {
        // A copy, so callers cannot change the tracked list. The records inside are the same
        // objects.
        return List.copyOf(spawns);
    }

    public SpawnRecord getSpawn(String spawnId) {
        for (SpawnRecord record : spawns) {
            if (record.spawnId.equals(spawnId)) return record;
        }
        return null;
    }

    SpawnRecord findByEntity(UUID entityUuid) {
        for (SpawnRecord record : spawns) {
            // Compared this way round because a record's entityUuid can be null.
            if (entityUuid.equals(record.entityUuid)) return record;
        }
        return null;
    }

    public SpawnRecord spawn(class_3218 world, NpcDefinition def, double x, double y, double z, float yaw) {
        SpawnRecord record = new SpawnRecord(newSpawnId(), def.getId(), dimensionId(world), x, y, z, yaw);
        // A failed entity is logged in createEntity; the record is kept so the next start retries.
        class_1297 entity = createEntity(world, def, record);
        record.entityUuid = entity == null ? null : entity.method_5667();
        spawns.add(record);
        save();
        return record;
    }

    public SpawnRecord findNearest(String dimensionId, double x, double y, double z) {
        SpawnRecord nearest = null;
        // Squared distances pick the same record as true distances without a square root. The
        // result is null when the dimension has no spawns.
        double best = Double.MAX_VALUE;
        for (SpawnRecord record : spawns) {
            if (!record.dimension.equals(dimensionId)) continue;
            double dx = record.x - x, dy = record.y - y, dz = record.z - z;
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance < best) {
                best = distance;
                nearest = record;
            }
        }
        return nearest;
    }

    /**
     * Drops the record and discards its entity when that is loaded; an entity left behind in an
     * unloaded area is untracked from now on and can be purged.
     */
    public boolean remove(String spawnId, MinecraftServer server) {
        SpawnRecord record = getSpawn(spawnId);
        if (record == null) return false;
        class_1297 entity = findEntity(server, record);
        if (entity != null) entity.method_31472();
        spawns.remove(record);
        save();
        return true;
    }

    /**
     * The new entity is made before the old one goes, so a failed spawn leaves the NPC where it
     * was. Moving to another dimension works the same way.
     */
    public boolean move(String spawnId, class_3218 world, double x, double y, double z, float yaw, MinecraftServer server) {
        SpawnRecord record = getSpawn(spawnId);
        NpcDefinition def = record == null ? null : MiguelEconomy.getNpcService().getDefinition(record.npcId);
        if (def == null) return false;
        SpawnRecord moved = new SpawnRecord(spawnId, record.npcId, dimensionId(world), x, y, z, yaw);
        class_1297 entity = createEntity(world, def, moved);
        // Nothing has changed yet, so a failed create leaves both the record and the old entity as
        // they were.
        if (entity == null) return false;
        class_1297 old = findEntity(server, record);
        if (old != null) old.method_31472();
        record.dimension = moved.dimension;
        record.x = x;
        record.y = y;
        record.z = z;
        record.yaw = yaw;
        record.entityUuid = entity.method_5667();
        save();
        return true;
    }

    public int purgeUntracked(class_3218 world, double x, double y, double z, int radius) {
        List<class_1297> untracked = new ArrayList<>();
        // Collected first, because discarding while iterating would change the entity list.
        for (class_1297 entity : world.method_27909()) {
            // Compared against radius squared, e.g. 16 becomes 256. The cast to double keeps a
            // large radius from overflowing int.
            if (entity.method_5752().contains(NPC_TAG) && findByEntity(entity.method_5667()) == null
                    && entity.method_5649(x, y, z) <= (double) radius * radius) {
                untracked.add(entity);
            }
        }
        untracked.forEach(class_1297::method_31472);
        return untracked.size();
    }

    /** On server start: every NPC whose entity is gone is put back. */
    public void ensureAllSpawned(MinecraftServer server) {
        refreshAll(server);
    }

    /**
     * After a reload: loaded NPCs take the new name, visibility and entity type at once. The count
     * of those in unloaded areas is returned; they are updated once their area loads.
     */
    public int reapplyDefinitions(MinecraftServer server) {
        return refreshAll(server);
    }

    /** Called by NpcServerTick once a second for spawns that were in unloaded areas. */
    void refreshPending(MinecraftServer server) {
        boolean changed = false;
        // Iterates over a copy because entries are removed from pending inside the loop.
        for (String spawnId : List.copyOf(pending)) {
            SpawnRecord record = getSpawn(spawnId);
            class_3218 world = record == null ? null : world(server, record.dimension);
            // A missing record or unknown dimension can never load, so it is dropped instead of
            // being retried every second.
            if (world == null) {
                pending.remove(spawnId);
            } else if (isLoaded(world, record)) {
                pending.remove(spawnId);
                // Spawns that are still unloaded stay in pending for the next pass.
                changed |= refresh(world, record);
            }
        }
        if (changed) save();
    }

    private int refreshAll(MinecraftServer server) {
        int deferred = 0;
        boolean changed = false;
        for (SpawnRecord record : spawns) {
            class_3218 world = world(server, record.dimension);
            if (world == null) {
                // Unknown dimensions are neither retried nor counted as deferred.
                System.err.println("[MiguelEconomy] NPC spawn '" + record.spawnId + "' is in unknown dimension '"
                        + record.dimension + "', skipping.");
            } else if (!isLoaded(world, record)) {
                pending.add(record.spawnId);
                deferred++;
            } else {
                changed |= refresh(world, record);
            }
        }
        if (changed) save();
        return deferred;
    }

    /** Returns true when the record now points at a new entity. */
    private boolean refresh(class_3218 world, SpawnRecord record) {
        NpcDefinition def = MiguelEconomy.getNpcService().getDefinition(record.npcId);
        if (def == null) {
            System.err.println("[MiguelEconomy] NPC spawn '" + record.spawnId + "' uses unknown NPC '"
                    + record.npcId + "', left as it is.");
            return false;
        }
        class_1297 entity = record.entityUuid == null ? null : world.method_14190(record.entityUuid);
        // Same type: the entity is kept and only updated, so its UUID and the record stay
        // unchanged.
        if (entity != null && entity.method_5864() == entityType(def)) {
            applyDefinition(entity, def);
            return false;
        }
        // A changed entity type cannot be applied to the old entity, so it is replaced.
        if (entity != null) entity.method_31472();
        class_1297 created = createEntity(world, def, record);
        // A failed create leaves the record without an entity. This still counts as a change, so
        // the cleared UUID gets saved.
        record.entityUuid = created == null ? null : created.method_5667();
        return true;
    }

    private static class_1297 createEntity(class_3218 world, NpcDefinition def, SpawnRecord record) {
        class_1297 entity = entityType(def).method_5883(world, class_3730.field_16462);
        if (entity == null) {
            System.err.println("[MiguelEconomy] Failed to create entity '" + def.getEntityId()
                    + "' for NPC '" + def.getId() + "'.");
            return null;
        }
        // Pitch is always 0, since only yaw is stored.
        entity.method_5808(record.x, record.y, record.z, record.yaw, 0.0F);
        entity.method_5780(NPC_TAG);
        applyDefinition(entity, def);
        world.method_8649(entity);
        return entity;
    }

    private static void applyDefinition(class_1297 entity, NpcDefinition def) {
        entity.method_5665(class_2561.method_43470(def.getName()));
        entity.method_5880(def.isNameVisible());
        entity.method_5684(true);
        // Mobs stand still and never despawn; other entity types have no AI to switch off.
        if (entity instanceof class_1308 mob) {
            mob.method_5977(true);
            mob.method_5971();
        }
    }

    private static class_1299<?> entityType(NpcDefinition def) {
        return RegistryCompat.entityType(RegistryCompat.parse(def.getEntityId()));
    }

    private static class_1297 findEntity(MinecraftServer server, SpawnRecord record) {
        class_3218 world = world(server, record.dimension);
        return world == null || record.entityUuid == null ? null : world.method_14190(record.entityUuid);
    }

    private static class_3218 world(MinecraftServer server, String dimensionId) {
        for (class_3218 world : server.method_3738()) {
            if (dimensionId(world).equals(dimensionId)) return world;
        }
        return null;
    }

    /**
     * Asks whether the entities of the record's chunk are loaded, not just its blocks, so an NPC
     * that is merely not loaded yet is never taken for gone and spawned twice.
     */
    private static boolean isLoaded(class_3218 world, SpawnRecord record) {
        // Floor comes before the shift so negative coordinates land in the right chunk. For x =
        // -0.5, floor gives -1 and -1 >> 4 is chunk -1, where a plain cast would give chunk 0.
        long chunkX = (int) Math.floor(record.x) >> 4;
        long chunkZ = (int) Math.floor(record.z) >> 4;
        // The packed chunk position: x in the low 32 bits, z in the high 32 bits.
        return world.method_37116((chunkX & 0xFFFFFFFFL) | (chunkZ & 0xFFFFFFFFL) << 32);
    }

    private static String dimensionId(class_3218 world) {
        return world.method_27983().method_29177().toString();
    }

    private String newSpawnId() {
        String id;
        do {
            // Eight characters of a random UUID. The loop draws again on a clash with an existing
            // spawn id.
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (getSpawn(id) != null);
        return id;
    }

    private record Stored(List<SpawnRecord> spawns) {
    }

    public static class SpawnRecord {
        private String spawnId;
        private String npcId;
        private String dimension;
        private double x;
        private double y;
        private double z;
        private float yaw;
        /**
         * Null when no entity could be created. Such a record gets a new entity on the next
         * refresh.
         */
        private UUID entityUuid;

        /**
         * Private: records are made only by this tracker, or by Gson, which fills the fields
         * directly.
         */
        private SpawnRecord(String spawnId, String npcId, String dimension, double x, double y, double z, float yaw) {
            this.spawnId = spawnId;
            this.npcId = npcId;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
        }

        public String getSpawnId() {
            return spawnId;
        }

        public String getNpcId() {
            return npcId;
        }

        public String getDimension() {
            return dimension;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }
    }
}
