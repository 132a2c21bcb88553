/*
 * Counts auction flips seen and inspected during one session and keeps the highest profit seen
 * together with its item name. It remembers up to 512 recent keys per kind, so a repeated flip is
 * counted only once. All state is static and shared across threads: counters are atomics, and each
 * key set is guarded by its own lock. The peak value and its name are written under the seen-set
 * lock so they stay paired. reset() zeroes everything and restarts the uptime clock.
 */
package com.alberio.sniper.client.mobile;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks session-level flip statistics.
 * All counters are cleared and the session clock restarted by reset().
 */
public final class SessionStatsTracker {
    /**
     * Cap on each key set; past it the oldest keys are evicted, so a flip evicted long ago is
     * counted again if it reappears.
     */
    private static final int MAX_UUID_MEMORY = 512;
    /**
     * LinkedHashSet keeps insertion order, which trimLru relies on to evict the oldest key first;
     * every access synchronizes on the set itself.
     */
    private static final Set<String> SEEN_UUIDS = new LinkedHashSet<>();
    private static final Set<String> INSPECTED_UUIDS = new LinkedHashSet<>();

    private static final AtomicLong SESSION_START_MS = new AtomicLong(System.currentTimeMillis());
    private static final AtomicInteger FLIPS_SEEN = new AtomicInteger(0);
    private static final AtomicInteger ULTRA_FLIPS_SEEN = new AtomicInteger(0);
    private static final AtomicInteger FLIPS_INSPECTED = new AtomicInteger(0);
    /**
     * Holds only positive profits; an inspected flip with zero or negative profit raises the count
     * but adds nothing here.
     */
    private static final AtomicLong ESTIMATED_PROFIT_INSPECTED = new AtomicLong(0L);

    private static final AtomicLong PEAK_PROFIT_SEEN = new AtomicLong(0L);
    /**
     * Volatile so getPeakItemName reads the latest name without locking; it is only written
     * together with PEAK_PROFIT_SEEN under the SEEN_UUIDS lock.
     */
    private static volatile String peakItemName = "";

    private SessionStatsTracker() {}

    public static void recordFlipSeen(String uuid, String itemName, long profit, boolean isUltra) {
        String key = normalizeUuidKey(uuid, itemName, profit);
        synchronized (SEEN_UUIDS) {
            // add returns false for a known key, so a duplicate leaves every counter and the peak
            // untouched.
            if (!SEEN_UUIDS.add(key)) return;
            trimLru(SEEN_UUIDS);
        }
        FLIPS_SEEN.incrementAndGet();
        if (isUltra) ULTRA_FLIPS_SEEN.incrementAndGet();
        if (profit > 0) {
            // The compare-and-set runs under the lock so two threads cannot both pass the check
            // and leave a lower peak or a name from another flip.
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
        if (profit > 0) ESTIMATED_PROFIT_INSPECTED.addAndGet(profit);
    }

    /**
     * Unlike the keyed overload, this counts every call, with no duplicate check and no key
     * memory.
     */
    public static void recordFlipInspected(String itemName, long profit) {
        FLIPS_INSPECTED.incrementAndGet();
        if (profit > 0) ESTIMATED_PROFIT_INSPECTED.addAndGet(profit);
    }

    public static int getFlipsSeen() { return FLIPS_SEEN.get(); }
    public static int getUltraFlipsSeen() { return ULTRA_FLIPS_SEEN.get(); }
    public static int getFlipsInspected() { return FLIPS_INSPECTED.get(); }
    public static long getEstimatedProfitInspected() { return ESTIMATED_PROFIT_INSPECTED.get(); }
    public static long getPeakProfitSeen() { return PEAK_PROFIT_SEEN.get(); }
    public static String getPeakItemName() { return peakItemName; }
    public static long getSessionStartMs() { return SESSION_START_MS.get(); }

    public static long getUptimeSeconds() {
        // Clamped at zero in case the wall clock moves back after the session start.
        return Math.max(0L, (System.currentTimeMillis() - SESSION_START_MS.get()) / 1000L);
    }

    public static String getFormattedUptime() {
        long sec = getUptimeSeconds();
        long h = sec / 3600L;
        long m = (sec % 3600L) / 60L;
        long s = sec % 60L;
        // Example: 3725 s gives h=1, m=2, so "1h 2m" with seconds dropped; 125 s gives "2m 5s"; 42
        // s gives "42s".
        if (h > 0) return String.format(Locale.US, "%dh %dm", h, m);
        if (m > 0) return String.format(Locale.US, "%dm %ds", m, s);
        return String.format(Locale.US, "%ds", s);
    }

    public static void reset() {
        // Peak value and name are cleared under the same lock recordFlipSeen uses, so they are
        // never seen half-cleared.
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
        ESTIMATED_PROFIT_INSPECTED.set(0L);
        SESSION_START_MS.set(System.currentTimeMillis());
    }

    /**
     * Trims, strips dashes and lowercases, so "AB-12" and "ab12" share a key. For a null or blank
     * UUID the key is built from name and profit instead: " Hyperion " with 500 gives
     * "hyperion:500", and a null name gives "item:500". Two listings with the same name and profit
     * then count once.
     */
    private static String normalizeUuidKey(String uuid, String itemName, long profit) {
        if (uuid != null && !uuid.trim().isEmpty()) {
            String clean = uuid.trim().replace("-", "").toLowerCase(Locale.ROOT);
            if (!clean.isEmpty()) return clean;
        }
        return (itemName != null ? itemName.trim().toLowerCase(Locale.ROOT) : "item") + ":" + profit;
    }

    /**
     * Caller must hold the set's lock; each pass drops the head of iteration order, the oldest
     * insertion, so 513 entries become 512.
     */
    private static void trimLru(Set<String> set) {
        while (set.size() > MAX_UUID_MEMORY) {
            Iterator<String> it = set.iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }
}
