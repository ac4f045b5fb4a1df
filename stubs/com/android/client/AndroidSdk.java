// Stand-in for the ad and analytics SDK: it shows no ads, it logs what it is asked and reads its backend config from a file.
package com.android.client;

import android.app.Activity;
import android.util.Log;

import com.android.common.SdkEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AndroidSdk {
    private static final String TAG = "AndroidSdk";

    public static void onCreate(Activity activity) {
        SdkEnv.init(activity);
        Log.i(TAG, "onCreate " + activity.getClass().getName());
    }

    /** The backend config: the file that System property "sdk.config" names, "{}" when none. */
    public static String getExtraData() {
        String path = System.getProperty("sdk.config");
        if (path != null) {
            try {
                return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.w(TAG, "no config at " + path, e);
            }
        }
        return "{}";
    }

    public static void showFullAd(String placement) {
        Log.i(TAG, "showFullAd " + placement);
    }

    public static void loadFullAd(String placement, Object listener) {
        Log.i(TAG, "loadFullAd " + placement);
    }

    public static void showBanner(String placement, int position) {
        Log.i(TAG, "showBanner " + placement + " " + position);
    }

    public static void track(String category, String action, String label, int value) {
        Log.i(TAG, "track " + category + "|" + action + "|" + label + "|" + value);
    }

    public static void rateUs() {
        Log.i(TAG, "rateUs");
    }
}
