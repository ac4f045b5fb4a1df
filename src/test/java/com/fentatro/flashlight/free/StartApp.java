/*
 * Starts the app under Robolectric as on a device and reports on its first screen. launch fakes
 * the flash camera, sets the config path, finds the manifest's launcher activity and drives it
 * through setup. start brings the local content server up first, then calls launch, prints the
 * torch state and the visibility of six MainActivity views, and saves the drawn window as a PNG.
 * The server is stopped in finally, so its port is released even when a step throws.
 */
package com.fentatro.flashlight.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stub.server.ContentServer;

/**
 * The start: Robolectric plays the device (a camera with a flash unit), the sample SDK config from
 * stubs/ and the stand-in content server on 127.0.0.1 play the host's part; then the launcher
 * activity of the manifest starts. Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Adds a back camera with a flash unit, points the SDK at config and starts the launcher activity. */
    public static MainActivity launch(String config) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Without this key set to true the fake camera would report no flash unit.
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Camera "0" is added only when no camera exists yet, so calling launch twice in one test
        // does not register the same id again.
        if (cameras.getCameraIdList().length == 0) {
            shadowOf(cameras).addCamera("0", camera);
        }
        // AndroidSdk.getExtraData reads this property on every call, so it must be set before any
        // code asks for the config.
        System.setProperty("sdk.config", config);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher match; a manifest without one gives an empty list, and get(0)
        // then throws IndexOutOfBoundsException.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        Class<?> activity = Class.forName(found.get(0).activityInfo.name);
        launcher.setClassName(app, activity.getName());
        // asSubclass throws ClassCastException if the launcher activity is not a MainActivity;
        // setup() runs create, start, resume and makes the window visible.
        MainActivity main = Robolectric.buildActivity(activity.asSubclass(MainActivity.class), launcher).setup().get();
        // Runs tasks still queued on the main looper, such as those posted through SdkEnv.post,
        // before the caller inspects the activity.
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/www"), 8765);
        try {
            MainActivity main = launch("stubs/sdk-config.json");
            CameraManager cameras = main.getSystemService(CameraManager.class);
            System.out.println("torch: " + (shadowOf(cameras).getTorchMode("0") ? "on" : "off"));
            show("glow", main.glowView);
            show("switch", main.powerSwitch);
            show("SOS button", main.sosButton);
            show("shop button", main.shopButton);
            show("white screen", main.whiteView);
            show("skin", main.skinView);

            View root = main.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so this relies on the decor view
            // having been laid out during setup.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void show(String name, View view) {
        // Only the view's own flag is checked, so a VISIBLE view inside a hidden parent still
        // prints "visible"; INVISIBLE and GONE both print "hidden".
        System.out.println(name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
