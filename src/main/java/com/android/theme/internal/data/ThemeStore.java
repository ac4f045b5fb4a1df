/*
 * Keeps two theme lists as JSON strings in the "theme_store" preferences, one per key. list parses
 * a key's string into themes. save and delete read the whole list, change it and call write, which
 * rebuilds the JSON from each theme's icon and download url. Each change is therefore a
 * read-modify-write of the whole list.
 */
package com.android.theme.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.common.SdkEnv;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theme packages applied and the wallpapers set, each kept as a JSON list of
 * {"icon", "download"} that the built-in pages show.
 */
public class ThemeStore {
    public static final String THEMES = "themes";
    public static final String WALLPAPERS = "wallpapers";

    public static ArrayList<Theme> list(String key) {
        ArrayList<Theme> themes = new ArrayList<>();
        try {
            // A missing key reads as "[]". A malformed string or entry ends parsing, and the
            // themes read before it are kept.
            JSONArray array = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                themes.add(new Theme(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return themes;
    }

    /**
     * Adds theme to the list under key, unless it is there already.
     */
    public static void save(String key, Theme theme) {
        ArrayList<Theme> themes = list(key);
        if (!themes.contains(theme)) {
            themes.add(theme);
            write(key, themes);
        }
    }

    public static void delete(Theme theme) {
        // delete tries both lists, so callers need not know which one holds the theme. Only a list
        // that actually lost an entry is rewritten.
        for (String key : new String[]{THEMES, WALLPAPERS}) {
            ArrayList<Theme> themes = list(key);
            if (themes.remove(theme)) {
                write(key, themes);
            }
        }
    }

    private static void write(String key, ArrayList<Theme> themes) {
        JSONArray array = new JSONArray();
        try {
            for (Theme theme : themes) {
                array.put(new JSONObject().put("icon", theme.iconUrl).put("download", theme.downloadUrl));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a list call
        // right after sees the change.
        prefs().edit().putString(key, array.toString()).apply();
    }

    private static SharedPreferences prefs() {
        return SdkEnv.context().getSharedPreferences("theme_store", Context.MODE_PRIVATE);
    }
}
