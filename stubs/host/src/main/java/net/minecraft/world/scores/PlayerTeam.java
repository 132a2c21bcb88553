// Stand-in for Minecraft's PlayerTeam: a team whose prefix and suffix wrap its members' names
// (servers draw sidebar lines this way).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = Collections.synchronizedSet(new LinkedHashSet<>());
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    /** prefix + name + suffix; with no team, just the name. */
    public static MutableComponent formatNameForTeam(Team team, Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }

    @Override
    public MutableComponent getFormattedName(Component memberName) {
        // No team colour is applied, unlike Minecraft, which also styles the result with it.
        return Component.empty().append(playerPrefix).append(memberName).append(playerSuffix);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public Collection<String> getPlayers() {
        // A copy, whereas Minecraft returns the team's live set.
        synchronized (players) {
            return new LinkedHashSet<>(players);
        }
    }

    Set<String> playersForScoreboard() {
        return players;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public void setPlayerPrefix(Component prefix) {
        // Unlike Minecraft, the scoreboard is not told of the change; likewise for the suffix and
        // display name.
        this.playerPrefix = prefix == null ? Component.empty() : prefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }

    public void setPlayerSuffix(Component suffix) {
        this.playerSuffix = suffix == null ? Component.empty() : suffix;
    }
}
