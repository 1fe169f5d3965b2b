// Stand-in for Fabric Loader's ModContainer: a loaded mod and the files it ships.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class ModContainer {
    private final String id;
    private final List<Path> rootPaths;

    public ModContainer(String id, List<Path> rootPaths) {
        this.id = id;
        this.rootPaths = rootPaths;
    }

    public String getId() {
        return id;
    }

    public List<Path> getRootPaths() {
        return rootPaths;
    }

    /** A file inside the mod, if it ships one at that path. */
    public Optional<Path> findPath(String file) {
        for (Path root : rootPaths) {
            Path p = root.resolve(file.startsWith("/") ? file.substring(1) : file);
            if (Files.exists(p)) return Optional.of(p);
        }
        return Optional.empty();
    }
}
