/*
 * Drives the flashlight's MainActivity under Robolectric. Each test writes a JSON config to a temp
 * file, starts the activity through StartApp.launch, and then works the slide switch, SOS button,
 * skin views, shop entry, dialogs and gift view through touches and clicks. The torch state is
 * read from the shadow CameraManager for camera "0", and ad and rating calls are read from
 * AndroidSdk log lines. Timed work is moved forward by idling the paused main looper by exact
 * milliseconds. setUp clears ShadowLog, so the counts see only the calls made since.
 */
package com.fentatro.flashlight.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    private MainActivity start(String config) throws Exception {
        // Each start gets a fresh temp file holding the config text; an empty string produces an
        // empty file.
        File file = File.createTempFile("sdk", ".json");
        Files.write(file.toPath(), config.getBytes("UTF-8"));
        return StartApp.launch(file.getPath());
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Starting an activity lays it out over a few frames, so delays are measured from before the start. */
    private static void idleUntil(long uptime) {
        // Idles for whatever time remains until an absolute uptime, so a check can be placed
        // exactly one millisecond before or at a delay.
        idle(uptime - SystemClock.uptimeMillis());
    }

    private boolean torch(MainActivity main) {
        // Camera id "0" is the one whose torch mode the tests read.
        return shadowOf(main.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private static List<String> sdkCalls() {
        List<String> calls = new ArrayList<>();
        // SDK calls are visible only as log messages under the AndroidSdk tag, one message per
        // call, such as "showFullAd pause".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidSdk")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static int count(String call) {
        int n = 0;
        for (String c : sdkCalls()) {
            // Counts exact matches only, so "showFullAd pause" is never confused with other
            // showFullAd lines.
            if (c.equals(call)) n++;
        }
        return n;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at view coordinates, sent straight to the view, so no window hit
        // testing is involved.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses the slider at fromY, drags it to toY and lets it go; the slider moves by toY - fromY. */
    private static void slide(SlideButtonView view, float fromY, float toY) {
        // x stays at the middle of the slider, so only y changes between the down, move and up
        // events.
        float x = view.getWidth() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, fromY);
        touch(view, MotionEvent.ACTION_MOVE, x, toY);
        touch(view, MotionEvent.ACTION_UP, x, toY);
    }

    private static int image(android.widget.ImageView view) {
        // Returns the resource id the drawable was created from, which tells the SOS on and off
        // images apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startTurnsTorchOnReadsConfigAndPreloadsAds() throws Exception {
        long t0 = SystemClock.uptimeMillis();
        // full_kaiguan and showad fill fullSwitch and showAd. A field with no key in the config,
        // such as showInterstitial, stays 0.
        MainActivity main = start("{\"full_kaiguan\":1,\"showad\":2}");
        assertTrue(torch(main));
        assertEquals(View.VISIBLE, main.glowView.getVisibility());
        assertEquals(1, main.fullSwitch);
        assertEquals(2, main.showAd);
        assertEquals(0, main.showInterstitial);
        // Both full-screen ads are requested at start, before either is shown.
        assertTrue(sdkCalls().contains("loadFullAd exit_full"));
        assertTrue(sdkCalls().contains("loadFullAd gift_full"));
        // The banner is shown 500 ms after the start: still absent at 499 ms and present one
        // millisecond later.
        idleUntil(t0 + 499);
        assertFalse(sdkCalls().contains("showBanner banner 4"));
        idle(1);
        assertTrue(sdkCalls().contains("showBanner banner 4"));
        assertTrue(torch(start(""))); // no config yet: every key keeps its default
    }

    @Test
    public void switchPositionsDriveTorchWhiteScreenAndBrightness() throws Exception {
        MainActivity main = start("{}");
        SlideButtonView sw = main.powerSwitch;
        int h = sw.getHeight();
        slide(sw, h, 0);
        // Dragging from the bottom edge to the top selects the top position: torch on, white
        // screen shown, shop button hidden and brightness 1.
        assertTrue(torch(main));
        assertEquals(View.VISIBLE, main.whiteView.getVisibility());
        assertEquals(View.INVISIBLE, main.shopButton.getVisibility());
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        // A drag down by a third of the height lands in the middle position. The torch stays on,
        // the white screen goes, the shop button returns, and brightness goes back to
        // originalBrightness scaled from 0–255 to 0–1, so 128 becomes about 0.502.
        slide(sw, 0, h / 3f);
        assertTrue(torch(main));
        assertEquals(View.GONE, main.whiteView.getVisibility());
        assertEquals(View.VISIBLE, main.shopButton.getVisibility());
        assertEquals(main.originalBrightness / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        // Dragging the full height down reaches the off position: torch off and glow hidden.
        slide(sw, 0, h);
        assertFalse(torch(main));
        assertEquals(View.INVISIBLE, main.glowView.getVisibility());
    }

    @Test
    public void pauseAdShowsOnceWithShowad1AndEveryTimeWithShowad2() throws Exception {
        // Each pass starts a fresh activity and switches off then on twice. showad 1 yields one
        // pause ad in total, and showad 2 yields one per off, which makes two.
        for (int showad = 1; showad <= 2; showad++) {
            ShadowLog.clear();
            MainActivity main = start("{\"full_kaiguan\":1,\"showad\":" + showad + "}");
            SlideButtonView sw = main.powerSwitch;
            for (int i = 0; i < 2; i++) {
                slide(sw, 0, sw.getHeight());
                slide(sw, sw.getHeight(), 0);
            }
            assertEquals(showad, count("showFullAd pause"));
        }
        ShadowLog.clear();
        // With full_kaiguan 0 no pause ad is shown, even with showad 2.
        MainActivity main = start("{\"full_kaiguan\":0,\"showad\":2}");
        slide(main.powerSwitch, 0, main.powerSwitch.getHeight());
        assertEquals(0, count("showFullAd pause"));
    }

    @Test
    public void sosBlinksThePatternAndSecondTapRestoresTheSwitchState() throws Exception {
        MainActivity main = start("{}");
        main.sosButton.performClick();
        assertEquals(R.drawable.sos_on, image(main.sosButton));
        // steps: on 300, off 300, on 300, off 300, on 300, off 900
        boolean[] expected = {true, false, true, false, true, false, false, false, true};
        // The nine checks fall 300 ms apart, at 0, 300, ... 2400 ms. The torch is on at 0, 600 and
        // 1200, off from 300 and through the long gap at 1500, 1800 and 2100, and on again at 2400
        // when the pattern repeats.
        int[] waits = {0, 300, 300, 300, 300, 300, 300, 300, 300};
        for (int i = 0; i < expected.length; i++) {
            idle(waits[i]);
            assertEquals("at check " + i, expected[i], torch(main));
        }
        // A second tap stops the pattern and sets the torch to what the switch says, on here;
        // nothing toggles it over the next 5 s.
        main.sosButton.performClick();
        assertEquals(R.drawable.sos_off, image(main.sosButton));
        assertTrue(torch(main));
        idle(5 * 1000);
        assertTrue(torch(main));
    }

    @Test
    public void tapOnWhiteScreenHidesItAndShowsShop() throws Exception {
        MainActivity main = start("{}");
        // The top position shows the white screen. A tap on it hides the screen and brings back
        // the shop button without turning the torch off.
        slide(main.powerSwitch, main.powerSwitch.getHeight(), 0);
        main.whiteView.performClick();
        assertEquals(View.GONE, main.whiteView.getVisibility());
        assertEquals(View.VISIBLE, main.shopButton.getVisibility());
        assertTrue(torch(main));
    }

    private MainActivity startWithSkin() throws Exception {
        PackageInfo skin = new PackageInfo();
        skin.packageName = "com.example.skin";
        // Installs a package for the theme_package_name extra to name, then delivers the intent to
        // the running activity through onNewIntent.
        shadowOf(app.getPackageManager()).installPackage(skin);
        Intent intent = new Intent(app, MainActivity.class).putExtra("theme_package_name", "com.example.skin");
        MainActivity main = start("{}");
        main.onNewIntent(intent);
        return main;
    }

    @Test
    public void themeIntentShowsAndHidesSkinViews() throws Exception {
        MainActivity main = startWithSkin();
        assertEquals(View.VISIBLE, main.skinView.getVisibility());
        assertEquals(View.VISIBLE, main.skinSosButton.getVisibility());
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        // The tap goes through the decor view at the centre of the shop button in window
        // coordinates, so it must reach the button while the skin views are showing.
        main.shopButton.getLocationInWindow(at);
        float x = at[0] + main.shopButton.getWidth() / 2f, y = at[1] + main.shopButton.getHeight() / 2f;
        touch(main.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, x, y);
        touch(main.getWindow().getDecorView(), MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
        // Opening the shop leaves the skin active.
        assertTrue(main.skinActive);
        assertEquals("com.allavan.eshop.internal.ThemeShopActivity", nextStarted().getComponent().getClassName());
        // Naming the app's own package as the theme removes the skin: both skin views are gone and
        // skinActive is false.
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra("theme_package_name", app.getPackageName()));
        assertEquals(View.GONE, main.skinView.getVisibility());
        assertEquals(View.GONE, main.skinSosButton.getVisibility());
        assertFalse(main.skinActive);
    }

    @Test
    public void skinTapTogglesSkinAndTorchAndSkinSosBlinksBoth() throws Exception {
        MainActivity main = startWithSkin();
        // A tap with no movement turns the skin and the torch off. The next tap moves 10 px, still
        // counts as a tap, and turns both back on.
        touch(main.skinView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main.skinView, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(main.skinActive);
        assertFalse(torch(main));
        touch(main.skinView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main.skinView, MotionEvent.ACTION_UP, 90, 100);
        assertTrue(main.skinActive);
        assertTrue(torch(main));

        // The skin SOS starts in its on step. After 300 ms the first off step turns the torch and
        // the skin off together.
        main.skinSosButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.skinActive);
        idle(300);
        assertFalse(torch(main));
        assertFalse(main.skinActive);
    }

    @Test
    public void shopOpensFromButtonAndFromLongLeftSwipe() throws Exception {
        MainActivity main = start("{}");
        main.shopButton.performClick();
        Intent shop = nextStarted();
        assertNotNull(shop);
        assertEquals("com.allavan.eshop.internal.ThemeShopActivity", shop.getComponent().getClassName());

        // A leftward swipe from near the right edge must cover more than a fifth of the display
        // width. With a width of 320 the threshold is 64 px, so 59 px opens nothing and 69 px
        // opens the shop.
        int width = main.getWindowManager().getDefaultDisplay().getWidth();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 10, 100, 0);
        main.onTouchEvent(down);
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width - 10 - width / 5f + 5, 100, 0));
        assertNull(nextStarted());
        main.onTouchEvent(down);
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width - 10 - width / 5f - 5, 100, 0));
        assertNotNull(nextStarted());
    }

    @Test
    public void launchCounterShowsRateDialogOnSecondLaunchAndFullAdLater() throws Exception {
        // The first launch stores 1 in rota_te and shows no dialog.
        start("{\"full_create\":1}");
        assertEquals(1, SettingStore.getSetting(app, "rota_te"));
        assertNull(ShadowDialog.getLatestDialog());

        long t0 = SystemClock.uptimeMillis();
        start("{\"full_create\":1}");
        // On the second launch the rate dialog appears 1000 ms after the start: still absent at
        // 999 ms and shown one millisecond later.
        idleUntil(t0 + 999);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(2, SettingStore.getSetting(app, "rota_te"));
        // dialog_right closes the dialog and calls rateUs. No pause ad has been shown on this
        // launch.
        rate.findViewById(R.id.dialog_right).performClick();
        assertFalse(rate.isShowing());
        assertTrue(sdkCalls().contains("rateUs"));
        assertEquals(0, count("showFullAd pause"));

        // The third launch with full_create 1 shows the pause ad once. A launch with full_create 0
        // leaves the count at 1.
        start("{\"full_create\":1}");
        assertEquals(1, count("showFullAd pause"));
        start("{\"full_create\":0}");
        assertEquals(1, count("showFullAd pause"));
    }

    @Test
    public void rateDialogOtherButtonsOnlyClose() throws Exception {
        MainActivity main = start("{}");
        // dialog_left and dialog_delete each close the rate dialog without calling rateUs.
        for (int id : new int[]{R.id.dialog_left, R.id.dialog_delete}) {
            main.showRateDialog();
            Dialog rate = ShadowDialog.getLatestDialog();
            rate.findViewById(id).performClick();
            assertFalse(rate.isShowing());
        }
        assertFalse(sdkCalls().contains("rateUs"));
    }

    @Test
    public void backOpensExitDialogWhoseLeftButtonQuits() throws Exception {
        MainActivity main = start("{}");
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Opening the exit dialog hides rotate_xing and shows the exit_full ad.
        assertEquals(View.GONE, exit.findViewById(R.id.rotate_xing).getVisibility());
        assertTrue(sdkCalls().contains("showFullAd exit_full"));
        // The right and delete buttons close the dialog without finishing the activity; only the
        // left button finishes it.
        exit.findViewById(R.id.dialog_right).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        exit.findViewById(R.id.dialog_delete).performClick();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        exit.findViewById(R.id.dialog_left).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void giftViewShowsAdLabelTapsToGiftAdAndDragsInsideDisplay() throws Exception {
        MainActivity main = start("{\"showgift\":1}");
        // The gift view is the last child of fragment_container: a frame holding the animation and
        // an "AD" label.
        FrameLayout container = (FrameLayout) main.findViewById(R.id.fragment_container);
        FrameLayout frame = (FrameLayout) container.getChildAt(container.getChildCount() - 1);
        View anim = frame.getChildAt(0);
        TextView label = (TextView) frame.getChildAt(1);
        assertEquals("AD", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        int width = main.getWindowManager().getDefaultDisplay().getWidth();
        // The gift frame is 65 dp square. The drag's raw point sits at the right edge, so x would
        // be width − 6 but is held to width − size. y is the raw 300 minus the 5 px where the
        // finger went down inside the view, giving 295.
        int size = IntentUtils.dpToPx(main, 65);
        long t = SystemClock.uptimeMillis();
        anim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(anim.dispatchTouchEvent(obtainRaw(t, width - 1, 300, 50, 50)));
        assertEquals(width - size, frame.getX(), 0.5f);
        assertEquals(300 - 5, frame.getY(), 0.5f);

        // A click hides the animation and shows the gift_full ad.
        anim.performClick();
        assertEquals(View.GONE, anim.getVisibility());
        assertTrue(sdkCalls().contains("showFullAd gift_full"));
    }

    /** A move whose raw (screen) point differs from its point inside the view. */
    private static MotionEvent obtainRaw(long t, float rawX, float rawY, float x, float y) {
        MotionEvent event = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, rawX, rawY, 0);
        event.setLocation(x, y);
        return event;
    }

    @Test
    public void giftViewHoldsCrossPromotionViewInModeZero() throws Exception {
        // A filter for position list1 with a picture item makes the last child a cross view, found
        // by its cross_default_image. A click on it still shows the gift_full ad.
        String config = "{\"showgift\":1,\"filters\":[{\"position\":\"list1\",\"ids\":[1]}],"
                + "\"items\":[{\"id\":1,\"type\":\"picture\",\"resourceUrl\":\"http://127.0.0.1:9/promo.png\","
                + "\"packageName\":\"com.example.promo\"}]}";
        MainActivity main = start(config);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.fragment_container);
        View last = container.getChildAt(container.getChildCount() - 1);
        assertNotNull(last.findViewById(com.allavan.ui.demo.R.id.cross_default_image));
        last.performClick();
        assertTrue(sdkCalls().contains("showFullAd gift_full"));
    }

    @Test
    public void restartMakesTorchFollowSwitchAndTheme() throws Exception {
        MainActivity main = start("{}");
        int h = main.powerSwitch.getHeight();
        // In the off position, a restart keeps the torch off.
        slide(main.powerSwitch, 0, h);
        assertFalse(torch(main));
        main.onRestart();
        assertFalse(torch(main));
        // Moving up a third of the height from the bottom reaches the middle position, so a
        // restart turns the torch on. The skin view stays hidden because no theme has been set.
        slide(main.powerSwitch, h, h - h / 3f);
        main.onRestart();
        assertTrue(torch(main));
        assertEquals(View.GONE, main.skinView.getVisibility());
    }

    @Test
    public void sliderSnapsByThresholdsOfTheViewHeight() {
        SlideButtonView view = new SlideButtonView(app);
        view.layout(0, 0, 70, 600);
        view.layout(0, 0, 70, 300); // a second size replaces the first one's scale and offset
        final List<String> states = new ArrayList<>();
        view.setLightListener(new SlideButtonView.OnLightListener() {
            public void onStateOn() { states.add("on"); }
            public void onStateMiddle() { states.add("middle"); }
            public void onStateOff() { states.add("off"); }
        });
        // the slider is 100 px tall and rests at y 100: on below 60, middle between 60 and 150, off
        // above 150 (down to 200); exactly 60 or 150 snaps nowhere
        slide(view, 100, 60);
        // The first drag ends exactly at 60 and reports nothing. This one moves one pixel on to
        // 61, inside the middle band, and reports middle.
        slide(view, 60, 61);
        slide(view, 100, 150);
        // Exactly 150 reports nothing, while 151 is past the line and reports off.
        slide(view, 150, 151);
        // A drag of 141 px up from the off position ends at 59, under 60, which reports on.
        slide(view, 200, 59);
        // A 1000 px drag is held at the lower end of the range and reports off again.
        slide(view, 0, 1000);
        assertEquals("[middle, off, on, off]", states.toString());
    }
}
