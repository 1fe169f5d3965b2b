package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Delivers queued dialogue lines when their tick comes, and once a second gives NPC spawns that
 * were in unloaded areas another chance to pick up their definition.
 */
public class NpcServerTick {

    private record QueuedLine(UUID playerId, String text, long dueTick) {
    }

    private static final List<QueuedLine> queue = new ArrayList<>();
    /**
     * The tick counter lives only in memory, like the queue, so due ticks mean something only
     * within one server run.
     */
    private static long tick;

    public static void onServerTick(MinecraftServer server) {
        tick++;
        // 20 ticks is one second at the normal tick rate.
        if (tick % 20 == 0) {
            MiguelEconomy.getNpcSpawnTracker().refreshPending(server);
        }
        Iterator<QueuedLine> it = queue.iterator();
        while (it.hasNext()) {
            QueuedLine line = it.next();
            if (line.dueTick() > tick) continue;
            it.remove();
            // A player who left in the meantime simply misses the rest of the dialogue.
            class_3222 player = server.method_3760().method_14602(line.playerId());
            if (player != null) player.method_43502(class_2561.method_43470(line.text()), false);
        }
    }

    /**
     * The first line is sent at once and each further line delayTicks after the one before. A new
     * dialogue replaces whatever was still queued for that player.
     */
    static void startDialogue(class_3222 player, List<String> lines, int delayTicks) {
        UUID playerId = player.method_5667();
        queue.removeIf(line -> line.playerId().equals(playerId));
        for (int i = 0; i < lines.size(); i++) {
            // A delay of 0 sends every line at once and queues nothing.
            if (i == 0 || delayTicks == 0) {
                player.method_43502(class_2561.method_43470(lines.get(i)), false);
            } else {
                // With delayTicks 40, three lines go out at once, at tick + 40 and at tick + 80.
                queue.add(new QueuedLine(playerId, lines.get(i), tick + (long) i * delayTicks));
            }
        }
    }
}
