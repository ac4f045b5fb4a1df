/*
 * Carries one page load's result between PageThemes instances. It is tagged with a combined hash
 * of category and source so that receivers can tell whether it concerns them.
 */
package com.android.theme.internal.data;

import java.util.ArrayList;

public class PageLoadEvent {
    public static final int loadMoreEventId = "LOAD_MORE".hashCode();
    public boolean exhausted;
    public ArrayList<Theme> themes;
    public int version;
    public PageThemes owner;
    private int hash;

    public PageLoadEvent(int hash, boolean exhausted, int version, ArrayList<Theme> themes, PageThemes owner) {
        this.hash = hash;
        this.exhausted = exhausted;
        this.themes = themes;
        this.version = version;
        this.owner = owner;
    }

    public boolean matches(String category, String source) {
        // Same OR of the two hashes that the sender built.
        return hash == (category.hashCode() | source.hashCode());
    }
}
