/*
 * Holds the theme categories, either parsed from a JSON array or given prebuilt, plus a total
 * count that stays unknown until set.
 */
package com.android.theme.internal.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeList {
    public static final int loadCompleteEventId = "EVENT_LOAD_COMPLETE".hashCode();

    public ArrayList<ThemeCategory> items;
    public boolean prebuilt;

    /**
     * Integer.MAX_VALUE marks an unknown total, which isUnknownTotal checks.
     */
    public int total = Integer.MAX_VALUE;

    public ThemeList(String data) {
        items = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(data);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = array.getJSONObject(i);
                ThemeCategory category = new ThemeCategory(json);
                items.add(category);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ThemeList(ArrayList<ThemeCategory> items) {
        this.items = items;
        this.prebuilt = true;
    }

    public boolean isUnknownTotal() {
        return total == Integer.MAX_VALUE;
    }
}
