/*
 * Shows one wallpaper and sets it on the device. open puts the category and theme into the intent,
 * and onCreate reads them back. onCreate loads the image from the download url with the icon url
 * also passed, and enables the set button only once that load succeeds. setWallpaper decodes the
 * image at screen size, adds the theme to ThemeStore's wallpaper list, records a stat event and
 * finishes.
 */
package com.allavan.eshop.internal;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.shop.R;
import com.android.theme.internal.data.StatTracker;
import com.android.theme.internal.data.Theme;
import com.android.theme.internal.data.ThemeStore;
import com.android.theme.internal.image.BitmapDecoder;
import com.android.theme.internal.image.ImageLoader;

/**
 * Shows a wallpaper (its download url is the image, its icon the thumbnail) and sets it.
 */
public class WallpaperActivity extends Activity {
    private static final String EXTRA_CATEGORY = "category";
    private static final String EXTRA_THEME = "theme";

    private String category;
    private Theme theme;

    public static void open(Context context, String category, Theme theme) {
        Intent intent = new Intent(context, WallpaperActivity.class);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra(EXTRA_THEME, theme);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity);
        category = getIntent().getStringExtra(EXTRA_CATEGORY);
        theme = getIntent().getParcelableExtra(EXTRA_THEME);
        final View progress = findViewById(R.id.wallpaper_progress);
        final View setButton = findViewById(R.id.wallpaper_set);
        // The button starts disabled so setWallpaper cannot run before the image has loaded.
        // onError leaves it disabled, so a failed load only shows a toast.
        setButton.setEnabled(false);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper();
            }
        });
        // The callbacks run for this load only; progress and setButton are final locals so the
        // anonymous callback can reach them.
        ImageLoader.load(theme.downloadUrl, theme.iconUrl, (ImageView) findViewById(R.id.wallpaper_image), 360, 640, new ImageLoader.Callback() {
            @Override
            public void onLoadStart() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
                setButton.setEnabled(true);
            }

            @Override
            public void onError() {
                progress.setVisibility(View.GONE);
                Toast.makeText(WallpaperActivity.this, R.string.shop_wallpaper_load_fails, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the image at screen size as the device wallpaper and keeps it in the built-in wallpaper
     * tab.
     */
    private void setWallpaper() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try {
            // BitmapDecoder returns null when the cached file is missing or is not an image.
            // Saving, the stat event and the success toast follow only when setBitmap returns
            // normally; any exception skips them, shows the failure toast and keeps the screen
            // open.
            WallpaperManager.getInstance(this).setBitmap(BitmapDecoder.decode(theme.downloadUrl, metrics.widthPixels, metrics.heightPixels, true));
            // save skips a theme already listed, so setting the same wallpaper twice leaves one
            // entry in the built-in wallpaper tab.
            ThemeStore.save(ThemeStore.WALLPAPERS, theme);
            StatTracker.trackEvent(category, "/应用", theme.getDownloadUrl());
            Toast.makeText(this, R.string.shop_wallpaper_set_success, Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.shop_wallpaper_set_fails, Toast.LENGTH_SHORT).show();
        }
    }
}
