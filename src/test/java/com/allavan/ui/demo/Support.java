/*
 * Base class for the cross-promotion Robolectric tests. One ContentServer per test class serves
 * the stubs/www folder, and each test gets mounted external storage and a fresh Activity. The
 * static helpers serve the tests in three ways. They poll for background work by pumping the main
 * looper, and they read CrossManager's private download flags through reflection. They also find
 * files under the .cross folder of external storage and register fake installed packages with the
 * shadow package manager.
 */
package com.allavan.ui.demo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.allavan.ui.demo.cross.CrossManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/** Cross-promotion tests: the stand-in server on stubs/www, mounted external storage and an activity. */
public abstract class Support {
    /**
     * Shared by every test in the class; subclasses build request URLs from server.url().
     */
    protected static ContentServer server;
    protected Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(new File("stubs/www"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void mountStorage() {
        // Set before the activity is built, so code under test sees storage as mounted unless a
        // test switches it off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Bounded wait; the main looper runs with its clock 10 ms on each round (Picasso delivers 200 ms late). */
    public static void until(BooleanSupplier done) {
        // Wall-clock deadline of 5 s; with a 20 ms sleep per round that allows roughly 250 rounds,
        // while the looper clock moves only 10 ms each.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // Checked after the condition, so a condition already true returns at once without
            // pumping the looper.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void downloadsDone() {
        // Polls until both static flags on CrossManager read false, meaning neither a JSON nor a
        // zip download is in flight.
        until(() -> !flag("downloadingJson") && !flag("downloadingZip"));
    }

    private static boolean flag(String name) {
        try {
            // A static field is read with a null receiver; a renamed field throws AssertionError
            // instead of leaving until to spin.
            Field f = CrossManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static File cross(String name) {
        // Per-package download folder; for example, cross("app") is <external storage>/.cross/app.
        return new File(Environment.getExternalStorageDirectory(), ".cross/" + name);
    }

    public static void install(Context context, String pkg) {
        // A PackageInfo with matching package names is enough for the shadow package manager to
        // report the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
