/*
 * Handles boot broadcasts: for a normal or locked boot it asks TvStartupPolicy whether to launch
 * and records the event with that decision. For request_launch it keeps the broadcast alive and
 * starts LauncherActivity on the main thread after the configured delay.
 */
package com.meldatix.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;

/** Asks for the display after a TV boot when the user enabled it. */
public final class TvBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        String event = Intent.ACTION_BOOT_COMPLETED.equals(action) ? "boot"
                : Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) ? "locked_boot" : null;
        // Any other action is ignored and nothing is recorded.
        if (event == null) return;
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        String decision = TvStartupPolicy.bootDecision(DeviceProfileResolver.isTelevision(context),
                TvStartupSettings.bootEnabled(context), users != null && users.isUserUnlocked());
        TvStartupSettings.record(context, event, decision);
        if (!"request_launch".equals(decision)) return;
        // goAsync lets the delayed launch outlive onReceive; the finally block ends the broadcast
        // whether or not the start succeeds.
        PendingResult pending = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String attempt = TvStartupSettings.beginRequest(context, event);
            try {
                context.startActivity(new Intent(context, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(TvStartupSettings.EXTRA_ATTEMPT, attempt));
            } catch (RuntimeException error) {
                // A refused start is recorded as rejected for the same event.
                TvStartupSettings.record(context, event, "rejected");
            } finally {
                // goAsync() gives null when onReceive is called outside a broadcast dispatch.
                if (pending != null) pending.finish();
            }
        }, TvStartupSettings.bootDelayMs(context));
    }
}
