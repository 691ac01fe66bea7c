/*
 * Exercises the metadata tasks: MetadataTask for live-stream status, and AssetLoadTask and
 * RemoteInfoTask for tags. The AsyncTask executor is replaced with Runnable::run, so background
 * work runs on the calling thread. Idling the main looper then delivers the results. Results land
 * in delivered, nulls included, and failures land in errors as "uri code". setUp starts MediaHost,
 * which returns early if it already runs, plus a second server on a free port whose only page,
 * /7.html, holds a non-numeric field.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import mediahost.MediaHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Typed Object because it receives TrackInfo from the callback, TrackDetails from the
     * listeners, and null on failure.
     */
    private final List<Object> delivered = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private HttpServer unreadable;

    private final TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            delivered.add(info);
        }

        @Override
        public void onError(String html, int error) {
            errors.add(html + " " + error);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Running tasks inline keeps delivery order equal to call order, which the list asserts
        // rely on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaHost.start();
        // Port 0 lets the system pick a free port; it is read back in the failure test.
        unreadable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unreadable.createContext("/7.html", exchange -> {
            // "forty" sits where a number is expected; fetching a stream on this server ends in
            // error code -3.
            byte[] body = "<html><body>12,1,forty</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        unreadable.start();
    }

    @After
    public void tearDown() {
        // Stops at once so each test's server releases its port.
        unreadable.stop(0);
    }

    private void fetch(String uri) {
        new MetadataTask(callback).execute(uri);
        // A single idle delivers the task's result to the callback before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusIsReadFromTheHostsStatusPage() {
        // The asserted numbers and title come from the status page MediaHost serves from its
        // files.
        fetch("http://127.0.0.1:8765/live/Audio162288");
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Placeholder Song, Live Mix", info.getSongTitle());
        assertEquals(0, errors.size());
    }

    @Test
    public void failuresGiveTheirCodeThenNull() throws Exception {
        // Points at the second server instead of MediaHost, so the status read meets the malformed
        // body.
        String unreadableStream = "http://127.0.0.1:" + unreadable.getAddress().getPort() + "/;stream.mp3";
        fetch(unreadableStream);
        // While the host is down the same address fails with -1; a non-http scheme gives -2.
        AlbumScreen.withTheHostDown(() -> fetch("http://127.0.0.1:8765/live/Audio162288"));
        fetch("rtsp://127.0.0.1/live");
        // The codes appear in fetch order because each fetch completes before the next starts.
        assertEquals(List.of(unreadableStream + " -3", "http://127.0.0.1:8765/live/Audio162288 -1", "rtsp://127.0.0.1/live -2"), errors);
        // Each failure also passes null to onTrackInfo once, giving three nulls for three
        // failures.
        assertEquals(3, delivered.size());
        for (Object info : delivered) {
            assertNull(info);
        }
    }

    private TrackInfoListener collect() {
        // Adapts the shared list as a TrackInfoListener, so whatever a task passes, including
        // null, is recorded.
        return delivered::add;
    }

    @Test
    public void assetTagsAreDelivered() throws Exception {
        // Every file descriptor is mapped to the key "asset", so metadata registered under that
        // key is what the retriever finds for the opened asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 162288");
        new AssetLoadTask(collect()).execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio162288/track1.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        TrackDetails details = (TrackDetails) delivered.get(0);
        assertEquals("Album 162288", details.album);
        // No artist was registered, so the field stays null rather than empty.
        assertNull(details.artist);
    }

    @Test
    public void remoteTagsAreDeliveredAndNullWhenUnreadable() {
        String remote = "http://127.0.0.1:8765/audio/Audio162288/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new RemoteInfoTask(collect()).execute(remote);
        String broken = "http://127.0.0.1:8765/audio/Audio162288/broken.mp3";
        // Registering an exception for the broken URL's data source makes its read fail; the task
        // then delivers null instead of throwing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        new RemoteInfoTask(collect()).execute(broken);
        // One idle delivers both tasks' results, remote first and broken second.
        shadowOf(Looper.getMainLooper()).idle();
        TrackDetails details = (TrackDetails) delivered.get(0);
        assertEquals("Artist", details.artist);
        assertEquals("2026", details.year);
        assertNull(delivered.get(1));
    }
}
