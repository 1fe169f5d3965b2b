// Stand-in for Fabric Loader's FabricLoader: the config folder and which mods are loaded.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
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

    /** Stand-in: the host sets the game folder and the loaded mods when it starts. */
    public void reset(Path gameDir) {
        this.gameDir = gameDir;
        mods.clear();
    }

    public void addMod(ModContainer mod) {
        mods.put(mod.getId(), mod);
    }
}
