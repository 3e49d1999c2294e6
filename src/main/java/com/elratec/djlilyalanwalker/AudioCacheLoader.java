/*
 * Loads a saved audio cache on a worker thread. The private file named by FILENAME is read into a
 * fresh map of the default size and registered with AudioCacheService under that name. The outcome
 * is sent as a local broadcast whose action ends in the result word. A flag set by onDestroy is
 * checked only after the read.
 */
package com.elratec.djlilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new {@link AudioCacheMap}, registers it under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the
 * MERGE_AND_DELETE extra it was started with.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.elratec.djlilyalanwalker.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elratec.djlilyalanwalker.extra.MERGE_AND_DELETE";

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Starts as CANCELLED, so a read that finishes after onDestroy leaves the map unregistered
        // and reports CANCELLED.
        String result = "CANCELLED";
        try {
            cache.read(getFileStreamPath(cacheName));
            if (!cancelled) {
                AudioCacheService.registerCache(cacheName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, cacheName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
