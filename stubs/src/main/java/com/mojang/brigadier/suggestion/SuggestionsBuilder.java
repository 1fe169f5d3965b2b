// Stand-in for Mojang Brigadier's SuggestionsBuilder (the host never asks for completions, so none is built).
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
