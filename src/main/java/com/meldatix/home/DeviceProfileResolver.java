package com.meldatix.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/** Tells a television from a phone or tablet and picks the display layout for the screen. */
final class DeviceProfileResolver {
    private DeviceProfileResolver() {}

    static boolean isTelevision(Context context) {
        int type = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION
            || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** A television is always landscape; other screens follow their orientation and width in dp. */
    static LayoutProfile resolveDisplay(Context context) {
        if (isTelevision(context)) return LayoutProfile.TV_LANDSCAPE;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.screenWidthDp < configuration.screenHeightDp) return LayoutProfile.TABLET_PORTRAIT;
        return configuration.screenWidthDp >= 1280 ? LayoutProfile.LARGE_LANDSCAPE : LayoutProfile.TABLET_LANDSCAPE;
    }

    /** Tablets of at least 600 dp on their shorter side can act as a display; phones cannot. */
    static boolean supportsDisplayMode(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
