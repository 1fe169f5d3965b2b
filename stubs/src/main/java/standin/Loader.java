// The stand-in's FabricLoader: the game folder and the loaded mods, set by the host when it starts.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class Loader implements FabricLoader {
    public static final Loader INSTANCE = new Loader();

    private Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** True for loaded mods and for those named in the system property standin.mods (comma-separated). */
    @Override
    public boolean isModLoaded(String id) {
        if (mods.containsKey(id)) return true;
        String extra = System.getProperty("standin.mods", "");
        return Set.of(extra.split(",")).contains(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** New instances of the classes that the loaded mods' fabric.mod.json files name under the key, in load order. */
    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Map.Entry<String, ModContainer> mod : mods.entrySet()) {
            Optional<Path> file = mod.getValue().findPath("fabric.mod.json");
            try {
                JsonObject entrypoints = file.isEmpty() ? null
                        : JsonParser.parseString(Files.readString(file.get())).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(key)) continue;
                for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                    // Each entry must be a plain class name with a no-argument constructor; Fabric
                    // also accepts an object with adapter and value, which getAsString rejects
                    // here.
                    found.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                }
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the " + key + " entrypoints of " + mod.getKey(), e);
            }
        }
        return found;
    }

    public void reset(Path gameDir) {
        this.gameDir = gameDir;
        mods.clear();
    }

    /** Loads a mod whose files sit in the folder root. */
    public void addMod(String id, Path root) {
        mods.put(id, file -> Optional.of(root.resolve(file)).filter(Files::exists));
    }
}
