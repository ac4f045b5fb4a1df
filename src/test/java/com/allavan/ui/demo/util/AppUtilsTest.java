/*
 * Checks two helpers against the Robolectric application. The preference store should give back
 * int, String, boolean and float values unchanged and fall back to the default for anything else.
 * Opening an app page should start a web intent unless the store app is installed and enabled, in
 * which case it should start a market intent aimed at that package.
 */
package com.allavan.ui.demo.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.allavan.ui.demo.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesKeepTheFourTypesOnly() {
        // One value of each kept type, each stored under a key built from the value itself, such
        // as "k7", "ks", "ktrue" and "k1.5", so no two share a key.
        Object[] values = {7, "s", true, 1.5f};
        for (Object value : values) {
            AppUtils.putPreference(app, "k" + value, value);
            assertEquals(value, AppUtils.getPreference(app, "k" + value, null));
        }
        AppUtils.putPreference(app, "long", 5L);
        // A long is not one of the kept types, so reading its key returns the given default
        // "none".
        assertEquals("none", AppUtils.getPreference(app, "long", "none"));
    }

    @Test
    public void openAppPageUsesStoreAppOnlyWhenEnabled() {
        AppUtils.openAppPage(app, "com.example.app");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", web.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, web.getFlags());

        // Once the store package is installed, even a full web link is rewritten into a market
        // link, and the intent is pinned to that package.
        Support.install(app, "com.android.vending");
        AppUtils.openAppPage(app, "https://play.google.com/store/apps/details?id=com.example.app");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.app", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // Disabling the store package sends a plain package name back to the web link, though the
        // package is still installed.
        app.getPackageManager().setApplicationEnabledSetting("com.android.vending",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        AppUtils.openAppPage(app, "com.example.app");
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://"));
    }
}
