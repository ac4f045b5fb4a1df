package com.android.theme.internal.data;

import com.android.client.AndroidSdk;
import com.android.common.SdkEnv;

public class StatTracker {
    public static void trackEvent(String label, String name, String value) {
        // label and name are joined with no separator. The category carries the app version name.
        AndroidSdk.track("商店" + "/" + SdkEnv.env().versionName, label + name, value, 1);
    }
}
