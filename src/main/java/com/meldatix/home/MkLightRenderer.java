package com.meldatix.home;

/** Light material skin. */
public final class MkLightRenderer implements DashboardRenderer { @Override public String designId() { return "material-light"; } }
