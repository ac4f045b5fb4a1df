/*
 * Drives CrossView inside a real Dialog on the shared activity and content server that Support
 * provides. showDialog inflates the view, wires a listener that records cancel, confirm and
 * dismiss into calls, shows the dialog, and only then hands the view an item parsed by Gson. The
 * tests check which texts the view picks for the default locale, the picture and animation
 * backgrounds, and the confirm and cancel paths with their side effects. A last test checks how
 * CustomTextView takes its typeface. Each test may change the default locale, and tearDown
 * restores the one captured at construction.
 */
package com.allavan.ui.demo.view;

import android.app.Dialog;
import android.view.*;
import android.widget.*;

import com.airbnb.lottie.LottieAnimationView;
import com.allavan.ui.demo.R;
import com.allavan.ui.demo.Support;
import com.allavan.ui.demo.model.PermissionConfig.PermissionItem;
import com.allavan.ui.demo.util.AppUtils;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossViewTest extends Support {
    /**
     * Item fields shared by the tests, with each link and group tagged by language, so the shown
     * text reveals which entry the view picked. It is written with single quotes, which showDialog
     * turns into double quotes before parsing.
     */
    private static final String TEXTS = "'itemLinks':[{'url':'fr','text':'Lampe'},{'url':'en','text':'Torch'}],"
            + "'groups':[{'title':'en','entries':['a','b']},{'title':'fr','entries':['x','y','z']}]";
    /**
     * Captured when JUnit builds the instance for each test, so tearDown undoes whatever
     * Locale.setDefault that test called.
     */
    private final Locale locale = Locale.getDefault();
    private final List<String> calls = new ArrayList<>();
    private Dialog dialog;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private CrossView showDialog(String json) {
        // Inflated with no parent and then set as the dialog's content. Handing the view its own
        // dialog is what lets the click tests expect the dialog to be closed afterwards.
        CrossView view = (CrossView) LayoutInflater.from(activity).inflate(R.layout.cross_dialog, null);
        dialog = new Dialog(activity);
        dialog.setContentView(view);
        view.setDialog(dialog);
        view.setPosition("pos1");
        view.setCrossDialogClickListener(new CrossView.CrossDialogClickListener() {
            public void onCancel() { calls.add("cancel"); }
            public void onConfirm() { calls.add("confirm"); }
            public void onDismiss() { calls.add("dismiss"); }
        });
        // The dialog is shown before setData, so the item arrives in a view that is already
        // attached to a window.
        dialog.show();
        // Swapping quote characters lets the tests write JSON literals without escaping any double
        // quotes.
        view.setData(new Gson().fromJson(json.replace('\'', '"'), PermissionItem.class));
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pictureItemShowsImagesTextsAndConfirmOpensStore() {
        // Under the French locale the view should take the "fr" link text and the three "fr"
        // entries.
        Locale.setDefault(Locale.FRENCH);
        String png = server.url() + "/cross/banner.png";
        CrossView view = showDialog("{'label':'picture','note':'" + png + "','hint':'" + png + "','link':'com.example.app'," + TEXTS + "}");
        ImageView bg = view.findViewById(R.id.cross_bg);
        // Until the download completes, the background holds the bundled cross_img drawable.
        assertEquals(R.drawable.cross_img, shadowOf(bg.getDrawable()).getCreatedFromResId());
        until(() -> bg.getDrawable().getIntrinsicWidth() == 40); // banner.png, not the placeholder
        // The group entries are joined with newlines, so "x", "y" and "z" become "x\ny\nz".
        assertEquals("Lampe", text(view, R.id.cross_app_name));
        assertEquals("x\ny\nz", text(view, R.id.cross_app_content));

        view.findViewById(R.id.cross_app_install).performClick();
        // Runs whatever the click posted to the main looper before the recorded calls and the
        // dialog state are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("[confirm, dismiss]", calls.toString());
        assertFalse(dialog.isShowing());
        // A confirm counts one click in the clickTimes preference; the cancel test checks that it
        // stays at its default of 0.
        assertEquals(1, AppUtils.getPreference(activity, "clickTimes", 0));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=com.example.app"));
        // The click is also reported as a log line under the AndroidSdk tag, starting with the
        // position "pos1" set in showDialog.
        assertTrue(ShadowLog.getLogsForTag("AndroidSdk").stream().anyMatch(l -> l.msg.contains("pos1|交叉推广弹窗点击")));
    }

    @Test
    public void cancelAreaCancelsWithoutOpeningAnything() {
        // German has no entry of its own, so the view falls back to the "en" texts.
        Locale.setDefault(Locale.GERMAN);
        CrossView view = showDialog("{'label':'picture','link':'com.example.app'," + TEXTS + "}");
        assertEquals("Torch", text(view, R.id.cross_app_name));
        assertEquals("a\nb", text(view, R.id.cross_app_content));

        view.findViewById(R.id.cross_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[cancel, dismiss]", calls.toString());
        // Cancel starts no activity and leaves the clickTimes preference unset.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, AppUtils.getPreference(activity, "clickTimes", 0));
    }

    @Test
    public void jsonItemShowsCachedAnimationAfterDownload() {
        // A json item names an animation file on the server. The first dialog still shows the
        // picture background while that file downloads.
        String json = "{'label':'json','note':'" + server.url() + "/cross/data.json','link':'com.example.view'}";
        assertEquals(View.VISIBLE, showDialog(json).findViewById(R.id.cross_bg).getVisibility());
        // Waits for the background download; after it, data.json exists in the cross folder for
        // the item's link.
        downloadsDone();
        assertTrue(new File(cross("com.example.view"), "data.json").isFile());

        // A second dialog for the same item finds the cached file, so it hides the picture
        // background and plays the animation, which shows as progress rising above 0.
        CrossView second = showDialog(json);
        assertEquals(View.GONE, second.findViewById(R.id.cross_bg).getVisibility());
        LottieAnimationView lottie = second.findViewById(R.id.cross_lottie);
        until(() -> lottie.getProgress() > 0);
        downloadsDone();
    }

    @Test
    public void customTextViewTakesTypefaceFromAttributeAndSetter() {
        // Assets stand in for font files: legacy graphics keep only the path.
        CustomTextView view = new CustomTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, "flash.json").build());
        assertEquals("flash.json", font(view));
        // An empty name leaves the current typeface in place, while a non-empty name replaces it.
        view.setTypeface("");
        assertEquals("flash.json", font(view));
        view.setTypeface("clean.json");
        assertEquals("clean.json", font(view));
    }

    private static String font(TextView view) {
        // Reads the family name that the legacy typeface shadow recorded, which here is the asset
        // path handed to the view.
        return ((ShadowLegacyTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }
}
