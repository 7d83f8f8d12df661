package com.meldatix.home;

/** A dashboard skin, known by the design id that content.config.display_design names. */
public interface DashboardRenderer {
    String designId();
}
