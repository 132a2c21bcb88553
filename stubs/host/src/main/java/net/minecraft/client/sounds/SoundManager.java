// Stand-in for Minecraft's SoundManager: playing a sound prints "[sound] <id> pitch=<p>".
package net.minecraft.client.sounds;

import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        Main.out("[sound] " + sound.getIdentifier() + " pitch=" + sound.getPitch());
    }
}
