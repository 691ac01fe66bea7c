/*
 * Runs the same scenarios against four playlist manager services that differ only in their action,
 * extra and broadcast prefixes and in the names of their static playlist accessors. Each test
 * seeds the manager's static playlist slot, sends an intent through the album screen's handler and
 * reads the outcome from the last broadcasts and from the slot. Feed fetches go to the local media
 * host started in setUp. The cancel test replaces it with a socket that stalls mid-response and
 * restarts it afterwards.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import mediahost.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each manager as the screens drive it: LOAD, EXPAND (with SAVE after it), SAVE and CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each row gives the service class, the prefix for its actions, extras and broadcasts, its
     * full cancel action, and the names of its static playlist setter and getter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        String fennorex = "com.fennorex.design.studio.morteza.pashaie.full.albums.";
        return Arrays.asList(new Object[][] {
                {Audio162262_PlaylistManager.class, fennorex, fennorex + "Audio162262.PlaylistManager.action.CANCEL", "setCurrentPlaylist", "getCurrentPlaylist"},
                {Audio162288_PlaylistManager.class, "com.example.player.", fennorex + "Audio162288.PlaylistManager.action.CANCEL", "setCurrentPlaylist", "getCurrentPlaylist"},
                {Audio162291_PlaylistManager.class, "com.example.musicplayer.full.albums.", "com.example.music.full.albums.Audio162291.PlaylistManager.action.CANCEL", "setCurrentPlaylist", "getCurrentPlaylist"},
                {Audio162298_PlaylistManager.class, "com.example.musicapp.full.albums.", "com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.CANCEL", "setLoadedPlaylist", "getLoadedPlaylist"},
        });
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final String album;
    private final String cancelAction;
    private final String setter;
    private final String getter;
    private Application app;
    private IntentService manager;

    public PlaylistManagersTest(Class<? extends IntentService> managerClass, String prefix, String cancelAction,
            String setter, String getter) {
        this.managerClass = managerClass;
        this.prefix = prefix;
        // The album name is the class's simple name without its suffix, so
        // Audio162288_PlaylistManager becomes Audio162288.
        this.album = managerClass.getSimpleName().replace("_PlaylistManager", "");
        this.cancelAction = cancelAction;
        this.setter = setter;
        this.getter = getter;
    }

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(managerClass).create().get();
        // The slot is seeded with an empty playlist whose id names the album; the setter is
        // static, hence the null receiver.
        Playlist seed = new Playlist.PlaylistExpander(app).build();
        seed.id = album + "/playlist";
        managerClass.getDeclaredMethod(setter, Playlist.class).invoke(null, seed);
    }

    private Intent action(String name) {
        // Actions are scoped by album, for example the prefix plus
        // Audio162288.PlaylistManager.action.EXPAND.
        return new Intent(prefix + album + ".PlaylistManager.action." + name);
    }

    private String extra(String name) {
        // Unlike actions and broadcasts, extra keys carry no album name.
        return prefix + "PlaylistManager.extra." + name;
    }

    private Intent expand() {
        // Every manager expands from the same Audio162288 resource arrays. Because of the last
        // extra, it also saves the result to the album's json file right away.
        return action("EXPAND")
                .putExtra(extra("FILES_RES_ID"), R.array.Audio162288_track_files)
                .putExtra(extra("TITLES_RES_ID"), R.array.Audio162288_track_titles)
                .putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.Audio162288_track_descriptions)
                .putExtra(extra("TRACK_TYPES_RES_ID"), R.array.Audio162288_track_types)
                .putExtra(extra("FILENAME"), album + ".json")
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
    }

    private void handle(Intent intent) throws Exception {
        // Assertions read broadcasts right after this returns, so handling is expected to finish
        // within the call.
        AlbumScreen.handleIntent(manager, intent);
    }

    private Intent lastBroadcast() {
        // Throws when nothing has been broadcast yet, since index -1 is read.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String name) {
        return prefix + album + ".PlaylistManager.broadcast." + name;
    }

    private Playlist slot() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod(getter).invoke(null);
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsItBack() throws Exception {
        handle(expand());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With saving after expansion, PLAYLIST_EXPANDED comes second to last and PLAYLIST_SAVED
        // last.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        Playlist expanded = slot();
        assertEquals(5, expanded.size());
        assertEquals("Episode 2", expanded.getItem(4).title);
        assertEquals("http://127.0.0.1:8765/audio/Audio162288/episode2.mp3", expanded.getUri(4));

        // Clearing the slot ensures the load below fills it from the saved file and not from
        // memory.
        managerClass.getDeclaredMethod(setter, Playlist.class).invoke(null, (Playlist) null);
        handle(action("LOAD").putExtra(extra("FILENAME"), album + ".json"));
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        Playlist loaded = slot();
        assertNotNull(loaded);
        assertEquals(5, loaded.size());
        // The seed's id survives the save and load round trip.
        assertEquals(album + "/playlist", loaded.id);
        assertEquals("Episode 1", loaded.getItem(3).title);
    }

    @Test
    public void missingOrDayOldFileIsNotLoaded() throws Exception {
        handle(action("LOAD").putExtra(extra("FILENAME"), "missing.json"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(extra("STATUS")));

        // Mode 0 is the private file mode; the content is just an empty object.
        try (FileOutputStream out = app.openFileOutput("old.json", 0)) {
            out.write("{}".getBytes("UTF-8"));
        }
        File old = app.getFileStreamPath("old.json");
        // The file is backdated 25 hours, beyond a day, which must make the load report STALE; 25L
        // keeps the arithmetic in long.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        handle(action("LOAD").putExtra(extra("FILENAME"), "old.json"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(extra("STATUS")));
    }

    @Test
    public void stoppedHostEndsInErrorExpanding() throws Exception {
        // The helper runs the expand while the media host is not reachable.
        AlbumScreen.withTheHostDown(() -> handle(expand()));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(extra("STATUS")));
    }

    @Test
    public void cancelDuringAFeedFetchEndsInTheCancelledStatus() throws Exception {
        MediaHost.stop();
        // A plain socket listens on the media host's port in its place, so the test controls what
        // the fetch receives.
        try (ServerSocket silentHost = new ServerSocket(MediaHost.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            // The expand runs on its own thread because it blocks on the fetch while this thread
            // serves the socket and sends the cancel. Checked exceptions are wrapped because a
            // Runnable cannot throw them.
            Thread worker = new Thread(() -> {
                try {
                    handle(expand());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            try (Socket fetching = silentHost.accept()) {
                // The headers promise 999 bytes but only five arrive, so the fetch is left waiting
                // for the rest when the cancel is delivered.
                fetching.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\nContent-Length: 999\r\n\r\n<rss>".getBytes("UTF-8"));
                // The cancel goes straight to onStartCommand, not through the handler, so it
                // reaches the manager while the expand is still running.
                manager.onStartCommand(new Intent(cancelAction), 0, 1);
                // Waits up to ten seconds for the cancelled expand to finish before the socket
                // closes.
                worker.join(10000);
            }
        } finally {
            // The real host is restarted even if the test fails, so later tests can fetch again.
            MediaHost.start();
        }
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(extra("STATUS")));
    }

    @Test
    public void cancelBeforeAnExpandEndsInTheCancelledStatusAlone() throws Exception {
        // Cancelling before any expand must still make the next expand end cancelled.
        manager.onStartCommand(new Intent(cancelAction), 0, 1);
        handle(expand());
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(extra("STATUS")));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        // With the slot empty there is nothing to write, so SAVE must report ERROR_SAVING.
        managerClass.getDeclaredMethod(setter, Playlist.class).invoke(null, (Playlist) null);
        handle(action("SAVE").putExtra(extra("FILENAME"), album + ".json"));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(extra("STATUS")));
    }
}
