// Stand-in for Minecraft's UserCache: every profile that has joined, by name and uuid.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_3312 {
    private final Map<UUID, GameProfile> byUuid = new LinkedHashMap<>();

    /** add */
    public void method_14508(GameProfile profile) {
        byUuid.put(profile.getId(), profile);
    }

    /** findByName (case-insensitive) */
    public Optional<GameProfile> method_14515(String name) {
        return byUuid.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))).findFirst();
    }

    /** getByUuid */
    public Optional<GameProfile> method_14512(UUID uuid) {
        return Optional.ofNullable(byUuid.get(uuid));
    }
}
