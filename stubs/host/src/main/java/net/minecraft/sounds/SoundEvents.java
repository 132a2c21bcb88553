// Stand-in for Minecraft's SoundEvents: the sounds the mods play.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block.chime");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = event("entity.player.levelup");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = holder("block.note_block.pling");
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = holder("block.note_block.harp");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = holder("block.note_block.bell");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = holder("block.note_block.chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }

    /**
     * Direct wrappers, not registry references as in the game, and nothing is registered.
     */
    private static Holder<SoundEvent> holder(String path) {
        return Holder.direct(event(path));
    }
}
