/*
 * Tests CrossManager's two downloads through its Callback, which records either the saved path or
 * "error" in results. downloadJson saves the fetched file as data.json in the package folder.
 * downloadZip unpacks an archive into a zip subfolder of it. Downloads run in the background, so
 * tests wait on the download flags before reading results.
 */
package com.allavan.ui.demo.cross;

import android.content.Context;
import android.os.Environment;

import com.allavan.ui.demo.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import stub.server.ContentServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CrossManagerTest extends Support {
    /**
     * CrossManager is a singleton, so its state carries across tests; each test waits for its
     * downloads before ending.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final CrossManager manager = CrossManager.getInstance();
    private final List<String> results = new ArrayList<>();
    /**
     * Results keep callback order, so tests compare the whole list.
     */
    private final CrossManager.Callback callback = new CrossManager.Callback() {
        public void onSuccess(String path) {
            results.add(path);
        }

        public void onError() {
            results.add("error");
        }
    };

    @Test
    public void downloadJsonSavesDataJsonOneAtATime() throws Exception {
        // With storage removed, the error arrives before downloadJson returns, since results is
        // read with no wait.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.downloadJson(context, server.url() + "/cross/data.json", "app", callback);
        assertEquals("error", results.remove(0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a failed call blocks no later one

        // Two calls in a row give a single callback, so the second is dropped while the first is
        // in flight.
        manager.downloadJson(context, server.url() + "/cross/data.json", "app", callback);
        manager.downloadJson(context, server.url() + "/cross/data.json", "app", callback);
        downloadsDone();
        File saved = new File(cross("app"), "data.json");
        assertEquals(Collections.singletonList(saved.getPath()), results);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/cross/data.json").toPath()), Files.readAllBytes(saved.toPath()));

        // A file missing on the server reports an error, after the earlier saved path.
        manager.downloadJson(context, server.url() + "/cross/missing.json", "app", callback);
        downloadsDone();
        assertEquals("error", results.get(1));
    }

    @Test
    public void downloadZipExtractsEntriesInsideItsFolderOnly() throws Exception {
        // Builds an archive at test time with a plain file, an entry whose name climbs out with
        // .., a directory entry and a nested file.
        File root = Files.createTempDirectory("zips").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "evil.zip")))) {
            for (String name : new String[]{"data.json", "../escaped.txt", "images/", "images/a.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Directory entries get no bytes, and each file's content is its own name, checked
                // later.
                if (!name.endsWith("/")) zip.write(name.getBytes("UTF-8"));
            }
        }
        byte[] archive = Files.readAllBytes(new File(root, "evil.zip").toPath());
        Files.write(new File(root, "cut.zip").toPath(), Arrays.copyOf(archive, 45)); // ends inside data.json's bytes
        // A second server on the temp folder, stopped in finally even when an assertion fails.
        ContentServer local = ContentServer.start(root, 0);
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            // Unmounted storage gives the first error; storage is mounted again before the
            // truncated archive, which gives the second.
            manager.downloadZip(context, local.url() + "/evil.zip", "app", callback);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            manager.downloadZip(context, local.url() + "/cut.zip", "app", callback);
            downloadsDone();
            assertEquals(Arrays.asList("error", "error"), results);
            results.clear();
            // Only this full download succeeds, and its callback gets the zip folder path.
            manager.downloadZip(context, local.url() + "/evil.zip", "app", callback);
            downloadsDone();
        } finally {
            local.stop();
        }
        File folder = new File(cross("app"), "zip");
        assertEquals(Collections.singletonList(folder.getPath()), results);
        assertEquals("data.json", new String(Files.readAllBytes(new File(folder, "data.json").toPath()), "UTF-8"));
        assertTrue(new File(folder, "images/a.png").isFile());
        // The .. entry leaves no escaped.txt in the package folder one level above zip.
        assertFalse(new File(cross("app"), "escaped.txt").exists());
    }
}
