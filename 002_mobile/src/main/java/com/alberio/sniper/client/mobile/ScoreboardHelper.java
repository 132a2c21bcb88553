/*
 * Reads the client's sidebar scoreboard to work out the player's coin purse, bits, current area
 * and dungeon status, and whether the sidebar title carries the mode keyword the code checks for.
 * All results live in static volatile fields shared by every caller. refreshSnapshot, meant for
 * the client thread, rebuilds latestSnapshot and fills the purse caches. getPurseCoins answers
 * purse queries from a 250 ms cache, a 5 minute last-known value or a fresh scan, and gives
 * off-thread callers the snapshot's purse. Text flows through cleanLine, then parseFromComponents
 * or parsePurseFromText, then parseCoinValue; setters swap the purse source, line source and
 * clock, and resetDefaults restores them.
 */
package com.alberio.sniper.client.mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * All state is static, so one set of caches serves the whole client; -1 means unknown for every
 * purse and bits value.
 */
public class ScoreboardHelper {

    // Regex matching Purse / Piggy prefixes and extracting numeric values and units
    private static final Pattern PURSE_PREFIX_PATTERN = Pattern.compile(
            "(?i)(?:purse|piggy):?[^0-9a-zA-Z]{0,4}([0-9][0-9,]*(?:\\s+[0-9]{3})*(?:\\.[0-9]+)?(?:\\s*(?:[kmb]|mil|bil)(?![a-zA-Z]))?|[0-9]+(?:\\s+[0-9]{3})+(?:\\s*(?:[kmb]|mil|bil)(?![a-zA-Z]))?)",
            Pattern.CASE_INSENSITIVE
    );
    
    // Fallback regex for plain or compact (k/m/b) values after the Purse / Piggy prefix
    private static final Pattern COMPACT_FALLBACK_PATTERN = Pattern.compile(
            "(?i)(?:purse|piggy):?[^0-9a-zA-Z]{0,4}([0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?(?:[kmb](?![a-zA-Z]))?|[0-9]+(?:\\.[0-9]+)?(?:[kmb](?![a-zA-Z]))?)",
            Pattern.CASE_INSENSITIVE
    );

    // Matcher to extract bits values with same comma-separated-thousands and suffix patterns
    private static final Pattern BITS_PATTERN = Pattern.compile(
            "(?i)bits:?\\s*([0-9][0-9,]*(?:\\.[0-9]+)?(?:\\s*(?:[kmb]|mil|bil)(?![a-zA-Z]))?)"
    );

    // Pre-compiled patterns to clean text entries
    private static final Pattern COMMA_SPACES_PATTERN = Pattern.compile("\\s*,\\s*");
    /**
     * Collapses any whitespace run to one space in cleanLine.
     */
    private static final Pattern MULTI_SPACES_PATTERN = Pattern.compile("\\s+");
    /**
     * Matches a score part that is exactly three digits, such as "345", the tail of a number split
     * between a row's name and score.
     */
    private static final Pattern THREE_DIGITS_PATTERN = Pattern.compile("^\\d{3}$");
    /**
     * Matches a name that is only the label, such as "Purse:" or "piggy", whose value must then
     * come from the score part.
     */
    private static final Pattern PURSE_LABEL_PATTERN = Pattern.compile("(?i)^(?:purse|piggy):?$");
    /**
     * Matches 0 through 15; such scores are taken as sidebar row numbers, not coins, so "5" is
     * dropped while "16" is kept.
     */
    private static final Pattern SIDEBAR_INDEX_PATTERN = Pattern.compile("^(?:[0-9]|1[0-5])$");
    /**
     * Puts a comma where spaces separate a digit from a closing three-digit group: "1 568" becomes
     * "1,568", and "12 345 678" becomes "12,345,678".
     */
    private static final Pattern SPLIT_THOUSANDS_PATTERN = Pattern.compile("(\\d)\\s+(?=\\d{3}(?!\\d))");
    /**
     * True when a name ends in a comma or in a full group like "1,234", meaning a three-digit
     * score may continue the number.
     */
    private static final Pattern TRAILING_COMMA_OR_GROUP_PATTERN = Pattern.compile(".*(?:,|\\d{1,3},\\d{3})$");

