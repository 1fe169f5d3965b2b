// Stand-in for Minecraft's Entity: id, type, position, world, name and removal.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class class_1297 {
    private final class_1299<?> type;
    protected class_1937 world;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yaw;
    private class_2561 customName;
    private boolean removed;
    /**
     * This set puts no cap on how many tags an entity holds, unlike Minecraft, whose addCommandTag
     * refuses a new tag once 1024 are stored.
     */
    private final Set<String> commandTags = new HashSet<>();

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    /** getUuid */
    public UUID method_5667() { return uuid; }
    /** setUuid */
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    /** getType */
    public class_1299<?> method_5864() { return type; }
    /** getWorld */
    public class_1937 method_37908() { return world; }

    /** getName: the custom name if set, else the type's name */
    public class_2561 method_5477() {
        return customName != null ? customName : type.method_5897();
    }

    /** setCustomName */
    public void method_5665(class_2561 name) { this.customName = name; }
    /** setCustomNameVisible */
    public void method_5880(boolean visible) { }
    /** setInvulnerable */
    public void method_5684(boolean invulnerable) { }

    /** getX */
    public double method_23317() { return x; }
    /** getY */
    public double method_23318() { return y; }
    /** getZ */
    public double method_23321() { return z; }
    /** getPos */
    public class_243 method_19538() { return new class_243(x, y, z); }
    /** getYaw */
    public float method_36454() { return yaw; }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** refreshPositionAndAngles */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        // The pitch argument is dropped in this stub, unlike Minecraft, which stores the pitch
        // along with the yaw.
        this.yaw = yaw;
    }

    /** squaredDistanceTo */
    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** discard: removes the entity from its world */
    public void method_31472() {
        removed = true;
        if (world instanceof class_3218 sw) sw.removeEntity(this);
    }

    /** isRemoved */
    public boolean method_31481() { return removed; }

    /** addCommandTag */
    public boolean method_5780(String tag) { return commandTags.add(tag); }
    /** getCommandTags */
    public Set<String> method_5752() { return commandTags; }
    /** getServer */
    public net.minecraft.server.MinecraftServer method_5682() {
        return world instanceof class_3218 sw ? sw.method_8503() : null;
    }
}
