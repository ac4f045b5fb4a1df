/*
 * Builds the content of a dialog that promotes another app, and turns its clicks into listener
 * calls, a store page, a click count and a tracked event. Views are bound in onFinishInflate, so
 * the layout must be inflated before setData fills them. setData uses the item's label to choose a
 * background: a remote picture, or a looping Lottie animation read from a folder named by the
 * item's link under external storage. It then sets the icon, a name picked by locale and the
 * content lines. setDialog links the view to its dialog, so both click paths can cancel it and any
 * dismissal reaches the listener's onDismiss.
 */
package com.allavan.ui.demo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.ui.demo.R;
import com.allavan.ui.demo.cross.CrossManager;
import com.allavan.ui.demo.model.PermissionConfig.PermissionItem;
import com.allavan.ui.demo.util.AppUtils;
import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Locale;

public class CrossView extends RelativeLayout implements View.OnClickListener {
    private ImageView       bgImage;
    private LottieAnimationView lottieView;
    private LinearLayout    cancelLayout;
    private ImageView       appIcon;
    private TextView        appNameView;
    private TextView        appContentView;
    private Button          installButton;
    private Context         context;
    private RelativeLayout  bgLayout;
    private LinearLayout    footLayout;
    /**
     * Public as well as set through setCrossDialogClickListener; while it is null, clicks still
     * open the store page, count and cancel, but notify nobody.
     */
    public  CrossDialogClickListener clickListener = null;
    private Dialog          dialog;
    /**
     * Package or store link opened on confirm; setData only overwrites it with a non-empty link,
     * so an earlier value survives a later item without one.
     */
    private String          targetPackage          = null;
    /**
     * Tracking label for click events; while null or empty, onClick tracks nothing.
     */
    private String          position               = null;

    /**
     * Each constructor only keeps the context; the child view fields stay null until
     * onFinishInflate runs after XML inflation.
     */
    public CrossView(Context context) {
        super(context);
        this.context = context;
    }

    public CrossView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CrossView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // The cancel path calls the listener before cancelling the dialog. Cancelling also
        // dismisses, so onDismiss follows onCancel when setDialog has installed its dismiss
        // listener.
        if (view.getId() == R.id.cross_cancel) {
            if (clickListener != null) {
                clickListener.onCancel();
            }
            if (dialog != null) {
                dialog.cancel();
            }
        } else {
            if (clickListener != null) {
                clickListener.onConfirm();
            }

            if (targetPackage != null) {
                AppUtils.openAppPage(context, targetPackage);
            }

            if (context != null) {
                // Counts confirm clicks in the "clickTimes" preference, starting from 0 when it is
                // unset, so the third confirm stores 3.
                int clickTimes = (int) AppUtils.getPreference(context, "clickTimes", 0);
                AppUtils.putPreference(context, "clickTimes", clickTimes + 1);
            }

            if (dialog != null) {
                dialog.cancel();
            }
        }