    /**
     * Freshness window for cachedPurse, and also the minimum gap between scoreboard reads in
     * getPurseCoins.
     */
    public static final long CACHE_TTL_MS = 250L;
    /**
     * Five minutes (300,000 ms): how long lastKnownPurse may stand in when a fresh read finds no
     * purse.
     */
    public static final long LAST_KNOWN_TTL_MS = 5 * 60 * 1000L;

    /**
     * Immutable result of one refresh; purse and bits are -1 when unknown, and area is "" when no
     * area line was seen.
     */
    public record ScoreboardSnapshot(
            long purse,
            long bits,
            String area,
            boolean inDungeon,
            boolean inSkyBlock,
            long timestampMs
    ) {
        /**
         * Used whenever there is no level, scoreboard or sidebar; a timestamp of 0 marks it as
         * never read.
         */
        public static final ScoreboardSnapshot EMPTY = new ScoreboardSnapshot(-1L, -1L, "", false, false, 0L);
    }

    @FunctionalInterface
    public interface PurseSupplier {
        /**
         * When a supplier is set, getPurseCoins returns its value as is, with no caching and no
         * scoreboard access.
         */
        long getPurse();
    }

    @FunctionalInterface
    public interface ScoreboardLinesSupplier {
        /**
         * Lines from this supplier replace the live scoreboard in extractPurseFromScoreboard, and
         * setting it also turns off the read back-off in getPurseCoins.
         */
        List<String> getLines();
    }

    private static volatile PurseSupplier customSupplier = null;
    private static volatile ScoreboardLinesSupplier customLinesSupplier = null;
    /**
     * Every timestamp in this class comes from this clock, so replacing it drives all cache and
     * TTL timing; null falls back to the system clock.
     */
    private static volatile LongSupplier clockSupplier = System::currentTimeMillis;

    /**
     * Purse from the latest successful read or optimistic deduction, served only within
     * CACHE_TTL_MS of lastCacheTimeMs.
     */
    private static volatile long cachedPurse = -1L;
    private static volatile long lastCacheTimeMs = 0L;
    /**
     * Time of the last scan attempt, successful or not; 0 means none since the last reset or
     * invalidation, which turns the back-off off.
     */
    private static volatile long lastAttemptTimeMs = 0L;

    /**
     * Outlives cache expiry and failed reads; callers accept it for up to LAST_KNOWN_TTL_MS after
     * lastPurseTimestampMs.
     */
    private static volatile long lastKnownPurse = -1L;
    private static volatile long lastPurseTimestampMs = 0L;

    /**
     * Replaced whole on each refresh, so readers on other threads always see one consistent
     * record.
     */
    private static volatile ScoreboardSnapshot latestSnapshot = ScoreboardSnapshot.EMPTY;

    public static void setPurseSupplier(PurseSupplier supplier) {
        customSupplier = supplier;
    }

    public static void setScoreboardLinesSupplier(ScoreboardLinesSupplier supplier) {
        customLinesSupplier = supplier;
    }

    public static void setClockSupplier(LongSupplier supplier) {
        clockSupplier = supplier != null ? supplier : System::currentTimeMillis;
    }

    /**
     * Returns the raw value even when it is older than LAST_KNOWN_TTL_MS; compare with
     * getLastPurseTimestampMs to judge its age.
     */
    public static long getLastKnownPurse() {
        return lastKnownPurse;
    }

    public static long getLastPurseTimestampMs() {
        return lastPurseTimestampMs;
    }

    public static ScoreboardSnapshot getLatestSnapshot() {
        return latestSnapshot;
    }

    /**
     * These getters read latestSnapshot only, so they reflect the last refreshSnapshot call, not
     * the live sidebar.
     */
    public static String getArea() {
        return latestSnapshot.area();
    }

    public static boolean isInDungeon() {
        return latestSnapshot.inDungeon();
    }

    public static boolean isInSkyBlock() {
        return latestSnapshot.inSkyBlock();
    }

    public static long getBits() {
        return latestSnapshot.bits();
    }

    /**
     * Forces the next getPurseCoins to rescan; lastKnownPurse and the snapshot are kept.
     */
    public static void invalidateCache() {
        cachedPurse = -1L;
        lastCacheTimeMs = 0L;
        lastAttemptTimeMs = 0L;
    }

