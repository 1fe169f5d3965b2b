// Stand-in for Minecraft's UserCache: every profile that has joined, by name and uuid, kept in
// usercache.json in the game folder.
package net.minecraft;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_3312 {
    private static final Gson GSON = new Gson();
    private final Map<UUID, GameProfile> byUuid = new LinkedHashMap<>();
    private final Path file;

    /** Reads the players saved in the file, if there is one. */
    public class_3312(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                for (Entry entry : GSON.fromJson(Files.readString(file), Entry[].class)) {
                    byUuid.put(entry.uuid(), new GameProfile(entry.uuid(), entry.name()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** add (and save the file) */
    public void method_14508(GameProfile profile) {
        byUuid.put(profile.getId(), profile);
        try {
            Files.writeString(file, GSON.toJson(byUuid.values().stream().map(p -> new Entry(p.getName(), p.getId())).toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** findByName (case-insensitive) */
    public Optional<GameProfile> method_14515(String name) {
        return byUuid.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))).findFirst();
    }

    /** getByUuid */
    public Optional<GameProfile> method_14512(UUID uuid) {
        return Optional.ofNullable(byUuid.get(uuid));
    }

    private record Entry(String name, UUID uuid) {
    }
}
