/*
 * ListView adapter that draws one card per permission entry from the list it is given, with a
 * title, a description and a selected or unselected icon taken from the entry's granted flag.
 * Tapping a row opens the matching system settings screen and, 1000 ms later through the card's
 * postDelayed, PermissionTipActivity on top of it. For the four special-settings permissions the
 * tip gets state true and the description; for all others PermissionHelper.showGuide runs first
 * and the tip gets state false. The list is held by reference, so the activity's in-place updates
 * appear after notifyDataSetChanged.
 */
package com.allavan.ui.demo.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.ui.demo.R;
import com.allavan.ui.demo.model.PermissionEntry;

import java.util.ArrayList;

public class PermissionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PermissionEntry> items;

    public PermissionAdapter(Context context, ArrayList<PermissionEntry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView assume it is non-null.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // a new row view is always inflated; convertView is not reused
        if (true) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.permission_item, null);
            holder.cardView = convertView.findViewById(R.id.permission_card);
            holder.titleView = (TextView) convertView.findViewById(R.id.permission_item_title);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.permission_item_description);
            holder.stateView = (ImageView) convertView.findViewById(R.id.permission_item_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener captures this entry object, so its granted flag is read when the row is
        // clicked, not when it was bound.
        final PermissionEntry item = items.get(position);
        holder.titleView.setText(item.label);
        holder.descriptionView.setText(item.description);
        if (item.granted) {
            holder.stateView.setImageResource(R.drawable.permission_select);
        } else {
            holder.stateView.setImageResource(R.drawable.permission_unselect);
        }

        final ViewHolder h = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.equals(item.permission, "permission.access_service")) {// 访问服务权限
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    context.startActivity(intent);
                    showTipDelayed(h.cardView, item.description);
                } else if (TextUtils.equals(item.permission, "permission.USAGE_ACCESS_SETTINGS")) {// 应用使用情况
                    // If the usage access screen cannot be opened the exception is swallowed, and
                    // no tip is scheduled because showTipDelayed sits inside the try.
                    try {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        context.startActivity(intent);
                        showTipDelayed(h.cardView, item.description);
                    } catch (Exception e) {
                    }
                } else if (TextUtils.equals(item.permission, "android.permission.SYSTEM_ALERT_WINDOW")) {// 在其他应用上层显示
                    // The package URI opens the overlay setting for this app directly instead of
                    // the list of all apps.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                    showTipDelayed(h.cardView, item.description);
                } else if (TextUtils.equals(item.permission, "android.permission.BIND_DEVICE_ADMIN")) {// 设备管理器
                    // The explicit device-admin settings component opens only while the permission
                    // is not granted; tapping a granted row does nothing.
                    if (!item.granted) {
                        Intent intent = new Intent();
                        ComponentName componentName = new ComponentName("com.android.settings",
                                "com.android.settings.DeviceAdminSettings");
                        intent.setComponent(componentName);
                        intent.setAction(Intent.ACTION_VIEW);
                        context.startActivity(intent);
                        showTipDelayed(h.cardView, item.description);
                    }
                } else {
                    // Every other permission: showGuide runs at once, then 1000 ms later a tip
                    // with state false and no description opens, which selects the plain tip
                    // layout.
                    PermissionHelper.showGuide(context);
                    h.cardView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, PermissionTipActivity.class);
                            intent.putExtra("state", false);
                            context.startActivity(intent);
                        }
                    }, 1000);
                }
            }
        });
        return convertView;
    }

    /**
     * The views of one row, stored as the row's tag; the card view also serves as the anchor for
     * the delayed tip posts.
     */
    class ViewHolder {
        View cardView;
        TextView titleView, descriptionView;
        ImageView stateView;
    }

    /**
     * Posts to the given view's queue, so the tip starts about 1000 ms later on the main thread,
     * after the settings screen has launched; state true makes PermissionTipActivity show its
     * switch layout with this description.
     */
    private void showTipDelayed(View v, final String description) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionTipActivity.class);
                intent.putExtra("state", true);
                intent.putExtra("description", description);
                context.startActivity(intent);
            }
        }, 1000);
    }
}
