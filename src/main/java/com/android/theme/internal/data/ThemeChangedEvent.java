/*
 * Carries the newly chosen theme under an event id built from a fixed string's hash.
 */
package com.android.theme.internal.data;

public class ThemeChangedEvent {
    public static final int themeChangedEventId = "theme_changed_event".hashCode();
    public Theme theme;

    public ThemeChangedEvent(Theme theme) {
        this.theme = theme;
    }
}
