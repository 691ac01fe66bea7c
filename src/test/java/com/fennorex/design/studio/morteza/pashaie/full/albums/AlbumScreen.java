package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import java.time.Duration;
import mediahost.MediaHost;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs an album screen as the system would: the stand-in host up, the playback and cache services
 * bound, and every intent the screen starts handed to its service.
 */
class AlbumScreen<T extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    final ActivityController<T> controller;
    final T activity;

    /**
     * bindAction is the action of the screen's intent that binds the playback service.
     */
    AlbumScreen(Class<T> screen, String bindAction) throws Exception {
        MediaHost.start();
        AudioServiceTest.everySourceIsASecondLong();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bindAction, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
    }

    /**
     * Hands each started intent to its service and lets the main thread run what was posted.
     */
    void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String type = started.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName()) && started.getAction() != null) {
                cache.onStartCommand(started, 0, 1);
            } else if (!type.equals(AudioCacheService.class.getName())) {
                handleIntent(Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create().get(), started);
            }
        }
    }

    /**
     * Hands an intent to an IntentService's onHandleIntent on the calling thread, as its worker
     * thread would.
     */
    static void handleIntent(Service service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        settle();
    }

    /**
     * Long-presses a row and picks the context-menu entry of the given group, as a user would.
     */
    void pickFromRowMenu(int position, int group) throws Exception {
        chooseFromRowMenu(position, group);
        settle();
    }

    /**
     * As pickFromRowMenu, leaving what the choice posted or started unrun.
     */
    void chooseFromRowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /**
     * The text the last share intent carried.
     */
    String shared() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The track-info dialog's text of the given view.
     */
    String infoText(int id) {
        return ((TextView) shadowOf(activity).getDialogById(2).findViewById(id)).getText().toString();
    }

    void dragSeekBarTo(int position) throws Exception {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        settle();
    }

    void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
        settle();
    }

    /**
     * Whether the options menu's refresh item shows its spinner.
     */
    boolean spinning() {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.refresh).getActionView() != null;
    }

    /**
     * A newly opened screen that was asked for a row's track info (Robolectric prepares a dialog
     * only when it creates it, so each look-up gets its own screen).
     */
    static <A extends Activity> AlbumScreen<A> askedForInfo(Class<A> screen, String bindAction, int position)
            throws Exception {
        AlbumScreen<A> fresh = new AlbumScreen<>(screen, bindAction);
        fresh.pickFromRowMenu(position, 6);
        return fresh;
    }

    /**
     * As askedForInfo, with the stand-in host down while the look-up runs.
     */
    static <A extends Activity> AlbumScreen<A> askedForInfoWithTheHostDown(Class<A> screen, String bindAction,
            int position) throws Exception {
        AlbumScreen<A> fresh = new AlbumScreen<>(screen, bindAction);
        withTheHostDown(() -> fresh.pickFromRowMenu(position, 6));
        return fresh;
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a step with the stand-in host stopped, and starts the host again after it.
     */
    static void withTheHostDown(Step step) throws Exception {
        MediaHost.stop();
        try {
            step.run();
        } finally {
            MediaHost.start();
        }
    }

    /**
     * Refresh spins until the list arrives.
     */
    void refreshes() throws Exception {
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
        assertTrue(spinning());
        settle();
        assertFalse(spinning());
    }

    /**
     * Refresh with the host down ends with the spinner stopped.
     */
    void refreshesWithTheHostDown() throws Exception {
        withTheHostDown(() -> menu(R.id.refresh));
        assertFalse(spinning());
    }

    /**
     * Asks for the progress dialog with no item looked up: none opens, and a toast says so.
     */
    void refusesTrackInfoWithNoItem() throws Exception {
        activity.showDialog(3);
        settle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Plays a row and drives the controls on from it: pause, play, next, previous, shuffle,
     * repeat, seek, share, "go to current track", stop and Up.
     */
    void drivesTheControls(int position, String title, String nextTitle) throws Exception {
        tapRow(position);
        assertEquals(title, text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        click(R.id.next);
        assertEquals(nextTitle, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title, text(R.id.track_title));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        dragSeekBarTo(500);
        assertTrue(audio.getCurrentPosition() >= 500);
        menu(R.id.share);
        assertTrue(shared().startsWith("Listening to " + title));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        menu(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
