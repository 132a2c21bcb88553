// Stand-in for Minecraft's Scoreboard: objectives, display slots, scores and teams.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Scoreboard {
    private static final String SIDEBAR_OBJECTIVE = "host_sidebar";
    private static final String SIDEBAR_TEAM = "host_line_";

    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new LinkedHashMap<>();

    /**
     * Unlike Minecraft's Scoreboard, no method here calls hooks such as onObjectiveAdded or
     * onTeamRemoved, so nothing is told of changes.
     */
    public synchronized Objective addObjective(String name, Component displayName, NumberFormat numberFormat) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        }
        Objective objective = new Objective(this, name, displayName, numberFormat);
        objectives.put(name, objective);
        scores.put(objective, new LinkedHashMap<>());
        return objective;
    }

    public synchronized Objective getObjective(String name) {
        return objectives.get(name);
    }

    public synchronized void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.remove(objective);
        displayObjectives.values().removeIf(o -> o == objective);
    }

    public synchronized void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) {
            displayObjectives.remove(slot);
        } else {
            displayObjectives.put(slot, objective);
        }
    }

    public synchronized Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    /** Host-side: sets an owner's score (display and format stay unset). */
    public synchronized void setScore(String owner, Objective objective, int value) {
        Map<String, PlayerScoreEntry> table = scores.get(objective);
        if (table != null) {
            table.put(owner, new PlayerScoreEntry(owner, value, null, null));
        }
    }

    public synchronized void resetSinglePlayerScore(String owner, Objective objective) {
        Map<String, PlayerScoreEntry> table = scores.get(objective);
        if (table != null) {
            table.remove(owner);
        }
    }

    /** The objective's scores, highest first (the order a sidebar shows them). */
    public synchronized Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        Map<String, PlayerScoreEntry> table = scores.get(objective);
        List<PlayerScoreEntry> list = table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        // Sorted here by value, highest first, with equal values kept in insertion order;
        // Minecraft returns the scores unsorted and leaves the ordering to the sidebar renderer.
        list.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed());
        return list;
    }

    public synchronized PlayerTeam addPlayerTeam(String name) {
        // Throws for a taken name, unlike Minecraft, which logs a warning and returns the existing
        // team; setSidebar removes its old line teams first so that it does not hit this.
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public synchronized PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public synchronized void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String player : team.getPlayers()) {
            teamsByPlayer.remove(player);
        }
    }

    public synchronized boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) {
            old.playersForScoreboard().remove(player);
        }
        teamsByPlayer.put(player, team);
        return team.playersForScoreboard().add(player);
    }

    public synchronized PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }

    public synchronized Collection<PlayerTeam> getPlayerTeams() {
        return new ArrayList<>(teams.values());
    }

    /**
     * Host-side: shows a sidebar the way a SkyBlock server builds one: one team per line holding
     * the line's text as its prefix, owners "§0", "§1", ... and scores counting down to 1.
     * Replaces the sidebar this method made before.
     */
    public synchronized void setSidebar(String title, List<String> lines) {
        Objective old = objectives.get(SIDEBAR_OBJECTIVE);
        if (old != null) {
            removeObjective(old);
        }
        for (PlayerTeam team : getPlayerTeams()) {
            if (team.getName().startsWith(SIDEBAR_TEAM)) {
                removePlayerTeam(team);
            }
        }
        Objective objective = addObjective(SIDEBAR_OBJECTIVE, Component.literal(title), null);
        setDisplayObjective(DisplaySlot.SIDEBAR, objective);
        for (int i = 0; i < lines.size(); i++) {
            String owner = i < 16 ? "\u00a7" + Integer.toHexString(i) : "\u00a7f\u00a7" + Integer.toHexString(i % 16) + "\u00a7" + Integer.toHexString(i / 16);
            PlayerTeam team = addPlayerTeam(SIDEBAR_TEAM + i);
            team.setPlayerPrefix(Component.literal(lines.get(i)));
            addPlayerToTeam(owner, team);
            setScore(owner, objective, lines.size() - i);
        }
    }
}
