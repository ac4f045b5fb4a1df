/*
 * Exercises CrossBanner through its public show call and its private findItem. config builds a
 * JSON config with one filter for position list1 and the given items. show runs the full path
 * against the test server: fetch on first call, then display from cache. pick calls findItem
 * through reflection to check which item each strategy chooses: period by time window, click by
 * stored click count, and any other strategy by filter order. Click counts live in preferences and
 * installed apps in shadow package state, so tests set them before each pick.
 */
package com.allavan.ui.demo.cross;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.allavan.ui.demo.R;
import com.allavan.ui.demo.Support;
import com.allavan.ui.demo.model.PermissionConfig;
import com.allavan.ui.demo.util.AppUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossBannerTest extends Support {

    /**
     * Every single quote becomes a double quote, so values must not contain quotes. For example,
     * config("click","[1]",x) yields
     * {"strategy":"click","filters":[{"position":"list1","ids":[1]}],"items":[x]}.
     */
    private static String config(String strategy, String ids, String... items) {
        return ("{'strategy':'" + strategy + "','filters':[{'position':'list1','ids':" + ids + "}],'items':["
                + String.join(",", items) + "]}").replace('\'', '"');
    }

    private static String item(String type, String file, String pkg) {
        // Every item gets id 1 and clicks "5", and its resource is served from the server's /cross
        // folder.
        return "{'id':1,'type':'" + type + "','resourceUrl':'" + server.url() + "/cross/" + file
                + "','packageName':'" + pkg + "','clicks':'5'}";
    }

    private View show(String config, boolean open, CrossBanner.OnCrossClickListener listener) {
        // Position is fixed at list1 and the tag at home, which prefixes the click log message
        // checked later.
        return CrossBanner.getInstance().show(activity, config, "list1", "home", open, listener);
    }

    @Test
    public void cachedAnimationPlaysAndTapOpensStore() {
        List<View> clicked = new ArrayList<>();
        View view = null;
        // Each row holds the type, the file on the server, and the file expected under the package
        // folder afterwards. A zip is unpacked into a zip subfolder, and a JSON file is saved as
        // data.json.
        for (String[] t : new String[][]{{"zip", "anim.zip", "zip/images/img_0.png"}, {"json", "data.json", "data.json"}}) {
            String cfg = config("click", "[1]", item(t[0], t[1], "com.example." + t[0]));
            assertNull(show(cfg, true, clicked::add)); // nothing cached yet: fetched for next time
            downloadsDone();
            assertTrue(new File(cross("com.example." + t[0]), t[2]).isFile());

            // The second call finds the cached file and returns a view that shows the Lottie
            // animation and hides the static image.
            view = show(cfg, true, clicked::add);
            LottieAnimationView lottie = view.findViewById(R.id.cross_default_lottie);
            assertEquals(View.GONE, view.findViewById(R.id.cross_default_image).getVisibility());
            // Progress above zero shows the animation is actually playing once the looper is
            // pumped.
            until(() -> lottie.getProgress() > 0);
            if (t[0].equals("zip")) { // the image layer's picture is read from the extracted images/ folder
                Bitmap image = ((LottieDrawable) lottie.getDrawable()).getImageAsset("image_0");
                assertEquals(16, image.getWidth());
            }
            // Waits until no download flag is set before the next round or the click checks.
            downloadsDone();
        }
        // Only the last view, the JSON item for com.example.json, is tapped. The tap stores one
        // click, starts a store intent ending in details?id=<package>, passes the view to the
        // listener and logs under the AndroidSdk tag.
        view.performClick();
        assertEquals(1, AppUtils.getPreference(activity, "clickTimes", 0));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("details?id=com.example.json"));
        assertEquals(Collections.singletonList(view), clicked);
        assertTrue(ShadowLog.getLogsForTag("AndroidSdk").stream().anyMatch(l -> l.msg.contains("home|交叉推广View点击")));
    }

    @Test
    public void pictureItemLoadsImageAndBadConfigShowsNothing() {
        // An empty strategy and type picture: the banner loads the image from the server into the
        // ImageView; open is false.
        String picture = config("", "[1]", "{'id':1,'type':'picture','resourceUrl':'" + server.url()
                + "/cross/banner.png','packageName':'com.example.pic','link':'https://example.com/pic'}");
        List<View> clicked = new ArrayList<>();
        View first = show(picture, false, clicked::add);
        ImageView image = first.findViewById(R.id.cross_default_image);
        until(() -> image.getDrawable() != null);
        show(picture, false, null); // a later banner: a tap on the first still reports the first
        first.performClick();
        assertEquals(Collections.singletonList(first), clicked);

        // Unparsable text, a config with no filters or items, and a position with no matching
        // filter each give null.
        assertNull(show("not json", false, null));
        assertNull(show("{}", false, null));
        assertNull(CrossBanner.getInstance().show(activity, picture, "list2", null, false, null));
    }

    /**
     * Arguments are the strategy, the filter ids, then the item objects; returns the chosen item's
     * id, or null when findItem picks none.
     */
    private Integer pick(String... ids_items) throws Exception {
        Method m = CrossBanner.class.getDeclaredMethod("findItem", android.content.Context.class, String.class, String.class);
        m.setAccessible(true);
        String cfg = config(ids_items[0], ids_items[1], Arrays.copyOfRange(ids_items, 2, ids_items.length));
        // findItem takes the context, the raw config text and the position.
        PermissionConfig.PermissionItem item = (PermissionConfig.PermissionItem) m.invoke(CrossBanner.getInstance(), activity, cfg, "list1");
        return item == null ? null : item.id;
    }

    private static String timed(int id, String start, String end) {
        // Each window is given as clock times in the default time zone, which the period test
        // shifts.
        return "{'id':" + id + ",'packageName':'p','startTime':'" + start + "','endTime':'" + end + "'}";
    }

    @Test
    public void periodPicksItemsInsideTheirWindowOnly() throws Exception {
        // The old default zone is restored in finally so later tests see real local time.
        TimeZone zone = TimeZone.getDefault();
        // day is 86,400,000 ms. The zone set next has an offset of day/2 minus the UTC time of
        // day; for example, at 03:00 UTC the offset is +9 h, so local time is 12:00.
        long day = 24 * 3600 * 1000L;
        // A zone where it is 12:00 now, so no window below wraps around midnight.
        TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - System.currentTimeMillis() % day), "noon"));
        try {
            // Per the assertions, only item 4 (11:00 to 13:00) counts as current. Items 1 and 2
            // only touch 12:00, and item 3 spans midnight.
            String a = timed(1, "12:00", "12:30"), b = timed(2, "11:30", "12:00"), c = timed(3, "22:00", "02:00");
            String d = timed(4, "11:00", "13:00"), bad = timed(5, "bad", "13:00");
            assertEquals(Integer.valueOf(4), pick("period", "[1,2,3,4]", a, b, c, d));
            assertNull(pick("period", "[1,2,3]", a, b, c));
            // An item whose start time does not parse makes the whole pick null, even though item
            // 4, picked above, follows it.
            assertNull(pick("period", "[5,4]", bad, d));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String clicks(int id, String pkg, String clicks) {
        return "{'id':" + id + ",'packageName':'" + pkg + "','clicks':'" + clicks + "'}";
    }

    @Test
    public void clickWalksItemsByCountAndRestartsAfterACycle() throws Exception {
        // Item 1 takes two clicks and item 2 one, a cycle of three.
        String a = clicks(1, "com.a", "2"), b = clicks(2, "com.b", "1");
        // Stored counts 0 and 1 fall in item 1's share and 2 in item 2's, while 3 is past the
        // cycle and picks nothing. The fifth round stores nothing, so it reads whatever findItem
        // left and picks item 1 again.
        Integer[] expected = {1, 1, 2, null, 1};
        for (int times = 0; times < 5; times++) {
            if (times < 4) AppUtils.putPreference(activity, "clickTimes", times);
            assertEquals(expected[times], pick("click", "[1,2]", a, b));
        }
        // After the null pick the stored count was reset to 0.
        assertEquals(0, AppUtils.getPreference(activity, "clickTimes", -1));
        // With com.a installed, item 1 is skipped and item 2 is picked even at count 0.
        install(activity, "com.a");
        assertEquals(Integer.valueOf(2), pick("click", "[1,2]", a, b));
    }

    @Test
    public void defaultTakesFirstInFilterOrderSkippingInstalledAndNamelessApps() throws Exception {
        install(activity, "com.installed");
        // Item 1 has no package name and item 2's package is installed, so neither can be picked.
        String a = "{'id':1}", b = clicks(2, "com.installed", ""), c = clicks(3, "com.c", ""), d = clicks(4, "com.d", "");
        // A strategy other than period or click, here "any" or empty, takes the first eligible id
        // in the filter's order: 3 for [1,2,3,4], and 4 for [4,3].
        assertEquals(Integer.valueOf(3), pick("any", "[1,2,3,4]", a, b, c, d));
        assertEquals(Integer.valueOf(4), pick("", "[4,3]", a, b, c, d));
        // When no id in the filter is eligible, the result is null.
        assertNull(pick("", "[1,2]", a, b, c, d));
    }
}
