package com.elratec.djlilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: KEY goes into the cache named
 * AUDIO_CACHE_FILENAME (the registered map, else the one read from its file, else a new one) as
 * stored at PATH, and that cache's file is saved. It then broadcasts SAVED, CANCELLED or ERROR with
 * the extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.elratec.djlilyalanwalker.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.elratec.djlilyalanwalker.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                File file = getFileStreamPath(cacheName);
                AudioCacheMap cache = AudioCacheService.getCache(cacheName);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        cache.read(file);
                    }
                }
                cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                cache.setStored(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elratec.djlilyalanwalker.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
