/*
 * Sets out how a paged theme list reports its size, loads more and signals its end.
 */
package com.android.theme.internal.data;

public interface ThemeSource {
    int getSize();

    int getLoadedCount();

    void load(LoadCallback callback);

    boolean isEndReached();

    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }
}
