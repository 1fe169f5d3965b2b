// Stand-in for Minecraft's DefaultedRegistry: a registry whose lookups of unknown ids give a default
// entry (the stand-in's are class_2348).
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
