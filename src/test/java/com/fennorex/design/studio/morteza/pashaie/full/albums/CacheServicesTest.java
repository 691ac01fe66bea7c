/*
 * Tests the cache and download services under Robolectric against real HTTP. AudioCacheService is
 * sent download, delete, save and load commands. FileDownloader is fed an HTML answer and then
 * cancelled halfway through a slow download. SetRingtoneService turns asset tracks into system
 * sounds. runStartedServices runs any services a command starts, building a new instance for each
 * queued intent and handling it, so a command's whole chain finishes before the assertions read
 * the last broadcast. A is the action and extra prefix for the cache and the downloader.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import mediahost.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    private static final String A = "com.example.albums.";
    private static final String REMOTE = "http://127.0.0.1:8765/audio/Audio162288/remote.mp3";
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        // External storage is reported as mounted before the cache service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline on the calling thread, so its results exist as soon as a
        // command returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Runs the intents the services started, as the system would hand them to each service.
     */
    private void runStartedServices() throws Exception {
        // Loops until no started service is queued. Each intent's component names the service
        // class, and a fresh instance of that class is built to handle it.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            handle(Robolectric.buildService(type).create().get(), started);
        }
    }

    static void handle(Service service, Intent intent) throws Exception {
        AlbumScreen.handleIntent(service, intent);
        // Idles the main looper after handling, so anything the service posted has run before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Service service, String action, String from) throws Exception {
        // Each command carries the track uri as FROM_URI. The looper is then drained and any
        // services the command started are run.
        service.onStartCommand(new Intent(action).putExtra(A + "extra.FROM_URI", from), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void downloadWritesTheFileAndASecondIsAlreadyInCache() throws Exception {
        send(cache, A + "AudioCache.action.DOWNLOAD", REMOTE);
        assertEquals(A + "AudioCache.broadcast.DOWNLOADED", lastBroadcast().getAction());
        String path = lastBroadcast().getStringExtra(A + "extra.TO_PATH");
        assertEquals(1436, new File(path).length());
        // The path in the broadcast and the service's own record must agree.
        assertEquals(path, cache.getFilePath(REMOTE));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getStatus(REMOTE));

        // A second download of the same uri finds it cached and leaves the item READY, not
        // DOWNLOADED.
        send(cache, A + "AudioCache.action.DOWNLOAD", REMOTE);
        assertEquals(A + "AudioCache.broadcast.ALREADY_IN_CACHE", lastBroadcast().getAction());
        assertEquals(CacheItem.CacheItemState.READY, cache.getStatus(REMOTE));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheItem() throws Exception {
        send(cache, A + "AudioCache.action.DOWNLOAD", REMOTE);
        File file = new File(cache.getFilePath(REMOTE));
        send(cache, A + "AudioCache.action.DELETE", REMOTE);
        assertEquals(A + "AudioCache.broadcast.DELETED", lastBroadcast().getAction());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(REMOTE));
        // After the delete the item is still known to the cache, back at READY.
        assertEquals(CacheItem.CacheItemState.READY, cache.getStatus(REMOTE));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        // As after any command, the services started by opening the cache file are run.
        cache.openCacheFile("Audio162288_cache.dat");
        runStartedServices();
        send(cache, A + "AudioCache.action.DOWNLOAD", REMOTE);
        // A progress value is set by hand so the reload can be checked for it.
        cache.setProgress(REMOTE, 1234);
        cache.onStartCommand(new Intent(A + "AudioCache.action.SAVE_CACHE").putExtra(A + "extra.FILENAME", "Audio162288_cache.dat"), 0, 1);
        runStartedServices();
        assertEquals(A + "AudioCache.broadcast.SAVED", lastBroadcast().getAction());

        // A new service instance loads the saved file and must see the same download, progress and
        // path.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(A + "AudioCache.action.LOAD_CACHE").putExtra(A + "extra.FILENAME", "Audio162288_cache.dat"), 0, 1);
        runStartedServices();
        assertEquals(A + "AudioCache.broadcast.LOADED", lastBroadcast().getAction());
        assertTrue(next.isDownloaded(REMOTE));
        assertEquals(1234, next.getItem(REMOTE).progress);
        assertEquals(cache.getFilePath(REMOTE), next.getFilePath(REMOTE));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File dest = new File(app.getCacheDir(), "page.mp3");
        // Marks text/html as unacceptable. The answer for 7.html must then end in ERROR, with no
        // file written.
        java.util.ArrayList<String> html = new java.util.ArrayList<>(List.of("text/html"));
        handle(downloader, new Intent().putExtra(A + "extra.FROM_URI", "http://127.0.0.1:8765/7.html")
                .putExtra(A + "extra.TO_PATH", dest.getPath())
                .putStringArrayListExtra(A + "extra.UNACCEPTABLE_MIME_TYPES", html));
        assertEquals(A + "FileDownloader.broadcast.ERROR", lastBroadcast().getAction());
        assertFalse(dest.exists());
    }

    @Test
    public void cancelDuringADownloadLeavesNoFile() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below to build the uri.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            // Declares 24576 bytes but sends only the first 8192, then waits up to ten seconds for
            // the cancel before sending the rest.
            exchange.sendResponseHeaders(200, 3 * 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 * 8192]);
            } catch (Exception e) {
                // The downloader has gone.
            }
        });
        slow.start();
        String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        File dest = new File(app.getCacheDir(), "slow.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The download runs on its own thread because it blocks while the server waits, which
        // leaves this thread free to send CANCEL.
        Thread worker = new Thread(() -> {
            try {
                AlbumScreen.handleIntent(downloader, new Intent().putExtra(A + "extra.FROM_URI", uri)
                        .putExtra(A + "extra.TO_PATH", dest.getPath()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Polls up to 200 times at 20 ms, four seconds in all, until progressReporter is set as
        // the sign the download is under way, then waits 200 ms more.
        for (int i = 0; i < 200 && downloader.progressReporter == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        downloader.onStartCommand(new Intent(A + "FileDownloader.action.CANCEL").putExtra(A + "extra.FROM_URI", uri), 0, 1);
        // The server is released only after CANCEL has been sent, so the download can't finish
        // first.
        cancelled.countDown();
        // Waits at most ten seconds for the worker, then stops the server at once.
        worker.join(10000);
        slow.stop(0);
        // The queued CANCEL intent itself later ends as an "invalid parameters" ERROR, so the
        // broadcasts are searched rather than the last one read.
        List<String> actions = new java.util.ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains(A + "FileDownloader.broadcast.CANCELLED"));
        assertFalse(actions.contains(A + "FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(dest.exists());
        // Neither the destination file nor its .part file may remain.
        assertFalse(new File(dest.getPath() + ".part").exists());
    }

    private Intent ringtone(AudioItem item, int type) {
        String prefix = "com.example.musicplayer.full.albums.SetRingtoneService.";
        // The null folder is cast to String so the call resolves to putExtra(String, String)
        // instead of being ambiguous between overloads.
        return new Intent(app, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM", item)
                .putExtra(prefix + "AUDIO_FOLDER", (String) null).putExtra(prefix + "RINGTONE_TYPE", type);
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        handle(service, ringtone(new AudioItem("Audio162288/track1.mp3", "Asset", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
        android.net.Uri sound = android.net.Uri.parse(
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (java.io.InputStream in = app.getContentResolver().openInputStream(sound)) {
            // If the stream reports nothing available, the length counts as 0 and the assertion
            // fails.
            assertEquals(1506, in.available() > 0 ? in.readAllBytes().length : 0);
        }

        // An asset that doesn't exist must end in the ERROR broadcast.
        handle(service, ringtone(new AudioItem("Audio162288/missing.mp3", "Missing", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM));
        assertEquals("com.example.musicplayer.full.albums.SetRingtoneService.ERROR", lastBroadcast().getAction());
    }
}
