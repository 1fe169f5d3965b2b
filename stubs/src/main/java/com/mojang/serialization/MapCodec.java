// Stand-in for DataFixerUpper's MapCodec: only the type; the stand-in never serializes blocks.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
