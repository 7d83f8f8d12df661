/*
 * Fixes the three selectable design ids, in order, as an immutable list; isSelectable rejects null
 * and any id outside that list.
 */
package com.meldatix.home;

import java.util.List;

/** The three selectable visual designs. */
public final class TvDesignCatalog {
    private TvDesignCatalog() {}

    public static final String MK_LIGHT = "material-light";
    public static final String MK_DARK = "cinema-dark";
    public static final String MK_WARM = "warm-gallery";

    public static final List<String> SELECTABLE = List.of(
        MK_LIGHT, MK_DARK, MK_WARM);

    public static boolean isSelectable(String design) {
        return design != null && SELECTABLE.contains(design);
    }
}
