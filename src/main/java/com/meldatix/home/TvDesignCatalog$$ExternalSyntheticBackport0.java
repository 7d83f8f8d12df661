/*
 * Declares an empty public final class with no fields or methods.
 */
package com.meldatix.home;

public final class TvDesignCatalog$$ExternalSyntheticBackport0 {
}
