// Stand-in for Minecraft's Objective: a named score table with a title.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private NumberFormat numberFormat;

    public Objective(Scoreboard scoreboard, String name, Component displayName, NumberFormat numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Component displayName) {
        // Only stores it, where Minecraft also tells the scoreboard the objective changed;
        // setNumberFormat is the same.
        this.displayName = displayName;
    }

    public NumberFormat numberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    public NumberFormat numberFormatOrDefault(NumberFormat defaultFormat) {
        return numberFormat != null ? numberFormat : defaultFormat;
    }
}
