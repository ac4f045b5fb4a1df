package com.android.theme.internal.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeContainer {
    public PageThemes page;

    /**
     * The inline "themes" are the first page; a container with no "source" is "local" and pages no
     * further.
     */
    public ThemeContainer(String category, JSONObject object) {
        page = new PageThemes(category, object.optString("source", "local"));
        JSONArray array = object.optJSONArray("themes");
        for (int i = 0, len = array == null ? 0 : array.length(); i < len; i++) {
            JSONObject themeObject = array.optJSONObject(i);
            if (themeObject != null) {
                page.themes.add(new Theme(themeObject));
            }
        }
    }
}
