/*
 * Shows a cross-promotion view for one configured position: a picture, a Lottie animation from a
 * JSON file, or a Lottie animation with images from an unpacked archive. show picks an item
 * through findItem and pickItem, which apply a strategy and skip apps already installed, then
 * builds the view and wires taps to open the promoted app. Animations play only from files cached
 * under /.cross/<package> on external storage, and CrossManager refreshes that cache in the
 * background. A resource missing from the cache therefore first appears on a later call. Under the
 * click strategy, pickItem and the tap handler share the countClicks flag and the clickTimes
 * preference.
 */
package com.allavan.ui.demo.cross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.allavan.ui.demo.R;
import com.allavan.ui.demo.model.PermissionConfig;
import com.allavan.ui.demo.util.AppUtils;
import com.allavan.ui.demo.util.ConfigStore;
import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CrossBanner {
    private View crossView = null;
    private static CrossBanner instance = null;
    /**
     * pickItem sets this to true only under the click strategy. While it is true, taps raise the
     * clickTimes preference that pickItem reads on its next call.
     */
    private boolean countClicks = false;
    public OnCrossClickListener clickListener;

    private CrossBanner() {

    }

    public static CrossBanner getInstance() {
        if (instance == null) {
            instance = new CrossBanner();
        }
        return instance;
    }

    /**
     * 显示交叉推广，开发者可根据返回的view自由显示
     */
    public View show(Context context, String configJson, String position, String umengEvent, final boolean open, OnCrossClickListener listener) {
        // Returns null when context is null, when no item fits, or when the item's type, resource
        // URL or package name is empty. It also returns null for an unknown type or an animation
        // file that is missing or fails to open. A non-empty umengEvent logs a show event and a
        // click event; open decides whether a tap opens the app page.
        if (context == null)
            return null;

        final PermissionConfig.PermissionItem item = findItem(context, configJson, position);
        if (item == null)
            return null;

        if (TextUtils.isEmpty(item.type))
            return null;

        if (TextUtils.isEmpty(item.resourceUrl))
            return null;

        if (TextUtils.isEmpty(item.packageName))
            return null;

        // The show event is logged before the type and the files are checked, so it is also
        // counted for calls that return null.
        if (!TextUtils.isEmpty(umengEvent))
            AppUtils.trackEvent("交叉推广", umengEvent, "交叉推广View", 1);

        // Each call replaces the listener field and the stored view, so only the latest banner is
        // held here.
        clickListener = listener;
        crossView = LayoutInflater.from(context).inflate(R.layout.cross_view, null);
        final ImageView imageView = (ImageView) crossView.findViewById(R.id.cross_default_image);
        final LottieAnimationView animationView = (LottieAnimationView) crossView.findViewById(R.id.cross_default_lottie);

        crossView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under the click strategy each tap adds one to clickTimes, which moves pickItem
                // toward the next weighted item.
                if (countClicks) {
                    int clickTimes = (int) AppUtils.getPreference(context, "clickTimes", 0);
                    clickTimes++;
                    AppUtils.putPreference(context, "clickTimes", clickTimes);
                }
                if (open) {
                    // When link is non-empty it is the target instead of the package name.
                    AppUtils.openAppPage(context, TextUtils.isEmpty(item.link) ? item.packageName : item.link);
                }
                if (listener != null) {
                    listener.onCrossClick(v);
                }
                if (!TextUtils.isEmpty(umengEvent))
                    AppUtils.trackEvent("交叉推广", umengEvent, "交叉推广View点击", 1);
            }
        });

        if (TextUtils.equals(item.type, "picture")) {
            // For pictures, the resource URL is the image; the link is only where a tap leads.
            String url = item.resourceUrl;
            Picasso.with(context).load(Uri.parse(url)).into(imageView);
            return crossView;
        }
        if (TextUtils.equals(item.type, "json")) {
            imageView.setVisibility(View.GONE);

            // The cached data.json plays only if external storage is mounted and the file exists;
            // otherwise this call returns null.
            if (CrossManager.getInstance().isSdCardMounted()) {
                String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cross/" + item.packageName + "/data.json";
                File f = new File(file);
                if (f.exists()) {
                    try {
                        animationView.loop(true);
                        LottieComposition.Factory.fromInputStream(context, new FileInputStream(f), new OnCompositionLoadedListener() {
                            @Override
                            public void onCompositionLoaded(LottieComposition composition) {
                                animationView.setComposition(composition);
                            }
                        });
                        animationView.playAnimation();

                    } catch (Exception e) {
                        // If the file cannot be opened, this call returns null.
                        crossView = null;
                        e.printStackTrace();
                    }
                } else {
                    crossView = null;
                }
            } else {
                crossView = null;
            }

            // The download starts on every call, even right after a cached file played, so a later
            // show picks up the newer file. While a download is already running, CrossManager
            // skips this one without calling back. When storage is unmounted, onError runs before
            // this returns. Otherwise it arrives later and clears only the field, not the view
            // already returned.
            CrossManager.getInstance().downloadJson(context, item.resourceUrl, item.packageName, new CrossManager.Callback() {
                @Override
                public void onSuccess(String path) {

                }

                @Override
                public void onError() {
                    crossView = null;
                }
            });
            return crossView;
        }
        if (TextUtils.equals(item.type, "zip")) {
            imageView.setVisibility(View.GONE);
            // Follows the json flow, but reads data.json from the zip folder that downloadZip
            // extracts into, and loads its bitmaps from images/ there.
            if (CrossManager.getInstance().isSdCardMounted()) {
                String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cross/" + item.packageName + "/zip";
                File f = new File(file);
                if (f.exists()) {
                    try {
                        animationView.setImageAssetsFolder("sdCard://" + file + "/images/");
                        animationView.setImageAssetDelegate(new ImageAssetDelegate() {
                            @Override
                            public Bitmap fetchBitmap(LottieImageAsset asset) {
                                // Each image asset is decoded by its file name from the extracted
                                // folder, so img_0.png is read from .../zip/images/img_0.png.
                                return BitmapFactory.decodeFile(file + "/images/" + asset.getFileName());
                            }
                        });
                        animationView.loop(true);
                        LottieComposition.Factory.fromInputStream(context, new FileInputStream(file + "/data.json"), new OnCompositionLoadedListener() {
                            @Override
                            public void onCompositionLoaded(LottieComposition composition) {
                                animationView.setComposition(composition);
                            }
                        });
                        animationView.playAnimation();

                    } catch (Exception e) {
                        crossView = null;
                        e.printStackTrace();
                    }
                } else {
                    crossView = null;
                }
            } else {
                crossView = null;
            }
            CrossManager.getInstance().downloadZip(context, item.resourceUrl, item.packageName, new CrossManager.Callback() {
                @Override
                public void onSuccess(String path) {

                }

                @Override
                public void onError() {
                    crossView = null;
                }
            });
            return crossView;
        }


        // Types other than picture, json and zip get no view, even though a view was inflated
        // here.
        return null;
    }

    /**
     * Returns null for a null config or position. configJson is the config to parse. Strategy
     * "period" maps to 0, "click" to 1, and anything else to -1.
     */
    private PermissionConfig.PermissionItem findItem(Context context, String configJson, String position) {
        if (configJson == null || position == null) {
            return null;
        }
        PermissionConfig permissionConfig = ConfigStore.getInstance().parse(configJson, PermissionConfig.class);
        if (permissionConfig != null) {
            String strategyName = "";
            if (!TextUtils.isEmpty(permissionConfig.strategy)) {
                strategyName = permissionConfig.strategy;
            }
            int strategy = -1;
            if (TextUtils.equals(strategyName, "period")) {
                strategy = 0;
            }
            if (TextUtils.equals(strategyName, "click")) {
                strategy = 1;
            }
            PermissionConfig.PermissionItem item = null;
            if (permissionConfig.filters != null) {
                // Every filter with this position calls pickItem, and a later match overwrites an
                // earlier result, even with null. Under the click strategy, each such call also
                // reads the counter and may reset it.
                for (PermissionConfig.Filter filter : permissionConfig.filters) {
                    if (TextUtils.equals(filter.position, position)) {
                        item = pickItem(context, permissionConfig.items, filter.ids, strategy);
                    }
                }
            }
            return item;
        }

        return null;
    }

    /**
     * Each entry of ids is matched against item.id in list order, so that order is the
     * priority. In every strategy, items with an empty package name or an installed app are
     * skipped, and the first remaining match is returned.
     */
    private PermissionConfig.PermissionItem pickItem(Context context, List<PermissionConfig.PermissionItem> items, List<Integer> ids, int strategy) {
        if (items == null || items.size() <= 0) {
            return null;
        }
        if (ids == null || ids.size() <= 0) {
            return null;
        }
        // 不同策略处理
        switch (strategy) {
            // Under the period strategy, an item shows only while the current time of day lies
            // strictly between its startTime and endTime.
            case 0:
                countClicks = false;
                try {
                    // Formatting now as HH:mm and parsing it back puts it on the same base date as
                    // the parsed bounds, so only hours and minutes are compared. For 09:00 to
                    // 18:00, 09:00 itself is excluded and 09:01 is included. A window past
                    // midnight, such as 22:00 to 02:00, never has both differences above zero, so
                    // it never matches.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String time = format.format(new Date());
                    Date now = format.parse(time);
                    for (int id : ids) {
                        for (PermissionConfig.PermissionItem item : items) {
                            if (item.id == id) {
                                // Items without both bounds are never chosen under this strategy.
                                if (!TextUtils.isEmpty(item.startTime) && !TextUtils.isEmpty(item.endTime)) {
                                    Date start = format.parse(item.startTime);
                                    Date end = format.parse(item.endTime);
                                    long sinceStart = now.getTime() - start.getTime();
                                    long untilEnd = end.getTime() - now.getTime();
                                    if (sinceStart > 0 && untilEnd > 0) {
                                        if (TextUtils.isEmpty(item.packageName)) {
                                            continue;
                                        } else {
                                            if (!AppUtils.isPackageInstalled(context, item.packageName)) {
                                                return item;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    // One unparsable time ends the whole search, and null is returned.
                    e.printStackTrace();
                }
                return null;
            // Under the click strategy, the clicks values act as consecutive ranges of the tap
            // counter.
            case 1:
                countClicks = true;
                int totalWeight = 0;
                int clickTimes = (int) AppUtils.getPreference(context, "clickTimes", 0);
                for (int id : ids) {
                    for (PermissionConfig.PermissionItem item : items) {
                        if (item.id == id) {
                            int w = 0;
                            if (!TextUtils.isEmpty(item.clicks)) {
                                // A non-numeric clicks value makes Integer.valueOf throw
                                // NumberFormatException, and nothing here catches it.
                                w = Integer.valueOf(item.clicks);
                            }
                            // The test below holds when clickTimes < totalWeight. With ids [5, 7],
                            // where item 5 has clicks 2 and item 7 has clicks 3, counts 0–1 pick
                            // item 5 and counts 2–4 pick item 7. Once one range is reached every
                            // later one also qualifies, so an installed item passes the turn to
                            // the next one.
                            totalWeight += w;
                            // 如果命中点击次数，且没有安装app，则展开，否则继续
                            if ((totalWeight - 1) >= clickTimes) {
                                if (TextUtils.isEmpty(item.packageName)) {
                                    continue;
                                } else {
                                    if (!AppUtils.isPackageInstalled(context, item.packageName)) {
                                        return item;
                                    }
                                }
                            }
                        }
                    }
                }
                // 重置次数
                AppUtils.putPreference(context, "clickTimes", 0);
                // By this point the counter is back at 0, for example at count 5 in that example,
                // so the next call starts over at the first item.
                return null;
            // Any other strategy, including a missing one, takes the first eligible item in id
            // order, with no time or count test.
            default:
                countClicks = false;
                for (int id : ids) {
                    for (PermissionConfig.PermissionItem item : items) {
                        if (item.id == id) {
                            if (TextUtils.isEmpty(item.packageName)) {
                                continue;
                            } else {
                                if (!AppUtils.isPackageInstalled(context, item.packageName)) {
                                    return item;
                                }
                            }
                        }
                    }
                }
                return null;
        }
    }

    public interface OnCrossClickListener {
        void onCrossClick(View v);
    }
}
