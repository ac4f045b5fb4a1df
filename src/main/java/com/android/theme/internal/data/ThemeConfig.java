package com.android.theme.internal.data;

public class ThemeConfig {
    /**
     * The distribution channel named in store referrers, the System property "theme.channel".
     */
    public static String getChannel() {
        return System.getProperty("theme.channel", "default");
    }
}
