// Stand-in for Minecraft's PlayerManager: the online players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getPlayer(uuid): null when offline */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** getPlayer(name): null when offline */
    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        return null;
    }
}