    /**
     * Lowers every known purse copy by coins already spent, clamping at zero, so readers see the
     * new balance before the sidebar updates. A cached 1,000,000 minus 250,000 gives 750,000, and
     * minus 2,000,000 gives 0.
     */
    public static void deductPurseOptimistically(long spentCoins) {
        // Zero or negative amounts change nothing.
        if (spentCoins <= 0L) return;
        long now = clockSupplier.getAsLong();

        if (cachedPurse >= 0L) {
            cachedPurse = Math.max(0L, cachedPurse - spentCoins);
            // Restamping renews the cache for another CACHE_TTL_MS, so the deducted value is
            // served instead of being reread at once.
            lastCacheTimeMs = now;
        }
        if (lastKnownPurse >= 0L) {
            lastKnownPurse = Math.max(0L, lastKnownPurse - spentCoins);
            lastPurseTimestampMs = now;
        }

        // Copied to a local so the check and the rebuild use the same record even if another
        // thread swaps it; an unknown (-1) purse is left alone.
        ScoreboardSnapshot cur = latestSnapshot;
        if (cur.purse() >= 0L) {
            latestSnapshot = new ScoreboardSnapshot(
                    Math.max(0L, cur.purse() - spentCoins),
                    cur.bits(),
                    cur.area(),
                    cur.inDungeon(),
                    cur.inSkyBlock(),
                    now
            );
        }
    }

    public static void resetDefaults() {
        customSupplier = null;
        customLinesSupplier = null;
        clockSupplier = System::currentTimeMillis;
        cachedPurse = -1L;
        lastCacheTimeMs = 0L;
        lastAttemptTimeMs = 0L;
        lastKnownPurse = -1L;
        lastPurseTimestampMs = 0L;
        latestSnapshot = ScoreboardSnapshot.EMPTY;
    }

