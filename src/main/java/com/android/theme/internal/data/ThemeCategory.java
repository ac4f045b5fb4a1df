package com.android.theme.internal.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shop tab: its type ("widget", "wallpaper" or another), its title and its sections.
 */
public class ThemeCategory {
    public String type;
    public String title;
    public ArrayList<ThemeSection> sections = new ArrayList<>();

    /**
     * A missing type or sections array throws, so ThemeList stops at that entry.
     */
    public ThemeCategory(JSONObject object) throws JSONException {
        type = object.getString("type");
        title = object.optString("title", type);
        JSONArray array = object.getJSONArray("sections");
        for (int i = 0, len = array.length(); i < len; i++) {
            sections.add(new ThemeSection(type, array.getJSONObject(i)));
        }
    }

    /**
     * A built-in category: one "local" section whose single page holds the given themes and never
     * loads more.
     */
    public ThemeCategory(String type, String title, List<Theme> themes) {
        this.type = type;
        this.title = title;
        ThemeSection section = new ThemeSection("local");
        ThemeContainer container = new ThemeContainer(type, new JSONObject());
        container.page.themes.addAll(themes);
        section.containers.add(container);
        sections.add(section);
    }
}
