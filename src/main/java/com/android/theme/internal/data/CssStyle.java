/*
 * Holds one layout flag, large, read from a JSON style object or false by default.
 */
package com.android.theme.internal.data;

import org.json.JSONObject;

public class CssStyle {
    public boolean large;

    public CssStyle(JSONObject object) {
        large = object.optString("height", "small").equals("large");
    }

    public CssStyle() {

    }
}