    /**
     * Reads and computes purse, bits, area, and dungeon/server statuses from the sidebar.
     * Must be called on the main thread (client thread).
     */
    public static void refreshSnapshot(Minecraft client) {
        // Read once so every timestamp written in this refresh is the same instant.
        long now = clockSupplier.getAsLong();
        if (client == null || client.level == null) {
            // With no world loaded the snapshot is cleared rather than left stale.
            latestSnapshot = ScoreboardSnapshot.EMPTY;
            return;
        }

        // Any exception from the scoreboard API ends the refresh quietly and leaves the previous
        // snapshot in place.
        try {
            Scoreboard scoreboard = client.level.getScoreboard();
            if (scoreboard == null) {
                latestSnapshot = ScoreboardSnapshot.EMPTY;
                return;
            }

            Objective sidebar = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (sidebar == null) {
                latestSnapshot = ScoreboardSnapshot.EMPTY;
                return;
            }

            // Check if we are in SkyBlock via sidebar title
            String titleClean = cleanLine(sidebar.getDisplayName() != null ? sidebar.getDisplayName().getString() : "");
            // Mode detection rests only on the stripped title text containing this word, in any
            // case.
            boolean inSkyBlock = titleClean.toUpperCase(Locale.ROOT).contains("SKYBLOCK");

            // Scores 0 to 15 are left off these lines; see readSidebarLines.
            List<String> lines = readSidebarLines(scoreboard, sidebar);

            // Parse purse, area, dungeon status, and bits
            long purse = extractPurseFromLinesAndTeams(scoreboard, lines);

            // The first line that yields bits wins; later lines cannot replace it.
            long bits = -1L;
            String area = "";
            boolean inDungeon = false;

            for (String line : lines) {
                String clean = cleanLine(line);
                if (clean.isEmpty()) continue;

                // Search for bits
                if (bits < 0L) {
                    long parsedBits = parseBitsFromText(clean);
                    if (parsedBits >= 0L) {
                        bits = parsedBits;
                    }
                }

                // Extract area / dungeon status
                if (clean.contains("⏣") || clean.contains("ф")) {
                    // Either marker character flags an area line; a later marker line overwrites
                    // an earlier one, so the last in entry order is kept.
                    area = clean.replace("⏣", "").replace("ф", "").trim();
                    String lowerArea = area.toLowerCase(Locale.ROOT);
                    // Once inDungeon is set it stays true for the rest of this refresh.
                    if (lowerArea.contains("catacombs") || lowerArea.contains("dungeon")) {
                        inDungeon = true;
                    }
                } else if (clean.toLowerCase(Locale.ROOT).contains("catacombs") || clean.toLowerCase(Locale.ROOT).contains("dungeon cleared")) {
                    inDungeon = true;
                    // A dungeon line supplies the area only when no marker line has set one yet.
                    if (area.isEmpty()) {
                        area = clean;
                    }
                }
            }

            // Cache purse
            if (purse >= 0L) {
                // A successful read also feeds the getPurseCoins cache, so purse queries soon
                // after a refresh need no scan.
                cachedPurse = purse;
                lastCacheTimeMs = now;
                lastAttemptTimeMs = now;
                lastKnownPurse = purse;
                lastPurseTimestampMs = now;
            } else {
                // A failed read still counts as an attempt, which starts the back-off in
                // getPurseCoins.
                lastAttemptTimeMs = now;
            }

            // Falls back to the last known purse if it is at most five minutes old: found at t=0
            // and missing at t=200,000 keeps it, missing at t=400,000 gives -1.
            long effectivePurse = purse >= 0L ? purse : (lastKnownPurse >= 0L && (now - lastPurseTimestampMs <= LAST_KNOWN_TTL_MS) ? lastKnownPurse : -1L);

            latestSnapshot = new ScoreboardSnapshot(effectivePurse, bits, area, inDungeon, inSkyBlock, now);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Sources in order: custom supplier, fresh cache, back-off answer, a new scan, then the last
     * known value. With the cache filled at t=1,000, a call at 1,200 returns it, while a call at
     * 1,300 is 300 ms later, past CACHE_TTL_MS, and rescans.
     */
    public static long getPurseCoins() {
        if (customSupplier != null) {
            return customSupplier.getPurse();
        }

        long now = clockSupplier.getAsLong();

        // Return cached value if valid
        if (cachedPurse >= 0L && (now - lastCacheTimeMs) < CACHE_TTL_MS) {
            return cachedPurse;
        }

        // Back off from repeated scoreboard reads when no custom lines supplier is set
        if (customLinesSupplier == null && lastAttemptTimeMs > 0L && (now - lastAttemptTimeMs) < CACHE_TTL_MS) {
            // During back-off no scan happens; the last known value is returned if recent,
            // otherwise -1.
            if (lastKnownPurse >= 0L && (now - lastPurseTimestampMs) <= LAST_KNOWN_TTL_MS) {
                return lastKnownPurse;
            }
            return -1L;
        }

        // Off the client thread this yields the snapshot's purse only when the snapshot read it; a
        // last-known fallback gives -1, so it is not restamped below and keeps its own age.
        long purse = extractPurseFromScoreboard();
        // Set before the result is checked, so a failed scan also opens the back-off window.
        lastAttemptTimeMs = now;

        if (purse >= 0L) {
            // Logs only when the value changes, not on every call.
            if (purse != cachedPurse) {
                AhSniperMobileClient.LOGGER.debug("[SkyFlips Mobile] Extracted purse from scoreboard: {} coins", purse);
            }
            cachedPurse = purse;
            lastCacheTimeMs = now;
            lastKnownPurse = purse;
            lastPurseTimestampMs = now;
            return purse;
        }

        if (lastKnownPurse >= 0L && (now - lastPurseTimestampMs) <= LAST_KNOWN_TTL_MS) {
            return lastKnownPurse;
        }

        return -1L;
    }

    /**
     * Builds one string per visible entry: the team-formatted name, followed by the score text
     * unless that score is a row index.
     */
    private static List<String> readSidebarLines(Scoreboard scoreboard, Objective sidebar) {
        if (scoreboard == null || sidebar == null) {
            return Collections.emptyList();
        }

        NumberFormat numberFormat = sidebar.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        Collection<PlayerScoreEntry> entries = scoreboard.listPlayerScores(sidebar);
        List<String> lines = new ArrayList<>(entries.size());

        for (PlayerScoreEntry entry : entries) {
            if (entry.isHidden()) {
                continue;
            }

            PlayerTeam team = scoreboard.getPlayersTeam(entry.owner());
            // Owners carrying formatting codes may be registered under their plain name, so a
            // failed lookup is retried with the codes stripped; an unchanged name is not looked up
            // twice.
            if (team == null) {
                // Strip formatting to try matching with stripped team names
                String strippedOwner = ChatFormatting.stripFormatting(entry.owner());
                if (strippedOwner != null && !strippedOwner.equals(entry.owner())) {
                    team = scoreboard.getPlayersTeam(strippedOwner);
                }
            }

            Component formattedName = PlayerTeam.formatNameForTeam(team, entry.ownerName());
            String nameStr = formattedName != null ? formattedName.getString() : "";
            String scoreStr = "";
            // If formatting the score fails, the score stays empty and the row still contributes
            // its name.
            try {
                Component formattedScore = entry.formatValue(numberFormat);
                if (formattedScore != null) {
                    scoreStr = formattedScore.getString();
                }
            } catch (Throwable ignored) {
            }

            // Do not append scores that are just sidebar row indices (like "5", "1", "10")
            if (!scoreStr.isEmpty() && !SIDEBAR_INDEX_PATTERN.matcher(cleanLine(scoreStr)).matches()) {
                // A score "2,500" is appended as "name 2,500", while a score "5" leaves only the
                // name.
                lines.add(nameStr + " " + scoreStr);
            } else {
                lines.add(nameStr);
            }
        }

        return lines;
    }

    private static long extractPurseFromScoreboard() {
        // Takes the largest purse parsed from any supplied line; a null list means unknown.
        if (customLinesSupplier != null) {
            List<String> lines = customLinesSupplier.getLines();
            if (lines == null) return -1L;

            long maxFound = -1L;
            for (String line : lines) {
                // Lines without the keyword parse to -1, so only purse lines can raise maxFound.
                long parsed = parsePurseFromText(line);
                if (parsed > maxFound) {
                    maxFound = parsed;
                }
            }
            return maxFound;
        }

        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.level == null) {
                return -1L;
            }
            // Scoreboard data is read only on the client thread; other threads get the value
            // refreshSnapshot last read, or -1 when it stored a last-known fallback.
            if (!client.isSameThread()) {
                return latestSnapshot.timestampMs() == lastPurseTimestampMs ? latestSnapshot.purse() : -1L;
            }

            Scoreboard scoreboard = client.level.getScoreboard();
            if (scoreboard == null) {
                return -1L;
            }

            return extractPurseFromLinesAndTeams(scoreboard, null);
        } catch (Throwable ignored) {
        }

        return -1L;
    }

