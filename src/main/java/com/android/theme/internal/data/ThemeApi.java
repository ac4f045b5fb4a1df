package com.android.theme.internal.data;

import com.android.async.AsyncExecutor;
import com.android.network.Request;

/**
 * Where the shop server is, and the threads its requests run on. Both settings are System
 * properties.
 */
public class ThemeApi {
    private static final AsyncExecutor executor = new AsyncExecutor(3);

    public static String getBaseUrl() {
        return System.getProperty("theme.shop.url", "http://127.0.0.1:8765/shop");
    }

    /**
     * When true, pages are read from the server even when cached.
     */
    public static boolean forceRefresh() {
        return Boolean.getBoolean("theme.force.refresh");
    }

    public static void execute(Request request) {
        executor.execute(request);
    }
}
