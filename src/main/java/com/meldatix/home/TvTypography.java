package com.meldatix.home;

/** Pure readability rules for TV text and labels. */
final class TvTypography {
    private TvTypography() {}

    /** Text sizes below this minimum are raised to it. */
    static float readable(float sp) {
        return Math.max(28f, sp);
    }

    /**
     * About half the point count: 5 points give 2. For 0 or 1 points it is still 1, never zero.
     */
    static int weatherLabelStride(int pointCount) {
        return Math.max(1, (pointCount - 1) / 2);
    }
}
