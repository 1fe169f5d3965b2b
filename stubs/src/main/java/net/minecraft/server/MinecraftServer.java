// Stand-in for Minecraft's MinecraftServer: one overworld, players, user cache, commands and ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5455;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache;
    private final class_3218 overworld = new class_3218(this);
    private final class_2170 commandManager = new class_2170();
    /**
     * Unlike Minecraft, which runs its own server thread, the thread that builds this object
     * counts as the server thread.
     */
    private final Thread serverThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int ticks;

    /** Stand-in: a server in the game folder, which holds its usercache.json. */
    public MinecraftServer(Path gameDir) {
        userCache = new class_3312(gameDir.resolve("usercache.json"));
    }

    /** Runs the task at once on the server thread (the host's); tasks from other threads wait for runTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    /** Stand-in: runs the tasks other threads handed in (the host calls it after each line and tick). */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }
    /** getUserCache */
    public class_3312 method_3793() { return userCache; }
    /** getOverworld */
    public class_3218 method_30002() { return overworld; }
    /** getWorlds */
    public Iterable<class_3218> method_3738() { return List.of(overworld); }
    /** getCommandManager */
    public class_2170 method_3734() { return commandManager; }
    /** getTicks */
    public int method_3780() { return ticks; }
    /** getRegistryManager (the stand-in's registries need no lookup, so this is an empty one) */
    public class_5455.class_6890 method_30611() { return new class_5455.class_6890() { }; }

    /** getCommandSource: the console, permission level 4 */
    public class_2168 method_3739() {
        return class_2168.console(this);
    }

    /** Stand-in: a new player joins (offline-mode uuid from the name). */
    public class_3222 join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, name);
        class_3222 player = new class_3222(this, overworld, profile);
        userCache.method_14508(profile);
        playerManager.method_14571().add(player);
        overworld.method_8649(player);
        return player;
    }

    /** Stand-in: advances the tick counter and ticks the world's block entities. */
    public void tickWorld() {
        ticks++;
        overworld.tickBlockEntities();
    }
}
