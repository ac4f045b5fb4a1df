// Stand-in for the ad SDK's file cache: one file per url under the app's cache dir, images in their own folder.
package com.android.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SdkCache {
    private static final SdkCache instance = new SdkCache();

    public static SdkCache cache() {
        return instance;
    }

    public File file(String url, boolean image) {
        File dir = new File(SdkEnv.context().getCacheDir(), image ? "images" : "data");
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    /**
     * True only for a cached file that holds something: an image with bytes, a text that readText
     * gives back, so an empty page is asked for again.
     */
    public boolean has(String url, boolean image) {
        return image ? file(url, true).length() > 0 : readText(url, false, false) != null;
    }

    public String readText(String url, boolean image, boolean remove) {
        File f = file(url, image);
        if (!f.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            String text = out.toString("UTF-8").trim();
            return text.isEmpty() ? null : text;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (remove) {
                f.delete();
            }
        }
    }

    public boolean cacheInputStream(String url, InputStream in, boolean image) {
        File f = file(url, image);
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try (InputStream input = in; OutputStream out = new FileOutputStream(tmp)) {
            copy(input, out);
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
        return tmp.renameTo(f);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }
}
