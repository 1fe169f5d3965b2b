// Stand-in for Fabric Loader's ModContainer: a loaded mod and the files it ships.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface ModContainer {
    /** A file inside the mod, if it ships one at that path. */
    Optional<Path> findPath(String file);
}
