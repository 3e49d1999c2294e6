package com.elratec.djlilyalanwalker;

import android.app.PendingIntent;

/**
 * What a bound client controls of the audio cache, through {@link LocalBinder#getService()}.
 */
public interface AudioCacheController {
    /**
     * Told of every status change of a cached item
     */
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    boolean download(String uri);

    boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedItem(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isItemStored(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String getCacheDirectory();

    void setItemProgress(String uri, int intProgress);

    void setItemProgressStatus(String uri, int intProgress, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemRetained(String uri, boolean retained);
}
