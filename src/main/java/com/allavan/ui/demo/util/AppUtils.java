/*
 * Static helpers shared across the app: an installed-package check, one shared Gson, a reflective
 * event-tracking call, reads and writes to the private "file_share" preferences file, and opening
 * an app page. openAppPage turns a bare package name into a store details URL. It then opens that
 * URL in the store app when the store app is enabled, and otherwise with the first activity that
 * resolves it. Both paths launch through startSafely, which adds NEW_TASK for non-activity
 * contexts and logs launch errors instead of throwing.
 */
package com.allavan.ui.demo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class AppUtils {
    /**
     * One instance, handed to every caller through getGson.
     */
    private static Gson gson = new Gson();

    /**
     * 判断某个包名的app是否有安装该app
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        // An empty or null name returns false without a lookup; an unknown package throws
        // NameNotFoundException, which also leaves false.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                result = pm.getApplicationInfo(packageName, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return result;
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * Calls a static track method looked up by class name, passing the Class as the receiver,
     * which a static call ignores. Any exception, such as the class being absent, is swallowed.
     */
    public static void trackEvent(String category, String action, String label, int value) {
        try {
            Class clz = Class.forName("com.android.client.AndroidSdk");
            Method m = clz.getMethod("track", String.class, String.class, String.class, int.class);
            m.setAccessible(true);
            m.invoke(clz, category, action, label, value);
        } catch (Exception e) {
        }
    }

    /**
     * 向SharedPreferences中存入值
     */
    public static void putPreference(Context context, String key, Object object) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("file_share", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            // Only Integer, String, Boolean and Float are stored; any other type, Long for
            // example, and null are dropped without notice.
            if (object instanceof Integer) {
                e.putInt(key, (Integer) object).apply();
            } else if (object instanceof String) {
                e.putString(key, String.valueOf(object)).apply();
            } else if (object instanceof Boolean) {
                e.putBoolean(key, (Boolean) object).apply();
            } else if (object instanceof Float) {
                e.putFloat(key, (Float) object).apply();
            }
        }
    }

    /**
     * 从SharedPreferences中获取值
     */
    public static Object getPreference(Context context, String key, Object defaultObject) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("file_share", Context.MODE_PRIVATE);
            // Reads through getAll, so the stored value comes back whatever its type and the
            // caller must cast it; a missing key or a null context returns the default.
            Map<String, ?> all = sp.getAll();
            if (all.containsKey(key)) {
                defaultObject = all.get(key);
            }
        }
        return defaultObject;
    }

    public static void openAppPage(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final String finalUrl = toPlayStoreUrl(url);
        if (isPlayStoreUrl(finalUrl)) {
            if (isMarketEnabled(context)) {
                openInMarket(context, finalUrl, intent);
            } else {
                openWithDefaultHandler(context, finalUrl, intent);
            }
        } else {
            openWithDefaultHandler(context, finalUrl, intent);
        }
    }

    public static String toPlayStoreUrl(String url) {
        // Anything not starting with "http" is treated as a package name, e.g. "com.example.app"
        // becomes the details URL with id=com.example.app.
        if (!url.startsWith("http")) return "https://play.google.com/store/apps/details?id=" + url;
        return url;
    }

    public static boolean isPlayStoreUrl(String url) {
        return url.startsWith("https://play.google.com/store/apps/details?id=");
    }

    public static boolean isMarketEnabled(Context context) {
        try {
            final int state = context.getPackageManager().getApplicationEnabledSetting("com.android.vending");
            // Only the default and enabled states count as usable. Any exception, for example the
            // store package being absent, gives false.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    public static void openInMarket(Context context, String url, Intent intent) {
        final String marketUrl = url.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse(marketUrl));
        startSafely(context, intent);
    }

    public static void startSafely(Context context, Intent intent) {
        try {
            if (context instanceof Activity) {
                context.startActivity(intent);
            } else {
                // A non-activity context needs NEW_TASK to start an activity; setFlags replaces
                // any flags the intent already had.
                context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openWithDefaultHandler(Context context, String url, Intent intent) {
        intent.setData(Uri.parse(url));
        // Pins the first resolved handler so no chooser appears; when nothing resolves the intent
        // stays implicit and startSafely catches the failed start.
        final String packageName = findHandlerPackage(context, intent);

        if (packageName != null) {
            intent.setPackage(packageName);
        }
        startSafely(context, intent);
    }

    public static String findHandlerPackage(Context context, Intent intent) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        // Takes the first match in the order queryIntentActivities returns; null when nothing
        // resolves.
        return matches.size() > 0 ? matches.get(0).activityInfo.packageName : null;
    }
}
