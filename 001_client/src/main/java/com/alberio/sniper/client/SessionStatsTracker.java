/*
 * Counts flips seen and inspected during one client session, and keeps the largest profit seen
 * with its item name plus the session start time for uptime display. Every state is static and
 * shared across threads: counters are atomics, while each de-duplication set and the peak pair are
 * guarded by locking on their set. Both record methods first turn the flip into a key and try to
 * add it to a bounded set; only a first-time key advances the counters, so repeated reports of the
 * same flip are counted once. reset() clears everything and restarts the uptime clock.
 */
package com.alberio.sniper.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionStatsTracker {
    /**
     * Each de-duplication set holds at most this many keys; the 513th distinct key evicts the
     * oldest one, so a flip forgotten that way would be counted again if reported later.
     */
    private static final int MAX_UUID_MEMORY = 512;
    /**
     * Insertion-ordered sets, so iteration starts at the earliest-added key, which is what trimLru
     * relies on to evict in arrival order.
     */
    private static final Set<String> SEEN_UUIDS = new LinkedHashSet<>();
    private static final Set<String> INSPECTED_UUIDS = new LinkedHashSet<>();

    private static final AtomicLong SESSION_START_MS = new AtomicLong(System.currentTimeMillis());

    private static final AtomicInteger FLIPS_SEEN = new AtomicInteger(0);
    private static final AtomicInteger ULTRA_FLIPS_SEEN = new AtomicInteger(0);

    private static final AtomicInteger FLIPS_INSPECTED = new AtomicInteger(0);
    private static final AtomicLong ESTIMATED_PROFIT_INSPECTED = new AtomicLong(0);

    private static final AtomicLong PEAK_PROFIT_SEEN = new AtomicLong(0);
    private static volatile String peakItemName = "";

    private SessionStatsTracker() {}

    public static void recordFlipSeen(String uuid, String itemName, long profit, boolean isUltra) {
        String key = normalizeUuidKey(uuid, itemName, profit);
        synchronized (SEEN_UUIDS) {
            // A duplicate key returns here, before any counter or the peak is touched.
            if (!SEEN_UUIDS.add(key)) return;
            trimLru(SEEN_UUIDS);
        }
        FLIPS_SEEN.incrementAndGet();
        if (isUltra) ULTRA_FLIPS_SEEN.incrementAndGet();

        if (profit > 0L) {
            // The compare and the two writes run under the same lock that reset() uses, so the
            // peak value and peakItemName always describe the same flip.
            synchronized (SEEN_UUIDS) {
                if (profit > PEAK_PROFIT_SEEN.get()) {
                    PEAK_PROFIT_SEEN.set(profit);
                    peakItemName = itemName != null ? itemName.trim() : "";
                }
            }
        }
    }

    public static void recordFlipInspected(String uuid, String itemName, long profit) {
        String key = normalizeUuidKey(uuid, itemName, profit);
        synchronized (INSPECTED_UUIDS) {
            if (!INSPECTED_UUIDS.add(key)) return;
            trimLru(INSPECTED_UUIDS);
        }
        FLIPS_INSPECTED.incrementAndGet();
        if (profit > 0L) ESTIMATED_PROFIT_INSPECTED.addAndGet(profit);
    }

    /**
     * Records an inspection without UUID de-duplication.
     */
    public static void recordFlipInspected(String itemName, long profit) {
        FLIPS_INSPECTED.incrementAndGet();
        if (profit > 0L) ESTIMATED_PROFIT_INSPECTED.addAndGet(profit);
    }

    public static int getFlipsSeen() {
        return FLIPS_SEEN.get();
    }

    public static int getUltraFlipsSeen() {
        return ULTRA_FLIPS_SEEN.get();
    }

    public static int getFlipsInspected() {
        return FLIPS_INSPECTED.get();
    }

    public static long getEstimatedProfitInspected() {
        return ESTIMATED_PROFIT_INSPECTED.get();
    }

    public static long getPeakProfitSeen() {
        return PEAK_PROFIT_SEEN.get();
    }
    public static String getPeakItemName() {
        return peakItemName;
    }

    public static long getSessionStartMs() {
        return SESSION_START_MS.get();
    }

    public static long getUptimeSeconds() {
        // The result is clamped to zero, so the uptime never goes negative if the system clock
        // reads earlier than the session start.
        return Math.max(0L, (System.currentTimeMillis() - SESSION_START_MS.get()) / 1000L);
    }

    public static String getFormattedUptime() {
        long sec = getUptimeSeconds();
        // For 3725 seconds: h = 1, m = 2, s = 5, giving "1h 2m"; 125 seconds gives "2m 5s" and 42
        // gives "42s".
        long h = sec / 3600L;
        long m = (sec % 3600L) / 60L;
        long s = sec % 60L;
        if (h > 0L) return String.format(Locale.US, "%dh %dm", h, m);
        if (m > 0L) return String.format(Locale.US, "%dm %ds", m, s);
        return String.format(Locale.US, "%ds", s);
    }

    public static void reset() {
        // Clearing the set together with the peak under its lock keeps a concurrent recordFlipSeen
        // from writing a peak that belongs to the previous session.
        synchronized (SEEN_UUIDS) {
            SEEN_UUIDS.clear();
            PEAK_PROFIT_SEEN.set(0L);
            peakItemName = "";
        }
        synchronized (INSPECTED_UUIDS) {
            INSPECTED_UUIDS.clear();
        }
        FLIPS_SEEN.set(0);
        ULTRA_FLIPS_SEEN.set(0);
        FLIPS_INSPECTED.set(0);
        ESTIMATED_PROFIT_INSPECTED.set(0);
        SESSION_START_MS.set(System.currentTimeMillis());
    }

    private static String normalizeUuidKey(String uuid, String itemName, long profit) {
        // A UUID " AB-cd " becomes "abcd", so the same UUID with or without hyphens or different
        // case yields one key.
        if (uuid != null && !uuid.trim().isEmpty()) {
            String clean = uuid.trim().replace("-", "").toLowerCase(Locale.ROOT);
            if (!clean.isEmpty()) return clean;
        }
        // Without a usable UUID the key falls back to item name and profit, so a blank UUID with
        // item " Hyperion " and profit 5 gives "hyperion:5", and a null item name gives "item:5".
        return (itemName != null ? itemName.trim().toLowerCase(Locale.ROOT) : "item") + ":" + profit;
    }

    private static void trimLru(Set<String> set) {
        // Removes from the front of the insertion order until the size is back at the cap; callers
        // hold the set's lock while calling this.
        while (set.size() > MAX_UUID_MEMORY) {
            Iterator<String> it = set.iterator();
            if (!it.hasNext()) return;
            it.next();
            it.remove();
        }
    }
}
