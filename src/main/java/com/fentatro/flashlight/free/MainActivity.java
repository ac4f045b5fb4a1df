/*
 * Runs a single-screen flashlight in which a slide switch, an SOS button and a tap or swipe on a
 * theme skin turn the camera torch on and off, while remote settings decide when full-screen ads,
 * a rate prompt and a floating promotion appear. onCreate reads those settings from
 * AndroidSdk.getExtraData, prepares the torch through CameraManager above API 23 or the legacy
 * Camera at 23 and below, and wires the listeners. Every torch change goes through setTorch, which
 * also toggles the glow image and, in skin SOS mode, the skin images. SOS is a Handler loop that
 * reposts itself until a listener removes it. The boolean flags torchOn, themeOn, skinActive and
 * sosActive hold the state that SOS stop and onRestart use to put the torch back.
 */
package com.fentatro.flashlight.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.client.AndroidSdk;
import com.android.common.SdkEnv;
import com.android.theme.internal.data.Theme;
import com.allavan.eshop.ThemeShop;
import com.allavan.ui.demo.cross.CrossBanner;
import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    public static View sharedView = null;
    private View.OnClickListener rateDialogListener;
    /**
     * Shared by the skin view's touch listener and onTouchEvent; downX minus upX is the leftward
     * swipe length in pixels, compared with 20% of screenWidth.
     */
    private float downX;// 定义两个float 按下和抬起的的坐标 用来取长度
    private float upX;
    /**
     * Opened only at API 23 and below, in onCreate and again in onRestart; above that it stays
     * null and the torch goes through cameraManager and cameraId, so the paired "SDK above M" and
     * "camera != null" blocks in the listeners never both run.
     */
    private Camera camera;
    private CameraManager cameraManager;
    /**
     * Parameters of the legacy camera, cached and reused by setTorch, which only changes the flash
     * mode before writing them back.
     */
    private Camera.Parameters cameraParams;
    /**
     * First id from getCameraIdList; stays null if the list could not be read, and then setTorch
     * does nothing at all on newer versions.
     */
    private String cameraId;
    private Handler handler;
    /**
     * Index into sosPattern advanced by sosRunnable; set to -1 before each start so the first run
     * lands on 0.
     */
    private int sosStep;
    private Dialog rateDialog;
    private Dialog exitDialog;
    /**
     * Display width in pixels, read once in onCreate; 20% of it is the swipe threshold, e.g. 216
     * px on a 1080 px wide screen.
     */
    private int screenWidth;
    int showInterstitial;
    /**
     * Remote flags read in onCreate; each stays 0 when its key is missing or the extra data is not
     * valid JSON, which turns off what it gates: fullCreate the full ad on launch, fullSwitch the
     * ad after SOS or switch-off, showAd the fullAdEnabled/fullAdOnce mode, showGift the floating
     * promotion.
     */
    int fullCreate;
    int fullSwitch;
    int fullBack;
    int showAd;
    int showGift;
    //是否展示全屏广告
    boolean fullAdEnabled;
    //是否重复展示全屏广告
    boolean fullAdOnce;

    /**
     * System brightness setting read in onCreate, handed back to the window whenever the switch
     * leaves its full-on state; 0 if the setting could not be read.
     */
    int originalBrightness;
    /**
     * Press position inside the floating animation, relative to that view; the drag subtracts it
     * from the raw screen position so the frame does not jump under the finger. Static, so every
     * instance shares it.
     */
    static float touchStartX;
    static float touchStartY;
    /**
     * A value of 3 is folded back to 0 by showFloatingAd; any other value outside 0 to 2 shows no
     * animation and makes clicks do nothing.
     */
    static int adMode = 0;//0=包,1=clean,2=flash

    private Context appContext;//本进程context
    /**
     * The state the torch returns to when SOS stops: set by the slide switch and the skin tap,
     * read when either SOS button turns SOS off.
     */
    boolean torchOn;//是否开灯
    /**
     * themeOn, themeChanged and themeApplied are read only by onRestart, to pick the torch state
     * after returning from another activity.
     */
    boolean themeOn;//是否开启皮肤
    boolean themeChanged;//是否更换皮肤
    boolean themeApplied;//皮肤是否 生效
    boolean sosActive;//是否处于sos状态
    boolean skinSosOn;//是否处于皮肤模式下的sos状态
    /**
     * True while the themed skin shows its on images; flipped by taps on the skin view and, during
     * skin SOS, by every setTorch call.
     */
    boolean skinActive;//是否皮肤模式

    /**
     * Starts as an empty object, so when parsing fails the getInt calls in onCreate throw and
     * leave their fields at 0 instead of failing on null.
     */
    JSONObject extraJson = new JSONObject();//后台配置

    /**
     * SOS闪烁间隔(毫秒)
     */
    private int[] sosPattern = {300, 300, 300, 300, 300, 900, 900, 300, 900, 300, 900, 900, 300, 300,
            300, 300, 300, 2100};

    /**
     * Shown whenever setTorch turns the torch on and hidden when it turns it off.
     */
    ImageView glowView;
    ImageView flashIconView;
    ImageView sosButton;
    ImageView skinSosButton;
    ImageView shopButton;
    SlideButtonView powerSwitch;
    /**
     * Full-screen white overlay shown together with maximum window brightness when the switch
     * reaches its on state; tapping it hides it again.
     */
    View whiteView;
    View skinView;
    LinearLayout adContainer;

    /**
     * 监听所有按钮的点击事件
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id for the SOS, skin SOS, white view and shop buttons registered
            // in setListeners.
            switch (v.getId()) {
                case R.id.iv_sos://sos
                    // Only one of this block and the camera != null block below can run: above API
                    // 23 the legacy camera is never opened, and at 23 or below this version check
                    // fails. If the legacy camera failed to open, neither runs and the tap does
                    // nothing.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (!sosActive) {
                            // Starting at -1 makes the first run use index 0, so the torch lights
                            // at once; removing callbacks before posting keeps a single loop
                            // alive, since two loops would toggle the torch out of step.
                            sosStep = -1;
                            handler.removeCallbacks(sosRunnable);
                            handler.post(sosRunnable);
                            sosActive = true;
                            sosButton.setImageResource(R.drawable.sos_on);
                            //sos后开启全屏广告,后台开关控制，全屏广告是否显示一次
                            if (fullAdEnabled) {
                                if (!fullAdOnce) {
                                    fullAdEnabled = false;
                                }
                                if (fullSwitch == 1) {//后台配置开
                                    AndroidSdk.showFullAd("pause");
                                }
                            }
                        } else {
                            // The loop may have left the torch in either state, so stopping SOS
                            // puts it back to what the slide switch or skin last chose.
                            handler.removeCallbacks(sosRunnable);
                            sosActive = false;
                            if (torchOn) {
                                setTorch(true);
                            } else {
                                setTorch(false);
                            }
                            sosButton.setImageResource(R.drawable.sos_off);
                        }
                    }
                    if (camera != null) {
                        if (!sosActive) {
                            sosStep = -1;
                            handler.removeCallbacks(sosRunnable);
                            handler.post(sosRunnable);
                            sosActive = true;
                            sosButton.setImageResource(R.drawable.sos_on);
                            //sos后开启全屏广告,后台开关控制，全屏广告是否显示一次
                            if (fullAdEnabled) {
                                if (!fullAdOnce) {
                                    fullAdEnabled = false;
                                }
                                if (fullSwitch == 1) {//后台配置开
                                    AndroidSdk.showFullAd("pause");
                                }
                            }
                        } else {
                            handler.removeCallbacks(sosRunnable);
                            sosActive = false;
                            if (torchOn) {
                                setTorch(true);
                            } else {
                                setTorch(false);
                            }
                            sosButton.setImageResource(R.drawable.sos_off);
                        }
                    }
                    break;
                case R.id.view_skin://skin
                    if (skinActive) {
                        setSkinImages(true);
                        setTorch(true);
                        skinActive = false;
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = {0, 100};
                        vibrator.vibrate(pattern, -1);
                    } else {
                        setSkinImages(false);
                        setTorch(false);
                        skinActive = true;
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = {0, 100};
                        vibrator.vibrate(pattern, -1);
                    }
                    break;
                case R.id.view_white://white view
                    // Only the white overlay and the shop button change here; torch state and the
                    // switch are left as they are.
                    whiteView.setVisibility(View.GONE);
                    shopButton.setVisibility(View.VISIBLE);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Pattern {0, 100} with repeat index -1 means no delay, one 100 ms buzz, no
                    // repeat.
                    long[] pattern = {0, 100};
                    vibrator.vibrate(pattern, -1);
                    break;
                case R.id.iv_skinsos://sos
                    // Same SOS start and stop as the plain SOS button, but with skinSosOn set,
                    // setTorch also switches the skin images on each flash, so the skin blinks
                    // with the torch.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (!sosActive) {
                            sosStep = -1;
                            handler.removeCallbacks(sosRunnable);
                            handler.post(sosRunnable);
                            sosActive = true;
                            // The loop was only posted, not run, so setting skinSosOn after the
                            // post still happens before its first step on the main thread.
                            setSkinImages(true);
                            skinSosOn = true;
                        } else {
                            handler.removeCallbacks(sosRunnable);
                            sosActive = false;
                            // On stop the skin images are matched to the restored torch state;
                            // skinSosOn is cleared last so that setTorch here still updates
                            // skinActive.
                            if (torchOn) {
                                setTorch(true);
                                setSkinImages(true);
                            } else {
                                setTorch(false);
                                setSkinImages(false);
                            }
                            skinSosOn = false;
                        }
                    }
                    if (camera != null) {
                        if (!sosActive) {
                            sosStep = -1;
                            handler.removeCallbacks(sosRunnable);
                            handler.post(sosRunnable);
                            sosActive = true;
                            setSkinImages(true);
                            skinSosOn = true;
                        } else {
                            handler.removeCallbacks(sosRunnable);
                            sosActive = false;
                            if (torchOn) {
                                setTorch(true);
                                setSkinImages(true);
                            } else {
                                setTorch(false);
                                setSkinImages(false);
                            }
                            skinSosOn = false;
                        }
                    }
                    break;
                case R.id.iv_shop:
                    // Records a tracking event, then opens the theme shop for this app's package
                    // with the bundled preview and slides it in from the right.
                    AndroidSdk.track("点击主题商店图标", "", "", 1);
                    Context context = SdkEnv.context();
                    ThemeShop.open(context, new Theme(R.raw.theme_preview, context.getPackageName()));
                    overridePendingTransition(R.anim.right_in, 0);
                    break;
            }
        }
    };
    /**
     * Callbacks from the slide switch for its three positions. Each one sets the torch first, then
     * records torchOn, removes any SOS loop and resets the SOS icon, so moving the switch ends a
     * running SOS.
     */
    private SlideButtonView.OnLightListener lightListener = new SlideButtonView.OnLightListener() {
        @Override
        public void onStateOn() {
            setTorch(true);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                torchOn = true;
                handler.removeCallbacks(sosRunnable);
                sosActive = false;
                sosButton.setImageResource(R.drawable.sos_off);
                // The on state adds the white overlay and full window brightness (255 maps to 1.0)
                // and hides the shop button.
                whiteView.setVisibility(View.VISIBLE);
                shopButton.setVisibility(View.INVISIBLE);
                setScreenBrightness(MainActivity.this, 255);
            }
            if (camera != null) {
                torchOn = true;
                handler.removeCallbacks(sosRunnable);
                sosActive = false;
                sosButton.setImageResource(R.drawable.sos_off);
                whiteView.setVisibility(View.VISIBLE);
                shopButton.setVisibility(View.INVISIBLE);
                setScreenBrightness(MainActivity.this, 255);
            }
        }

        @Override
        public void onStateMiddle() {
            // The middle state keeps the torch on but drops the overlay and puts the window back
            // at the brightness read at launch.
            setTorch(true);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                torchOn = true;
                handler.removeCallbacks(sosRunnable);
                sosActive = false;
                sosButton.setImageResource(R.drawable.sos_off);
                whiteView.setVisibility(View.GONE);
                shopButton.setVisibility(View.VISIBLE);
                setScreenBrightness(MainActivity.this, originalBrightness);
            }
            if (camera != null) {
                torchOn = true;
                handler.removeCallbacks(sosRunnable);
                sosActive = false;
                sosButton.setImageResource(R.drawable.sos_off);
                whiteView.setVisibility(View.GONE);
                shopButton.setVisibility(View.VISIBLE);
                setScreenBrightness(MainActivity.this, originalBrightness);
            }
        }

        @Override
        public void onStateOff() {
            setTorch(false);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                torchOn = false;
                handler.removeCallbacks(sosRunnable);
                sosActive = false;
                sosButton.setImageResource(R.drawable.sos_off);
                whiteView.setVisibility(View.GONE);
                shopButton.setVisibility(View.VISIBLE);
                setScreenBrightness(MainActivity.this, originalBrightness);
            }
            if (camera != null) {
                torchOn = false;
                handler.removeCallbacks(sosRunnable);
                sosActive = false;
                sosButton.setImageResource(R.drawable.sos_off);
                whiteView.setVisibility(View.GONE);
                shopButton.setVisibility(View.VISIBLE);
                setScreenBrightness(MainActivity.this, originalBrightness);
            }
            // Turning off is the second full-ad trigger and shares fullAdEnabled with the SOS
            // button, so under showAd 1 whichever comes first uses up the single ad.
            if (fullAdEnabled) {
                if (!fullAdOnce) {
                    fullAdEnabled = false;
                }
                if (fullSwitch == 1) {//后台配置开
                    AndroidSdk.showFullAd("pause");
                }
            }
        }
    };

    /**
     * SOS执行体
     */
    private Runnable sosRunnable = new Runnable() {
        @Override
        public void run() {
            // An exception thrown before the repost below skips it, so the loop ends silently.
            try {
                sosStep++;
                if (sosStep % 2 == 0) {
                    setTorch(true);
                } else {
                    setTorch(false);
                }
                // Even steps turn the torch on and odd steps turn it off, so each sosPattern entry
                // is how long the state just set is held. The array length (18) must stay even, so
                // that on and off keep lining up with the same entries when the index wraps.
                // Example: step 0 is on for 300 ms, step 5 is off for 900 ms, and step 18 wraps to
                // entry 0 and is on again.
                handler.postDelayed(this, sosPattern[sosStep % sosPattern.length]);
            } catch (Exception e) {
            }
        }
    };

    /**
     * 退出app
     */
    private View.OnClickListener exitDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the left button closes the activity; the right and delete buttons just dismiss
            // the dialog, which showExitDialog keeps for reuse.
            switch (v.getId()) {
                case R.id.dialog_left://NO THANK YOU 退出app
                    exitDialog.cancel();
                    finish();
                    break;
                case R.id.dialog_right://RATE NOW
                    exitDialog.cancel();
                    break;
                case R.id.dialog_delete://CANCEL
                    exitDialog.cancel();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = this;
        AndroidSdk.onCreate(this);

        ThemeShop.init(this);

        // Remote configuration arrives as a JSON string; each key is read in its own try, so a
        // missing key leaves only its own field at 0.
        String extra = AndroidSdk.getExtraData();
        Log.e("json", extra);

        try {
            extraJson = new JSONObject(extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            showInterstitial = extraJson.getInt("showinter");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            fullCreate = extraJson.getInt("full_create");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            fullSwitch = extraJson.getInt("full_kaiguan");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            fullBack = extraJson.getInt("full_back");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            showAd = extraJson.getInt("showad");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Log.e("chfq", "==showgift==" + showGift);
            showGift = extraJson.getInt("showgift");
            Log.e("chfq", "==showgift==" + showGift);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Created on the main thread before anything posts to it: the SOS loop, the delayed rate
        // dialog and the delayed banner all use this handler.
        handler = new Handler();

        // Views must be bound before showFloatingAd, setTorch (which touches glowView) and
        // setListeners run.
        findViews();

        Log.e("chfq", "==showgift==" + showGift);
        // showgift 1 adds the floating promotion to the fragment container.
        if (showGift == 1) {
            showFloatingAd((FrameLayout) findViewById(R.id.fragment_container));
        }

        // Above API 23 the torch uses the first camera id; otherwise the legacy camera is opened
        // and its parameters cached. On failure a toast appears, and with no camera id or no
        // camera later torch calls change nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            try {
                cameraId = cameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                Toast.makeText(MainActivity.this, "The flashlight is occupied", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "The flashlight is occupied", Toast.LENGTH_SHORT).show();
            }
        }

        // The torch starts on at launch; torchOn and themeOn record that for SOS stop and
        // onRestart.
        torchOn = true;
        themeOn = true;
        setTorch(true);

        // Comes from the system setting, which the window-level override in setScreenBrightness
        // does not change, so it can be restored later.
        originalBrightness = getSystemBrightness(this);

        setListeners();
        // Applies a theme passed in the launching intent before the theme check below reads the
        // theme context.
        handleThemeIntent(getIntent());

        // rota_te steps through launches: at 0 it becomes 1 and nothing shows; at 1 the rate
        // dialog opens after 1 s and showRateDialog stores 2; after that each launch shows the
        // "pause" full ad when full_create is 1. So the first launch shows nothing, the second the
        // rate dialog, the third the full ad.
        if (SettingStore.getSetting(this, "rota_te") == 0) {
            SettingStore.putSetting(this, "rota_te", 1);
        } else if (SettingStore.getSetting(this, "rota_te") == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRateDialog();
                }
            }, 1000);
        } else {
            if (fullCreate == 1) {//进入app时是否显示全屏广告
                AndroidSdk.showFullAd("pause");
            }
        }

        // showad 0 turns off the SOS/switch-off full ad, 1 allows it once per activity instance, 2
        // on every trigger; any other value leaves both flags false.
        if (showAd == 0) {
            fullAdEnabled = false;
            fullAdOnce = false;
        } else if (showAd == 1) {
            fullAdEnabled = true;
            fullAdOnce = false;
        } else if (showAd == 2) {
            fullAdEnabled = true;
            fullAdOnce = true;
        }

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        // A theme context whose package differs from this app's means an external theme is active,
        // so the skin starts with its on images; otherwise the skin views are hidden and the plain
        // shop icon is used. Theme shop exceptions are only logged.
        try {
            ThemeShop themeShop = ThemeShop.getInstance();
            Context themeContext = themeShop.getThemeContext();
            Log.e("maintheme", appContext.getPackageName());
            Log.e("changetheme", themeContext.getPackageName());
            if (!appContext.getPackageName().equals(themeContext.getPackageName())) {
                setSkinImages(true);
                skinActive = true;
            } else {
                skinView.setVisibility(View.GONE);
                skinSosButton.setVisibility(View.GONE);
                shopButton.setImageResource(R.drawable.skinshop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("mainact", toString());

        // Preloads the two full ads that showExitDialog and the floating promotion show later.
        AndroidSdk.loadFullAd("exit_full", null);

        AndroidSdk.loadFullAd("gift_full", null);

        // Posted through the same handler, so removing its callbacks in onDestroy also drops the
        // banner if the activity closes within 500 ms.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                AndroidSdk.track("主界面", "banner_展示", "", 1);
                AndroidSdk.showBanner("banner", 4);
            }
        }, 500);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On the legacy path the camera is released and opened again when the activity comes back.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            camera = Camera.open();
        }

        // Checks the theme again, since the shop may have switched it while this activity was
        // stopped: the app's own package resets the three theme flags and hides the skin, any
        // other package sets themeChanged.
        try {
            ThemeShop themeShop = ThemeShop.getInstance();
            Context themeContext = themeShop.getThemeContext();
            Log.e("maintheme", appContext.getPackageName());
            Log.e("changetheme", themeContext.getPackageName());
            if (appContext.getPackageName().equals(themeContext.getPackageName())) {
                skinView.setVisibility(View.GONE);
                skinSosButton.setVisibility(View.GONE);
                shopButton.setImageResource(R.drawable.skinshop);
                themeOn = true;
                themeChanged = false;
                themeApplied = false;
            } else {
                themeChanged = true;
                if (skinActive) {
                    int id = themeContext.getResources().getIdentifier("skinshopon", "drawable", themeContext.getPackageName());
                    if (id > 0) {
                        shopButton.setImageDrawable(themeContext.getResources().getDrawable(id));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order of the torch restore: after a theme change it follows skinActive; otherwise, with
        // the switch's state at 0 it follows themeApplied (set when a theme came by intent), and
        // in any other state it follows themeOn. E.g. a theme picked in the shop while the skin is
        // active brings the torch back on.
        if (themeChanged) {
            if (skinActive) {
                setTorch(true);
            } else {
                setTorch(false);
            }
        } else {
            if (powerSwitch.state == 0) {
                if (themeApplied) {
                    setTorch(true);
                } else {
                    setTorch(false);
                }
            } else if (themeOn) {
                setTorch(true);
            } else {
                setTorch(false);
            }
        }
    }

    private void findViews() {
        glowView = (ImageView) findViewById(R.id.iv_guang);
        flashIconView = (ImageView) findViewById(R.id.iv_shoudian);
        sosButton = (ImageView) findViewById(R.id.iv_sos);
        skinSosButton = (ImageView) findViewById(R.id.iv_skinsos);
        shopButton = (ImageView) findViewById(R.id.iv_shop);
        powerSwitch = (SlideButtonView) findViewById(R.id.sbv_kaiguan);
        whiteView = findViewById(R.id.view_white);
        skinView = findViewById(R.id.view_skin);
        adContainer = (LinearLayout) findViewById(R.id.ll_ad);
    }

    private void setListeners() {
        sosButton.setOnClickListener(buttonListener);
        skinSosButton.setOnClickListener(buttonListener);
        shopButton.setOnClickListener(buttonListener);
        whiteView.setOnClickListener(buttonListener);
        powerSwitch.setLightListener(lightListener);
        // The skin view takes raw touches rather than clicks so one gesture can be a swipe or a
        // tap; returning true claims the whole gesture, so onTouchEvent never sees touches that
        // start on it.
        skinView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = event.getX();
                        // 手指抬起时 判断当前滑动距离 触发动作
                        if (downX - upX > screenWidth * 0.2) {// 左滑 进入商店
                            AndroidSdk.track("滑动进入主题商店", "", "", 1);
                            Context context = SdkEnv.context();
                            ThemeShop.open(context, new Theme(R.raw.theme_preview, context.getPackageName()));
                            overridePendingTransition(R.anim.right_in, 0);
                        } else {
                            // Any release that is not a long enough left swipe counts as a tap and
                            // toggles skin mode, rightward swipes included. Turning off also
                            // clears torchOn and themeOn, and both directions stop SOS.
                            if (skinActive) {
                                setSkinImages(false);
                                setTorch(false);
                                skinActive = false;
                                torchOn = false;
                                themeOn = false;
                                sosActive = false;
                                handler.removeCallbacks(sosRunnable);
                                if (skinSosOn) {
                                    skinSosOn = false;
                                }
                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                long[] pattern = {0, 100};
                                vibrator.vibrate(pattern, -1);
                            } else {
                                setSkinImages(true);
                                setTorch(true);
                                skinActive = true;
                                torchOn = true;
                                themeOn = true;
                                sosActive = false;
                                handler.removeCallbacks(sosRunnable);
                                if (skinSosOn) {
                                    skinSosOn = false;
                                }
                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                long[] pattern = {0, 100};
                                vibrator.vibrate(pattern, -1);
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Drives the torch: above API 23 through CameraManager.setTorchMode on cameraId, otherwise
     * through the legacy camera's flash mode. It also shows or hides glowView, and while skinSosOn
     * is set it switches the skin images and skinActive with each flash. With no camera id or no
     * legacy camera nothing changes, not even the glow.
     */
    public void setTorch(boolean on) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (cameraId != null) {
                if (on) {
                    try {
                        // A failed setTorchMode is only logged; the glow and skin updates below
                        // still run.
                        cameraManager.setTorchMode(cameraId, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    glowView.setVisibility(View.VISIBLE);
                    if (skinSosOn) {
                        setSkinImages(true);
                        skinActive = true;
                    }
                } else {
                    try {
                        cameraManager.setTorchMode(cameraId, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    glowView.setVisibility(View.INVISIBLE);
                    if (skinSosOn) {
                        setSkinImages(false);
                        skinActive = false;
                    }
                }
            }
        } else {
            if (camera != null) {
                // Fetched here if onCreate could not cache the parameters.
                if (cameraParams == null) {
                    cameraParams = camera.getParameters();
                }
                if (on) {
                    camera.startPreview();
                    // Only the flash mode in the cached parameters changes; it takes effect when
                    // setParameters writes them back after either branch.
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    glowView.setVisibility(View.VISIBLE);
                    if (skinSosOn) {
                        setSkinImages(true);
                        skinActive = true;
                    }
                } else {
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    glowView.setVisibility(View.INVISIBLE);
                    if (skinSosOn) {
                        setSkinImages(false);
                        skinActive = false;
                    }
                }
                camera.setParameters(cameraParams);
            }
        }
    }

    /**
     * Overrides brightness for this window only, mapping 0 to 255 onto 0.0 to 1.0: 255 gives 1.0
     * and 128 about 0.50.
     */
    public static void setScreenBrightness(Activity activity, int value) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = 1.0F / 255.0F * value;
        window.setAttributes(params);
    }

    /**
     * Reads the system brightness setting; returns 0 if the read throws.
     */
    public static int getSystemBrightness(Activity activity) {
        ContentResolver resolver = activity.getContentResolver();
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     * 给rate弹框加监听事件
     */
    {
        // Set in an instance initializer, which runs during construction, so the listener exists
        // before onCreate can post showRateDialog. Only the right button goes on to the rating
        // flow; the other two just dismiss.
        rateDialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_left://NO THANK YOU
                        rateDialog.cancel();
                        break;
                    case R.id.dialog_right://RATE NOW
                        rateDialog.cancel();
                        AndroidSdk.rateUs();
                        break;
                    case R.id.dialog_delete://CANCEL
                        rateDialog.cancel();
                        break;
                }
            }
        };
    }

    /**
     * 显示rate弹框
     */
    public void showRateDialog() {
        // A new dialog is built on every call, unlike the exit dialog, which is cached.
        View rateDialogView = getLayoutInflater().inflate(R.layout.dialog_layout, null);
        rateDialogView.findViewById(R.id.dialog_delete).setOnClickListener(rateDialogListener);
        rateDialogView.findViewById(R.id.dialog_right).setOnClickListener(rateDialogListener);
        rateDialogView.findViewById(R.id.dialog_left).setOnClickListener(rateDialogListener);
        rateDialog = new Dialog(this, R.style.add_dialog);
        rateDialog.setContentView(rateDialogView);
        Window rateDialogWindow = rateDialog.getWindow();
        // Sized to the full display so the layout covers the screen.
        rateDialogWindow.setLayout(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
        rateDialogWindow.setWindowAnimations(R.style.dialog_in_out);
        rateDialog.show();
        // Storing 2 moves later launches past the rate prompt in onCreate's rota_te check.
        SettingStore.putSetting(this, "rota_te", 2);
    }

    /**
     * 设置返回键的事件，返回键就点退出
     */
    @Override
    public void onBackPressed() {
        // Back never closes the activity by itself; only the exit dialog's left button calls
        // finish.
        showExitDialog();
    }

    /**
     * 退出app 弹框
     */
    public void showExitDialog() {
        Log.e("chfq", "==onBackPressed==");
        // Built on first use and reused; the shared dialog layout has its rotate_xing view hidden
        // and both bottom images replaced.
        if (exitDialog == null) {
            View quitDialogView = getLayoutInflater().inflate(R.layout.dialog_layout, null);
            quitDialogView.findViewById(R.id.dialog_delete).setOnClickListener(exitDialogListener);
            quitDialogView.findViewById(R.id.rotate_xing).setVisibility(View.GONE);
            ImageView bottomLeft = (ImageView) quitDialogView.findViewById(R.id.dialog_left);
            bottomLeft.setImageResource(R.drawable.dialog_quit);
            bottomLeft.setOnClickListener(exitDialogListener);
            ImageView bottomRight = (ImageView) quitDialogView.findViewById(R.id.dialog_right);
            bottomRight.setOnClickListener(exitDialogListener);
            bottomRight.setImageResource(R.drawable.dialog_cancle);

            exitDialog = new Dialog(this, R.style.add_dialog);
            exitDialog.setContentView(quitDialogView);
            Window exitDialogWindow = exitDialog.getWindow();
            exitDialogWindow.setLayout(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
            exitDialogWindow.setWindowAnimations(R.style.dialog_in_out);
        }
        exitDialog.show();
        // The preloaded exit full ad is requested every time the dialog is shown.
        AndroidSdk.showFullAd("exit_full");
    }

    /**
     * Runs for the launching intent and for each new intent. With a theme_package_name extra it
     * applies that theme, then compares the resulting theme context's package with this app's:
     * equal means the default look, so the skin views are hidden and skinActive cleared; different
     * means an external theme, whose skin drawables are loaded by name and which sets skinActive,
     * themeOn and themeApplied. Without the extra only the plain shop icon is set.
     */
    private void handleThemeIntent(Intent intent) {
        if (intent != null) {
            Context context = SdkEnv.context();
            if (intent.hasExtra("theme_package_name")) {
                ThemeShop.applyTheme(context, intent.getStringExtra("theme_package_name"), false);
                ThemeShop themeShop = ThemeShop.getInstance();
                Context themeContext = themeShop.getThemeContext();
                if (themeContext.getPackageName().equals(appContext.getPackageName())) {
                    skinView.setVisibility(View.GONE);
                    skinSosButton.setVisibility(View.GONE);
                    shopButton.setImageResource(R.drawable.skinshop);
                    skinActive = false;
                } else {
                    skinView.setVisibility(View.VISIBLE);
                    skinSosButton.setVisibility(View.VISIBLE);
                    // getIdentifier returns 0 when the theme package has no drawable of that name,
                    // so the id > 0 checks keep the current image for any missing piece.
                    int id = themeContext.getResources().getIdentifier("skinon", "drawable", themeContext.getPackageName());
                    if (id > 0) {
                        skinView.setBackground(themeContext.getResources().getDrawable(id));
                    }
                    id = themeContext.getResources().getIdentifier("skinshopon", "drawable", themeContext.getPackageName());
                    if (id > 0) {
                        shopButton.setImageDrawable(themeContext.getResources().getDrawable(id));
                    }
                    id = themeContext.getResources().getIdentifier("skinsoson", "drawable", themeContext.getPackageName());
                    if (id > 0) {
                        skinSosButton.setImageDrawable(themeContext.getResources().getDrawable(id));
                    }
                    skinActive = true;
                    themeOn = true;
                    themeApplied = true;
                }
                Log.e("new theme", themeContext.getPackageName());
            } else {
                shopButton.setImageResource(R.drawable.skinshop);
            }
        }
    }

    /**
     * Shows the skin view and skin SOS button in every case, then loads the theme's on set
     * (skinon, skinshopon, skinsoson) or off set (skinoff, skinshopoff, skinsosoff) by name;
     * missing names keep the current image and theme shop errors are only logged. It sets no
     * flags, so callers update skinActive themselves.
     */
    private void setSkinImages(boolean on) {
        skinView.setVisibility(View.VISIBLE);
        skinSosButton.setVisibility(View.VISIBLE);
        if (on) {
            try {
                ThemeShop themeShop = ThemeShop.getInstance();
                Context themeContext = themeShop.getThemeContext();
                int id = themeContext.getResources().getIdentifier("skinon", "drawable", themeContext.getPackageName());
                if (id > 0) {
                    skinView.setBackground(themeContext.getResources().getDrawable(id));
                }
                id = themeContext.getResources().getIdentifier("skinshopon", "drawable", themeContext.getPackageName());
                if (id > 0) {
                    shopButton.setImageDrawable(themeContext.getResources().getDrawable(id));
                }
                id = themeContext.getResources().getIdentifier("skinsoson", "drawable", themeContext.getPackageName());
                if (id > 0) {
                    skinSosButton.setImageDrawable(themeContext.getResources().getDrawable(id));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ThemeShop themeShop = ThemeShop.getInstance();
                Context themeContext = themeShop.getThemeContext();
                int id = themeContext.getResources().getIdentifier("skinoff", "drawable", themeContext.getPackageName());
                if (id > 0) {
                    skinView.setBackground(themeContext.getResources().getDrawable(id));
                }
                id = themeContext.getResources().getIdentifier("skinshopoff", "drawable", themeContext.getPackageName());
                if (id > 0) {
                    shopButton.setImageDrawable(themeContext.getResources().getDrawable(id));
                }
                id = themeContext.getResources().getIdentifier("skinsosoff", "drawable", themeContext.getPackageName());
                if (id > 0) {
                    skinSosButton.setImageDrawable(themeContext.getResources().getDrawable(id));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swipe check at activity level for touches no child view consumed: a leftward move longer
     * than 20% of screenWidth opens the theme shop, shorter moves do nothing. E.g. on a 1080 px
     * screen, down at 900 and up at 600 gives 300 > 216.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                // 手指抬起时 判断当前滑动距离 触发动作
                if (downX - upX > screenWidth * 0.2) {
                    AndroidSdk.track("滑动进入主题商店", "", "", 1);
                    Context context = SdkEnv.context();
                    ThemeShop.open(context, new Theme(R.raw.theme_preview, context.getPackageName()));
                    overridePendingTransition(R.anim.right_in, 0);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent before its theme is applied.
        setIntent(intent);
        handleThemeIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every pending callback is removed first: the SOS loop, so it cannot drive the camera
        // after the camera is released, and the delayed rate dialog and banner.
        handler.removeCallbacksAndMessages(null);
        // Only the legacy path holds a camera object to release.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Adds a 65 dp draggable floating promotion at the right edge of group, centred vertically, in
     * one of three modes chosen by adMode: 1 and 2 play a looping animation promoting another
     * package and show the "AD" label only while that package is not installed; 0 plays the
     * package animation and asks CrossBanner for a banner view. A click switches the animation or
     * opens the promoted target, and the touch listener lets the user drag the frame within the
     * display.
     */
    public void showFloatingAd(final ViewGroup group) {
        if (adMode == 3) {//0=包,1=clean,2=flash
            adMode = 0;
        }
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The same 65 dp square layout is used for the animation inside the frame and for whatever
        // is added to group.
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(IntentUtils.dpToPx(MainActivity.this, 65),
                IntentUtils.dpToPx(MainActivity.this, 65), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        final LottieAnimationView animView = new LottieAnimationView(this);
        final FrameLayout frame = new FrameLayout(this);
        final TextView adIcon = new TextView(this);
        adIcon.setText("AD");
        adIcon.setTextSize(10);
        adIcon.setTextColor(Color.parseColor("#ffffff"));
        final FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // Places the label at the frame's top right, above the animation.
        adLp.bottomMargin = IntentUtils.dpToPx(MainActivity.this, 40);
        adLp.leftMargin = IntentUtils.dpToPx(MainActivity.this, 40);

        Log.e("value", adMode + "go-------");

        if (adMode == 1) {
            animView.setImageAssetsFolder("clean");
            animView.setAnimation("clean.json");
            animView.loop(true);
            animView.playAnimation();
            if (!IntentUtils.isAppInstalled(MainActivity.this, "com.fentatro.cleaner")) {
                frame.addView(animView, frameLp);
                frame.addView(adIcon, adLp);
                group.addView(frame, frameLp);
                adIcon.setVisibility(View.VISIBLE);
            } else {
                frame.addView(animView, frameLp);
                group.addView(frame, frameLp);
                adIcon.setVisibility(View.GONE);
            }
        } else if (adMode == 2) {
            animView.setImageAssetsFolder("images");
            animView.setAnimation("flash.json");
            animView.loop(true);
            animView.playAnimation();
            if (!IntentUtils.isAppInstalled(MainActivity.this, "com.fentatro.flashlight.free")) {
                frame.addView(animView, frameLp);
                frame.addView(adIcon, adLp);
                group.addView(frame, frameLp);
                adIcon.setVisibility(View.VISIBLE);
            } else {
                frame.addView(animView, frameLp);
                group.addView(frame, frameLp);
                adIcon.setVisibility(View.GONE);
            }
        } else if (adMode == 0) {//0=包,1=clean,2=flash
            adIcon.setVisibility(View.VISIBLE);
            animView.setImageAssetsFolder("package");
            animView.setAnimation("package.json");
            animView.loop(true);
            animView.playAnimation();
            frame.addView(animView, frameLp);
            // show may return null. In that case the animated frame is added instead.
            View adView = CrossBanner.getInstance().show(MainActivity.this, AndroidSdk.getExtraData(), "list1", null, false, new CrossBanner.OnCrossClickListener() {

                // After a successful cross-promotion click the gift full ad is shown and the
                // animation switches to the clean set, with the label shown only if the promoted
                // package is missing.
                @Override
                public void onCrossClick(View v) {
                    //点击跨推成功后触发此方法
                    AndroidSdk.showFullAd("gift_full");
                    animView.setImageAssetsFolder("clean");
                    animView.setAnimation("clean.json");
                    animView.loop(true);
                    animView.playAnimation();
                    if (!IntentUtils.isAppInstalled(MainActivity.this, "com.fentatro.cleaner")) {
                        adIcon.setVisibility(View.VISIBLE);
                    } else {
                        adIcon.setVisibility(View.GONE);
                    }
                }
            });

            // When a banner view comes back it is added to group instead of the frame, so the
            // animation and label stay in the unattached frame; otherwise the frame itself is
            // added.
            if (adView != null) {
                frame.addView(adIcon, adLp);
                group.addView(adView, frameLp);
            } else {
                frame.addView(adIcon, adLp);
                group.addView(frame, frameLp);
            }
        }

        // Clicks change the animation but leave adMode as it is, so the same branch runs on every
        // click. Mode 1 opens the store page for the promoted package when it is missing or starts
        // its activity directly; mode 2 opens the store or launches the app; mode 0 hides the
        // animation and label and shows the gift ad.
        animView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("value", adMode + "click------");
                if (adMode == 1) {//0=包,1=clean,2=flash
                    if (!IntentUtils.isAppInstalled(MainActivity.this, "com.fentatro.flashlight.free")) {
                        adIcon.setVisibility(View.VISIBLE);
                    } else {
                        adIcon.setVisibility(View.GONE);
                    }
                    animView.setImageAssetsFolder("images");
                    animView.setAnimation("flash.json");
                    animView.loop(true);
                    animView.playAnimation();
                    if (!IntentUtils.isAppInstalled(MainActivity.this, "com.fentatro.cleaner")) {
                        IntentUtils.openStorePage(MainActivity.this, "com.fentatro.cleaner&referrer=utm_source%3Dwidget_eosapplock");
                    } else {
                        //launch appCleaner
                        ComponentName cn = new ComponentName("com.fentatro.cleaner", "com.supers.clean.junk.activity.JunkAndRamActivity");
                        Intent intent = new Intent();
                        // NEW_TASK starts the other package's activity in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(cn);
                        startActivity(intent);
                    }
                } else if (adMode == 2) {
                    if (!IntentUtils.isAppInstalled(MainActivity.this, "com.fentatro.flashlight.free")) {
                        IntentUtils.openStorePage(MainActivity.this, "com.fentatro.flashlight.free&referrer=utm_source%3Dwidget_eosapplock");
                        Toast.makeText(MainActivity.this, "打开", Toast.LENGTH_LONG).show();
                    } else {
                        IntentUtils.launchApp(MainActivity.this, "com.fentatro.flashlight.free");
                    }
                    animView.setImageAssetsFolder("package");
                    animView.setAnimation("package.json");
                    animView.loop(true);
                    animView.playAnimation();
                } else if (adMode == 0) {//0=包,1=clean,2=flash
                    animView.setVisibility(View.GONE);
                    adIcon.setVisibility(View.GONE);
                    AndroidSdk.showFullAd("gift_full");
                }
            }
        });

        // Returns whether the frame was dragged; once true it consumes the rest of the gesture,
        // the release included, so the click listener does not fire after a drag, while a still
        // tap returns false and clicks normally.
        animView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture flag, reset on each press.
            boolean dragged = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int displayHeight = windowManager.getDefaultDisplay().getHeight();
                int displayWidth = windowManager.getDefaultDisplay().getWidth();

                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offsets are relative to the view; the press falls through into the move
                        // case, which moves nothing yet because the offset from the press point is
                        // zero.
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        dragged = false;
                        // 按下后继续按移动处理
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        float y = event.getY();
                        /**
                         * 处理滑动事件
                         */
                        if (Math.abs(touchStartX - x) > 3f && Math.abs(touchStartY - y) > 3f) {
                            if (rawX < displayWidth) {
                                if (rawX - touchStartX > 0) {
                                    dragged = true;
                                    // The new position is the raw finger position minus the press
                                    // offset, limited so the 65 dp frame's far edge stays on
                                    // screen. Example: width 1080, dpToPx(65) giving 195, rawX
                                    // 1000 and offset 40 give 960; 960 + 195 > 1080, so x becomes
                                    // 885. Positions at or below 0 are skipped, not clamped.
                                    if ((int) (rawX - touchStartX) + IntentUtils.dpToPx(MainActivity.this, 65) > displayWidth) {
                                        frame.setX(displayWidth - IntentUtils.dpToPx(MainActivity.this, 65));
                                    } else {
                                        frame.setX(rawX - touchStartX);
                                    }
                                }
                            }
                            // Same rule vertically, against the display height.
                            if (rawY < displayHeight) {
                                if (rawY - touchStartY > 0) {
                                    dragged = true;
                                    if ((int) (rawY - touchStartY) + IntentUtils.dpToPx(MainActivity.this, 65) > displayHeight) {
                                        frame.setY(displayHeight - IntentUtils.dpToPx(MainActivity.this, 65));
                                    } else {
                                        frame.setY(rawY - touchStartY);
                                    }
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
                return dragged;
            }
        });
    }

}
