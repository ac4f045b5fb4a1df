package com.allavan.eshop;

import android.content.Context;
import android.content.Intent;

import com.allavan.eshop.internal.ThemeShopActivity;
import com.android.theme.internal.data.Theme;
import com.android.theme.internal.data.ThemeApplier;

/**
 * The theme shop's entry: opens the shop and gives the context of the applied theme package.
 */
public class ThemeShop {
    private static ThemeShop instance;
    private final Context context;

    private ThemeShop(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new ThemeShop(context.getApplicationContext());
    }

    public static ThemeShop getInstance() {
        return instance;
    }

    /**
     * The applied theme package's context, or the app's when it applies its own look or the
     * package is gone.
     */
    public Context getThemeContext() {
        String packageName = ThemeApplier.getApplied(context);
        if (!packageName.equals(context.getPackageName())) {
            try {
                return context.createPackageContext(packageName, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return context;
    }

    public static boolean applyTheme(Context context, String packageName, boolean notify) {
        return ThemeApplier.apply(context, packageName, notify);
    }

    /**
     * Starts the shop screen in a new task; defaultTheme leads its built-in themes.
     */
    public static void open(Context context, Theme defaultTheme) {
        Intent intent = new Intent(context, ThemeShopActivity.class);
        intent.putExtra(ThemeShopActivity.EXTRA_THEME, defaultTheme);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
