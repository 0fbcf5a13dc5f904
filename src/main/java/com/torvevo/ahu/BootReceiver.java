/*
 * Restarts ChatBackgroundService as a foreground service after boot, user unlock or an app update,
 * but only when the near_chat preferences hold a non-empty token.
 */
package com.torvevo.ahu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or any other action returns without reading preferences.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_USER_UNLOCKED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        android.content.SharedPreferences preferences = context.getSharedPreferences("near_chat", Context.MODE_PRIVATE);
        if (!preferences.getString("token", "").isEmpty()) {
            ContextCompat.startForegroundService(context, new Intent(context, ChatBackgroundService.class));
        }
    }
}
