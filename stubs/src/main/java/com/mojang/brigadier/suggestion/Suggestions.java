// Stand-in for Mojang Brigadier's Suggestions: the completions offered for an argument.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
