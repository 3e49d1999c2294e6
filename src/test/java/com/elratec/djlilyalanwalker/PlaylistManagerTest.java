/*
 * Robolectric tests drive the PlaylistManager intent service through its LOAD, EXPAND, SAVE and
 * CANCEL actions. Each intent is started through the app, and Host.run then runs the service and
 * delivers the local broadcasts it sends. Every test clears the static current playlist and
 * records the manager's broadcasts. It then checks the last broadcast as a short "ACTION detail"
 * string, along with the current playlist, AudioService.playlist and the status stored in shared
 * preferences. Playlist files are written to the app's private file storage, where the service
 * reads and writes them.
 */
package com.elratec.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * intent() appends a verb such as LOAD to this prefix, for actions with no factory method or
     * to leave out extras.
     */
    private static final String ACTION = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static and outlives each test, so it is cleared here; otherwise
        // the assertNull checks would see a playlist loaded by an earlier test.
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts = Host.record(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                PlaylistManager.BROADCAST_ERROR);
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, app, PlaylistManager.class);
    }

    /**
     * The file is written with MODE_PRIVATE, so writing the same name again replaces its contents,
     * as bad.xml relies on.
     */
    private void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes a one-track playlist; the caller's timestamp decides whether the service treats the
     * file as fresh or stale.
     */
    private void writePlaylist(String name, long timestamp) throws Exception {
        writeFile(name, "<playlist id=\"p1\" title=\"Mix\" author=\"DJ\" timestamp=\"" + timestamp + "\">"
                + "<track file=\"a.mp3\" title=\"A\" description=\"First\" type=\"audio/mpeg\"/></playlist>");
    }

    /**
     * The last broadcast's action with its status, else its playlist id, else its file name
     */
    private String last() {
        // With no broadcasts, get(-1) throws, so a run that sends nothing fails the test.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
        String id = intent.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID);
        // The status is preferred over the id, and the id over the file name. For example, an
        // action ending in .PLAYLIST_NOT_LOADED with status NOT_FOUND gives "PLAYLIST_NOT_LOADED
        // NOT_FOUND".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + (status != null ? status
                : id != null ? id : intent.getStringExtra(PlaylistManager.EXTRA_FILENAME));
    }

    private String run(Intent intent) throws Exception {
        // startService only queues the intent here; Host.run must run it and idle the main looper
        // before last() can see the broadcast.
        app.startService(intent);
        Host.run();
        return last();
    }

    @Test
    public void loadReadsThePlaylistFileAndMakesItCurrent() throws Exception {
        writePlaylist("mix.xml", System.currentTimeMillis());
        assertEquals("PLAYLIST_LOADED p1", run(PlaylistManager.createLoadIntent(app, "mix.xml")));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix DJ", playlist.title + " " + playlist.author);
        assertEquals("a.mp3 A First audio/mpeg", playlist.tracks.get(0).file + " " + playlist.tracks.get(0).title
                + " " + playlist.tracks.get(0).description + " " + playlist.tracks.get(0).type);
        // Loading hands the very same object to AudioService, not an equal copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(PlaylistManager.createLoadIntent(app, "none.xml")));
        // 90,000,000 ms is 25 hours, older than the one-day default of 86,400,000 ms, so the load
        // reports STALE.
        writePlaylist("old.xml", System.currentTimeMillis() - 90000000L);
        // without a max age the default is one day
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD")
                .putExtra(PlaylistManager.EXTRA_FILENAME, "old.xml")));
        // A timestamp that is not a number, and an unterminated tag below, both end in
        // ERROR_LOADING rather than an exception.
        writeFile("bad.xml", "<playlist id=\"p2\" timestamp=\"soon\"/>");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(PlaylistManager.createLoadIntent(app, "bad.xml")));
        writeFile("bad.xml", "<playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(PlaylistManager.createLoadIntent(app, "bad.xml")));
        // An empty name gives the general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(PlaylistManager.createLoadIntent(app, "")));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromTheTrackArraysAndSavesIt() throws Exception {
        writePlaylist("mix.xml", System.currentTimeMillis());
        run(PlaylistManager.createLoadIntent(app, "mix.xml"));
        // Saving after expanding sends two broadcasts, PLAYLIST_EXPANDED then PLAYLIST_SAVED, so
        // the last one is the save.
        Intent expand = intent("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playtrack_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playtrack_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playtrack_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playtrack_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.xml")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals("PLAYLIST_SAVED expanded.xml", run(expand));
        // The second-to-last broadcast is stripped to its action suffix the same way last() does
        // it.
        assertEquals("PLAYLIST_EXPANDED p1", broadcasts.get(broadcasts.size() - 2).getAction().replaceAll(".*\\.", "")
                + " " + broadcasts.get(broadcasts.size() - 2).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The loaded title and author are kept, and the tracks now come from the resource arrays.
        assertEquals("Mix DJ 2", expanded.title + " " + expanded.author + " " + expanded.tracks.size());
        assertEquals("track_2.mp3 Track 2", expanded.tracks.get(1).file + " " + expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, the same EXPAND intent fails with ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", run(expand));
        // Reloading the saved file shows that both expanded tracks were written.
        assertEquals("PLAYLIST_LOADED p1", run(PlaylistManager.createLoadIntent(app, "expanded.xml")));
        assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOnlyWithAPlaylistAndAName() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p3", "Saved");
        expander.category = "dance";
        PlaylistManager.setCurrentPlaylist(expander
                .addTracks(new String[] {"b.mp3"}, new String[] {"B"}, new String[] {"Second"}, new String[] {"audio/mpeg"}).build());
        // A current playlist alone is not enough; with no file name, SAVE fails.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE")));
        assertEquals("PLAYLIST_SAVED saved.xml", run(intent("SAVE")
                .putExtra(PlaylistManager.EXTRA_FILENAME, "saved.xml")));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));

        PlaylistManager.setCurrentPlaylist(null);
        // A file name with no current playlist fails too.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE")
                .putExtra(PlaylistManager.EXTRA_FILENAME, "saved.xml")));
        // a max age: the file just saved is fresh
        assertEquals("PLAYLIST_LOADED p3", run(intent("LOAD")
                .putExtra(PlaylistManager.EXTRA_FILENAME, "saved.xml")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L)));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved dance b.mp3", loaded.title + " " + loaded.category + " " + loaded.tracks.get(0).file);
    }

    /**
     * CANCEL reaches onStartCommand on the main thread while the intent started before it waits
     * for the worker, as Android delivers them.
     */
    private String cancelThenHandle(Intent intent) {
        // create() only, so the service exists but has not yet handled the intent.
        IntentServiceController<PlaylistManager> service = Robolectric
                .buildIntentService(PlaylistManager.class, intent).create();
        // CANCEL arrives with startId 2 before the first intent is handled, and the service stops
        // itself at once.
        service.get().onStartCommand(intent("CANCEL"), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The queued intent then runs and finds the cancel, which yields the CANCELLED_ status.
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return last();
    }

    @Test
    public void cancelStopsTheServiceAndTheLoadOrExpansionItReaches() throws Exception {
        writePlaylist("mix.xml", System.currentTimeMillis());
        assertEquals("ERROR CANCELLED_LOADING", cancelThenHandle(PlaylistManager.createLoadIntent(app, "mix.xml")));
        // A cancelled load leaves no current playlist behind.
        assertNull(PlaylistManager.getCurrentPlaylist());

        // A current playlist is set, since without one the earlier test saw EXPAND fail with
        // ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p4", "Mix").build());
        assertEquals("ERROR CANCELLED_EXPANDING", cancelThenHandle(intent("EXPAND")));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // Before any status is stored, the read falls back to UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(app));
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each entry holds isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the
        // status at the same index. For example, EXPANDING is true for all three and FRESH for
        // none.
        String[] expected = {"false true false", "true true true", "false false true", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // The STATUS key is written straight into the manager's preferences file, and commit()
            // saves it before the checks read it.
            app.getSharedPreferences("com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], expected[i], PlaylistManager.isExpanding(app) + " "
                    + PlaylistManager.isLoadingOrExpanding(app) + " "
                    + PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
