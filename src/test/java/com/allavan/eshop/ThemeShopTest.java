/*
 * Robolectric tests drive the shop end to end against a ShopServer started once per class, which
 * setUp selects with use() before each test. The open helper starts the shop through
 * ThemeShop.open and builds ThemeShopActivity from the intent it started. ShopServer.await waits
 * for the asynchronous server reads. Other helpers tap tabs, lay pages out so RecyclerView binds
 * items, and fetch item views by adapter position. Every screen built is closed after its test.
 */
package com.allavan.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.eshop.internal.ThemeShopActivity;
import com.allavan.eshop.internal.WallpaperActivity;
import com.android.common.SdkEnv;
import com.android.shop.R;
import com.android.theme.ShopServer;
import com.android.theme.internal.data.Theme;
import com.android.theme.internal.data.ThemeState;
import com.android.theme.internal.data.ThemeStore;
import com.fentatro.flashlight.free.MainActivity;
import com.fentatro.flashlight.free.StartApp;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.recycler.adapter.BaseLoadMoreAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The shop's jobs, from ThemeShop.open as MainActivity calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ThemeShopTest {
    private static final String RED = "com.example.theme.red";
    private static ShopServer server;
    /**
     * Each controller built is kept here so closeScreens can close it, and no activity lives on
     * into the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;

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
        server.use();
        app = RuntimeEnvironment.getApplication();
        // SdkEnv, ThemeShop and ThemeState hold static state, so each test re-binds them to the
        // current application and clears the applied package cached by an earlier test.
        SdkEnv.init(app);
        ThemeShop.init(app);
        ThemeState.reset();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.close();
        }
    }

    /** Opens the shop as MainActivity does and waits until it shows that many tabs. */
    private ActivityController<ThemeShopActivity> open(int tabs) throws Exception {
        // Shops closed earlier leave EventHub once collected, as on a device.
        System.gc();
        // The default theme carries the app's own package, so tab 0 always starts with the app's
        // built-in look.
        ThemeShop.open(app, new Theme(com.fentatro.flashlight.free.R.raw.theme_preview, app.getPackageName()));
        // The intent is taken from the shadow application instead of being launched. Since app is
        // not an Activity, open must ask for a new task.
        Intent intent = next();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<ThemeShopActivity> shop = Robolectric.buildActivity(ThemeShopActivity.class, intent).setup();
        opened.add(shop);
        // The tab count marks readiness. The two built-in tabs exist right after setup, and the
        // remote tabs appear only after categories.json is read and posted to the main thread, so
        // waiting for 5 waits for the server read.
        ShopServer.await(() -> tabs(shop.get()).getChildCount() == tabs);
        return shop;
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static LinearLayout tabs(Activity shop) {
        return (LinearLayout) shop.findViewById(R.id.shop_tabs);
    }

    /** Taps tab index and returns its page, laid out. */
    private static RecyclerView page(Activity shop, int index) {
        tabs(shop).getChildAt(index).performClick();
        // Each page sits in the FrameLayout at the same index as its tab, because addTab adds one
        // of each per category.
        return layout((RecyclerView) ((FrameLayout) shop.findViewById(R.id.shop_pages)).getChildAt(index));
    }

    private static RecyclerView layout(RecyclerView page) {
        // Measuring and laying out at an exact 480 by 400 makes the RecyclerView create and bind
        // holders. Without it, findViewHolderForAdapterPosition returns null.
        page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 480, 400);
        return page;
    }

    private static View item(RecyclerView page, int position) {
        // The page is laid out again first, so items added by paging or adapter changes have
        // holders. A position outside the laid-out area still gives null and fails here.
        return layout(page).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int shown(RecyclerView page, int position, int id) {
        return item(page, position).findViewById(id).getVisibility();
    }

    @Test
    public void openShowsBuiltinTabsThenServerCategories() throws Exception {
        Activity shop = open(5).get();
        String[] titles = {"My themes", "My wallpapers", "Themes", "Widgets", "Wallpapers"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs(shop).getChildAt(i)).getText().toString());
        }
        // With no theme package applied, tab 0 holds only the default theme.
        assertEquals(1, page(shop, 0).getAdapter().getItemCount());
        assertTrue(tabs(shop).getChildAt(0).isSelected());

        // Using a server and then stopping it leaves an address nothing answers. The categories
        // request fails, and only the two built-in tabs remain.
        ShopServer down = new ShopServer();
        down.use();
        down.stop();
        Activity offline = open(2).get();
        // The test waits for the logged failure, then idles the main looper so any posted tab
        // additions would run before the count is checked.
        ShopServer.await(() -> ShadowLog.getLogsForTag("Request").stream().anyMatch(log -> log.msg.contains("/categories.json failed")));
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabs(offline).getChildCount());
    }

    @Test
    public void remotePageShowsGridHeaderFooterAndIcons() throws Exception {
        Activity shop = open(5).get();
        RecyclerView themes = page(shop, 2);
        assertEquals(3, ((GridLayoutManager) themes.getLayoutManager()).getSpanCount());
        // The count is one header item, the six themes of the first page and one footer item.
        assertEquals(1 + 6 + 1, themes.getAdapter().getItemCount());
        ViewGroup header = (ViewGroup) item(themes, 0);
        assertEquals(2, header.getChildCount());
        // The header's first child is the banner section. Its first image is 180 dp tall, the
        // height BannerBuilder uses when the section's css has large set.
        assertEquals(SdkEnv.dp2px(180), ((ViewGroup) ((ViewGroup) header.getChildAt(0)).getChildAt(0)).getChildAt(0).getLayoutParams().height);
        View first = item(themes, 1);
        // The first grid item gets half the 4 dp spacing on its left and twice that spacing below.
        assertEquals(SdkEnv.dp2px(4) / 2, themes.getLayoutManager().getLeftDecorationWidth(first));
        assertEquals(SdkEnv.dp2px(4) * 2, themes.getLayoutManager().getBottomDecorationHeight(first));
        ImageView icon = (ImageView) first.findViewById(R.id.shop_icon);
        ShopServer.await(() -> icon.getDrawable() != null);

        RecyclerView widgets = page(shop, 3);
        assertEquals(2, ((GridLayoutManager) widgets.getLayoutManager()).getSpanCount());
        assertTrue(((BaseLoadMoreAdapter) widgets.getAdapter()).hasFooterView());
        assertFalse(((BaseLoadMoreAdapter) page(shop, 4).getAdapter()).hasFooterView());
    }

    @Test
    public void scrollingPagesUntilTheEndAndReadsPagesFromCache() throws Exception {
        RecyclerView themes = page(open(5).get(), 2);
        // Scrolling far past the end makes the page load its next page. 1 + 12 + 1 means six more
        // themes were appended between header and footer.
        themes.scrollBy(0, 5000);
        ShopServer.await(() -> themes.getAdapter().getItemCount() == 1 + 12 + 1);
        layout(themes).scrollBy(0, 5000);
        View footer = ((BaseLoadMoreAdapter) themes.getAdapter()).getFooterView();
        // The second scroll asks for a third page. The footer's second child becomes visible when
        // no further page arrives, and also when a read fails, as below.
        ShopServer.await(() -> footer.getVisibility() == View.VISIBLE && ((ViewGroup) footer).getChildAt(1).getVisibility() == View.VISIBLE);

        File page1 = new File(server.root, "shop/pages/theme/commons_1.json");
        File hidden = new File(page1.getPath() + ".hidden");
        // With page 1 hidden on the server, the second page can only come from SdkCache, which the
        // first scroll filled.
        assertTrue(page1.renameTo(hidden));
        try {
            RecyclerView again = page(open(5).get(), 2);
            again.scrollBy(0, 5000);
            // Reaching twelve themes again shows that the page was read from the cache.
            ShopServer.await(() -> again.getAdapter().getItemCount() == 1 + 12 + 1);

            // With theme.force.refresh set, the shop must ask the server. It finds the file
            // missing, stays at the first six themes and shows the footer's failure view.
            System.setProperty("theme.force.refresh", "true");
            RecyclerView forced = page(open(5).get(), 2);
            forced.scrollBy(0, 5000);
            View failed = ((BaseLoadMoreAdapter) forced.getAdapter()).getFooterView();
            ShopServer.await(() -> ((ViewGroup) failed).getChildAt(1).getVisibility() == View.VISIBLE);
            assertEquals(1 + 6 + 1, forced.getAdapter().getItemCount());
        } finally {
            // Renaming in finally restores the server file for later tests even when an assertion
            // above fails.
            hidden.renameTo(page1);
        }
    }

    @Test
    public void remoteThemeTapOpensItsStorePageAndIsTracked() throws Exception {
        RecyclerView themes = page(open(5).get(), 2);
        item(themes, 1).performClick();
        // The referrer is "theme-shop", the default channel, the category type and the section
        // tag, built the same way as in BannerBuilder.addImages.
        assertEquals("https://play.google.com/store/apps/details?id=" + RED + "&referrer=theme-shop-default-theme-commons", next().getDataString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AndroidSdk");
        // The newest AndroidSdk log line ends with the category type joined to the event label,
        // then the package and a count of 1.
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("|theme/点击|" + RED + "|1"));
    }

    @Test
    public void builtinPageAppliesOpensAndRemovesThemes() throws Exception {
        install(RED);
        // RED must be installed or apply returns false. With notify false, the call only records
        // RED and saves it to ThemeStore, so no launcher intent is queued.
        assertTrue(ThemeShop.applyTheme(app, RED, false));
        RecyclerView mine = page(open(5).get(), 0);
        // Two items show, the default theme and RED, because builtinThemes keeps only saved
        // packages that are still installed.
        assertEquals(2, mine.getAdapter().getItemCount());
        assertNotNull(((ImageView) item(mine, 0).findViewById(R.id.shop_icon)).getDrawable());
        assertEquals(View.VISIBLE, shown(mine, 1, R.id.shop_selected));

        // Tapping the default theme applies the app's own package and notifies the app. The
        // launcher intent carries that package, and the selection mark moves from RED to item 0.
        item(mine, 0).performClick();
        assertEquals("Theme applied", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getPackageName(), next().getStringExtra("theme_package_name"));
        assertEquals(View.VISIBLE, shown(mine, 0, R.id.shop_selected));
        assertEquals(View.GONE, shown(mine, 1, R.id.shop_selected));

        // RED is installed but no longer applied, so tapping it sends an ANSWER intent to its
        // package.
        item(mine, 1).performClick();
        Intent answer = next();
        assertEquals("android.intent.action.ANSWER", answer.getAction());
        assertEquals(RED, answer.getPackage());

        // A long press starts edit mode. The default theme never gets a remove button, and
        // removing RED asks the system to uninstall its package.
        item(mine, 1).performLongClick();
        assertEquals(View.GONE, shown(mine, 0, R.id.shop_remove));
        item(mine, 1).findViewById(R.id.shop_remove).performClick();
        Intent delete = next();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + RED, delete.getDataString());
    }

    @Test
    public void editModeEndsOnBackAndTabChangeAndResumeRefreshes() throws Exception {
        install(RED);
        ThemeShop.applyTheme(app, RED, false);
        // Applying RED and then the app's own package leaves RED saved but not applied.
        ThemeShop.applyTheme(app, app.getPackageName(), false);
        ActivityController<ThemeShopActivity> controller = open(5);
        ThemeShopActivity shop = controller.get();
        RecyclerView mine = page(shop, 0);
        item(mine, 1).performLongClick();
        assertEquals(View.VISIBLE, shown(mine, 1, R.id.shop_remove));
        // The first back press only ends edit mode, and the activity stays open.
        shop.onBackPressed();
        assertEquals(View.GONE, shown(mine, 1, R.id.shop_remove));
        assertFalse(shop.isFinishing());

        item(mine, 1).performLongClick();
        // Switching to tab 2 sends the leave-edit-mode event, so tab 0 shows no remove button when
        // selected again.
        page(shop, 2);
        mine = page(shop, 0);
        assertEquals(View.GONE, shown(mine, 1, R.id.shop_remove));

        shadowOf(app.getPackageManager()).removePackage(RED);
        // Restarting and resuming runs onResume, which rebuilds the built-in list. RED is no
        // longer installed, so it is dropped from ThemeStore and one item remains. Outside edit
        // mode, the next back press finishes the shop.
        controller.pause().stop().restart().resume();
        assertEquals(1, mine.getAdapter().getItemCount());
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void wallpaperIsShownSetAndSavedToTheBuiltinTab() throws Exception {
        ActivityController<ThemeShopActivity> shop = open(5);
        item(page(shop.get(), 4), 0).performClick();
        Intent intent = next();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        // The shop is stopped while the wallpaper screen covers it, so the later resume runs its
        // refresh.
        shop.pause().stop();

        ActivityController<WallpaperActivity> screen = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        opened.add(screen);
        WallpaperActivity wallpaper = screen.get();
        View set = wallpaper.findViewById(R.id.wallpaper_set);
        // The set button is enabled only after the image load succeeds.
        ShopServer.await(set::isEnabled);
        assertNotNull(((ImageView) wallpaper.findViewById(R.id.wallpaper_image)).getDrawable());
        set.performClick();
        // WallpaperShadow keeps the bitmap handed to setBitmap, and its width checks the size
        // setWallpaper decoded.
        assertEquals(360, WallpaperShadow.bitmap.getWidth());
        assertTrue(wallpaper.isFinishing());

        // Resuming dispatches the saved wallpaper list again, so tab 1 shows the new wallpaper.
        shop.restart().resume();
        RecyclerView saved = page(shop.get(), 1);
        assertEquals(1, saved.getAdapter().getItemCount());
        item(saved, 0).performLongClick();
        item(saved, 0).findViewById(R.id.shop_remove).performClick();
        assertEquals(0, saved.getAdapter().getItemCount());
        // Removing the wallpaper in edit mode also deletes it from ThemeStore.
        assertTrue(ThemeStore.list(ThemeStore.WALLPAPERS).isEmpty());
    }

    @Test
    public void applyingFromTheShopReachesTheFlashlightScreen() throws Exception {
        install(RED);
        ThemeShop.applyTheme(app, RED, false);
        File config = File.createTempFile("sdk", ".json");
        Files.write(config.toPath(), "{}".getBytes());
        // MainActivity is started through StartApp with a config file holding an empty JSON
        // object.
        MainActivity main = StartApp.launch(config.getPath());
        View skin = main.findViewById(com.fentatro.flashlight.free.R.id.view_skin);
        // With RED applied at launch, the skin view is visible.
        assertEquals(View.VISIBLE, skin.getVisibility());

        item(page(open(5).get(), 0), 0).performClick();
        // The launcher intent from tapping the default theme reaches MainActivity as a new intent,
        // which hides the skin. getThemeContext then returns the app's own context, since the
        // applied package is the app's.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next());
        assertEquals(View.GONE, skin.getVisibility());
        assertEquals(app.getPackageName(), ThemeShop.getInstance().getThemeContext().getPackageName());
    }
}
