package com.meldatix.home;

/** Dark cinema skin. */
public final class MkDarkRenderer implements DashboardRenderer { @Override public String designId() { return "cinema-dark"; } }