    /**
     * Works in two phases: first every visible sidebar entry, then the team prefixes and suffixes,
     * but only if the first phase found nothing. Both keep the largest value seen, so among
     * several matching rows the biggest number wins.
     */
    private static long extractPurseFromLinesAndTeams(Scoreboard scoreboard, List<String> preReadLines) {
        long bestPurse = -1L;

        // 1. Scan sidebar lines using formatted name and score components
        Objective sidebar = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            NumberFormat numberFormat = sidebar.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
            Collection<PlayerScoreEntry> entries = scoreboard.listPlayerScores(sidebar);

            for (PlayerScoreEntry entry : entries) {
                if (entry.isHidden()) {
                    continue;
                }

                PlayerTeam team = scoreboard.getPlayersTeam(entry.owner());
                if (team == null) {
                    String strippedOwner = ChatFormatting.stripFormatting(entry.owner());
                    if (strippedOwner != null && !strippedOwner.equals(entry.owner())) {
                        team = scoreboard.getPlayersTeam(strippedOwner);
                    }
                }

                Component formattedName = PlayerTeam.formatNameForTeam(team, entry.ownerName());
                Component formattedScore = null;
                try {
                    formattedScore = entry.formatValue(numberFormat);
                } catch (Throwable ignored) {
                }

                String nameStr = formattedName != null ? formattedName.getString() : "";
                String scoreStr = formattedScore != null ? formattedScore.getString() : "";

                // parseFromComponents rejoins values split between the name and the score.
                long parsed = parseFromComponents(nameStr, scoreStr);
                if (parsed >= 0L) {
                    if (parsed > bestPurse) {
                        bestPurse = parsed;
                    }
                } else if (entry.display() != null) {
                    // Fall back to the entry's custom display text
                    long pDisplay = parsePurseFromText(entry.display().getString());
                    // Entries whose name and score gave nothing are tried once more with their
                    // custom display text.
                    if (pDisplay > bestPurse) {
                        bestPurse = pDisplay;
                    }
                }
            }
        }

