/*
 * Tests the permission list page, the tip page and PermissionHelper.isGranted under Robolectric.
 * open can rewrite the app's requested permissions in the shadow package info, then starts
 * PermissionActivity with an aimAction extra. row pumps the main looper before reading a list
 * child, so the ListView has laid out its rows. Grants are simulated through shadows of the app,
 * settings, app ops and device policy, and through secure settings. Each test then checks the
 * rows, icons and intents that result.
 */
package com.allavan.ui.demo.permission;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.allavan.ui.demo.R;
import com.allavan.ui.demo.model.PermissionEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionPagesTest {
    private static final String P = "android.permission.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    /**
     * The user-visible app label, which descriptions and tip pages embed.
     */
    private final String appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();

    private ActivityController<PermissionActivity> open(String aim, String... requested) {
        // With no names given, the manifest's own requested permissions stay in place.
        if (requested.length > 0) {
            // The list is built from these names in this order, as the row checks below rely on.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).requestedPermissions = requested;
        }
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("aimAction", aim);
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup();
    }

    private static ListAdapter rows(PermissionActivity activity) {
        return ((ListView) activity.findViewById(R.id.permission_list)).getAdapter();
    }

    private static View row(PermissionActivity activity, int i) {
        ShadowLooper.idleMainLooper();
        // A child index matches the adapter position only while the list is unscrolled, so tests
        // with many rows need room on screen.
        return ((ListView) activity.findViewById(R.id.permission_list)).getChildAt(i);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int state(PermissionActivity activity, int i) {
        // Resource id of the row's state icon, compared with permission_select or
        // permission_unselect.
        return shadowOf(((ImageView) row(activity, i).findViewById(R.id.permission_item_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsKnownManifestPermissionsAndShowsOkWhenAllGranted() {
        ActivityController<PermissionActivity> controller = open(null);
        PermissionActivity activity = controller.get();
        assertEquals(3, rows(activity).getCount()); // camera, overlay, footer
        assertEquals("Camera", ((TextView) row(activity, 0).findViewById(R.id.permission_item_title)).getText().toString());
        // Row 1, the overlay row, starts unselected while nothing is granted.
        assertEquals(R.drawable.permission_unselect, state(activity, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.permission_ok).getVisibility());

        shadowOf(app).grantPermissions(P + "CAMERA");
        ShadowSettings.setCanDrawOverlays(true);
        // Pause and resume make the page re-check grants, which flips the icon and shows the OK
        // button.
        controller.pause().resume();
        assertEquals(R.drawable.permission_select, state(activity, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_ok).getVisibility());

        // With everything granted and no aimAction, OK finishes the page without starting
        // anything.
        activity.findViewById(R.id.permission_ok).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void everyKnownKeyGetsTextsAndUnknownOnesAreLeftOut() {
        // Fifteen keys that get rows, in this order, then VIBRATE and INTERNET, which get none.
        String[] keys = {"permission.USAGE_ACCESS_SETTINGS", P + "RECORD_AUDIO", P + "READ_CONTACTS",
                P + "ACCESS_FINE_LOCATION", P + "BIND_DEVICE_ADMIN", P + "CAMERA", P + "SYSTEM_ALERT_WINDOW",
                "permission.access_service", P + "CALL_PHONE", P + "READ_CALL_LOG", P + "WRITE_CALL_LOG",
                P + "READ_SMS", P + "WRITE_SMS", P + "SEND_SMS", P + "WRITE_CONTACTS", P + "VIBRATE", P + "INTERNET"};
        ListAdapter rows = rows(open(null, keys).get());
        // Fifteen permission rows plus the footer row.
        assertEquals(15 + 1, rows.getCount());
        for (int i = 0; i < 15; i++) {
            PermissionEntry entry = (PermissionEntry) rows.getItem(i);
            assertEquals(keys[i], entry.permission);
            assertFalse(entry.label.isEmpty());
            // No %s placeholder remains; rows 0 and 4, usage access and device admin, carry the
            // app name instead.
            assertFalse(entry.description.contains("%s"));
        }
        assertTrue(((PermissionEntry) rows.getItem(0)).description.contains(appName));
        assertTrue(((PermissionEntry) rows.getItem(4)).description.contains(appName));
    }

    @Test
    public void isGrantedReadsEachKindOfPermission() {
        // One key per kind of check: app ops for usage access, secure settings for accessibility,
        // Settings for overlay, DevicePolicyManager for device admin, and a runtime grant for
        // camera.
        String[] keys = {"permission.USAGE_ACCESS_SETTINGS", "permission.access_service", P + "SYSTEM_ALERT_WINDOW",
                P + "BIND_DEVICE_ADMIN", P + "CAMERA"};
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, AppOpsManager.MODE_DEFAULT);
        // A service in a package whose name only starts with this package's name must not count as
        // granted.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + ".other/.S");
        for (String key : keys) assertFalse(key, PermissionHelper.isGranted(app, key));

        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        // Now an accessibility entry in package/class form for this app itself.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + "/.S");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(pkg, pkg + ".Admin"));
        shadowOf(app).grantPermissions(P + "CAMERA");
        for (String key : keys) assertTrue(key, PermissionHelper.isGranted(app, key));
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for all five rows
    public void tappedRowOpensItsSystemScreenThenTheTip() {
        // Rows follow this requested order, so index i lines up with screens[i].
        PermissionActivity activity = open("com.example.NEXT", P + "SYSTEM_ALERT_WINDOW", P + "CAMERA",
                "permission.access_service", "permission.USAGE_ACCESS_SETTINGS", P + "BIND_DEVICE_ADMIN").get();
        // Overlay and camera open screens for this package (data package:<pkg>). Accessibility and
        // usage access open general lists. Device admin uses a VIEW intent aimed at
        // DeviceAdminSettings.
        String[] screens = {Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS, Intent.ACTION_VIEW};
        Intent screen = null;
        for (int i = 0; i < 5; i++) {
            row(activity, i).performClick();
            screen = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i], screen.getAction());
            assertEquals(i < 2 ? "package:" + pkg : null, screen.getDataString());
            // Only the system screen starts at tap time; the tip follows once the looper clock
            // moves one second.
            assertNull(shadowOf(activity).getNextStartedActivity());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent tip = shadowOf(activity).getNextStartedActivity();
            assertEquals(PermissionTipActivity.class.getName(), tip.getComponent().getClassName());
            // The camera row, index 1, sends state false and no description; every other row sends
            // state true and its own description.
            assertEquals(i != 1, tip.getBooleanExtra("state", false));
            assertEquals(i != 1 ? ((PermissionEntry) rows(activity).getItem(i)).description : null, tip.getStringExtra("description"));
        }
        // screen now holds the last row's intent, the device admin one.
        assertEquals("com.android.settings.DeviceAdminSettings", screen.getComponent().getClassName());

        // Skip starts aimAction as an action intent with only FLAG_ACTIVITY_NEW_TASK set, then
        // finishes.
        activity.findViewById(R.id.permission_skip).performClick();
        Intent aim = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.NEXT", aim.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, aim.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tipPageShowsSwitchOrTipAndClosesOnTap() {
        // With state true, the page shows a title built from the app name, the given description
        // as is, and the app name.
        Intent intent = new Intent(app, PermissionTipActivity.class).putExtra("state", true).putExtra("description", "Do it.");
        PermissionTipActivity page = Robolectric.buildActivity(PermissionTipActivity.class, intent).setup().get();
        assertEquals("Turn on " + appName, text(page, R.id.permission_title));
        assertEquals("Do it.", text(page, R.id.permission_des));
        assertEquals(appName, text(page, R.id.permission_app_name));
        page.findViewById(R.id.rootview).performClick();
        assertTrue(page.isFinishing());

        // With no extras, the page has no title view, yet a tap on the root still closes it.
        page = Robolectric.buildActivity(PermissionTipActivity.class, new Intent(app, PermissionTipActivity.class)).setup().get();
        assertNull(page.findViewById(R.id.permission_title));
        page.findViewById(R.id.rootview).performClick();
        assertTrue(page.isFinishing());
    }
}
