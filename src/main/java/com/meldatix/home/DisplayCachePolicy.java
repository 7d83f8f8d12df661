package com.meldatix.home;

/** Offline copies and secure store entries are usable for 7 days after they were saved. */
public final class DisplayCachePolicy {
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    private DisplayCachePolicy() {}

    /** True when 0 <= now - syncedAt < 7 days, so a time in the future is not fresh. */
    public static boolean isFresh(long syncedAt, long now) {
        long age = now - syncedAt;
        return age >= 0 && age < MAX_AGE;
    }
}
