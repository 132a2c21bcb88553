// Stand-in for Minecraft's Registry: values by id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Identifier getKey(T value);

    T getValue(Identifier id);
}
