// Stand-in for the ad SDK's environment helpers: app context, units, main-thread posts, events, store pages.
package com.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class SdkEnv {
    private static Context context;
    private static Env env;

    public static class Env {
        public String versionName;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        env = new Env();
        try {
            env.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static Context context() {
        return context;
    }

    public static Env env() {
        return env;
    }

    public static int dp2px(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void registerEvent(EventBus.EventListener listener, int eventId) {
        EventBus.register(listener, eventId);
    }

    public static void sendEvent(int eventId, Object... args) {
        EventBus.send(eventId, args);
    }

    public static void openPlayStore(String packageName, String referrer) {
        String query = packageName + "&referrer=" + Uri.encode(referrer);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean market;
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.vending");
            market = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            market = false;
        }
        if (market) {
            intent.setPackage("com.android.vending");
            intent.setData(Uri.parse("market://details?id=" + query));
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + query));
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
