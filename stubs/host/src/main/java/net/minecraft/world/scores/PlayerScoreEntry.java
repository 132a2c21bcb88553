// Stand-in for Minecraft's PlayerScoreEntry: one score of one owner.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
    /** Owners starting with '#' are not shown. */
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    public Component formatValue(NumberFormat defaultFormat) {
        return (numberFormatOverride != null ? numberFormatOverride : defaultFormat).format(value);
    }
}
