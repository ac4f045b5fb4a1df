/*
 * Serves a temporary copy of the shop tree under stubs/www over HTTP for the shop tests. The
 * constructor starts the server first and then copies every file, rewriting the fixed local
 * address inside JSON files to the server's real url, so links in the data lead back to it. use
 * then points the shop at the server through system properties, and stop shuts it down. await lets
 * tests wait for asynchronous work whose results are posted to the paused main looper.
 */
package com.android.theme;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stub.server.ContentServer;

/** The stand-in shop server on 127.0.0.1, over a copy of stubs/www/shop whose urls name its port. */
public class ShopServer {
    public final File root;
    private final ContentServer server;

    public ShopServer() throws IOException {
        root = Files.createTempDirectory("www").toFile();
        // Port 0 lets the server pick a free port. It must start before the copy, because the
        // rewrite needs its url.
        server = ContentServer.start(root, 0);
        Path from = Paths.get("stubs/www");
        try (Stream<Path> files = Files.walk(from.resolve("shop"))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Paths are taken relative to stubs/www, so files land under root/shop/..., which
                // matches the "/shop" prefix that use returns.
                Path to = root.toPath().resolve(from.relativize(file).toString());
                Files.createDirectories(to.getParent());
                byte[] bytes = Files.readAllBytes(file);
                if (file.toString().endsWith(".json")) {
                    // Only .json files are rewritten, decoded and encoded as UTF-8; every other
                    // file, images included, is copied byte for byte.
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("http://127.0.0.1:8765", server.url()).getBytes(StandardCharsets.UTF_8);
                }
                Files.write(to, bytes);
            }
        }
    }

    /** Points the shop at this server. */
    public String use() {
        String url = server.url() + "/shop";
        // The shop url is set anew and theme.force.refresh is cleared, so a value left by an
        // earlier test cannot carry over.
        System.setProperty("theme.shop.url", url);
        System.clearProperty("theme.force.refresh");
        return url;
    }

    public void stop() {
        server.stop();
    }

    /** Runs the paused main looper until done, for at most 5 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a condition that already holds returns at
        // once. Each round asserts the deadline, runs the main looper and then sleeps 10 ms so
        // work on other threads can post back.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
