package com.allavan.eshop.internal;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.network.Request;
import com.android.shop.R;
import com.android.theme.internal.data.EventHub;
import com.android.theme.internal.data.Theme;
import com.android.theme.internal.data.ThemeApi;
import com.android.theme.internal.data.ThemeCategory;
import com.android.theme.internal.data.ThemeList;
import com.android.theme.internal.data.ThemeState;
import com.android.theme.internal.data.ThemeStore;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * The shop screen: a row of tabs over one page per category, the built-in categories first, then
 * those of the server's categories.json.
 */
public class ThemeShopActivity extends Activity {
    public static final String EXTRA_THEME = "default_theme";
    private static final String TYPE_LOCAL = "local";
    private static final String TYPE_WALLPAPER = "wallpaper";

    private Theme defaultTheme;
    private LinearLayout tabs;
    private FrameLayout pages;
    private int selected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_activity);
        defaultTheme = getIntent().getParcelableExtra(EXTRA_THEME);
        tabs = (LinearLayout) findViewById(R.id.shop_tabs);
        pages = (FrameLayout) findViewById(R.id.shop_pages);

        addTab(new ThemeCategory(TYPE_LOCAL, getString(R.string.shop_tab_themes), builtinThemes()), true);
        addTab(new ThemeCategory(TYPE_WALLPAPER, getString(R.string.shop_tab_wallpapers), ThemeStore.list(ThemeStore.WALLPAPERS)), true);
        select(0);

        // The remote categories follow the built-in ones once read; when the server can't be
        // reached, the built-in tabs stay alone.
        final String url = ThemeApi.getBaseUrl() + "/categories.json";
        ThemeApi.execute(new Request(url) {
            @Override
            public void onSuccess(HttpURLConnection conn) throws Exception {
                SdkCache.cache().cacheInputStream(url, conn.getInputStream(), false);
                final ThemeList list = new ThemeList(SdkCache.cache().readText(url, false, true));
                SdkEnv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            for (ThemeCategory category : list.items) {
                                addTab(category, false);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme may have been applied, a package removed or a wallpaper saved while away.
        ThemeState.reset();
        EventHub.dispatch(3, TYPE_LOCAL, builtinThemes());
        EventHub.dispatch(3, TYPE_WALLPAPER, ThemeStore.list(ThemeStore.WALLPAPERS));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The built-in pages leave EventHub once collected, even while a bus listener still holds
        // this screen.
        pages.removeAllViews();
    }

    @Override
    public void onBackPressed() {
        // A page in edit mode takes the first back press.
        if (!EventHub.dispatch(1, this)) {
            super.onBackPressed();
        }
    }

    /**
     * The default theme, then the theme packages applied that are still installed.
     */
    private ArrayList<Theme> builtinThemes() {
        ArrayList<Theme> themes = new ArrayList<>();
        themes.add(defaultTheme);
        for (Theme theme : ThemeStore.list(ThemeStore.THEMES)) {
            try {
                getPackageManager().getApplicationInfo(theme.getDownloadUrl(), 0);
                themes.add(theme);
            } catch (PackageManager.NameNotFoundException e) {
                ThemeStore.delete(theme);
            }
        }
        return themes;
    }

    private void addTab(ThemeCategory category, boolean builtin) {
        final int index = tabs.getChildCount();
        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.shop_tab, tabs, false);
        tab.setText(category.title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index);
            }
        });
        tabs.addView(tab);
        View page = ThemeShopBuilder.createThemeView(this, pages, category, builtin);
        page.setVisibility(View.GONE);
        pages.addView(page);
    }

    private void select(int index) {
        if (index == selected) {
            return;
        }
        if (selected >= 0) {
            // Leaving a tab leaves its edit mode.
            EventHub.dispatch(2);
        }
        selected = index;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == index);
            pages.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }
}
