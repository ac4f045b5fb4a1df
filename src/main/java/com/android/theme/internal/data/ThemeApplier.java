package com.android.theme.internal.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ThemeApplier {
    private static final String KEY_APPLIED = "applied_package";

    /**
     * Records packageName as the applied theme; the app's own package is the built-in look. Another
     * package must be installed, and is then kept in ThemeStore. With notify, the app's launcher
     * activity is started with the extra "theme_package_name".
     */
    public static boolean apply(Context context, String packageName, boolean notify) {
        if (!packageName.equals(context.getPackageName())) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                ThemeStore.save(ThemeStore.THEMES, new Theme("android.resource://" + packageName + "/" + info.icon, packageName));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        prefs(context).edit().putString(KEY_APPLIED, packageName).apply();
        if (notify) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra("theme_package_name", packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * The applied theme package, or the app's own package when none was applied.
     */
    public static String getApplied(Context context) {
        return prefs(context).getString(KEY_APPLIED, context.getPackageName());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("theme_shop", Context.MODE_PRIVATE);
    }
}
