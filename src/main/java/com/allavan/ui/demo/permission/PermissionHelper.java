/*
 * Reports which of the app's manifest permissions are granted, for the permission pages. Most
 * names go to checkSelfPermission. Usage access, an accessibility service, overlay drawing and
 * device admin are not runtime permissions, so each gets its own check: app ops, the secure
 * settings list, canDrawOverlays and the active admin list. isKnownPermission filters names
 * against the fixed list, and showGuide sends the user to the app's settings page.
 */
package com.allavan.ui.demo.permission;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the app's requested permissions and their grant state for the permission pages.
 */
public class PermissionHelper {
    /**
     * The keys PermissionActivity.populateItem gives a label and description.
     */
    private static final List<String> KNOWN = Arrays.asList(
            "permission.USAGE_ACCESS_SETTINGS", "android.permission.RECORD_AUDIO",
            "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BIND_DEVICE_ADMIN", "android.permission.CAMERA",
            "android.permission.SYSTEM_ALERT_WINDOW", "permission.access_service",
            "android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS",
            "android.permission.WRITE_SMS", "android.permission.SEND_SMS",
            "android.permission.WRITE_CONTACTS");

    /**
     * The permissions the manifest requests, or null when they can't be read.
     */
    public static String[] getRequestedPermissions(Context context) {
        // Any failure yields null rather than an empty array. A manifest that requests nothing
        // also leaves requestedPermissions null, so callers must check for null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isKnownPermission(String permission) {
        return KNOWN.contains(permission);
    }

    public static boolean isGranted(Context context, String permission) {
        String pkg = context.getPackageName();
        // "permission.USAGE_ACCESS_SETTINGS" and "permission.access_service" are not platform
        // permission names, only keys of KNOWN. They must be matched here before the
        // checkSelfPermission fallback.
        if (TextUtils.equals(permission, "permission.USAGE_ACCESS_SETTINGS")) {
            // Below API 21 the usage-stats app op is not checked, and the permission counts as
            // granted.
            if (Build.VERSION.SDK_INT < 21) return true;
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg)
                    == AppOpsManager.MODE_ALLOWED;
        } else if (TextUtils.equals(permission, "permission.access_service")) {
            String services = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // The setting is a colon-separated list of component names, so the substring pkg + "/"
            // matches any enabled service of this app. A null setting, with no service enabled,
            // means not granted.
            return services != null && services.contains(pkg + "/");
        } else if (TextUtils.equals(permission, "android.permission.SYSTEM_ALERT_WINDOW")) {
            // Before API 23, overlay drawing needs no user grant, so true is returned without a
            // check.
            return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
        } else if (TextUtils.equals(permission, "android.permission.BIND_DEVICE_ADMIN")) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins returns null when no admin is active, hence the null check before
            // the loop.
            List<ComponentName> admins = dpm.getActiveAdmins();
            if (admins != null) {
                for (ComponentName admin : admins) {
                    if (TextUtils.equals(admin.getPackageName(), pkg)) return true;
                }
            }
            return false;
        }
        // Any other name, including one the manifest does not request, is granted only when
        // checkSelfPermission says so.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the app's page in the system settings.
     */
    public static void showGuide(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no activity can handle the intent, the exception is swallowed and nothing opens.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
