/*
 * Static helpers for dp and pixel conversion, opening an app's store page or another link, and
 * checking for or launching an installed app. openStorePage prefers the Play Store app when it is
 * enabled and otherwise uses the web URL; both paths go through startIntentSafely, which catches
 * launch failures.
 */
package com.fentatro.flashlight.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class IntentUtils {
    public static boolean debugFlag = false;
    public static boolean testFlag = false;

    /**
     * dp和像素转换
     */
    public static int dpToPx(Context context,float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: at density
        // 1.5, 11dp gives 16.5 + 0.5, which is 17.
        return (int) (dpValue*scale+0.5f);
    }

    public static int pxToDp(Context context,float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue/scale+0.5f);
    }

    /**
     * 跳转到应用商店
     */
    public static void openStorePage(Context context,String packageName){
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String header = "https://play.google.com/store/apps/details?id=";// default google play market

        if(packageName.startsWith("http")){
            packageName = packageName.replace("https://play.google.com/store/apps/details?id=", "");//trim the head

            if(packageName.startsWith("http")){//if still http then start intent directly
                startIntentSafely(context,packageName,intent);
                return;
            }
        }

        try {
            // The Play Store app counts as usable when its enabled setting is default or enabled;
            // if the query throws, the web header is kept.
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.vending");
            if(state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                header = "market://details?id=";
                // Pinning the package makes the market URI open in the Play Store app and not in
                // some other handler.
                intent.setPackage("com.android.vending");
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        startIntentSafely(context, header+packageName, intent);
    }

    /**
     * Fills the intent's data from target. A context that is not an Activity needs
     * FLAG_ACTIVITY_NEW_TASK to start one, and setFlags replaces any flags already on the intent.
     */
    public static void startIntentSafely(Context context,String target,Intent intent){
        Uri uri = Uri.parse(target);
        intent.setData(uri);

        try {
            if(context instanceof Activity) {
                context.startActivity(intent);
            } else {
                context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed launch shows the exception message to the user instead of propagating.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 判断app是否安装
     */
    public static boolean isAppInstalled(Context context,String packageName){
        Log.e("utils", "isInstallApp-packageName="+packageName);

        boolean hasInstalled = false;

        // A null or empty name returns false without asking the package manager; an unknown
        // package ends in the caught NameNotFoundException, also returning false.
        if(!TextUtils.isEmpty(packageName)){
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName,0);
                if(appInfo != null){
                    hasInstalled = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("utils", "isInstallApp-NameNotFoundException="+e.getMessage());
            }
        }

        return hasInstalled;
    }

    /**
     * 打开app
     */
    public static void launchApp(Context context,String packageName){
        // A null intent, meaning no launch activity was found for the package, is only logged.
        Intent intent = getLaunchIntent(context, packageName);
        if (intent == null) {
            Log.i("utils", "APP not found!");
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 获取app启动intent
     */
    public static Intent getLaunchIntent(Context context,String packageName) {
        PackageManager pm = context.getPackageManager();
        return pm.getLaunchIntentForPackage(packageName);
    }
}
