package com.meldatix.home;

/** Warm gallery skin. */
public final class MkWarmRenderer implements DashboardRenderer { @Override public String designId() { return "warm-gallery"; } }
