package com.android.theme.internal.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.common.SdkCache;

import java.io.File;

public class BitmapDecoder {
    /**
     * Decodes the SdkCache file of url, halving its size while it stays at least widthPx by
     * heightPx. Null when the file is missing or no image.
     */
    public static Bitmap decode(String url, int widthPx, int heightPx, boolean image) {
        File file = SdkCache.cache().file(url, image);
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= widthPx && options.outHeight / (sample * 2) >= heightPx) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
