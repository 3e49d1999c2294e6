package com.elratec.djlilyalanwalker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A cache of tracks: uri key -> {@link CacheItem}, keeping at most size entries. Past that the
 * eldest entry is dropped and its stored file deleted in the background. Setting a key that is
 * absent adds it.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Told the result of deleting the file of an entry dropped for size
     */
    public interface DeleteCallback {
        void onDeleteResult(String from, String path, boolean success);
    }

    public AudioCacheController.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.path;
        if (item.stored && path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteListener() {
                @Override
                public void onFinished(boolean deleted) {
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        changed(key, item);
    }

    public synchronized void setStored(String key, boolean stored) {
        CacheItem item = item(key);
        item.stored = stored;
        changed(key, item);
    }

    public synchronized boolean isStored(String key) {
        return getItem(key).stored;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        changed(key, item);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * @return a new file path in the cache directory for the key
     */
    public String createPath(String key) {
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * The map has no Context: downloads go below the temporary directory, which Android sets to
     * the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Adds the given map's entries, replacing those of the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Writes the entries to the file, the format {@link #read(File)} reads.
     */
    public synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.stored);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Adds the entries of a file written by {@link #write(File)}.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    public synchronized void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.stored = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