        // Runs after either branch, so cancel and confirm clicks are both tracked with the same
        // label.
        if (!TextUtils.isEmpty(position))
            AppUtils.trackEvent("交叉推广", position, "交叉推广弹窗点击", 1);
    }

    /**
     * Passing null clears the reference, so clicks no longer cancel anything, but it leaves any
     * dismiss listener already installed on the old dialog in place.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
        if (this.dialog != null) {
            // Replaces any dismiss listener the dialog already had. clickListener is read when the
            // dismissal happens, so a listener set after setDialog still receives onDismiss.
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (clickListener != null) {
                        clickListener.onDismiss();
                    }
                }
            });
        }
    }

    public void setCrossDialogClickListener(CrossDialogClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each id must exist in the inflated layout; a missing one leaves a null field, and the
        // setOnClickListener calls below would throw.
        bgImage       = (ImageView) findViewById(R.id.cross_bg);
        lottieView    = (LottieAnimationView) findViewById(R.id.cross_lottie);
        cancelLayout  = (LinearLayout) findViewById(R.id.cross_cancel);
        appIcon       = (ImageView) findViewById(R.id.cross_app_icon);
        appNameView   = (TextView) findViewById(R.id.cross_app_name);
        appContentView= (TextView) findViewById(R.id.cross_app_content);
        installButton = (Button) findViewById(R.id.cross_app_install);
        bgLayout      = (RelativeLayout) findViewById(R.id.cross_layout_bg);
        footLayout    = (LinearLayout) findViewById(R.id.cross_layout_foot);

        // All four views share onClick; only cross_cancel takes the cancel branch, so a tap on the
        // background, footer or install button counts as a confirm.
        bgLayout.setOnClickListener(this);
        footLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        installButton.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the looping animation started by setData once the view leaves its window.
        if (lottieView != null && lottieView.isAnimating()) {
            lottieView.cancelAnimation();
        }
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * A null item changes nothing. The item's link is used both as the target package and as the
     * folder name under the external ".cross" directory.
     */
    public void setData(PermissionItem data) {
        if (data != null) {
            if(!TextUtils.isEmpty(data.link)) {
                targetPackage = data.link;
            }
            // The picture label treats note as the background image URI and hint as the icon URI,
            // with bundled drawables shown until the loads finish.
            if (TextUtils.equals(data.label, "picture")) {
                if (context != null) {
                    if (data.note != null) {
                        Picasso.with(context)
                               .load(Uri.parse(data.note))
                               .placeholder(R.drawable.cross_img)
                               .into(bgImage);
                    }
                    if (data.hint != null) {
                        Picasso.with(context)
                               .load(Uri.parse(data.hint))
                               .placeholder(R.drawable.cross_app_icon)
                               .into(appIcon);
                    }
                }
            } else if (TextUtils.equals(data.label, "json")) {
                if(!TextUtils.isEmpty(data.note) && !TextUtils.isEmpty(data.link) && context != null) {
                    if(CrossManager.getInstance().isSdCardMounted()) {
                        // For a link "pkg" this reads <external storage>/.cross/pkg/data.json.
                        String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cross/" + data.link + "/data.json";
                        File file = new File(dataPath);
                        try {
                            // The background is hidden before the read; if opening or parsing
                            // throws, for example when the file is absent, the catch shows it
                            // again.
                            bgImage.setVisibility(View.GONE);
                            lottieView.loop(true);
                            LottieComposition.Factory.fromInputStream(context, new FileInputStream(file), new OnCompositionLoadedListener() {
                                @Override
                                public void onCompositionLoaded(LottieComposition composition) {
                                    lottieView.setComposition(composition);
                                }
                            });
                            lottieView.playAnimation();
                        } catch (Exception e) {
                            bgImage.setVisibility(View.VISIBLE);
                        }
                    }

                    // Runs whether or not the local file was found or the card was mounted,
                    // handing note and link to CrossManager with a null callback.
                    CrossManager.getInstance().downloadJson(context, data.note, data.link, null);
                }

            } else if (TextUtils.equals(data.label, "zip")) {
                if(!TextUtils.isEmpty(data.note) && !TextUtils.isEmpty(data.link) && context != null) {
                    if(CrossManager.getInstance().isSdCardMounted()) {
                        // The zip layout expects data.json directly in workDir and the animation's
                        // images in workDir/images.
                        String workDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cross/" + data.link + "/zip";
                        try {
                            bgImage.setVisibility(View.GONE);
                            lottieView.setImageAssetsFolder("sdCard://" + workDir + "/images/");
                            // Lottie asks this delegate for each image; it decodes
                            // workDir/images/<asset file name> from disk.
                            lottieView.setImageAssetDelegate(new ImageAssetDelegate() {
                                @Override
                                public Bitmap fetchBitmap(LottieImageAsset asset) {
                                    return BitmapFactory.decodeFile(workDir + "/images/" + asset.getFileName());
                                }
                            });
                            lottieView.loop(true);
                            LottieComposition.Factory.fromInputStream(context, new FileInputStream(new File(workDir + "/data.json")),
                                    new OnCompositionLoadedListener() {
                                        @Override
                                        public void onCompositionLoaded(LottieComposition composition) {
                                            lottieView.setComposition(composition);
                                        }
                                    });
                            lottieView.playAnimation();
                        } catch (Exception e) {
                            bgImage.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                    }

                    CrossManager.getInstance().downloadZip(context, data.note, data.link, null);
                }
            }

            // Sets the icon for every label whenever hint is present, so the picture branch's icon
            // load is issued a second time here.
            if (context != null) {
                if (data.hint != null) {
                    Picasso.with(context)
                            .load(Uri.parse(data.hint))
                            .placeholder(R.drawable.cross_app_icon)
                            .into(appIcon);
                }
            }

            String language = Locale.getDefault().getLanguage();
            if (data.itemLinks != null) {
                Iterator<PermissionItem.Link> it = data.itemLinks.iterator();
                PermissionItem.Link itemLink = null;

                // Prefer the current language, fall back to English
                while (it.hasNext()) {
                    // An "en" entry is kept as a fallback, and an entry matching the device
                    // language ends the search. For language "fr" and entries en, de, fr, the
                    // result is fr. Without fr it is en, and with neither the name text is left
                    // unchanged.
                    PermissionItem.Link link = it.next();
                    if (TextUtils.equals(link.url, "en")) {
                        itemLink = link;
                    }
                    if (TextUtils.equals(link.url, language)) {
                        itemLink = link;
                        break;
                    }
                }

                if(appContentView != null && itemLink != null && itemLink.text != null) {
                    appNameView.setText(itemLink.text);
                }
            }

            // Chooses the content group by the same rule as the name, keyed on title instead of
            // url.
            if (data.groups != null) {
                Iterator<PermissionItem.ItemGroup> it = data.groups.iterator();
                PermissionItem.ItemGroup group = null;

                while (it.hasNext()) {
                    PermissionItem.ItemGroup itemGroup = it.next();
                    if(TextUtils.equals(itemGroup.title, "en")) {
                        group = itemGroup;
                    }
                    if (TextUtils.equals(itemGroup.title, language)) {
                        group = itemGroup;
                        break;
                    }
                }

                if(group != null && group.entries != null) {
                    int size = group.entries.size();
                    for(int i = 0; i < size; i++) {
                        // Entries are joined with newlines and none after the last, so a, b, c
                        // becomes "a\nb\nc"; append adds to any text the view already holds.
                        appContentView.append(group.entries.get(i) + (i == size-1 ? "" : "\n"));
                    }
                }
            }
        }
    }

    /**
     * onCancel comes from the cancel layout and onConfirm from any other click. onDismiss fires
     * on any dismissal of the dialog passed to setDialog.
     */
    public interface CrossDialogClickListener {
        void onCancel();
        void onConfirm();
        void onDismiss();
    }
}
