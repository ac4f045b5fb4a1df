package com.android.theme.internal.data;

import com.android.client.AndroidSdk;
import com.android.common.SdkEnv;

public class StatTracker {
    public static void trackEvent(String category, String action, String label) {
        // category and action are joined with no separator. The SDK's category carries the app
        // version name.
        AndroidSdk.track("商店/" + SdkEnv.env().versionName, category + action, label, 1);
    }
}
