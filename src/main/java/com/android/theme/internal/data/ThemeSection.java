/*
 * Describes one section of the theme page: a tag, an optional style and the containers it lists,
 * read from JSON or made empty for a given tag.
 */
package com.android.theme.internal.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeSection {
    public String tag;
    public CssStyle css;
    public ArrayList<ThemeContainer> containers;

    public ThemeSection(String tag) {
        containers = new ArrayList<>();
        this.tag = tag;
        css = new CssStyle();
    }

    public boolean matchesTag(String otherTag) {
        return tag.equals(otherTag);
    }

    public ThemeSection(String category, JSONObject object) {
        containers = new ArrayList<>();

        tag = object.optString("tag");
        JSONObject cssObject = object.optJSONObject("css");
        // Without a css object, css stays null here, unlike in the tag constructor, which sets a
        // default style.
        if (cssObject != null) {
            css = new CssStyle(cssObject);
        }
        JSONArray array = object.optJSONArray("containers");
        // A missing containers array means zero iterations; entries that are not objects are
        // skipped.
        for (int i = 0, len = array == null ? 0 : array.length(); i < len; i++) {
            JSONObject containerObject = array.optJSONObject(i);
            if (containerObject != null) {
                containers.add(new ThemeContainer(category, containerObject));
            }
        }
    }
}
