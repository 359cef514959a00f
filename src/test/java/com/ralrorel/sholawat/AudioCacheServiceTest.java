/*
 * Exercises AudioCacheService end to end under Robolectric. Each test binds a fresh service
 * through AppHost and drives it with direct calls or started intents. It then checks the local
 * broadcasts recorded since construction, the files and the download notification. A local HTTP
 * server returns a small fixed body. Paths under /acst/slow/ send four bytes and then block on the
 * go latch, so a test can watch or cancel a download mid-stream before releasing it.
 */
package com.ralrorel.sholawat;

import static com.ralrorel.sholawat.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's broadcast actions and of all extra names.
     */
    static final String B = "com.example.sholawat.AudioCache.broadcast.", X = "com.example.sholawat.extra.";
    /**
     * Only these bytes matter here: the server returns them, and tests compare downloaded files
     * against them.
     */
    static final byte[] BODY = "RIFF....WAVEdata".getBytes();
    final AppHost host = new AppHost();
    /**
     * Field initializers run for each test before its body, so the receiver is registered before
     * the service is bound or any work starts.
     */
    final List<Intent> got = host.listen(B + "STATUS_CHANGE", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "ERROR",
            B + "DELETED", B + "SAVED", B + "LOADED");
    /**
     * Holds the slow handler after its first four bytes until a test counts it down. end also
     * releases it, so no server thread is left waiting.
     */
    final CountDownLatch go = new CountDownLatch(1);
    /**
     * Not final, because load replaces it with a second bound instance.
     */
    AudioCacheService svc = host.bindCache();
    /**
     * Created lazily by url, so tests that need no HTTP start no server.
     */
    HttpServer srv;

    @After
    public void end() {
        // Releasing the latch first lets a blocked handler finish before stop(0).
        go.countDown();
        if (srv != null) {
            srv.stop(0);
            // Removes only the cache-directory files whose names contain "_", this run's port and
            // "_acst", and leaves other files alone.
            File[] fs = new File(svc.getCacheDirectory()).listFiles((d, n) -> n.contains("_" + srv.getAddress().getPort() + "_acst"));
            for (int i = 0; fs != null && i < fs.length; i++)
                fs[i].delete();
        }
        // onDestroy is called directly, because nothing here unbinds or stops the service.
        svc.onDestroy();
    }

    String url(String path) throws Exception {
        if (srv == null) {
            srv = AppHost.serve(BODY);
            // This context is registered on the same server, and the longer matching context path
            // wins over "/", so only /acst/slow/ requests reach this handler.
            srv.createContext("/acst/slow/", x -> {
                x.getResponseHeaders().set("Content-Type", "audio/x-wav");
                x.sendResponseHeaders(200, BODY.length);
                OutputStream o = x.getResponseBody();
                // Four bytes and a flush let the client read a first chunk and report progress
                // while the rest waits for go.
                o.write(BODY, 0, 4);
                o.flush();
                try {
                    // The 10 s bound keeps a test that never counts down from holding the server
                    // thread forever.
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                o.write(BODY, 4, BODY.length - 4);
                x.close();
            });
        }
        return AppHost.url(srv, "/acst" + path);
    }

    /**
     * Filters the recorded broadcasts by action suffix and keeps their arrival order.
     */
    List<Intent> got(String action) {
        List<Intent> r = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().equals(B + action))
                r.add(i);
        return r;
    }

    /**
     * Collects the STATUS_CHANGE broadcasts for one key in order, giving sequences such as QUEUED,
     * DOWNLOADING, DOWNLOADED.
     */
    List<String> statuses(String key) {
        List<String> r = new ArrayList<>();
        for (Intent i : got("STATUS_CHANGE"))
            if (key.equals(i.getStringExtra(X + "FILE")))
                r.add(i.getStringExtra(X + "STATUS"));
        return r;
    }

    /**
     * Builds an explicit intent for the service with an action in its namespace and no data.
     */
    Intent cmd(String action) {
        return new Intent("com.example.sholawat.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Runs one pass of services and the looper, since the condition holds at once.
     */
    void idle() throws Exception {
        host.until(() -> true);
    }

    Notification note() {
        // Looks up the download notification by its id; the result is null when none is posted.
        return shadowOf((NotificationManager) host.app.getSystemService("notification")).getNotification(R.id.audio_download_notification);
    }

    int progress() {
        return note() == null ? 0 : shadowOf(note()).getProgress();
    }

    /**
     * Builds a cache map from alternating key and path arguments and marks each item downloaded.
     * With no arguments the map is empty.
     */
    static AudioCacheMap map(String... keyPath) {
        AudioCacheMap m = new AudioCacheMap(9, null);
        for (int i = 0; i < keyPath.length; i += 2) {
            m.setPath(keyPath[i], keyPath[i + 1]);
            m.setDownloaded(keyPath[i], true);
        }
        return m;
    }

    AudioCacheMap read(String name) throws Exception {
        AudioCacheMap m = map();
        // Reads the named file from the app's files folder into an empty map.
        m.read(host.app.getFileStreamPath(name));
        return m;
    }

    void use(String name, AudioCacheMap m) {
        // Puts the map under name in the service's static registry, then makes that name current.
        // load shows that clearing the entry makes setCurrentFile read the file instead.
        AudioCacheService.putCacheMap(name, m);
        svc.setCurrentFile(name);
    }

    // DOWNLOAD: statuses, progress notification, file in the cache directory, autoplay sent, foreground ended; then ALREADY_IN_CACHE
    @Test
    public void download() throws Exception {
        String u = url("/slow/a.wav");
        // The PendingIntent sends a broadcast with action "autoplay", which the test later looks
        // for among the app's sent broadcasts.
        PendingIntent pi = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(cmd("DOWNLOAD").putExtra(X + "FROM_URI", u).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", pi));
        // Waits until the first four bytes show up as progress. The max equals BODY.length because
        // the server declares that as the content length.
        host.until(() -> progress() > 0);
        assertEquals(BODY.length, shadowOf(note()).getMax());
        // Releasing the latch lets the rest of the body through.
        go.countDown();
        host.until(() -> got("DOWNLOADED").size() == 1);
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(u));
        File f = new File(got("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(f.toPath()));
        assertEquals(svc.getCacheDirectory(), f.getParent());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        assertNull(note());
        assertTrue(shadowOf(svc).isForegroundStopped());
        // A second request for a cached URI returns true, but it goes straight to ALREADY_IN_CACHE
        // with no new foreground notification.
        assertTrue(svc.downloadFile(u));
        host.until(() -> got("ALREADY_IN_CACHE").size() == 1);
        assertEquals(f.getPath(), got("ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    // cancelDownload of a running download: CANCELLED status, no file, foreground ended
    @Test
    public void cancel() throws Exception {
        String u = url("/slow/c.wav");
        assertTrue(svc.downloadFile(u));
        host.until(() -> progress() > 0);
        // The cancel comes while the handler is still blocked, so it arrives before the rest of
        // the body.
        svc.cancelDownload(u);
        // Runs whatever the cancel started before the body is released.
        idle();
        go.countDown();
        host.until(() -> statuses(u).contains("CANCELLED"));
        // The partial file is gone, and the item no longer counts as cached.
        assertFalse(new File(svc.getItemPath(u)).exists());
        assertFalse(svc.isItemCached(u));
        assertNull(note());
    }

    // DELETE removes a cached file (DELETED, not cached); an undeletable path gives ERROR unable_to_delete_file
    @Test
    public void delete() throws Exception {
        File f = new File(host.app.getFilesDir(), "f.wav"), d = new File(host.app.getFilesDir(), "d");
        Files.write(f.toPath(), BODY);
        // d is a non-empty directory, so deleting its path fails and exercises the error branch.
        new File(d, "x").mkdirs();
        use("t3", map("f", f.getPath(), "d", d.getPath()));
        // Deletes key "f" through a started intent; the second deletion below goes through the
        // direct call.
        host.app.startService(cmd("DELETE").putExtra(X + "FROM_URI", "f"));
        host.until(() -> got("DELETED").size() == 1);
        assertFalse(f.exists());
        assertFalse(svc.isItemCached("f"));
        assertTrue(svc.deleteCachedFile("d"));
        host.until(() -> got("ERROR").size() == 1);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, d.getPath()), got("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
        // A failed delete leaves both the directory and its cache entry in place.
        assertTrue(d.exists() && svc.isItemCached("d"));
    }

    // ONLY_IF_CHANGED saves only after a change; SAVE_CACHE always saves; a save follows the last running download only
    @Test
    public void save() throws Exception {
        use("t4", map());
        // The status change marks the cache as changed, so the first ONLY_IF_CHANGED save writes
        // t4.
        svc.setItemStatus("k", READY);
        host.app.startService(cmd("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.until(() -> got("SAVED").size() == 1);
        // Deleting the file lets the test see whether the next save writes it again.
        assertTrue(read("t4").hasItem("k") && host.app.getFileStreamPath("t4").delete());
        // Nothing has changed since the last save, so no SAVED follows and t4 stays absent.
        host.app.startService(cmd("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        idle();
        String u = url("/b.wav"), s = url("/slow/b.wav");
        svc.downloadFile(u);
        svc.downloadFile(s);
        // u finishes at once, while s is held mid-download.
        host.until(() -> got("DOWNLOADED").size() == 1 && statuses(s).contains("DOWNLOADING"));
        // An explicit FILENAME writes to t4x, and the current file t4 is not recreated, as the
        // next assertion checks.
        host.app.startService(cmd("SAVE_CACHE").putExtra(X + "FILENAME", "t4x"));
        host.until(() -> got("SAVED").size() == 2);
        assertFalse(host.app.getFileStreamPath("t4").exists());
        assertTrue(read("t4x").isCached(u));
        // Lets at least one millisecond pass before releasing the slow download, so the clock
        // reads differently before and after the release.
        long t = System.currentTimeMillis();
        host.until(() -> System.currentTimeMillis() > t);
        go.countDown();
        // The end of the last running download brings a third save, into the current file t4.
        host.until(() -> got("SAVED").size() == 3);
        assertTrue(read("t4").isCached(s));
    }

    // A new service instance loads a cache file saved earlier with setCurrentFile: LOADED, items back, items set before kept
    @Test
    public void load() throws Exception {
        use("t5", map("k", "/p/k.wav"));
        host.app.startService(cmd("SAVE_CACHE"));
        host.until(() -> got("SAVED").size() == 1);
        // Destroys the first instance and drops the static map, so the next instance has to read
        // t5 from disk.
        svc.onDestroy();
        AudioCacheService.putCacheMap("t5", null);
        svc = host.bindCache();
        // This item is set before the switch and must survive the load, which hasItem("g") checks
        // below.
        svc.setItemValue("g", 1);
        svc.setCurrentFile("t5");
        host.until(() -> got("LOADED").size() == 1);
        assertTrue(svc.isItemCached("k") && svc.hasItem("g"));
        assertEquals("/p/k.wav", svc.getItemPath("k"));
    }

    // mergeAndDelete: the older file's items join the current cache, its file is deleted, a second call does nothing
    @Test
    public void mergeAndDelete() throws Exception {
        File old = host.app.getFileStreamPath("t6old");
        // Written straight into the files folder, outside the service.
        map("o", "/p/o.wav").write(old);
        use("t6", map("c", "/p/c.wav"));
        svc.mergeAndDelete("t6old");
        host.until(() -> got("LOADED").size() == 1 && !old.exists());
        assertTrue(svc.isItemCached("o") && svc.isItemCached("c"));
        // Recreating the file shows that the second call is skipped by the service itself, not
        // because the file is missing.
        map("o", "/p/o.wav").write(old);
        svc.mergeAndDelete("t6old");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    // A download ending after setCurrentFile switched caches is written into its own cache file by AudioCacheUpdater
    @Test
    public void downloadAfterSwitch() throws Exception {
        use("t7a", map());
        String u = url("/slow/s.wav");
        svc.downloadFile(u);
        host.until(() -> progress() > 0);
        // Switching while the download is blocked saves t7a first, which is the one SAVED awaited
        // here.
        svc.setCurrentFile("t7b");
        host.until(() -> got("SAVED").size() == 1);
        go.countDown();
        host.until(() -> got("DOWNLOADED").size() == 1);
        assertEquals(u, got("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        // The finished download lands in t7a's file, and the cache that is now current never holds
        // u.
        assertTrue(read("t7a").isCached(u));
        assertFalse(svc.hasItem(u));
    }

    // Item calls: value and status setters (STATUS_CHANGE), flag, item lookup, path and key lookups
    @Test
    public void items() throws Exception {
        use("t8", map("k", "/p/k.wav"));
        assertFalse(svc.hasItem("j"));
        // getCacheItem returns an item object rather than null for a key it does not hold.
        assertEquals("", svc.getCacheItem("j").key);
        svc.setItemValue("j", 5);
        assertTrue(svc.hasItem("j"));
        assertEquals(5, svc.getCacheItem("j").value);
        svc.setItemStatus("j", QUEUED);
        // An ERROR status leaves the item not cached. Setting the flag then marks it cached, and
        // the value 7 stays.
        svc.setItemValueAndStatus("j", 7, ERROR);
        assertFalse(svc.isItemCached("j"));
        svc.setItemFlag("j", true);
        assertTrue(svc.isItemCached("j"));
        assertEquals(7, svc.getCacheItem("j").value);
        assertEquals("/p/k.wav", svc.getItemPath("k"));
        assertEquals("k", svc.getItemKey("/p/k.wav"));
        // STATUS_CHANGE broadcasts are delivered through the looper, so the test idles before
        // reading them.
        idle();
        assertEquals(asList("QUEUED", "ERROR"), statuses("j"));
    }

    // Past its capacity of 1024 the cache drops its oldest item, deletes its file and broadcasts DELETED
    @Test
    public void capacity() throws Exception {
        String u = url("/e.wav");
        svc.downloadFile(u);
        host.until(() -> got("DOWNLOADED").size() == 1);
        File f = new File(svc.getItemPath(u));
        // The downloaded item plus 1023 more makes 1024 items, the full capacity, so nothing is
        // dropped yet.
        for (int i = 1; i < 1024; i++)
            svc.setItemStatus("k" + i, READY);
        assertTrue(svc.hasItem(u) && f.exists());
        // The 1025th item pushes out the oldest one, which is the downloaded item.
        svc.setItemStatus("k1024", READY);
        host.until(() -> got("DELETED").size() == 1);
        assertEquals(u, got("DELETED").get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(svc.hasItem(u) || f.exists());
    }

    // An empty URI returns false with no foreground notification; a text/html answer is an ERROR with no file
    @Test
    public void refusedDownloads() throws Exception {
        assertFalse(svc.download("", false, false, null));
        assertNull(shadowOf(svc).getLastForegroundNotification());
        // The server labels .html paths as text/html, which the service refuses; the error's FILE
        // extra names that type.
        String u = url("/page.html");
        assertTrue(svc.downloadFile(u));
        host.until(() -> got("ERROR").size() == 1);
        assertTrue(got("ERROR").get(0).getStringExtra(X + "FILE").contains("text/html"));
        assertEquals(ERROR, svc.getCacheItem(u).status);
        // No partial file remains at the item's path.
        assertFalse(new File(svc.getItemPath(u)).exists());
    }

    // AudioCacheMap.merge keeps the downloaded item when both maps hold its key, in either direction
    @Test
    public void mergeKeepsDownloaded() {
        AudioCacheMap a = map(), b = map("k", "/p/k.wav");
        // a holds k only through a value, with no path, while b holds k as downloaded.
        a.setValue("k", 3);
        a.merge(b);
        assertTrue(a.isCached("k"));
        assertEquals("/p/k.wav", a.getPath("k"));
        a = map("k", "/p/k.wav");
        b = map();
        b.setValue("k", 3);
        b.setValue("n", 1);
        a.merge(b);
        assertTrue(a.isCached("k") && a.hasItem("n"));
        // The value set on b's copy is not taken over: a's downloaded item stays whole, and n,
        // which is new to a, is added.
        assertEquals(0, a.getItem("k").value);
    }
}
