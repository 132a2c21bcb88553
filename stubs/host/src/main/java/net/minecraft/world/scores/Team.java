// Stand-in for Minecraft's Team: a named group of score owners.
package net.minecraft.world.scores;

import java.util.Collection;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    public abstract String getName();

    public abstract Collection<String> getPlayers();

    public abstract MutableComponent getFormattedName(Component name);
}
