/*
 * Exercises AudioCacheService through the controller it hands out on binding and through start
 * intents, with a local HttpServer that serves downloads. Each test gets a new service, server and
 * broadcast list from setUp and the field initialisers, and tearDown stops the server and destroys
 * the service. Broadcasts are recorded through Host, and sent() reduces them to short strings
 * compared against expected sequences. Work done off the calling thread ends either through
 * send(), which calls Host.run, or through await(), which polls with a timeout.
 */
package com.elratec.djlilyalanwalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's action names and extra keys; intent() and the tests append the
     * last part, for example ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.elratec.djlilyalanwalker.AudioCache.action.";
    private static final String EXTRA = "com.elratec.djlilyalanwalker.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test records into its own list.
     */
    private final List<Intent> broadcasts = Host.recordCache();
    private ServiceController<AudioCacheService> service;
    private AudioCacheController controller;
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The first start command uses start id 1; send() uses id 2 for the later ones.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        // onBind returns a LocalBinder whose getService gives the controller; the generic cast
        // cannot be checked, hence the warning suppression.
        controller = ((LocalBinder<AudioCacheController>) service.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        // serves audio, but a 404 for /missing.mp3 and an html page for /page.html
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, and url() reads it back from the server
        // address.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body depends only on the path, so a stored file can be compared with body(path).
            byte[] body = body(path);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A path starting with /missing gets status 404 but still receives its body; other
            // paths get 200.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        service.destroy();
    }

    /**
     * Repeats the path 20000 times, so "/a.mp3", at 6 characters, gives a body of 120000 bytes.
     */
    private static byte[] body(String path) {
        return path.repeat(20000).getBytes(StandardCharsets.UTF_8);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(Intent intent) throws Exception {
        // Delivers the intent as a fresh start command, and Host.run then lets the work it
        // triggered finish before the test checks results.
        service.withIntent(intent).startCommand(0, 2);
        Host.run();
    }

    private static Intent intent(String action, String uri) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * @return the broadcasts but STATUS_CHANGE, each as its action and FROM_URI, FILE or FILENAME,
     * and any ERROR_MESSAGE
     */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the recorded action's prefix, leaving names such as DOWNLOADED or
            // STATUS_CHANGE.
            String action = intent.getAction().substring(Host.CACHE.length());
            String subject = intent.hasExtra(EXTRA + "FROM_URI") ? intent.getStringExtra(EXTRA + "FROM_URI")
                    : intent.hasExtra(EXTRA + "FILE") ? intent.getStringExtra(EXTRA + "FILE") : intent.getStringExtra(EXTRA + "FILENAME");
            // STATUS_CHANGE broadcasts are left out, so the lists hold only the outcomes the tests
            // compare.
            if (!"STATUS_CHANGE".equals(action)) {
                sent.add(action + " " + subject + (intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? ": " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : ""));
            }
        }
        return sent;
    }

    /**
     * Lets the main thread and background tasks run until the condition holds
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, for roughly five seconds, idling the main looper
        // each round; the assert below fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private File storedFile(String key) throws Exception {
        // The nanoTime suffix gives each call a new file name inside the cache directory.
        File file = new File(controller.getCacheDirectory(), key + System.nanoTime());
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Links the key to the empty file in the current cache, and retaining it makes the item
        // count as stored, as the first test shows.
        service.get().currentCache.setPath(key, file.getPath());
        controller.setItemRetained(key, true);
        return file;
    }

    private void writeCache(String name, String storedKey) throws Exception {
        // Builds a separate map of the default size holding one stored key and writes it to an app
        // file that a later switch or load reads.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setStored(storedKey, true);
        cache.write(app.getFileStreamPath(name));
    }

    private static AudioCacheMap readCache(File file) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.read(file);
        return cache;
    }

    @Test
    public void boundClientSetsAndQueriesItemsAndHearsStatusChanges() throws Exception {
        // The listener is called once for each of the four setters below, and a progress change
        // reports the item's current status.
        List<String> heard = new ArrayList<>();
        controller.setStatusListener((from, status) -> heard.add(from + " " + status));
        controller.setItemStatus("k", CacheItem.Status.QUEUED);
        controller.setItemProgress("k", 40);
        assertEquals(40, controller.getItem("k").progress);
        controller.setItemProgressStatus("k", 100, CacheItem.Status.DOWNLOADED);
        // Progress 100 and status DOWNLOADED do not make an item stored; only the retained flag
        // set next does.
        assertFalse(controller.isItemStored("k"));
        controller.setItemRetained("k", true);
        assertEquals("[k QUEUED, k QUEUED, k DOWNLOADED, k DOWNLOADED]", heard.toString());
        CacheItem item = controller.getItem("k");
        assertEquals("100 DOWNLOADED true", item.progress + " " + item.status + " " + item.stored);
        assertTrue(controller.hasItem("k") && controller.isItemStored("k") && !controller.hasItem("other"));
        service.get().currentCache.setPath("k", controller.getCacheDirectory() + "/k.mp3");
        // The file name is the last segment of the path set just above.
        assertEquals("k.mp3 " + controller.getCacheDirectory() + "/k.mp3", controller.getItemFileName("k") + " " + controller.getItemPath("k"));

        // Idling the main looper lets pending broadcasts reach the recorder before the last one is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Host.CACHE + "STATUS_CHANGE k DOWNLOADED", last.getAction() + " " + last.getStringExtra(EXTRA + "FILE")
                + " " + last.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesOnlyAStoredItemsFile() throws Exception {
        File file = storedFile("k");
        // An unknown key is reported as not deleted.
        assertFalse(controller.deleteCachedItem("absent"));
        send(intent("DELETE", "k"));
        // Deletion happens after the command returns, so the test waits for the DELETED broadcast.
        await(() -> sent().contains("DELETED k"));
        assertFalse(file.exists() || controller.isItemStored("k"));
    }

    @Test
    public void keyPastTheCacheSizeDropsTheEldestEntryAndItsFile() throws Exception {
        File file = storedFile("eldest");
        // Adding as many new keys as the cache holds, on top of "eldest", pushes the eldest entry
        // out.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            controller.setItemStatus("k" + i, CacheItem.Status.QUEUED);
        }
        assertFalse(controller.hasItem("eldest"));
        assertTrue(controller.hasItem("k0"));
        // The evicted entry's file is removed later, after its DELETED broadcast.
        await(() -> sent().contains("DELETED eldest"));
        assertFalse(file.exists());
    }

    @Test
    public void downloadStoresTracksNotifiesAndAutoplays() throws Exception {
        // the progress notification, read as each PROGRESS broadcast has reached the service
        List<String> progress = new ArrayList<>();
        // The filter needs the default category to match the downloader's PROGRESS broadcasts.
        IntentFilter filter = new IntentFilter("com.elratec.djlilyalanwalker.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification).extras;
                progress.add(extras.getInt(Notification.EXTRA_PROGRESS) + " of " + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // One download arrives as a start intent with autoplay, the other through the controller;
        // Host.run then lets both finish, in order.
        service.withIntent(intent("DOWNLOAD", url("/a.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 2);
        assertTrue(controller.download(url("/b.mp3")));
        Host.run();
        assertEquals(List.of("DOWNLOADING " + url("/a.mp3"), "DOWNLOADED " + url("/a.mp3"),
                "DOWNLOADING " + url("/b.mp3"), "DOWNLOADED " + url("/b.mp3")), sent());
        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            assertTrue(controller.isItemStored(url(path)));
            assertArrayEquals(body(path), Files.readAllBytes(new File(controller.getItemPath(url(path))).toPath()));
        }
        // The autoplay PendingIntent is the first broadcast the application sends.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The final progress reading equals the full body of b, 120000 of 120000.
        assertEquals(body("/b.mp3").length + " of " + body("/b.mp3").length, progress.get(progress.size() - 1));

        send(intent("DOWNLOAD", url("/a.mp3")));
        // The fifth entry, at index 4, follows the four from the first two downloads.
        assertEquals("ALREADY_IN_CACHE " + url("/a.mp3"), sent().get(4));
        // a track already cached is no active download, so the service stays out of the foreground
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void downloadErrorsAreReportedAndNothingIsKept() throws Exception {
        send(intent("DOWNLOAD", url("/missing.mp3")));
        send(intent("DOWNLOAD", url("/page.html")));
        // Each failed download is announced as DOWNLOADING and then reported as ERROR, with a
        // message naming the HTTP status or the rejected content type.
        assertEquals(List.of("DOWNLOADING " + url("/missing.mp3"), "ERROR " + url("/missing.mp3") + ": HTTP 404 Not Found",
                "DOWNLOADING " + url("/page.html"), "ERROR " + url("/page.html") + ": Unacceptable content type text/html"), sent());
        assertEquals(CacheItem.Status.ERROR, controller.getItem(url("/page.html")).status);
        assertFalse(new File(controller.getItemPath(url("/page.html"))).exists());
    }

    @Test
    public void saveCacheWritesTheCurrentCacheOnlyIfChangedWhenAsked() throws Exception {
        // Switching gives the current cache the name that SAVE_CACHE writes to.
        service.get().switchToCache("saved", false);
        controller.setItemRetained("k", true);
        send(new Intent(ACTION + "SAVE_CACHE"));
        assertEquals(List.of("ERROR ", "SAVED saved"), sent());
        File file = app.getFileStreamPath("saved");
        assertTrue(readCache(file).isStored("k"));

        // Nothing changed since the save, so the ONLY_IF_CHANGED request must not write the file
        // again.
        file.delete();
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(file.exists());
    }

    @Test
    public void switchToCacheLoadsItMergedWithItemsAddedMeanwhile() throws Exception {
        writeCache("mixes", "old");
        service.get().switchToCache("mixes", false);
        // The item is added before Host.run lets the load finish, so the loaded cache must keep
        // it.
        controller.setItemStatus("new", CacheItem.Status.QUEUED);
        Host.run();
        assertEquals(List.of("LOADED mixes"), sent());
        assertTrue(controller.isItemStored("old") && controller.hasItem("new"));

        // Loading a file that does not exist produces an ERROR broadcast.
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        assertEquals("ERROR ", sent().get(1));

        // a load of a name that is not current, once ended, can be made again
        writeCache("other", "x");
        // Both loads of "other" are counted, showing that a finished load does not block the same
        // request again.
        List<Intent> loaded = Host.record("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.LOADED");
        Intent loadOther = new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other");
        send(loadOther);
        send(loadOther);
        assertEquals(2, loaded.size());
    }

    @Test
    public void mergeAndDeleteLoaderMergesAnOldCacheFileIntoTheCurrentCache() throws Exception {
        writeCache("old", "old");
        controller.setItemStatus("new", CacheItem.Status.QUEUED);
        // The loader is started on its own with MERGE_AND_DELETE; the old file's items join the
        // current cache, and no cache is kept under the old name.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.run();
        assertEquals(List.of("LOADED old"), sent());
        assertTrue(controller.isItemStored("old") && controller.hasItem("new"));
        assertNull(AudioCacheService.getCache("old"));
        // The old file is removed only after the merge, so the test waits for it.
        await(() -> !app.getFileStreamPath("old").exists());
    }

    @Test
    public void downloadEndingForAnotherCacheIsStoredInThatCachesFile() throws Exception {
        service.get().switchToCache("first", false);
        controller.download(url("/c.mp3"));
        // The switch comes before Host.run, so the download ends after its cache is no longer
        // current.
        service.get().switchToCache("second", false);
        Host.run();
        // the last download ended, so the changed current cache is saved
        assertEquals(List.of("ERROR ", "DOWNLOADED " + url("/c.mp3"), "SAVED second"), sent());
        // The finished download is written into the first cache's file, not into the cache that is
        // current now.
        assertFalse(controller.hasItem(url("/c.mp3")));
        assertTrue(readCache(app.getFileStreamPath("first")).isStored(url("/c.mp3")));
    }
}
