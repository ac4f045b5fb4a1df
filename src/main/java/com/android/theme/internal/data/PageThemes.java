/*
 * Loads a category's theme list page by page, from the SDK cache when allowed and otherwise over
 * HTTP, and keeps instances for the same category and source in step. load fetches the page named
 * by version, appends it, reports to the LoadCallback and broadcasts a PageLoadEvent; other
 * instances take its version, end flag and themes in onReceiveEvent. A local source starts at its
 * end and never registers for events. State is written to and read from a Parcel in a fixed order.
 */
package com.android.theme.internal.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.android.common.EventBus;
import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.network.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageThemes implements Parcelable, EventBus.EventListener, ThemeSource {
    public static final Creator<PageThemes> CREATOR = new Creator<PageThemes>() {
        @Override
        public PageThemes createFromParcel(Parcel source) {
            return new PageThemes(source);
        }

        @Override
        public PageThemes[] newArray(int size) {
            return new PageThemes[size];
        }
    };
    /**
     * All themes loaded so far, in page order; pages loaded by peers are appended too.
     */
    public ArrayList<Theme> themes = new ArrayList<>();
    /**
     * Size of the last page this instance loaded itself; it is not parceled, so a restored
     * instance starts at 0.
     */
    public int loadedCount;
    private String category;
    private String source;
    /**
     * Number of the next page to fetch, which is also put into the page URL.
     */
    private int version;

    private boolean endReached;

    public PageThemes(String category, String source) {
        this.category = category;
        this.source = source;
        // version goes from 0 to 1, so the first request names page 1.
        this.version++;
        if (source.equals("local")) {
            this.endReached = true;
        } else {
            SdkEnv.registerEvent(this, PageLoadEvent.loadMoreEventId);
        }
    }

    /**
     * Reads fields in the same order that writeToParcel writes them; changing one order without
     * the other misreads the parcel.
     */
    protected PageThemes(Parcel in) {
        category = in.readString();
        source = in.readString();
        version = in.readInt();
        endReached = in.readInt() != 0;
        in.readList(themes, getClass().getClassLoader());
        if (!source.equals("local")) {
            SdkEnv.registerEvent(this, PageLoadEvent.loadMoreEventId);
        }
    }

    @NonNull
    private ArrayList<Theme> parseThemes(JSONArray array) {
        int len = array.length();
        ArrayList<Theme> pageThemes = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject json = array.getJSONObject(i);

                Theme theme = new Theme(json);

                pageThemes.add(theme);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return pageThemes;
    }

    private String pageUrl(String baseUrl) {
        // For example, category "anime", source "hot" and version 1 give base +
        // "/pages/anime/hot_1.json".
        return baseUrl + "/pages/" + category + "/" + source + "_" + version + ".json";
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public void load(final LoadCallback callback) {
        String url = pageUrl(ThemeApi.getBaseUrl());
        // The cached page is used unless a refresh is forced; if it is not valid JSON, control
        // falls through to the network request.
        if (!ThemeApi.forceRefresh() && SdkCache.cache().has(url, false)) {
            try {
                JSONArray array = new JSONArray(SdkCache.cache().readText(url, false, false));
                final ArrayList<Theme> list = parseThemes(array);
                // Bumped before broadcasting so that peers copy the number of the next page.
                version++;
                themes.addAll(list);
                loadedCount = list.size();
                callback.onLoaded();
                PageLoadEvent event = new PageLoadEvent(category.hashCode() | source.hashCode(), endReached, version, list, this);
                SdkEnv.sendEvent(PageLoadEvent.loadMoreEventId, event);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ThemeApi.execute(new Request(url) {
            @Override
            public void onSuccess(HttpURLConnection conn) throws Exception {
                // The body is written to the cache under the page URL first and then read back, so
                // a later load of the same page can skip the network.
                SdkCache.cache().cacheInputStream(url, conn.getInputStream(), false);
                String result = SdkCache.cache().readText(url, false, false);

                // An empty body or the literal "null" marks the last page. On the main thread,
                // endReached is set and peers are told with no themes.
                if (result == null || result.equals("null")) {
                    endPaging(callback);
                    return;
                }
                JSONArray array = new JSONArray(result);
                int len = array.length();
                final ArrayList<Theme> list = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    JSONObject json = array.getJSONObject(i);

                    Theme theme = new Theme(json);

                    list.add(theme);
                }
                // Incremented in onSuccess itself; the themes list, callback and broadcast run
                // later inside the posted Runnable.
                ++version;
                SdkEnv.post(new Runnable() {
                    @Override
                    public void run() {
                        themes.addAll(list);
                        loadedCount = list.size();
                        callback.onLoaded();
                        PageLoadEvent event = new PageLoadEvent(category.hashCode() | source.hashCode(), endReached, version, list, PageThemes.this);
                        SdkEnv.sendEvent(PageLoadEvent.loadMoreEventId, event);
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String errorMsg) {
                super.onFailure(responseCode, errorMsg);
                // Any failed request ends paging, not only a missing last page.
                endPaging(callback);
            }
        });
    }

    /**
     * Ends paging on the main thread, where adapters redraw: sets endReached, calls onFailed and
     * tells peers with no themes.
     */
    private void endPaging(final LoadCallback callback) {
        SdkEnv.post(new Runnable() {
            @Override
            public void run() {
                endReached = true;
                callback.onFailed();
                PageLoadEvent event = new PageLoadEvent(category.hashCode() | source.hashCode(), endReached, version, null, PageThemes.this);
                SdkEnv.sendEvent(PageLoadEvent.loadMoreEventId, event);
            }
        });
    }

    @Override
    public int getSize() {
        return themes.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(source);
        dest.writeInt(version);
        dest.writeInt(endReached ? 1 : 0);
        dest.writeList(themes);
    }

    @Override
    public int getLoadedCount() {
        return loadedCount;
    }

    @Override
    public void onReceiveEvent(int type, Object... extras) {
        if (type == PageLoadEvent.loadMoreEventId) {
            PageLoadEvent event = (PageLoadEvent) extras[0];
            // Only events for the same category and source from another instance are applied; the
            // sender has already applied its own page.
            if (event.matches(category, source) && event.owner != this) {
                // Peers take the sender's version and end flag, so the next load from any instance
                // requests the following page.
                version = event.version;
                endReached = event.exhausted;
                // failure events carry no themes
                if (event.themes != null) {
                    themes.addAll(event.themes);
                }
            }
        }
    }
}