        // 2. Scan all teams in scoreboard to find split prefixes and suffixes with direct concatenation
        if (bestPurse < 0L) {
            // Some sidebars place the text in a team's prefix and suffix around a member name, so
            // phase two reads those directly.
            try {
                Collection<PlayerTeam> teams = scoreboard.getPlayerTeams();
                if (teams != null) {
                    for (PlayerTeam team : teams) {
                        Component prefixComp = team.getPlayerPrefix();
                        Component suffixComp = team.getPlayerSuffix();
                        String prefix = prefixComp != null ? prefixComp.getString() : "";
                        String suffix = suffixComp != null ? suffixComp.getString() : "";

                        String combinedTeamText = prefix + suffix;

                        // A team is skipped unless the keyword shows in prefix plus suffix, or in
                        // prefix, member name and suffix together; teams without members need it
                        // in prefix or suffix.
                        if (!containsPurseKeyword(combinedTeamText)) {
                            Collection<String> players = team.getPlayers();
                            if (players != null && !players.isEmpty()) {
                                boolean anyPlayerMatches = false;
                                for (String player : players) {
                                    if (containsPurseKeyword(prefix + player + suffix)) {
                                        anyPlayerMatches = true;
                                        break;
                                    }
                                }
                                if (!anyPlayerMatches) continue;
                            } else {
                                continue;
                            }
                        }

                        // Joins are tried in a fixed order: prefix+suffix, prefix and suffix with
                        // a space, then each member name joined directly and then with spaces; the
                        // first join that parses is used for that team or member.
                        long pDirect = parsePurseFromText(combinedTeamText);
                        if (pDirect >= 0L) {
                            bestPurse = Math.max(bestPurse, pDirect);
                        } else {
                            long pSpaced = parsePurseFromText(prefix + " " + suffix);
                            if (pSpaced >= 0L) {
                                bestPurse = Math.max(bestPurse, pSpaced);
                            } else {
                                Collection<String> players = team.getPlayers();
                                if (players != null) {
                                    for (String player : players) {
                                        long pPlayer = parsePurseFromText(prefix + player + suffix);
                                        if (pPlayer >= 0L) {
                                            bestPurse = Math.max(bestPurse, pPlayer);
                                        } else {
                                            long pPlayerSpaced = parsePurseFromText(prefix + " " + player + " " + suffix);
                                            if (pPlayerSpaced >= 0L) {
                                                bestPurse = Math.max(bestPurse, pPlayerSpaced);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Stays -1 when neither phase found a purse.
        return bestPurse;
    }

    /**
     * Cleans text string components for safer parsing.
     */
    public static String cleanLine(String text) {
        // Null text, or text that strips to nothing, gives "".
        if (text == null) return "";
        String clean = ChatFormatting.stripFormatting(text);
        if (clean == null || clean.isEmpty()) return "";

        // Normalize different space / unbreakable characters
        clean = clean.replace('\u00A0', ' ')
                .replace('\u2007', ' ')
                .replace('\u202F', ' ')
                .replace('\uFEFF', ' ')
                .replace('\u200B', ' ')
                .replace('\u200C', ' ')
                .replace('\u200D', ' ');
                
        // Removes spaces around commas, so "1 , 000" becomes "1,000". The zero-width characters
        // have just turned into spaces, so "1" and "000" split by one become "1 000", which
        // parsePurseFromText later rewrites as "1,000".
        clean = COMMA_SPACES_PATTERN.matcher(clean).replaceAll(",");
        clean = MULTI_SPACES_PATTERN.matcher(clean).replaceAll(" ").trim();
        return clean;
    }

    /**
     * Parse the purse from a sidebar row's name and score parts, joining values split between them.
     */
    public static long parseFromComponents(String nameStr, String scoreStr) {
        // Rows with the keyword in neither part are never parsed.
        if (!containsPurseKeyword(nameStr) && !containsPurseKeyword(scoreStr)) {
            return -1L;
        }

        String cleanName = cleanLine(nameStr);
        String cleanScore = cleanLine(scoreStr);

        // Check if the score part starts with a comma (e.g., "Purse: 1" + ",000")
        if (cleanScore.startsWith(",")) {
            // Name "Purse: 1" and score ",000" join to "Purse: 1,000", giving 1000.
            long p = parsePurseFromText(cleanName + cleanScore);
            if (p >= 0L) return p;
        } else if (THREE_DIGITS_PATTERN.matcher(cleanScore).matches()) {
            // Name "Purse: 12," with score "345" joins to "Purse: 12,345"; name "Purse: 1,234"
            // with "567" gets a comma inserted, giving "Purse: 1,234,567" and 1234567.
            if (TRAILING_COMMA_OR_GROUP_PATTERN.matcher(cleanName).matches()) {
                String joined = cleanName.endsWith(",") ? cleanName + cleanScore : cleanName + "," + cleanScore;
                long p = parsePurseFromText(joined);
                if (p >= 0L) return p;
            }
        }

        // A bare label takes its value from the score: "Purse:" with "2.5m" gives 2,500,000, but
        // not from a row index.
        if (PURSE_LABEL_PATTERN.matcher(cleanName).matches() && !SIDEBAR_INDEX_PATTERN.matcher(cleanScore).matches()) {
            long p = parsePurseFromText("Purse: " + cleanScore);
            if (p >= 0L) return p;
        }

        // Next the name alone is tried, ignoring the score.
        long pName = parsePurseFromText(cleanName);
        if (pName >= 0L) return pName;

        // Check non-index score string (do not treat numeric-index scores as coins!)
        if (!cleanName.isEmpty() && !cleanScore.isEmpty() && !SIDEBAR_INDEX_PATTERN.matcher(cleanScore).matches()) {
            // Last, both parts joined by a space, unless the score is a row index 0 to 15 whose
            // digits would be read as coins.
            long p = parsePurseFromText(cleanName + " " + cleanScore);
            if (p >= 0L) return p;
        }

        return -1L;
    }

    /**
     * Check if a line contains Purse or Piggy keyword case-insensitively without regex compilation.
     */
    public static boolean containsPurseKeyword(String text) {
        if (text == null || text.isEmpty()) return false;
        // Formatting is stripped only when a section sign is present.
        String stripped = text.indexOf('§') >= 0 ? ChatFormatting.stripFormatting(text) : text;
        if (stripped == null || stripped.isEmpty()) return false;
        int len = stripped.length();
        // Compares five characters at each start position, case-insensitively, against purse and
        // piggy; the bound leaves five characters to read, so text shorter than five never
        // matches.
        for (int i = 0; i <= len - 5; ++i) {
            char c0 = stripped.charAt(i);
            if (c0 == 'p' || c0 == 'P') {
                char c1 = stripped.charAt(i + 1);
                if (c1 == 'u' || c1 == 'U') {
                    if ((stripped.charAt(i + 2) == 'r' || stripped.charAt(i + 2) == 'R') &&
                            (stripped.charAt(i + 3) == 's' || stripped.charAt(i + 3) == 'S') &&
                            (stripped.charAt(i + 4) == 'e' || stripped.charAt(i + 4) == 'E')) {
                        return true;
                    }
                } else if (c1 == 'i' || c1 == 'I') {
                    if ((stripped.charAt(i + 2) == 'g' || stripped.charAt(i + 2) == 'G') &&
                            (stripped.charAt(i + 3) == 'g' || stripped.charAt(i + 3) == 'G') &&
                            (stripped.charAt(i + 4) == 'y' || stripped.charAt(i + 4) == 'Y')) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Parses a Bits value from a given text line.
     */
    public static long parseBitsFromText(String text) {
        if (text == null || text.isEmpty()) return -1L;
        String clean = cleanLine(text);
        if (clean == null || clean.isEmpty()) return -1L;

        // Needs the word bits, an optional colon and spaces, then the number.
        Matcher m = BITS_PATTERN.matcher(clean);
        if (m.find()) {
            // "Bits: 12.5k" captures "12.5k", which parseCoinValue turns into 12500.
            return parseCoinValue(m.group(1).trim().toLowerCase(Locale.ROOT));
        }
        return -1L;
    }

    /**
     * Parses a purse value from a given text line.
     */
    public static long parsePurseFromText(String text) {
        if (text == null || text.isEmpty()) return -1L;
        // The keyword test runs before cleaning, so most lines exit cheaply.
        if (!containsPurseKeyword(text)) {
            return -1L;
        }

        String clean = cleanLine(text);
        if (clean == null || clean.isEmpty()) return -1L;

        // Match regex for primary patterns (e.g. Purse: 1,000)
        Matcher matcher = PURSE_PREFIX_PATTERN.matcher(clean);
        if (matcher.find()) {
            // Lowercased so parseCoinValue sees only lowercase suffixes.
            String valueStr = matcher.group(1).trim().toLowerCase(Locale.ROOT);
            
            // Turn space-separated thousands into commas (e.g. "1 568" -> "1,568")
            valueStr = SPLIT_THOUSANDS_PATTERN.matcher(valueStr).replaceAll("$1,").trim();

            // "Purse: 1 568" captures "1 568", rewritten to "1,568" and parsed as 1568.
            long val = parseCoinValue(valueStr);
            // A -1 here falls through to the fallback pattern.
            if (val >= 0L) {
                return val;
            }
        }

        // Try fallback pattern
        Matcher fallback = COMPACT_FALLBACK_PATTERN.matcher(clean);
        if (fallback.find()) {
            String valueStr = fallback.group(1).trim().toLowerCase(Locale.ROOT);
            // The fallback value is parsed as matched, without joining space-separated groups.
            return parseCoinValue(valueStr);
        }

        return -1L;
    }

    /**
     * Converts numeric values with units (e.g. 1.2m, 4b) into whole coin amounts.
     */
    private static long parseCoinValue(String str) {
        // Returns -1 for empty, malformed, negative or out-of-range input.
        if (str == null || str.isEmpty()) return -1L;

        try {
            double multiplier = 1.0;

            // One suffix is stripped and turned into a multiplier; only the last suffix counts.
            if (str.endsWith("bil")) {
                multiplier = 1_000_000_000.0;
                str = str.substring(0, str.length() - 3).trim();
            } else if (str.endsWith("mil")) {
                multiplier = 1_000_000.0;
                str = str.substring(0, str.length() - 3).trim();
            } else if (str.endsWith("b")) {
                multiplier = 1_000_000_000.0;
                str = str.substring(0, str.length() - 1).trim();
            } else if (str.endsWith("m")) {
                multiplier = 1_000_000.0;
                str = str.substring(0, str.length() - 1).trim();
            } else if (str.endsWith("k")) {
                multiplier = 1_000.0;
                str = str.substring(0, str.length() - 1).trim();
            }

            // Commas only group digits, so "1,234,567" becomes "1234567".
            String numeric = str.replace(",", "").trim();
            if (numeric.isEmpty()) return -1L;

            // Whole numbers without a suffix use Long.parseLong, so large values stay exact; a
            // value past Long.MAX_VALUE throws and ends as -1.
            if (multiplier == 1.0 && !numeric.contains(".")) {
                long parsed = Long.parseLong(numeric);
                return parsed >= 0L ? parsed : -1L;
            } else {
                // Decimals and suffixed values go through double: "1.2" with m gives 1,200,000
                // after rounding, and a plain "1.5" rounds to 2.
                double val = Double.parseDouble(numeric);
                if (!Double.isFinite(val) || val < 0.0) return -1L;
                double scaled = val * multiplier;
                // Products above Long.MAX_VALUE are rejected rather than clamped by Math.round.
                if (!Double.isFinite(scaled) || scaled > Long.MAX_VALUE) return -1L;
                return Math.round(scaled);
            }
        } catch (Exception ignored) {
            // Expected on malformed inputs; silently return -1
        }
        // Reached after any parse exception.
        return -1L;
    }
}
