// Stand-in for Fabric Loader's ModContainer: a loaded mod and the files it ships.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class ModContainer {
    private final String id;
    private final Path root;

    public ModContainer(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return id;
    }

    /** A file inside the mod, if it ships one at that path. */
    public Optional<Path> findPath(String file) {
        Path p = root.resolve(file);
        return Files.exists(p) ? Optional.of(p) : Optional.empty();
    }
}
