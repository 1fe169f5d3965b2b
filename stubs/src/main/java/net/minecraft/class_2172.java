// Stand-in for Minecraft's CommandSource.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface class_2172 {
    /** hasPermissionLevel */
    boolean method_9259(int level);

    /** suggestMatching (the host never asks for completions, so there are none) */
    static CompletableFuture<Suggestions> method_9264(Stream<String> candidates, SuggestionsBuilder builder) {
        // Always empty here; Minecraft suggests the candidates that match the typed text.
        return CompletableFuture.completedFuture(new Suggestions());
    }
}
