/*
 * Tests the theme shop's data classes against one ShopServer shared by the whole class. Before
 * each test, use points the shop at the server and SdkEnv is initialised with the Robolectric
 * application. Loads complete asynchronously, so the tests wait through ShopServer.await, which
 * also runs the main looper where results are delivered. One Calls object counts both page-load
 * and image-load callbacks, and the SdkCache persists between steps, which several assertions rely
 * on, such as a page or image already being cached.
 */
package com.android.theme.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.theme.ShopServer;
import com.android.theme.internal.image.ImageLoader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the shop's jobs rest on: paging, peers, events, theme values and image loading. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDataTest {
    private static ShopServer server;
    private Application app;
    private String base;

    /** Counts the calls of a load, from whichever thread they come. */
    private static class Calls implements ThemeSource.LoadCallback, ImageLoader.Callback {
        /**
         * Marked volatile because callbacks may arrive on another thread while the test thread
         * polls these counts.
         */
        volatile int loaded, failed;
        volatile boolean failedOffMain;

        /**
         * onLoaded and onSuccess share one counter, as do onFailed and onError, so a single object
         * serves page loads and image loads alike.
         */
        public void onLoaded() { loaded++; }
        /**
         * Records whether any failure arrived on a thread other than the main one; the empty-page
         * test requires that none does.
         */
        public void onFailed() { failed++; failedOffMain |= Looper.myLooper() != Looper.getMainLooper(); }
        public void onLoadStart() { }
        public void onSuccess() { loaded++; }
        public void onError() { failed++; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ShopServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // base is the shop url, the prefix of every page and image url the tests build.
        base = server.use();
        app = RuntimeEnvironment.getApplication();
        SdkEnv.init(app);
    }

    private static Calls load(PageThemes page) throws InterruptedException {
        Calls calls = new Calls();
        page.load(calls);
        // Returns as soon as any callback has come in, success or failure, so callers read which
        // of the two counts became 1.
        ShopServer.await(() -> calls.loaded + calls.failed > 0);
        return calls;
    }

    @Test
    public void pagesAreReadInOrderUntilNullAndPeersFollow() throws Exception {
        PageThemes page = new PageThemes("theme", "commons");
        PageThemes peer = new PageThemes("theme", "commons");
        PageThemes other = new PageThemes("theme", "hot");
        assertEquals(1, load(page).loaded);
        assertTrue(SdkCache.cache().has(base + "/pages/theme/commons_1.json", false));
        // The first page of theme/commons holds six themes. Both the size and the loaded count
        // reflect them right after the load.
        assertEquals(6, page.getSize());
        assertEquals(6, page.getLoadedCount());
        // The peer, built with the same type and source, sees the six themes without loading
        // anything, while a page with another source sees none.
        assertEquals(6, peer.getSize());
        assertEquals(0, other.getSize());

        // The peer asks for page 2 next, which reads "null": the end, for both.
        assertEquals(1, load(peer).failed);
        assertTrue(peer.isEndReached());
        // The first page learns of the end only after the main looper runs, so the test waits for
        // it; its six themes stay.
        ShopServer.await(page::isEndReached);
        assertEquals(6, page.getSize());
    }

    @Test
    public void emptyBodyAndFailedRequestEndPaging() throws Exception {
        // The wallpaper page has an empty body. Loading it reports one failure and ends paging.
        PageThemes empty = new PageThemes("wallpaper", "commons");
        Calls calls = load(empty);
        assertEquals(1, calls.failed);
        assertFalse(calls.failedOffMain); // the shop's footer redraws in onFailed
        assertTrue(empty.isEndReached());
        PageThemes again = new PageThemes("wallpaper", "commons"); // the empty page is cached now
        assertEquals(1, load(again).failed);
        assertTrue(again.isEndReached());
        // The widget page is not on the server, so the request fails and paging ends the same way.
        PageThemes missing = new PageThemes("widget", "commons");
        assertEquals(1, load(missing).failed);
        assertTrue(missing.isEndReached());
        // A local source counts as ended from construction, without any load.
        assertTrue(new PageThemes("theme", "local").isEndReached());
    }

    @Test
    public void parcelsKeepThemesAndTheNextPage() throws Exception {
        // A Theme built from a resource id and a package is marked raw. The parcel round trip
        // keeps the raw flag, the id and equality with the original.
        Theme raw = new Theme(7, "com.example.app");
        Parcel parcel = Parcel.obtain();
        raw.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Theme back = Theme.CREATOR.createFromParcel(parcel);
        assertTrue(back.raw);
        assertEquals(7, back.resId);
        assertEquals(raw, back);
        // Themes built from two strings are equal only when both strings match; a different second
        // string makes them unequal.
        assertEquals(new Theme("icon", "com.example.one"), new Theme("icon", "com.example.one"));
        assertNotEquals(new Theme("icon", "com.example.one"), new Theme("icon", "com.example.two"));

        PageThemes page = new PageThemes("theme", "commons");
        load(page);
        parcel = Parcel.obtain();
        // The parcel carries the loaded themes and the page to read next, so the restored copy
        // holds six themes and its next load asks for page 2, which fails at the end.
        page.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PageThemes restored = PageThemes.CREATOR.createFromParcel(parcel);
        assertEquals(6, restored.getSize());
        assertEquals(1, load(restored).failed);
    }

    @Test
    public void themeListStopsAtABadEntry() {
        // Three categories: a valid one whose second section has no containers key, one with no
        // type, and one of type widget after it.
        String json = "[{'type':'theme','title':'Themes','sections':[{'tag':'t','containers':[{'source':'commons','themes':[{'icon':'i','download':'d'}]}]},{'tag':'bare'}]},"
                + "{'title':'no type','sections':[]}, {'type':'widget','sections':[]}]";
        ThemeList list = new ThemeList(json);
        // Only the first category survives: parsing stops at the entry with no type, so the widget
        // entry after it is never read.
        assertEquals(1, list.items.size());
        ThemeCategory category = list.items.get(0);
        assertEquals("Themes", category.title);
        // A section with no containers key gets an empty list rather than null.
        assertEquals(0, category.sections.get(1).containers.size());
        assertEquals(new Theme("i", "d"), category.sections.get(0).containers.get(0).page.themes.get(0));
        // Text that is not JSON gives an empty item list instead of an exception.
        assertTrue(new ThemeList("not json").items.isEmpty());
    }

    @Test
    public void eventHubTriesReceiversInOrderAndStopsAtTheFirstTrue() {
        final List<String> calls = new ArrayList<>();
        // calls.add(...) && false records the call but returns false, so the hub moves on. The
        // other receivers return what add returns, which is true.
        EventHub.Receiver no = (type, extras) -> calls.add("no") && false;
        EventHub.Receiver yes = (type, extras) -> calls.add("yes:" + extras[0]);
        EventHub.Receiver late = (type, extras) -> calls.add("late");
        EventHub.register(no, 90);
        // yes is registered for both 90 and 91, and receivers for a type are tried in registration
        // order.
        EventHub.register(yes, 90, 91);
        EventHub.register(late, 90);
        // Dispatch stops at yes and returns true, so late is never called. Type 92 has no
        // receivers, so dispatch returns false.
        assertTrue(EventHub.dispatch(90, "x"));
        assertEquals("[no, yes:x]", calls.toString());
        assertFalse(EventHub.dispatch(92));
    }

    @Test
    public void applyingRecordsOnlyUsablePackages() {
        // An absent package is not applied, and the recorded package stays the app's own.
        assertFalse(ThemeApplier.apply(app, "com.example.absent", false));
        assertEquals(app.getPackageName(), ThemeApplier.getApplied(app));
        // After reset, a raw theme for the app's own package counts as applied.
        ThemeState.reset();
        assertTrue(ThemeState.isApplied(new Theme(1, app.getPackageName())));
    }

    @Test
    public void imageLoaderUsesCachesThenNetworkAndShowsTheThumbFirst() throws Exception {
        String thumb = base + "/images/sea_thumb.png";
        String full = base + "/images/sea.png";
        ImageView thumbView = new ImageView(app);
        Calls calls = new Calls();
        // An empty second url means there is no thumbnail to show first.
        ImageLoader.load(thumb, "", thumbView, 90, 160, calls);
        ShopServer.await(() -> calls.loaded == 1);
        // The downloaded thumb is stored in SdkCache under its url, with the flag set to true as
        // for every image here.
        assertTrue(SdkCache.cache().has(thumb, true));
        Bitmap thumbBitmap = bitmap(thumbView);
        // A second load of the same url is answered at once, with no wait, bringing the count to
        // 2.
        ImageLoader.load(thumb, "", new ImageView(app), 90, 160, calls);
        assertEquals(2, calls.loaded);

        // While the full image is pending, the thumb stands in and only the first view gets it.
        ImageView first = new ImageView(app);
        ImageView second = new ImageView(app);
        // Both views wait for the same full url. The already loaded thumb is put into each of them
        // at once.
        ImageLoader.load(full, thumb, first, 360, 640, calls);
        ImageLoader.load(full, thumb, second, 360, 640, calls);
        assertSame(thumbBitmap, bitmap(first));
        ShopServer.await(() -> calls.loaded == 3);
        // Only one success arrives for the two views, taking the count from 2 to 3; the full
        // picture replaces the thumb in the first view alone.
        assertNotSame(thumbBitmap, bitmap(first));
        assertSame(thumbBitmap, bitmap(second));

        String cachedOnly = base + "/images/cached-only.png";
        // The bytes of a served image are written into the cache under a url the server does not
        // serve, so the load can succeed only through the cache.
        SdkCache.cache().cacheInputStream(cachedOnly, new FileInputStream(new File(server.root, "shop/images/red.png")), true);
        ImageView cachedView = new ImageView(app);
        ImageLoader.load(cachedOnly, "", cachedView, 90, 160, calls);
        ShopServer.await(() -> calls.loaded == 4);
        // The cached picture comes back 90 pixels wide, matching the width passed to load.
        assertEquals(90, bitmap(cachedView).getWidth());

        ImageLoader.load(base + "/images/missing.png", "", new ImageView(app), 90, 160, calls);
        ShopServer.await(() -> calls.failed == 1);
        // A failed load leaves no views waiting under its url in pendingViews.
        assertFalse(ImageLoader.pendingViews.containsKey(base + "/images/missing.png"));
        String broken = base + "/images/broken.png"; // cached, but no picture: a later load tries again
        // Refusing invalid image data makes the cached text bytes fail to decode, which is counted
        // as the second failure.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SdkCache.cache().cacheInputStream(broken, new java.io.ByteArrayInputStream("text".getBytes()), true);
        ImageLoader.load(broken, "", new ImageView(app), 90, 160, calls);
        ShopServer.await(() -> calls.failed == 2);
        assertFalse(ImageLoader.pendingViews.containsKey(broken));
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
