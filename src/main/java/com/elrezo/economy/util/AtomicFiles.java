package com.elrezo.economy.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Writes a file through a temp file next to it, so a failed write leaves the old file whole. */
public final class AtomicFiles {

    private AtomicFiles() {}

    /** An empty temp file in the target's own directory, so the later move can be atomic. */
    public static Path createTemp(Path target) throws IOException {
        // Made absolute first, so a bare file name still has a parent directory.
        Path dir = target.toAbsolutePath().getParent();
        // The temp name starts with the target's name, as in balances.json.<random>.tmp.
        return Files.createTempFile(dir, target.getFileName() + ".", ".tmp");
    }

    public static void commit(Path temp, Path target) throws IOException {
        try {
            // If the file system rejects an atomic replace, a plain replacing move is used.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Writes the content as UTF-8; the parent directory must exist. */
    public static void writeString(Path target, String content) throws IOException {
        Path temp = createTemp(target);
        try {
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            commit(temp, target);
        } catch (IOException e) {
            // The temp file is removed so a failed write leaves no stray file, and the error is
            // still thrown.
            Files.deleteIfExists(temp);
            throw e;
        }
    }
}
