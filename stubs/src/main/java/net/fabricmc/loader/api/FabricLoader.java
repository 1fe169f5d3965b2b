// Stand-in for Fabric Loader's FabricLoader: the config folder and which mods are loaded.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** True for loaded mods and for those named in the system property standin.mods (comma-separated). */
    public boolean isModLoaded(String id) {
        if (mods.containsKey(id)) return true;
        String extra = System.getProperty("standin.mods", "");
        return Set.of(extra.split(",")).contains(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** New instances of the classes that the loaded mods' fabric.mod.json files name under the key, in load order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            Optional<Path> file = mod.findPath("fabric.mod.json");
            try {
                JsonObject entrypoints = file.isEmpty() ? null
                        : JsonParser.parseString(Files.readString(file.get())).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(key)) continue;
                for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                    found.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                }
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the " + key + " entrypoints of " + mod.getId(), e);
            }
        }
        return found;
    }

    /** Stand-in: the host sets the game folder and the loaded mods when it starts. */
    public void reset(Path gameDir) {
        this.gameDir = gameDir;
        mods.clear();
    }

    public void addMod(ModContainer mod) {
        mods.put(mod.getId(), mod);
    }
}
