/*
 * Routes startup to the display activity on a television and to the management activity otherwise.
 * It forwards any startup attempt id, then finishes itself without animation.
 */
package com.meldatix.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> target = DeviceProfileResolver.isTelevision(this)
            ? NativeDisplayActivity.class
            : NativeManagementActivity.class;
        Intent next = new Intent(this, target)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        String attemptId = getIntent().getStringExtra(TvStartupSettings.EXTRA_ATTEMPT);
        if (attemptId != null) next.putExtra(TvStartupSettings.EXTRA_ATTEMPT, attemptId);
        startActivity(next);
        overridePendingTransition(0, 0);
        finish();
    }
}
