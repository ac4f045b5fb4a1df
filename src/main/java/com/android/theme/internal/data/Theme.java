/*
 * Describes one downloadable theme, either by icon URL or by a bundled raw resource, and can be
 * passed in a Parcel. Two themes are equal when both URLs match.
 */
package com.android.theme.internal.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RawRes;

import org.json.JSONObject;

public class Theme implements Parcelable {
    public static final Creator<Theme> CREATOR = new Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            return new Theme(source);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };
    public String iconUrl;
    public String downloadUrl;
    public int resId;
    public boolean raw;

    public Theme(JSONObject object) {
        // optString gives an empty string for a missing key, so both URLs are non-null and
        // hashCode and equals can use them directly.
        iconUrl = object.optString("icon");
        downloadUrl = object.optString("download");
    }

    /**
     * Field order matches writeToParcel; raw is stored as 1 or 0.
     */
    protected Theme(Parcel in) {
        iconUrl = in.readString();
        downloadUrl = in.readString();
        resId = in.readInt();
        raw = in.readInt() == 1;
    }

    public Theme(String icon, String download) {
        iconUrl = icon;
        downloadUrl = download;
    }

    public Theme(@RawRes int resId, String downloadUrl) {
        this.resId = resId;
        this.raw = true;
        this.downloadUrl = downloadUrl;
        // Raw themes have no icon URL; the empty string keeps hashCode and equals working.
        iconUrl = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iconUrl);
        dest.writeString(downloadUrl);
        dest.writeInt(resId);
        dest.writeInt(raw ? 1 : 0);
    }

    @Override
    public int hashCode() {
        // Equal themes have equal URLs and so equal hash values, as the equals contract needs.
        return iconUrl.hashCode() | downloadUrl.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Theme && iconUrl.equals(((Theme) o).iconUrl) && downloadUrl.equals(((Theme) o).downloadUrl);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
