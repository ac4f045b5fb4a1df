/*
 * Downloads promotion resources into folders under /.cross/<name> on external storage: either a
 * single data.json file or a zip archive unpacked into a zip subfolder. Both methods use a lazily
 * built singleton, check that storage is mounted, and use one static flag per kind so that
 * requests do not overlap. Each reports through Callback with the path it wrote. Responses come
 * through AsyncHttpClient handlers, which write the bytes and then clear the flag.
 */
package com.allavan.ui.demo.cross;

import android.content.Context;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CrossManager {
    public static CrossManager instance = null;

    /**
     * While a download of one kind runs, further calls of that kind return at once for any name,
     * and their callbacks never run. The flag is cleared again on each response path, success or
     * failure.
     */
    private static boolean downloadingJson = false;
    private static boolean downloadingZip = false;

    public static CrossManager getInstance() {
        if (instance == null) {
            synchronized (CrossManager.class) {
                if (instance == null) {
                    instance = new CrossManager();
                }
            }
        }
        return instance;
    }

    public boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void downloadJson(final Context context, String url, final String name, final Callback callback) {
        if (downloadingJson) {
            return;
        }
        // With no storage mounted, onError runs synchronously and no request is made.
        if (!isSdCardMounted()) {
            if (callback != null) callback.onError();
            return;
        }
        downloadingJson = true;
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The timeout is 2000 ms, so a slow server ends in onFailure.
        httpClient.setTimeout(2000);

        httpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                InputStream is = null;
                // Only status 200 is written to disk; any other status reaching onSuccess is
                // reported as an error.
                if (statusCode == 200) {
                    try {
                        is = new ByteArrayInputStream(responseBody);

                        if (is == null) {
                            callback.onError();
                        }
                        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cross/" + name);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        // On this path, readJsonFromNet clears the flag and calls the callback
                        // itself.
                        readJsonFromNet(is, name, callback);

                    } catch (Exception e) {
                        downloadingJson = false;
                        e.printStackTrace();
                        if (callback != null) callback.onError();
                    }
                } else {
                    downloadingJson = false;
                    if (callback != null) callback.onError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) callback.onError();
                downloadingJson = false;
            }
        });
    }

    public void downloadZip(final Context context, String url, final String name, final Callback callback) {
        if (downloadingZip) {
            return;
        }
        if (!isSdCardMounted()) {
            if (callback != null) callback.onError();
            return;
        }
        downloadingZip = true;
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(2000);

        httpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ZipInputStream is = null;
                try {

                    if (statusCode == 200) {
                        is = new ZipInputStream(new ByteArrayInputStream(responseBody));
                        if (is != null) {
                            // Extracts into /.cross/<name>/zip/, the folder CrossBanner reads
                            // from.
                            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cross/" + name + "/zip/");
                            // File.delete removes only an empty directory. Files from an earlier
                            // archive therefore stay, and entries with the same name are
                            // overwritten one by one.
                            if (folder.exists()) {
                                folder.delete();
                            }
                            folder.mkdirs();

                            ZipEntry zipEntry = null;
                            while ((zipEntry = is.getNextEntry()) != null) {
                                String fileName = zipEntry.getName();

                                if (zipEntry.isDirectory()) {
                                    // strip the trailing separator
                                    fileName = fileName.substring(0, fileName.length() - 1);
                                    File subFolder = new File(folder.getPath() + File.separator + fileName);
                                    subFolder.mkdirs();
                                } else {
                                    String filePath = folder.getPath() + File.separator + fileName;
                                    // A file entry needs its parent folder, which exists only if a
                                    // directory entry for it came first. Otherwise createNewFile
                                    // throws and the whole extraction reports onError.
                                    File file = new File(filePath);
                                    // skip entries that would land outside the target folder
                                    if (file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        file.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        try {
                                            int len;
                                            int bufferSize = 2048;

                                            byte[] buffer = new byte[bufferSize];
                                            // read on a ZipInputStream stops at the end of the
                                            // current entry, so each file gets only its own bytes.
                                            while ((len = is.read(buffer)) > 0) {
                                                fos.write(buffer, 0, len);
                                            }
                                        } finally {
                                            fos.close();
                                        }
                                    }
                                }
                                is.closeEntry();
                            }
                            is.close();

                            downloadingZip = false;
                            if (callback != null) {
                                // Reports the folder path, not a file path.
                                callback.onSuccess(folder.getPath());
                            }

                        }
                    } else {
                        downloadingZip = false;
                        if (callback != null) callback.onError();
                    }
                } catch (Exception e) {
                    downloadingZip = false;
                    e.printStackTrace();
                    if (callback != null) callback.onError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) callback.onError();
                downloadingZip = false;
            }
        });
    }

    /**
     * Replaces data.json with the response bytes, copied in 2048-byte chunks. It then clears
     * downloadingJson and reports the file path, or reports onError on an IOException.
     */
    private void readJsonFromNet(InputStream is, String name, Callback callback) {
        String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cross/" + name + "/data.json";
        File f = new File(file);
        if (f.exists()) {
            f.delete();
        }
        try {
            f.createNewFile();
            OutputStream out = new FileOutputStream(f);
            try {
                int len;
                int bufferSize = 2048;

                byte[] buffer = new byte[bufferSize];
                while ((len = is.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
            is.close();

            downloadingJson = false;
            if (callback != null) {
                callback.onSuccess(file);
            }
        } catch (IOException e) {
            downloadingJson = false;
            e.printStackTrace();
            if (callback != null) callback.onError();
        }
    }

    /**
     * onSuccess gets the written file or folder path, and onError carries no details. Neither runs
     * when a download of the same kind is already in progress.
     */
    public interface Callback {
        void onSuccess(String path);

        void onError();
    }

}
