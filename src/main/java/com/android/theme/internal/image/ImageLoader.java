/*
 * Loads a url's bitmap into an ImageView through three tiers: an in-memory LRU cache, a disk cache
 * decoded on a background executor, and a network download that is written to the disk cache and
 * then decoded. Each tier that yields a bitmap also fills the memory cache. View updates and
 * success callbacks are posted through SdkEnv.post. The pendingViews map is shared across all
 * calls and threads and keeps one load per url in flight. loadImage is a separate path that hands
 * the whole job to Glide.
 */
package com.android.theme.internal.image;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.async.AsyncExecutor;
import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.network.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

    /**
     * One executor shared by the disk and network paths of every load call.
     */
    private static final AsyncExecutor executor = new AsyncExecutor(5);

    /**
     * Maps each url being loaded to the view that will receive it. While an entry exists, further
     * loads of that url for any view are ignored, so only the first view is filled. Entries are
     * removed when the bitmap is applied, the cached file does not decode or the network request
     * fails. Loader threads remove entries too, so the map is synchronized.
     */
    public static Map<String, ImageView> pendingViews = Collections.synchronizedMap(new HashMap<String, ImageView>());

    /**
     * Decoded bitmaps by url, up to an eighth of the heap.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // Sizes entries in bytes, so the limit counts bitmap memory rather than entries; for
            // example, a 200x200 ARGB_8888 bitmap weighs 160,000 bytes.
            return bitmap.getByteCount();
        }
    };

    public interface Callback {

        void onLoadStart();

        void onSuccess();

        void onError();
    }

    public static void load(final String url, final String thumb, final ImageView view, int widthDp, int heightDp, final Callback callback) {
        final int widthPx = SdkEnv.dp2px(widthDp);
        final int heightPx = SdkEnv.dp2px(heightDp);

        // A full-size memory hit is shown at once and reported as success, and it never touches
        // pendingViews.
        Bitmap cachedBitmap = getMemoryBitmap(url);
        if (cachedBitmap == null) {
            // On a miss, the thumbnail is shown as a placeholder while the full image loads, but
            // only if it is already in memory.
            Bitmap thumbBitmap = getMemoryBitmap(thumb);
            if (thumbBitmap != null) {
                view.setImageBitmap(thumbBitmap);
            }
            // Order matters: isAlreadyPending claims the url before any disk or network work
            // starts, and the network is tried only when the disk cache lacks the url.
            if (!isAlreadyPending(url, view) && !loadFromDiskCache(url, view, widthPx, heightPx, callback)) {
                loadFromNetwork(url, view, widthPx, heightPx, callback);
            }
        } else {
            view.setImageBitmap(cachedBitmap);
            callback.onSuccess();
        }
    }

    /**
     * Returns true when an earlier load already owns the url; otherwise it records this view as
     * the owner and returns false.
     */
    private static boolean isAlreadyPending(String url, ImageView view) {
        if (pendingViews.containsKey(url)) {
            return true;
        } else {
            pendingViews.put(url, view);
            return false;
        }
    }

    private static Bitmap getMemoryBitmap(String url) {
        return memoryCache.get(url);
    }

    /**
     * Returns true when the disk cache holds the url and a background decode has been started;
     * false tells load to fall back to the network.
     */
    private static boolean loadFromDiskCache(final String url, final ImageView view, final int widthPx, final int heightPx, final Callback callback) {
        if (SdkCache.cache().has(url, true)) {
            // Without a callback, the view is cleared while loading; with one, the callback
            // decides what to show.
            if (callback != null) {
                callback.onLoadStart();
            } else {
                view.setImageBitmap(null);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs on the executor thread, at the requested pixel size.
                    final Bitmap bitmap = BitmapDecoder.decode(url, widthPx, heightPx, true);
                    if (bitmap != null) {
                        memoryCache.put(url, bitmap);
                        SdkEnv.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The view is taken out of pendingViews rather than from the
                                    // captured parameter, so the url's owner receives the bitmap
                                    // and the entry is freed in the same step.
                                    pendingViews.remove(url).setImageBitmap(bitmap);
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }
                            }
                        });
                    } else {
                        // A failed decode frees the url so that a later call can try again; here
                        // onError is called on the executor thread, not posted.
                        pendingViews.remove(url);
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Always goes to the network; the response body is stored in the disk cache first, and the
     * bitmap is then decoded from that cache entry, so both cache tiers get filled.
     */
    private static void loadFromNetwork(final String url, final ImageView view, final int widthPx, final int heightPx, final Callback callback) {
        if (callback != null) {
            callback.onLoadStart();
        } else {
            view.setImageBitmap(null);
        }
        executor.execute(new Request(url) {
            @Override
            public void onSuccess(HttpURLConnection conn) throws Exception {
                final boolean succeed = SdkCache.cache().cacheInputStream(url, conn.getInputStream(), true);
                if (succeed) {
                    final Bitmap bitmap = BitmapDecoder.decode(url, widthPx, heightPx, true);
                    if (bitmap != null) {
                        memoryCache.put(url, bitmap);
                    }
                    SdkEnv.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pendingViews.remove(url).setImageBitmap(bitmap);
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        }
                    });
                } else {
                    throw new RuntimeException("download fails");
                }
            }

            // The error is posted to the callback, the base failure handling runs, and then the
            // url is freed for later attempts.
            @Override
            public void onFailure(int statusCode, String responseBody) {
                if (callback != null) {
                    SdkEnv.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
                super.onFailure(statusCode, responseBody);
                pendingViews.remove(url);
            }
        });
    }

    /**
     * Bypasses the caches and pendingViews above; Glide loads straight into the view using its own
     * caching.
     */
    public static void loadImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//加载源图
                .into(imageView);

    }
}
