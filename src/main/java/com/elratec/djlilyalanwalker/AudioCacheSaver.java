/*
 * Saves a registered audio cache on a worker thread while running in the foreground.
 * onHandleIntent looks up the map AudioCacheService holds under FILENAME and writes it to the
 * private file of that name. It reports the result as a local broadcast whose action ends in the
 * result word. A flag set by onDestroy stops a write that has not begun.
 */
package com.elratec.djlilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME with {@link AudioCacheService#registerCache} to the
 * app's private file of that name, then broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.elratec.djlilyalanwalker.extra.FILENAME";

    /**
     * Volatile because onDestroy sets it on the main thread and the worker reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(cacheName);
        // Starts as ERROR, so a name with no registered cache, or a failed write, reports ERROR.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.write(getFileStreamPath(cacheName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elratec.djlilyalanwalker.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, cacheName));
    }
}
