/*
 * Builds the banner section views of the shop pages. build inflates the banner layout and picks
 * the image size, and addImages fills the layout's item row with one image per theme;
 * DesignerBuilder reuses addImages with square sizes. Each image loads the theme's icon url, and a
 * tap records a stat event and opens the theme's store entry.
 */
package com.allavan.eshop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.common.SdkEnv;
import com.android.shop.R;
import com.android.theme.internal.data.StatTracker;
import com.android.theme.internal.data.Theme;
import com.android.theme.internal.data.ThemeConfig;
import com.android.theme.internal.data.ThemeContainer;
import com.android.theme.internal.data.ThemeSection;
import com.android.theme.internal.image.ImageLoader;

public class BannerBuilder {
    /**
     * The section's themes as a row of screen-wide images, 180 dp tall when css.large, else
     * 100 dp.
     */
    public static View build(Context context, String type, ViewGroup header, ThemeSection section) {
        View view = LayoutInflater.from(context).inflate(R.layout.shop_banner, header, false);
        // The 8 dp taken off equals the 4 dp margin that addImages puts on each side. Image plus
        // margins therefore spans the screen: a 1080 px screen at density 3 gives 1056 px images.
        int width = context.getResources().getDisplayMetrics().widthPixels - SdkEnv.dp2px(8);
        int height = SdkEnv.dp2px(section.css != null && section.css.large ? 180 : 100);
        addImages(context, type, section, (LinearLayout) view.findViewById(R.id.shop_section_items), width, height);
        return view;
    }

    /**
     * One image per theme of the section's containers. A tap opens the theme's store page, as on a
     * remote page, with the section's tag in the referrer.
     */
    static void addImages(Context context, final String type, final ThemeSection section, LinearLayout items, int width, int height) {
        int margin = SdkEnv.dp2px(4);
        // Themes of every container go into the same row in order, so a section whose pages hold
        // no themes yields an empty row.
        for (ThemeContainer container : section.containers) {
            for (final Theme theme : container.page.themes) {
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                params.setMargins(margin, margin, margin, margin);
                items.addView(image, params);
                ImageLoader.loadImage(image, theme.iconUrl);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // theme and type are final so the listener can read them when tapped, long
                        // after this loop has ended.
                        StatTracker.trackEvent(type, "/点击", theme.getDownloadUrl());
                        // The referrer joins the channel, the category type and the section tag,
                        // so a tap tells which tab and section it came from.
                        SdkEnv.openPlayStore(theme.downloadUrl, "theme-shop-" + ThemeConfig.getChannel() + "-" + type + "-" + section.tag);
                    }
                });
            }
        }
    }
}
