/*
 * Runs an Android service that holds the current in-memory AudioCacheMap, a static registry of
 * named maps, and the bookkeeping for downloading audio into that cache. Requests arrive as
 * start-command actions, or as direct calls from a bound client that reaches the service through
 * LocalBinder. The work itself is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their local broadcasts come back to four inner receivers, registered in
 * onCreate and removed in onDestroy, which update item status, re-broadcast results under this
 * service's own actions and count down active downloads. When that count reaches zero, the service
 * saves any unsaved changes and leaves the foreground.
 */
package com.elratec.djlilyalanwalker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Passed as the size argument to every AudioCacheMap this service creates, through
     * getDefaultCacheSize.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Sent as the accept header of every download request. Types to refuse are sent separately, as
     * the unacceptable MIME type list built in requestDownload.
     */
    private static final String ACCEPT_HEADER = "audio/*";

    /**
     * Each receiver field is non-null only between its registration in onCreate and its removal in
     * onDestroy. The null checks in onCreate rely on this to keep a receiver from being registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every receiver registration and every outgoing broadcast goes through it,
     * so all of this service's messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name under which currentCache is saved and loaded; an empty name means the unnamed cache,
     * which startSave never writes. It is stamped on each download request, so
     * FileDownloaderReceiver can tell whether a result belongs to the current cache. It is also
     * the fallback name for the SAVE_CACHE and LOAD_CACHE actions.
     */
    String currentCacheName = "";
    /**
     * Name of the cache whose load is in flight, or empty. loadCache drops a second request for
     * the same name. The loader receiver clears it when that load ends as loaded, cancelled, not
     * found or error.
     */
    private String currentLoadFile;
    /**
     * Name of the cache whose save is in flight, or empty. startSave sets it and drops a repeat
     * for the same name. The saver receiver clears it on SAVED, CANCELLED or ERROR for that name
     * and only then starts any deferred load.
     */
    private String pendingSaveFile;
    /**
     * A load deferred until the pending save ends. The saver receiver starts it and resets it to
     * empty, and loadCache also resets it when it starts that same name.
     */
    private String pendingLoadName = "";

    /**
     * Incremented once per foreground notification, meaning once per queued download, and
     * decremented as downloads finish, are cancelled or fail. Each decrement clamps at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Built once, then reused, so progress updates change the text and bar of the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Set on every status change of the current cache and on each successful load. It is compared
     * with lastSaveTime by hasUnsavedChanges.
     */
    private long lastActivityTime;
    /**
     * Set when the saver reports SAVED for the pending save name. Example: with both times at 0
     * there are no unsaved changes; a status change at 1000 makes 1000 > 0 unsaved; a save
     * reported at 1500 clears it again.
     */
    private long lastSaveTime;

    /**
     * URI keys of downloads whose end this service is waiting for. The set is created lazily and
     * set back to null when its last key is removed, which is why isPendingDownload checks for
     * null first.
     */
    private Set<String> pendingDownloads;

    // Each named cache has a unique AudioCacheMap
    private static Map<String, AudioCacheMap> caches;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Counts one more active download before going foreground. Every call uses the same
     * notification id, so the single notification is replaced, while activeDownloads records how
     * many endings must arrive before stopForeground runs.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Store the cache map by name so other components can look it up.
     *
     * @param cacheName The unique name used to identify the cache.
     * @param cache The cache map. If null, it removes the stored cache by name.
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {
        // Null or empty names are ignored, so the unnamed cache never enters the registry and
        // getCache can never return it.
        if (cacheName == null || cacheName.length() <= 0) { return; }
        // The registry is created on the first registration; until then getCache returns null for
        // every name.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            // A non-null map replaces any map already stored under the name; null removes the
            // entry.
            if (cache != null) {
                caches.put(cacheName, cache);
            } else {
                caches.remove(cacheName);
            }
        }
    }

    /**
     * Stores true under the key "notfound_" plus the cache name in the service's private
     * preferences; for the name "old" the key is "notfound_old". Null or empty names write
     * nothing. apply() writes in the background without reporting the result.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName == null || cacheName.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + cacheName, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map under the name, then starts the saver service with only the name as
     * FILENAME.
     */
    private void startSave(String cacheName, AudioCacheMap cache) {
        // An unnamed cache or a missing map is never saved, so saveIfChanged does nothing while
        // the current cache is unnamed.
        if (cacheName == null || cacheName.length() <= 0 || cache == null) {
            return;      // nothing to save
        }
        // Only a save for the same name is dropped. A request for a different name overwrites
        // pendingSaveFile, so only the newer name's result is then matched by the saver receiver.
        if (cacheName.equals(pendingSaveFile)) { return; }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts, so the map is already in the registry under the name
        // carried by the intent.
        registerCache(cacheName, cache);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FILENAME", cacheName);
        // Set before the service starts, so a second request arriving before the result is dropped
        // by the check above.
        pendingSaveFile = cacheName;
        // On Android O and later, a service started this way must go into the foreground shortly
        // after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String cacheName) {
        return cacheName != null && cacheName.length() > 0 && caches != null ? caches.get(cacheName) : null;
    }

    /**
     * Saves currentCache under currentCacheName. Each caller runs it at a point where work has
     * settled: when the last active download ends, and during onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentCacheName, currentCache);
        }
    }

    /**
     * A strict comparison: activity stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses the "audio_cache" channel that onCreate creates on Android O and later. The
        // notification is ongoing and alerts only once, so the repeated progress updates stay
        // silent.
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Remember a download the service is waiting for, so its completion releases the foreground state.
    private void trackPendingDownload(String from) {
        // Backed by a set, so a URI that is requested and then reported as DOWNLOADING is held
        // only once; one removal clears it.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Attached to every map this service creates or adopts. It turns the map's delete result into
     * a DELETED broadcast, or into an ERROR broadcast whose localized message includes the path.
     * It is declared before the currentCache field, so it is already set when that field's
     * initializer passes it in.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The service can handle caches with no name that do not get stored on disk
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Registers the notification channel and the four receivers, and gives currentCache a status
     * listener. Each receiver is added only when its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions skip this. The
        // channel is low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY_CACHE instance, so the listener assigned next
        // goes on a map this service owns.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // statusForwarder is declared after the currentCache field, so it was still null when the
        // field initializer built the map; status changes reach the forwarder only from here on.
        currentCache.statusListener = statusForwarder;

        // Listen for FileDownloader success, error or completion broadcasts
        if (downloaderReceiver == null) {
            // One filter for all five FileDownloader results. The default category matches the
            // category that this service's own intents carry.
            IntentFilter intentFilter = new IntentFilter("com.elratec.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elratec.djlilyalanwalker.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elratec.djlilyalanwalker.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Listen for AudioCacheSaver success, error or completion broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elratec.djlilyalanwalker.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save guard starts empty when the saver receiver begins listening, so the
                // first save of any name goes through.
                pendingSaveFile = "";
            }
        }
        // Listen for AudioCacheLoader success, error or completion broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The load guard likewise starts empty, so the first load of any name is started.
                currentLoadFile = "";
            }
        }
        // Listen for AudioCacheUpdater success, error or completion broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elratec.djlilyalanwalker.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.djlilyalanwalker.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters all receivers, clears the save and load guards, starts a final save if needed,
     * and then detaches the current map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared, because startSave needs the map. The saver receiver
        // is already unregistered at this point, so this save's result does not update
        // lastSaveTime.
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the static registry after the service is gone, so its listener
            // and delete callback are cleared to stop it calling back into this instance.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Each bind returns a new LocalBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action. SET_ITEM is accepted but does nothing, and unknown
     * actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elratec.djlilyalanwalker.AudioCache.action.START")) {
            // Nothing to do, starting the service is enough
        } else if (action.equals("com.elratec.djlilyalanwalker.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
            // An empty FILENAME falls back to currentCacheName. If both are empty, startSave
            // receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0)
                    && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            // By default a save is always started; with ONLY_IF_CHANGED set, it runs only when
            // activity is newer than the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.elratec.djlilyalanwalker.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
            // The same fallback applies to loads. loadCache ignores an empty result.
            if ((fileName == null || fileName.length() == 0)
                    && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            loadCache(fileName);
        } else if (action.equals("com.elratec.djlilyalanwalker.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.elratec.djlilyalanwalker.AudioCache.action.DOWNLOAD")) {
            String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY", false);
            // May be null, in which case requestDownload sends no autoplay intent to the
            // downloader.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY_INTENT");
            requestDownload(uriKey, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elratec.djlilyalanwalker.AudioCache.action.DELETE")) {
            String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FROM_URI");
            deleteCachedItem(uriKey);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to resume this command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the current map under the given name, which need not equal currentCacheName. startSave
     * also registers the map under that name.
     */
    final void saveCache(String cacheName) {
        startSave(cacheName, currentCache);
    }

    /**
     * Each setter below forwards to currentCache and does nothing once onDestroy has cleared it.
     */
    public final void setItemProgress(String uri, int intProgress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, intProgress);
        }
    }

    public final void setItemProgressStatus(String uri, int intProgress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(uri, intProgress, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    /**
     * Maps the retained flag onto the map's stored flag.
     */
    public final void setItemRetained(String uri, boolean retained) {
        if (currentCache != null) {
            currentCache.setStored(uri, retained);
        }
    }

    /**
     * A plain request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String uri) {
        return requestDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is already stored with its file
     * present, or when a download is queued. Returns false for a null or empty URI, when there is
     * no current map, or when ConnectivityChecker reports no network. With overwrite set, the
     * stored check is skipped.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI that is still pending changes nothing, so it does not add
        // another foreground count.
        if (isPendingDownload(uri)) {
            return true;
        }
        if (currentCache != null && uri != null && uri.length() > 0) {
            // The stored flag alone is not enough: if its file is gone, the code falls through and
            // downloads it again.
            if (!overwrite && currentCache.isStored(uri)) {
                String filepath = currentCache.getPath(uri);
                if (new File(filepath).exists()) {
                    // Setting READY goes through statusForwarder and so also stamps
                    // lastActivityTime.
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, filepath);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // Only a request that is queued counts as an active download, so its end releases
                // the foreground state.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises only here, once per queued request. The matching decrement comes
                // from whichever receiver sees the download end.
                showForegroundNotification(notification);
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                File directory = new File(currentCache.getDirectory());
                // Makes sure the target directory exists; the boolean result is not checked.
                directory.mkdirs();
                // The path is created, stored on the item, and read back, so the TO_PATH sent is
                // exactly what the map records.
                String toPath = currentCache.createPath(uri);
                currentCache.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elratec.djlilyalanwalker.extra.FROM_URI", uri);
                intent.putExtra("com.elratec.djlilyalanwalker.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.elratec.djlilyalanwalker.extra.ACCEPT_HEADER", ACCEPT_HEADER);
                intent.putExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY", autoplay);
                // Tells the receivers which cache the download belongs to
                intent.putExtra("com.elratec.djlilyalanwalker.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                // Current time in milliseconds when the request is sent.
                intent.putExtra("com.elratec.djlilyalanwalker.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.elratec.djlilyalanwalker.extra.OVERWRITE", false);
                // Don't ever download html files
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.elratec.djlilyalanwalker.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // A plain start is used because this service has just gone into the foreground.
                startService(intent);
                // Tracked after the downloader starts. A later DOWNLOADING broadcast adds the same
                // key again, which the set keeps as one entry.
                trackPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no network, or the item is
     * not stored. Otherwise it returns true, which means the request was handled, not that a file
     * is already gone. When a file has to be removed, the outcome arrives later as a DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteCachedItem(String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0
                || !ConnectivityChecker.isAvailable()) {
            return false;
        }
        boolean isStored = currentCache.isStored(uri);
        if (!isStored) {
            return false;
        }
        final String path = currentCache.getPath(uri);
        // A stored item with no path returns true without changing the map.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        // The file is already missing, so the flags are simply reset and no DELETED broadcast is
        // sent.
        if (!file.exists()) {
            currentCache.setStored(uri, false);
            currentCache.setStatus(uri, CacheItem.Status.READY);
        } else {
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                @Override
                public void onFinished(boolean deleted) {
                    if (deleted) {
                        currentCache.setStored(uri, false);
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleter.execute(path);
        }
        return true;
    }

    /**
     * Each getter below returns a neutral default once currentCache is null: an empty item, false,
     * or an empty string.
     */
    public final CacheItem getItem(String uri) {
        return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return currentCache != null ? currentCache.contains(uri) : false;
    }

    public final boolean isItemStored(String uri) {
        return currentCache != null ? currentCache.isStored(uri) : false;
    }

    public final String getItemPath(String uri) {
        return currentCache != null ? currentCache.getPath(uri) : "";
    }

    public final String getItemFileName(String uri) {
        return currentCache != null ? currentCache.getFileName(uri) : "";
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Start loading the cache from disk, unless that cache is already being loaded.
     *
     * @param cacheName The cache name.
     */
    final void loadCache(String cacheName) {
        // Null or empty names are ignored. The guard is set before the loader starts, so a repeat
        // request for the same name is dropped until the loader receiver clears it.
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheName.equals(currentLoadFile)) { return; }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elratec.djlilyalanwalker.extra.FILENAME", cacheName);
            currentLoadFile = cacheName;
            startService(intent);
            // Starting the deferred load here clears it, so the saver receiver does not start the
            // same load a second time.
            if (cacheName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Notify that loading or saving the cache was cancelled. Correlate messages back to Activities using the filename.
     *
     * @param cacheName should be the intent extra string FILENAME.
     */
    final void broadcastCancelled(String cacheName) {
        // Sent under this service's CANCELLED action for either a load or a save; the FILENAME
        // extra is the only way to tell them apart.
        Intent intent = new Intent();
        intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot link it to a particular item
     * or cache.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify that there was an error.
     *
     * @param file the item the error is about, sent as the extra FILE.
     * @param errorMessage the message, sent as the extra ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        // Used for failed deletions and for downloader errors that carry a message.
        Intent intent = new Intent();
        intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify that the cache was loaded. Correlate messages back to Activities using the filename.
     *
     * @param cacheName should be the intent extra string FILENAME.
     */
    final void broadcastLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is stored and its file exists; TO_PATH is
     * that existing file.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FROM_URI", from);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Download was deleted. Correlate messages back to Activities using the uri which should be the
     * "from" uri ie key.
     *
     * @param from The key used, may not be the download url.
     * @param to The local path that was removed.
     */
    final void broadcastDeleted(String from, String to) {
        // Sent both by the map's delete callback and by deleteCachedItem's FileDeleter listener.
        Intent intent = new Intent();
        intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FROM_URI", from);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify components that the file was downloaded. Pass on the "from" or uri key associated
     * with the file on the remote site, and the "to" or local file path.
     *
     * @param from The key used, may not be the download url.
     * @param to The local path that was downloaded.
     */
    final void broadcastDownloaded(String from, String to) {
        // Sent by both download receivers with the key and the path reported for the download.
        Intent intent = new Intent();
        intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.FROM_URI", from);
        intent.putExtra("com.elratec.djlilyalanwalker.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Make the named cache the current one. If it is not in memory, a new empty cache is
     * registered under that name and loaded from disk.
     *
     * @param saveFile the name of the cache to switch to.
     * @param mergeCurrent whether the previous current cache should be merged into the cache
     *                     switched to.
     */
    final void switchToCache(String saveFile, boolean mergeCurrent) {
        // When no map is registered under the name, a fresh empty map becomes current, is
        // registered, and a load is started; mergeCurrent has no effect in that branch. Otherwise
        // the registered map gets this service's callbacks, absorbs the old current map through
        // merge when asked and the two differ, and becomes current. The name is set in both
        // branches.
        AudioCacheMap cache = getCache(saveFile);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusForwarder;
            registerCache(saveFile, currentCache);
            loadCache(saveFile);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusForwarder;
            if (mergeCurrent && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentCacheName = saveFile;
    }

    /**
     * Handles AudioCacheLoader results. Outside merge-and-delete mode, only a result for
     * currentLoadFile or currentCacheName changes state here.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    // In merge and delete mode the loaded cache is merged into the current one and its file removed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.MERGE_AND_DELETE", false);
                    // Applies only when the loaded name differs from the current name and a map is
                    // registered under it. That map merges the current map and takes over as
                    // current under currentCacheName. Example: current "main", loaded "old": the
                    // "old" map absorbs "main", is registered as "main", the "old" file is deleted
                    // and flagged not found, and "old" leaves the registry.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (!cacheName.equals(currentCacheName)) {
                            AudioCacheMap map = getCache(cacheName);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusForwarder;
                                if (map != currentCache && currentCache != null) {
                                    map.merge(currentCache);
                                }
                                currentCache = map;
                                // Registered under the current name so getCache(currentCacheName)
                                // now returns the merged map.
                                registerCache(currentCacheName, currentCache);
                                loaded = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the cache file is looked for.
                                final String path = getFileStreamPath(cacheName).getAbsolutePath();
                                File file = new File(path);
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public void onFinished(boolean deleted) {
                                            // The result is ignored
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, cacheName);
                                if (cacheName != null && cacheName.length() > 0 && caches != null) {
                                    caches.remove(cacheName);
                                }
                            }
                        }
                        // LOADED is broadcast only when a merge took place. Setting
                        // lastActivityTime makes the merged state count as unsaved.
                        if (loaded) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else if (cacheName.equals(currentCacheName)) {
                        // The loaded name is the current one, so switchToCache adopts the
                        // registered map and merges in the map that was current before.
                        switchToCache(cacheName, true);
                        if (cacheName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Marks the loaded cache as changed, so the next saveIfChanged writes it.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(cacheName);
                    }
                    // Clearing the load guard lets the same name be loaded again later, whichever
                    // branch handled it.
                    if (cacheName.equals(currentLoadFile)) {
                        currentLoadFile = "";
                    }
                }
            } else if ("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
                // Only the load in flight is reported; a cancel for any other name changes
                // nothing.
                if (cacheName != null && cacheName.equals(currentLoadFile)) {
                    broadcastCancelled(cacheName);
                    currentLoadFile = "";
                }
            } else if ("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.MERGE_AND_DELETE", false);
                // A missing file in merge-and-delete mode only sets the not-found flag. It sends
                // no error and leaves the load guard unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheName);
                } else if (cacheName != null && cacheName.equals(currentLoadFile)) {
                    broadcastError();
                    currentLoadFile = "";
                }
            } else if ("com.elratec.djlilyalanwalker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete mode are not reported, and they leave the load guard
                // unchanged.
                if (!mergeAndDelete && cacheName != null && cacheName.equals(currentLoadFile)) {
                    broadcastError();
                    currentLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the name in pendingSaveFile; results for a
     * superseded name are ignored. Each of the three endings clears the guard and then starts any
     * deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratec.djlilyalanwalker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveFile)) {
                    // Only a matching SAVED result updates the save time, which makes
                    // hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elratec.djlilyalanwalker.extra.FILENAME", cacheName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFile = "";
                    // The deferred load starts only after the save ends, so a load for the same
                    // name cannot overlap with its save.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.elratec.djlilyalanwalker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveFile)) {
                    broadcastCancelled(cacheName);
                    pendingSaveFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.elratec.djlilyalanwalker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which the downloader receiver asks for when a download
     * belongs to a cache other than the current one. Results are keyed by KEY and PATH, not by
     * FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratec.djlilyalanwalker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.KEY");
                // An empty or missing key is ignored.
                boolean ignoreRequest = uriKey == null || uriKey.length() <= 0;
                if (!ignoreRequest) {
                    String path = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException pendingEx) {
                                // The PendingIntent is no longer valid
                            }
                        }
                    }
                    // A pending key releases one active download, and may end the foreground
                    // state. A key that is not pending is only re-broadcast as DOWNLOADED.
                    if (isPendingDownload(uriKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uriKey, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uriKey, path);
                    }
                }
            } else if ("com.elratec.djlilyalanwalker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.KEY");
                // A cancel or error is acted on only for a pending key, and sends no broadcast of
                // its own.
                if (uriKey != null && uriKey.length() > 0 && isPendingDownload(uriKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uriKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elratec.djlilyalanwalker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.KEY");
                if (uriKey != null && uriKey.length() > 0 && isPendingDownload(uriKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uriKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null ? pendingDownloads.contains(uri) : false;
    }

    /**
     * Handles FileDownloader results. Each action is ignored unless the download was stamped with
     * currentCacheName or the current map already holds its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the current cache
            boolean tracking = cacheFilename != null && cacheFilename.equals(currentCacheName);
            if ("com.elratec.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FROM_URI");
                boolean ignoreRequest = uriKey == null || uriKey.length() <= 0
                        || !(tracking || currentCache.contains(uriKey));
                if (!ignoreRequest) {
                    String path = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.TO_PATH");
                    // Marks the item DOWNLOADING and adds its key to pendingDownloads, so
                    // isPendingDownload is true when the result arrives.
                    currentCache.setStatus(uriKey, CacheItem.Status.DOWNLOADING);
                    trackPendingDownload(uriKey);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elratec.djlilyalanwalker.extra.FROM_URI", uriKey);
                    downloadingIntent.putExtra("com.elratec.djlilyalanwalker.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.elratec.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FROM_URI");
                boolean ignoreRequest = uriKey == null || uriKey.length() <= 0
                        || !(tracking || currentCache.contains(uriKey));
                if (!ignoreRequest) {
                    String path = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.TO_PATH");
                    // Sets the stored flag before the status, so a listener reacting to DOWNLOADED
                    // already sees the item as stored.
                    currentCache.setStored(uriKey, true);
                    currentCache.setStatus(uriKey, CacheItem.Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elratec.djlilyalanwalker.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException pendingEx) {
                                // The PendingIntent is no longer valid
                            }
                        }
                    }
                    // Computed before the key is removed below; the removal would otherwise make
                    // isPendingDownload false.
                    boolean notifyService = tracking || isPendingDownload(uriKey);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uriKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uriKey, path);
                    if (notifyService) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Send an intent to AudioCacheUpdater for it to update any caches other than currentCache.
                if (!tracking) {
                    String filename = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.TO_PATH");
                    if (cacheFilename == null || cacheFilename.isEmpty()
                        || uriKey == null || uriKey.isEmpty()
                        || filename == null || filename.isEmpty()) {
                        // A name, a key and a path are all required, so an empty stamp stops here.
                        return;      // ignore requests we can't store in the cache map
                    }
                    Context applicationContext = getApplicationContext();
                    Intent newIntent = new Intent("com.elratec.djlilyalanwalker.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            applicationContext, AudioCacheUpdater.class);
                    if (intent != null) {            // Impossible since it's already been used
                        Bundle extras = intent.getExtras();
                        // Copies every downloader extra, then sets the cache name, KEY and PATH
                        // that the updater receiver reads back.
                        newIntent.putExtras(extras);
                    }
                    newIntent.putExtra("com.elratec.djlilyalanwalker.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    newIntent.putExtra("com.elratec.djlilyalanwalker.extra.KEY", uriKey);
                    newIntent.putExtra("com.elratec.djlilyalanwalker.extra.PATH", filename);
                    // Started as a foreground service, so on Android O and later the updater must
                    // go to the foreground after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                }
            } else if ("com.elratec.djlilyalanwalker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FROM_URI");
                boolean ignoreRequest = uriKey == null || uriKey.length() <= 0
                        || !(tracking || currentCache.contains(uriKey));
                if (!ignoreRequest) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.elratec.djlilyalanwalker.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.elratec.djlilyalanwalker.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.TO_PATH");
                    // Show only the file name of the path
                    if (path == null) {
                        path = "";
                    } else {
                        // Keeps only the text after the last separator, trying '/' before '\\'.
                        // Example: "/data/audio/song.mp3" gives "song.mp3", "dir\\b.mp3" gives
                        // "b.mp3", and a path with no separator stays whole.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            path = path.substring(slashIndex + 1);
                        }
                    }
                    // Both byte counts are narrowed to int for setProgress, so values above
                    // Integer.MAX_VALUE do not keep their real magnitude.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the id used by startForeground, so it replaces the foreground
                    // notification's content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elratec.djlilyalanwalker.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FROM_URI");
                boolean ignoreRequest = uriKey == null || uriKey.length() <= 0
                        || !(tracking || currentCache.contains(uriKey));
                if (!ignoreRequest) {
                    // Status is set for every accepted key; the foreground count is released only
                    // when the download is tracked or pending.
                    currentCache.setStatus(uriKey, CacheItem.Status.CANCELLED);
                    boolean notifyService = tracking || isPendingDownload(uriKey);
                    if (notifyService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elratec.djlilyalanwalker.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriKey = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.FROM_URI");
                boolean ignoreRequest = uriKey == null || uriKey.length() <= 0
                        || !(tracking || currentCache.contains(uriKey));
                if (!ignoreRequest) {
                    // The downloader's own message is forwarded with the key when present;
                    // otherwise a generic error without an item is sent.
                    currentCache.setStatus(uriKey, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.elratec.djlilyalanwalker.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(uriKey, message);
                    } else {
                        broadcastError();
                    }
                    // As with cancels, only a tracked or pending download releases one active
                    // download.
                    boolean notifyService = tracking || isPendingDownload(uriKey);
                    if (notifyService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the time of each status change of the current cache, broadcasts it and passes it on
     * to the listener, if any.
     */
    private AudioCacheController.StatusListener statusForwarder = new AudioCacheController.StatusListener() {
        // Stamps lastActivityTime, which makes hasUnsavedChanges true until the next save. Then it
        // broadcasts the change and calls the client listener.
        @Override
        public void onStatusChanged(String from, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elratec.djlilyalanwalker.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name, which receivers can turn back with
            // Status.valueOf.
            intent.putExtra("com.elratec.djlilyalanwalker.extra.STATUS", status.name());
            // Also pass the "from" or uri key so different Activities can listen for different keys
            intent.putExtra("com.elratec.djlilyalanwalker.extra.FILE", from);
            localBroadcastManager.sendBroadcast(intent);
            // The bound client's listener, if any, is called after the broadcast.
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * Set only through setStatusListener; null means no client is listening.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Hands in a bound client's listener, told of every status change after the broadcast.
     */
    @Override
    public void setStatusListener(AudioCacheController.StatusListener listener) {
        // Replaces any earlier listener; passing null stops the direct callbacks, while the
        // broadcasts continue.
        this.listener = listener;
    }
}
