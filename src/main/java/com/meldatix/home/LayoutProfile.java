/*
 * Names fixed layout profiles, each with a string id and a reference width and height. fromId maps
 * id text back to a profile.
 */
package com.meldatix.home;

import java.util.Locale;

public enum LayoutProfile {
    TV_LANDSCAPE("tv-landscape", 1920, 1080),
    TABLET_LANDSCAPE("tablet-landscape", 1600, 1000),
    TABLET_PORTRAIT("tablet-portrait", 1200, 1600),
    LARGE_LANDSCAPE("large-landscape", 2560, 1440);

    private final String id;
    private final int referenceWidth;
    private final int referenceHeight;

    LayoutProfile(String id, int referenceWidth, int referenceHeight) {
        this.id = id;
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
    }

    public String id() { return id; }
    public int referenceWidth() { return referenceWidth; }
    public int referenceHeight() { return referenceHeight; }

    /**
     * Trims and lowercases with Locale.ROOT, so " TV-Landscape " matches TV_LANDSCAPE. Null or
     * unknown text returns null rather than throwing as valueOf would.
     */
    public static LayoutProfile fromId(String value) {
        if (value == null) return null;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (LayoutProfile profile : values()) {
            if (profile.id.equals(normalized)) return profile;
        }
        return null;
    }
}
