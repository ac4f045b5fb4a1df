/*
 * Builds the designer section view by inflating its layout and handing its item row to
 * BannerBuilder.addImages with square 72 dp images, so taps and tracking work as in banners.
 */
package com.allavan.eshop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.common.SdkEnv;
import com.android.shop.R;
import com.android.theme.internal.data.ThemeSection;

public class DesignerBuilder {
    /**
     * A titled row of 72 dp designer images, one per theme of the section.
     */
    public static View build(Context context, String type, ViewGroup header, ThemeSection section) {
        View view = LayoutInflater.from(context).inflate(R.layout.shop_designer, header, false);
        int size = SdkEnv.dp2px(72);
        BannerBuilder.addImages(context, type, section, (LinearLayout) view.findViewById(R.id.shop_section_items), size, size);
        return view;
    }
}
