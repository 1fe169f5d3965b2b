// Stand-in for Fabric Loader's FabricLoader: the config folder, which mods are loaded and their
// entrypoints (the stand-in's loader is standin.Loader).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import standin.Loader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Loader.INSTANCE;
    }

    Path getConfigDir();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
