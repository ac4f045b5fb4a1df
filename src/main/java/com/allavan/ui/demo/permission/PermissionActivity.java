/*
 * Full-screen page that lists the requested permissions the helper recognises, shows each one's
 * grant state, and is left through the OK button, the skip view or back. onCreate builds the entry
 * list once, giving each entry a label and description. onResume rereads every grant flag, shows
 * OK only when all are granted, and attaches or refreshes the adapter over that same list. An
 * optional "aimAction" extra names an intent action that is launched on leaving; without it the
 * page simply finishes.
 */
package com.allavan.ui.demo.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.ui.demo.R;
import com.allavan.ui.demo.model.PermissionEntry;

import java.util.ArrayList;

/**
 * Permission Setting Page for the demo app.
 */
public class PermissionActivity extends Activity implements View.OnClickListener {

    private TextView skipView;
    private Button okButton;
    private ListView listView;
    /**
     * Intent action to launch on leaving, read from the "aimAction" extra; null or empty means the
     * page only finishes.
     */
    private String aimAction = null;
    /**
     * Handed to the adapter by reference, so the adapter reads these same entries; update them in
     * place rather than replacing the list, or the adapter keeps showing the old one.
     */
    private ArrayList<PermissionEntry> items = new ArrayList<>();
    /**
     * Created on the first resume, after onCreate has filled the items; later resumes only notify
     * it.
     */
    private PermissionAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_permission);
        // Views must be bound before the listeners are attached below; the footer is also added
        // here, before the adapter is set in onResume.
        initViews();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("aimAction")) {
            aimAction = intent.getStringExtra("aimAction");
        }
        skipView.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Only permissions the helper recognises get a row, in the order they are returned; a null
        // array leaves the list empty, which onResume treats as all granted.
        String[] requestedPermissions = PermissionHelper.getRequestedPermissions(this);
        if (requestedPermissions != null) {
            for (String requestedPermission : requestedPermissions) {
                if (PermissionHelper.isKnownPermission(requestedPermission)) {
                    items.add(createItem(requestedPermission));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Grant states are read again on every resume, because rows send the user to system
        // settings and back. With no items, allGranted stays true and OK is shown.
        boolean allGranted = true;
        for (PermissionEntry item : items) {
            item.granted = PermissionHelper.isGranted(PermissionActivity.this, item.permission);
            if (!item.granted) {
                allGranted = false;
            }
        }
        updateOkVisibility(allGranted);
        // The first resume attaches the adapter; later resumes redraw the rows from the grant
        // flags just updated.
        if (adapter == null) {
            adapter = new PermissionAdapter(this, items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        okButton = (Button) findViewById(R.id.permission_ok);
        skipView = (TextView) findViewById(R.id.permission_skip);
        listView = (ListView) findViewById(R.id.permission_list);
        // Inflated with a null parent, so layout params on the footer's XML root are not applied.
        View footView = LayoutInflater.from(this).inflate(R.layout.permission_footview, null);
        listView.addFooterView(footView);
    }

    /**
     * OK shows only when every listed permission is granted; GONE also frees its space in the
     * layout.
     */
    private void updateOkVisibility(boolean allGranted) {
        if (allGranted) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * Skip and OK behave the same way: launch the aim action if one is set, then close the page.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.permission_skip) {
            openAimOrFinish();
            finish();
        } else if (v.getId() == R.id.permission_ok) {
            openAimOrFinish();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the aim action is launched just as for skip or
        // OK.
        super.onBackPressed();
        openAimOrFinish();
        finish();
    }

    /**
     * Builds one row entry. The grant flag set here is overwritten on every resume, so the label
     * and description are what last.
     */
    private PermissionEntry createItem(String permission) {
        PermissionEntry item = new PermissionEntry();
        item.permission = permission;
        populateItem(item);
        return item;
    }

    /**
     * 根据permission设置label和description
     */
    private void populateItem(PermissionEntry item) {
        item.granted = PermissionHelper.isGranted(PermissionActivity.this, item.permission);
        // Loaded for each entry but used only by the two descriptions that contain "%s".
        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();

        if (TextUtils.equals(item.permission, "permission.USAGE_ACCESS_SETTINGS")) {
            item.label = getString(R.string.permission_usage_access_settings_title);
            item.description = getString(R.string.permission_usage_access_settings_des).replace("%s", appName);
        } else if (TextUtils.equals(item.permission, "android.permission.RECORD_AUDIO")) {
            item.label = getString(R.string.permission_record_audio_title);
            item.description = getString(R.string.permission_record_audio_des);
        } else if (TextUtils.equals(item.permission, "android.permission.READ_CONTACTS")) {
            item.label = getString(R.string.permission_read_contacts_title);
            item.description = getString(R.string.permission_read_contacts_des);
        } else if (TextUtils.equals(item.permission, "android.permission.ACCESS_FINE_LOCATION")) {
            item.label = getString(R.string.permission_access_fine_location_title);
            item.description = getString(R.string.permission_access_fine_location_des);
        } else if (TextUtils.equals(item.permission, "android.permission.BIND_DEVICE_ADMIN")) {
            item.label = getString(R.string.permission_bind_device_admin_title);
            item.description = getString(R.string.permission_bind_device_admin_des).replace("%s", appName);
        } else if (TextUtils.equals(item.permission, "android.permission.CAMERA")) {
            item.label = getString(R.string.permission_camera_title);
            item.description = getString(R.string.permission_camera_des);
        } else if (TextUtils.equals(item.permission, "android.permission.SYSTEM_ALERT_WINDOW")) {
            item.label = getString(R.string.permission_system_alert_window_title);
            item.description = getString(R.string.permission_system_alert_window_des);
        } else if (TextUtils.equals(item.permission, "permission.access_service")) {
            item.label = getString(R.string.permission_access_service_title);
            item.description = getString(R.string.permission_access_service_des);
        } else if (TextUtils.equals(item.permission, "android.permission.CALL_PHONE")) {
            item.label = getString(R.string.permission_call_phone_title);
            item.description = getString(R.string.permission_call_phone);
        } else if (TextUtils.equals(item.permission, "android.permission.READ_CALL_LOG")) {
            item.label = getString(R.string.permission_read_call_log_title);
            item.description = getString(R.string.permission_read_call_log);
        } else if (TextUtils.equals(item.permission, "android.permission.WRITE_CALL_LOG")) {
            item.label = getString(R.string.permission_write_call_log_title);
            item.description = getString(R.string.permission_write_call_log);
        } else if (TextUtils.equals(item.permission, "android.permission.READ_SMS")) {
            item.label = getString(R.string.permission_read_sms_title);
            item.description = getString(R.string.permission_read_sms);
        } else if (TextUtils.equals(item.permission, "android.permission.WRITE_SMS")) {
            item.label = getString(R.string.permission_write_sms_title);
            item.description = getString(R.string.permission_write_sms);
        } else if (TextUtils.equals(item.permission, "android.permission.SEND_SMS")) {
            item.label = getString(R.string.permission_send_sms_title);
            item.description = getString(R.string.permission_send_sms);
        } else if (TextUtils.equals(item.permission, "android.permission.WRITE_CONTACTS")) {
            item.label = getString(R.string.permission_write_contact_title);
            item.description = getString(R.string.permission_write_contact);
        }
    }

    /**
     * With no action set the activity finishes. Otherwise the action is started in a new task, and
     * any exception from starting it, for example when no activity handles the action, is ignored,
     * so the caller's finish still closes the page.
     */
    private void openAimOrFinish() {
        if (TextUtils.isEmpty(aimAction)) {
            finish();
        } else {
            try {
                Intent i = new Intent(aimAction);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
            }
        }
    }
}
