/*
 * Keeps one cache entry per URI, holding progress, status, file path and availability, in
 * insertion order behind the object's lock. Entries are created on first write, while reads of
 * unknown URIs return CacheItem.empty() without adding them. Only a status change notifies the
 * listener. The map is written to and read from a Parcel as a count followed by five fields per
 * entry, which is how AudioCacheSaver and AudioCacheLoader store it in a file. File paths for
 * downloads are built under the external storage's app cache folder.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by source URI. Thread safe: the screens' sync tasks change it from background
 * threads while downloads change it on the main thread. The listener is told after the lock is let go.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The caller must hold the lock, since this reads and may insert into the unsynchronized
     * LinkedHashMap. Every setter goes through it, so writing any field starts tracking the URI.
     */
    private CacheItem tracked(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // An unknown URI gets CacheItem.empty() and is not added, so isTracked stays false after a
        // read.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener changeListener) {
        listener = changeListener;
    }

    @Override
    public synchronized void setProgress(String from, int progress) {
        tracked(from).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String from, int progress, CacheItem.CacheItemState status) {
        // The two steps take the lock separately, so another thread may see the new progress
        // before the new status.
        setProgress(from, progress);
        setStatus(from, status);
    }

    @Override
    public void setStatus(String from, CacheItem.CacheItemState status) {
        CacheListener toTell;
        synchronized (this) {
            CacheItem item = tracked(from);
            // Setting the same status again returns early with no listener call. A new URI is
            // still created by tracked, and if its default status already equals the one given,
            // nobody is told.
            if (item.status == status) {
                return;
            }
            item.status = status;
            // The listener is copied under the lock and called outside it, so a listener that
            // calls back into the map does not hold this lock while another thread waits on it.
            toTell = listener;
        }
        if (toTell != null) {
            toTell.onStatusChanged(from, status);
        }
    }

    @Override
    public synchronized void setFilePath(String from, String filePath) {
        tracked(from).filePath = filePath;
    }

    @Override
    public synchronized void setAvailable(String from, boolean availability) {
        tracked(from).available = availability;
    }

    @Override
    public synchronized boolean isTracked(String from) {
        return items.containsKey(from);
    }

    @Override
    public synchronized boolean isDownloaded(String from) {
        CacheItem item = items.get(from);
        return item != null && item.available;
    }

    @Override
    public synchronized CacheItem.CacheItemState getStatus(String from) {
        return getItem(from).status;
    }

    @Override
    public synchronized String getFilePath(String from) {
        return getItem(from).filePath;
    }

    @Override
    public String getFileName(String urlMaybe) {
        String name = Uri.parse(urlMaybe).getLastPathSegment();
        // Each character other than letters, digits, dot, underscore and dash becomes an
        // underscore. For example, "my%20song.mp3" decodes to "my song.mp3" and gives
        // "my_song.mp3". With no path segment, the whole string is cleaned.
        return (name != null ? name : urlMaybe).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The hash prefix keeps apart tracks of different albums that share a file name.
     */
    @Override
    public String createFilePath(String uriString) {
        // hashCode can be negative, and toHexString then gives the two's-complement form, so -1
        // becomes "ffffffff" and the prefix never has a minus sign.
        return getCacheDirPath() + "/" + Integer.toHexString(uriString.hashCode()) + "_" + getFileName(uriString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The layout is the count, then for each entry its key, file path, status name, available
        // as 1 or 0, and progress. createFromParcel reads the fields back in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            // The status is stored by name, so renaming a CacheItemState constant makes valueOf
            // throw on files written earlier, and AudioCacheLoader then loads an empty map.
            out.writeString(item.status.name());
            out.writeInt(item.available ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // tracked is called here without the lock, which only works because the new map is
                // not shared yet.
                CacheItem item = map.tracked(in.readString());
                item.filePath = in.readString();
                item.status = CacheItem.CacheItemState.valueOf(in.readString());
                item.available = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
