package com.android.theme.internal.data;

import com.android.common.SdkEnv;

public class ThemeState {
    private static String applied;

    /**
     * A theme is applied when its download url is the applied package, read once until reset.
     */
    public static boolean isApplied(Theme theme) {
        if (applied == null) {
            applied = ThemeApplier.getApplied(SdkEnv.context());
        }
        return applied.equals(theme.getDownloadUrl());
    }

    public static void reset() {
        applied = null;
    }
}
