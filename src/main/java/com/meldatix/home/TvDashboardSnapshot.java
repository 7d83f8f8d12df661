package com.meldatix.home;

import org.json.JSONObject;

/**
 * Immutable copy of the dashboard JSON. Missing or unparsable input
 * degrades to an empty object.
 */
public final class TvDashboardSnapshot {
    private final String json;

    private TvDashboardSnapshot(String json) {
        // Null or blank text becomes "{}", so json() always has something to parse.
        this.json = json == null || json.isBlank() ? "{}" : json;
    }

    public static TvDashboardSnapshot from(JSONObject dashboard) {
        return new TvDashboardSnapshot(dashboard == null ? "{}" : dashboard.toString());
    }

    /**
     * Parses a fresh object on each call, so changes by a caller never reach the snapshot.
     */
    public JSONObject json() {
        try {
            return new JSONObject(json);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Hash of the stored text: equal text gives equal fingerprints, but different text can
     * collide.
     */
    public String fingerprint() {
        return Integer.toHexString(json.hashCode());
    }
}
