/*
 * Helpers that check and open the system settings that affect whether the app keeps running in the
 * background: the battery-optimization exemption status, the battery-optimization settings list,
 * manufacturer auto-start screens, and the app-details page. The app-details page is the fallback
 * whenever a more specific screen cannot be opened.
 */
package com.torvevo.ahu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

public final class BackgroundReliability {
    private BackgroundReliability() {}

    /**
     * True only when PowerManager is available and this package is exempt from battery
     * optimizations.
     */
    public static boolean isBatteryOptimizationDisabled(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Catching Throwable sends any failure to start the settings list, including a device without
     * that screen, to the app-details page.
     */
    public static void requestBackgroundPermission(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent);
        } catch (Throwable ignored) {
            openAppDetails(context);
        }
    }

    /**
     * Matches lowercase substrings of the manufacturer name against the listed brand names in
     * order and picks that vendor's auto-start activity. A null manufacturer becomes empty and
     * matches nothing. With no match, or if launching fails, the app-details page opens instead.
     */
    public static void openAutoStartSettings(Context context) {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        ComponentName component = null;
        if (maker.contains("xiaomi") || maker.contains("redmi")) {
            component = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (maker.contains("huawei") || maker.contains("honor")) {
            component = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } else if (maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus")) {
            component = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        } else if (maker.contains("vivo") || maker.contains("iqoo")) {
            component = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        }
        if (component != null) {
            try {
                // A missing or non-exported vendor activity throws here; the throw is swallowed
                // and falls through to app details.
                context.startActivity(new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Throwable ignored) {
            }
        }
        openAppDetails(context);
    }

    /**
     * Opens this package's settings page through a package: URI; any exception here reaches the
     * caller.
     */
    public static void openAppDetails(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
    }
}
