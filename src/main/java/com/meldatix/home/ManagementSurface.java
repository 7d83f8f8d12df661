/*
 * Enumerates the six management surfaces, from HOME through ABOUT.
 */
package com.meldatix.home;

public enum ManagementSurface { HOME, SCREENS, GALLERY, CALENDAR, HOUSEHOLD, ABOUT }
