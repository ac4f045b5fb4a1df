package com.allavan.ui.demo;

/**
 * The library's resource ids, taken from its R.
 */
public class AppResources {
    public static class LayoutRes {
        public static final int cross_view = R.layout.cross_view;
    }

    public static class IdRes {
        public static final int cross_default_image = R.id.cross_default_image;
        public static final int cross_default_lottie = R.id.cross_default_lottie;
        public static final int cross_bg = R.id.cross_bg;
        public static final int cross_lottie = R.id.cross_lottie;
        public static final int cross_cancel = R.id.cross_cancel;
        public static final int cross_app_icon = R.id.cross_app_icon;
        public static final int cross_app_name = R.id.cross_app_name;
        public static final int cross_app_content = R.id.cross_app_content;
        public static final int cross_app_install = R.id.cross_app_install;
        public static final int cross_layout_bg = R.id.cross_layout_bg;
        public static final int cross_layout_foot = R.id.cross_layout_foot;
    }

    public static class DrawableRes {
        public static final int cross_img = R.drawable.cross_img;
        public static final int cross_app_icon = R.drawable.cross_app_icon;
    }

    public static class StyleableRes {
        public static final int[] CustomTextView = R.styleable.CustomTextView;
        public static final int CustomTextView_typeface = R.styleable.CustomTextView_typeface;
    }
}
