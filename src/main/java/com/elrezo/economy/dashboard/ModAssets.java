package com.elrezo.economy.dashboard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads files packed inside the loaded mods (textures, for example). The platform glue sets the
 * resolver; without one nothing is found.
 */
public final class ModAssets {

    /** Finds a file inside a loaded mod, by mod id and the path within the mod. */
    public interface Resolver {
        Optional<Path> find(String modId, String path);
    }

    /**
     * Until the platform sets a resolver, read finds nothing and returns null.
     */
    private static Resolver resolver = (modId, path) -> Optional.empty();

    private ModAssets() {}

    /**
     * Applies to every later read, from any caller.
     */
    public static void setResolver(Resolver newResolver) {
        resolver = newResolver;
    }

    /** The file's bytes, or null when no loaded mod has it or it cannot be read. */
    public static byte[] read(String modId, String path) {
        Optional<Path> file = resolver.find(modId, path);
        try {
            // A file that is found but cannot be read gives null, the same as a missing one.
            return file.isPresent() ? Files.readAllBytes(file.get()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
