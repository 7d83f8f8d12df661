/*
 * Pure decision rules for startup and wake. bootDecision checks TV first, then the boot setting,
 * then unlock state, and returns a status string; resumeOnWake requires all three flags.
 */
package com.meldatix.home;

/** Small TV-only startup and wake state rules. */
final class TvStartupPolicy {
    private TvStartupPolicy() {}

    static String bootDecision(boolean television, boolean bootEnabled, boolean unlocked) {
        if (!television) return "not_tv";
        if (!bootEnabled) return "disabled";
        return unlocked ? "request_launch" : "waiting_for_unlock";
    }

    static boolean resumeOnWake(
            boolean television, boolean wakeEnabled, boolean displayAlive) {
        return television && wakeEnabled && displayAlive;
    }
}
