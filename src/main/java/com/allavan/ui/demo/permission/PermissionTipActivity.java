/*
 * Dialog-style tip screen chosen by the boolean "state" extra. True shows the switch layout, with
 * the passed description and a title built from the app's label; false or a missing extra shows
 * the plain tip layout. Each layout closes the activity when its root view is tapped, and the
 * switch layout also closes on its OK button.
 */
package com.allavan.ui.demo.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.ui.demo.R;

public class PermissionTipActivity extends Activity {
    private Button okButton;
    private TextView titleView, descriptionView, appNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, which each of the show methods
        // calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("state")) {
            boolean grantSuccess = intent.getBooleanExtra("state", false);
            if (grantSuccess) {
                showSwitchLayout();
            } else {
                showTipLayout();
            }
        } else {
            showTipLayout();
        }
    }

    /**
     * Centres the window at full width and content height with the decor padding removed, so the
     * tip sits as a band across the screen.
     */
    private void showTipLayout() {
        setContentView(R.layout.activity_permission_tip);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showSwitchLayout() {
        setContentView(R.layout.activity_switch);
        // Null when the extra is absent, in which case setText shows empty text.
        String description = getIntent().getStringExtra("description");
        okButton = (Button) findViewById(R.id.permission_ok);
        titleView = (TextView) findViewById(R.id.permission_title);
        descriptionView = (TextView) findViewById(R.id.permission_des);
        appNameView = (TextView) findViewById(R.id.permission_app_name);
        descriptionView.setText(description);

        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        // Every "%s" in the title string becomes the app's label.
        titleView.setText(getString(R.string.permission_switch_dialog_title).replace("%s", appName));
        appNameView.setText(appName);
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
