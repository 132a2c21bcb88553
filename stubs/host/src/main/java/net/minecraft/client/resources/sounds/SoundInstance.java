// Stand-in for Minecraft's SoundInstance: what SoundManager.play takes.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();

    float getVolume();

    float getPitch();
}
