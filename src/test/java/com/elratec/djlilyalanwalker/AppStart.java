/*
 * Starts the audio cache service and the playlist manager, then lays out a grid, printing what
 * each step produced rather than asserting anything. Broadcast recording begins before either
 * service starts, and Host.run is called before the lists are printed, so the output reflects the
 * finished start-up. The grid part is separate: it needs only an activity and a RecyclerView, and
 * it reads the span count after the main thread's queued work has run.
 */
package com.elratec.djlilyalanwalker;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Starts the app in its host, Robolectric (run by the README's start command, not by the tests):
 * both services get a first intent, and their broadcasts and a grid's span count are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class AppStart {
    /**
     * Prints the number of audio cache broadcasts, each playlist broadcast's action and extras,
     * and then the grid's width and span count.
     */
    @Test
    public void start() throws Exception {
        // Both recorders are set up before any service starts, so no broadcast sent during
        // start-up is lost.
        List<Intent> cacheBroadcasts = Host.recordCache();
        List<Intent> playlistBroadcasts = Host.record(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_ERROR);
        // Flags 0 and start id 1 make this the service's first start command.
        Robolectric.buildService(AudioCacheService.class,
                new Intent("com.elratec.djlilyalanwalker.AudioCache.action.START")).create().startCommand(0, 1);
        // Unlike the cache service, the playlist manager is started through the application, using
        // the intent its own factory builds.
        RuntimeEnvironment.getApplication().startService(PlaylistManager
                .createLoadIntent(RuntimeEnvironment.getApplication(), "playlist.xml"));
        Host.run();
        System.out.println("audio cache service broadcasts: " + cacheBroadcasts.size());
        for (Intent broadcast : playlistBroadcasts) {
            System.out.println("playlist manager broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }

        // setupActivity takes the activity through its creation and resume, so it can take a
        // content view.
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // Runs the main thread's queued tasks, so the width and span count are read only after
        // that work, which the layout may depend on, has run.
        Robolectric.flushForegroundThreadScheduler();
        System.out.println("grid width " + recyclerView.getWidth() + " px, span count "
                + ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }
}
