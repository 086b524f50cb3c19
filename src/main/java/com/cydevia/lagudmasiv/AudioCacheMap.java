/*
 * A size-capped, least-recently-used table of download state for audio urls. Each item records
 * status, progress, a downloaded flag and a file name inside one directory on external storage.
 * Writers add missing keys through obtain; when that pushes an old downloaded entry out, its path
 * is queued while the lock is held, and dropEvicted deletes the file once the lock is released.
 * save and load round-trip the entries through a JSON file in app-private storage. They keep the
 * eldest-first order, so a reloaded map ranks the same entries as least recently used.
 */
package com.cydevia.lagudmasiv;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache items keyed by url, kept in access order and capped at maxItems. The entry pushed out by
 * the cap has its downloaded file deleted and the deleteListener told. All methods lock the map;
 * files are deleted and listeners called after the lock is released.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String from, String path, boolean deleted);
    }

    /**
     * Shared placeholder for "no map"; it never keeps an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Resolved against the external storage root each time getDirectory is called.
     */
    private static final String DIRECTORY = "Android/data/com.cydevia.lagudmasiv/audio_cache";

    /**
     * Written as "version" by save; load reads only "items".
     */
    private static final int FILE_VERSION = 1;

    /**
     * Cap on the length of names made by nameFromUrl, counting the extension.
     */
    private static final int MAX_NAME_LENGTH = 100;

    /**
     * Volatile because dropEvicted reads it without holding the lock.
     */
    volatile DeleteListener deleteListener;

    /**
     * Read once per status change without the lock.
     */
    volatile AudioCacheListener.StatusListener statusListener;

    private final int maxItems;

    /**
     * Access-ordered, so get and put move an entry to the newest end, and the eldest entry is the
     * least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Key and path of downloaded entries pushed out by the cap, waiting for their files to be
     * deleted outside the lock.
     */
    private final ArrayList<String[]> evicted = new ArrayList<>();

    AudioCacheMap(final int maxItems, final DeleteListener deleteListener) {
        // A negative cap is clamped to 0, which keeps no entry at all.
        this.maxItems = Math.max(maxItems, 0);
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insertion, with this map's lock already held by the
                // caller; one put removes at most one entry, and one is enough because entries are
                // added one at a time.
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                // Only downloaded entries with a file name own a file worth deleting; other
                // entries are simply dropped.
                if (item.downloaded && item.fileName != null && item.fileName.length() > 0) {
                    evicted.add(new String[] { eldest.getKey(), getDirectory() + "/" + item.fileName });
                }
                return true;
            }
        };
    }

    /**
     * Copies the other map's entries into this one, replacing entries with the same key.
     */
    void merge(final AudioCacheMap other) {
        // Snapshotting itself would be pointless. The snapshot takes the other map's lock and
        // releases it before this lock is taken, so two maps merging into each other never hold
        // both locks.
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        final ArrayList<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                // The entries are snapshot copies, so the two maps never share CacheItem objects.
                // Each put counts as an access, so merged entries become the newest and may push
                // out this map's oldest ones.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        dropEvicted();
    }

    synchronized boolean contains(final String key) {
        // containsKey does not change the access order, unlike get.
        return key != null && items.containsKey(key);
    }

    /**
     * The stored item, or a new empty one when the key is absent.
     */
    synchronized CacheItem get(final String key) {
        // Returns the stored object itself, so field changes by the caller show in the map; the
        // empty fallback is not added. A hit also marks the entry as recently used.
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(final String key) {
        // Reading through get marks the entry as recently used here too.
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    void setStatus(final String key, final CacheItem.Status status) {
        // A progress of -1 leaves the stored progress unchanged.
        setProgressAndStatus(key, -1, status);
    }

    void setDownloaded(final String key, final boolean downloaded) {
        if (key != null) {
            synchronized (this) {
                // obtain may add an entry and push the eldest out, hence dropEvicted afterwards.
                obtain(key).downloaded = downloaded;
            }
            dropEvicted();
        }
    }

    synchronized boolean isDownloaded(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * Full path of the item's file, "" when the key is absent or has no file name.
     */
    synchronized String getPath(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        // The path is rebuilt from the current directory each call; only the name is stored.
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * Only the name of the path is kept; the file is expected in getDirectory().
     */
    void setPath(final String key, final String path) {
        if (key != null) {
            // Any directory part is discarded, e.g. "/x/y/song.mp3" stores "song.mp3"; a null or
            // empty path stores "".
            final String name = (path == null || path.length() == 0) ? "" : new File(path).getName();
            synchronized (this) {
                obtain(key).fileName = name;
            }
            dropEvicted();
        }
    }

    /**
     * A path in getDirectory() named after the url's last segment that no other entry uses and no
     * file occupies, e.g. "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
     */
    synchronized String createPath(final String key) {
        final String directory = getDirectory();
        final Set<String> used = new HashSet<>();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own file name is not counted as used, so it can get its current name back.
            if (!entry.getKey().equals(key) && entry.getValue().fileName != null) {
                used.add(entry.getValue().fileName);
            }
        }

        final String name = nameFromUrl(key);
        // Splits at the last dot: "live.stream.mp3" gives base "live.stream" and extension ".mp3";
        // a name without a dot gets candidates "track", "track-1" and so on.
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";

        String candidate = name;
        // Both the names in the map and the files already on disk are avoided. The result is not
        // stored; it becomes an entry's name only through setPath.
        for (int n = 1; used.contains(candidate) || new File(directory, candidate).exists(); ++n) {
            candidate = base + "-" + n + extension;
        }
        return directory + "/" + candidate;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    void setProgress(final String key, final int progress) {
        if (key != null) {
            synchronized (this) {
                obtain(key).progress = progress;
            }
            dropEvicted();
        }
    }

    /**
     * Sets both at once; the statusListener is told when the status changed. A negative progress
     * leaves the progress as it was.
     */
    void setProgressAndStatus(final String key, final int progress, final CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // A negative progress, as passed by setStatus, keeps the old value.
            if (progress >= 0) {
                item.progress = progress;
            }
            // Compared under the lock, so when two threads set the same status, only the first one
            // sees a change and notifies.
            changed = item.status != status;
            item.status = status;
        }
        dropEvicted();

        // Read once into a local so the null check and the call use the same listener.
        final AudioCacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            // Called after the lock is released, so a slow listener does not block other threads
            // that use the map.
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The key whose file is at path, "" when none.
     */
    synchronized String getKeyForPath(final String path) {
        if (path != null && path.length() > 0) {
            // File.equals compares path strings, so the path must be spelled as the directory plus
            // "/" plus the name; nothing is canonicalized. Iterating the entries does not change
            // their order.
            final File target = new File(path);
            final String directory = getDirectory();
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final String fileName = entry.getValue().fileName;
                if (fileName != null && fileName.length() > 0
                    && new File(directory, fileName).equals(target)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Writes the entries, eldest first, as JSON to the app-private file fileName.
     */
    void save(final Context context, final String fileName) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // The snapshot is taken under the lock; building the JSON and writing the file run
            // without it.
            for (final Map.Entry<String, CacheItem> entry : snapshot()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName != null ? item.fileName : "")
                    .put("progress", item.progress));
            }
            final byte[] data = new JSONObject()
                .put("version", FILE_VERSION)
                .put("items", array)
                .toString()
                .getBytes("UTF-8");
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(data);
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException("Unable to write " + fileName, e);
        }
    }

    /**
     * Adds the entries saved in the app-private file fileName, replacing entries with the same key.
     * Nothing is added when the file cannot be read completely.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    void load(final Context context, final String fileName) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is absent; AudioCacheLoader and
        // AudioCacheUpdater rely on that.
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }

        final ArrayList<String> keys = new ArrayList<>();
        final ArrayList<CacheItem> loaded = new ArrayList<>();
        try {
            // The whole file is parsed before any entry is put, so a malformed file leaves the map
            // untouched.
            final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = CacheItem.empty();
                // An unknown or missing status becomes NONE; a missing "downloaded" reads as false
                // and a missing "progress" as 0.
                item.status = parseStatus(object.optString("status"));
                item.downloaded = object.optBoolean("downloaded");
                item.fileName = object.optString("fileName", "");
                item.progress = object.optInt("progress");
                // A missing key throws, which fails the whole load.
                keys.add(object.getString("key"));
                loaded.add(item);
            }
        } catch (JSONException e) {
            throw new IOException("Unable to read " + fileName, e);
        }

        if (this != EMPTY) {
            synchronized (this) {
                for (int i = 0; i < keys.size(); ++i) {
                    // Putting in file order restores the saved order; for duplicate keys, the
                    // later item wins and counts as the newer one.
                    items.put(keys.get(i), loaded.get(i));
                }
            }
            dropEvicted();
        }
    }

    /**
     * Copies of the entries, eldest first.
     */
    private synchronized ArrayList<Map.Entry<String, CacheItem>> snapshot() {
        // Copies let save and merge work outside the lock while other threads keep changing the
        // live items.
        final ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem source = entry.getValue();
            final CacheItem copy = CacheItem.empty();
            copy.downloaded = source.downloaded;
            copy.status = source.status;
            copy.fileName = source.fileName;
            copy.progress = source.progress;
            entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), copy));
        }
        return entries;
    }

    /**
     * The key's item, added when absent. Called with the lock held.
     */
    private CacheItem obtain(final String key) {
        // get also marks the entry as recently used; a new item's put may push the eldest out into
        // evicted.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the files of the entries pushed out by the cap and tells the deleteListener. A file
     * that is already gone counts as deleted.
     */
    private void dropEvicted() {
        final String[][] dropped;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so each queued file is handled by exactly one
            // caller even when several threads finish at once.
            dropped = evicted.toArray(new String[evicted.size()][]);
            evicted.clear();
        }
        final DeleteListener listener = deleteListener;
        for (final String[] entry : dropped) {
            final File file = new File(entry[1]);
            // A failed delete still counts when the file is no longer there.
            final boolean deleted = file.delete() || !file.exists();
            if (listener != null) {
                listener.onDeleted(entry[0], entry[1], deleted);
            }
        }
    }

    private static CacheItem.Status parseStatus(final String name) {
        // A null or unknown name matches nothing and falls through to NONE.
        for (final CacheItem.Status status : CacheItem.Status.values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return CacheItem.Status.NONE;
    }

    /**
     * The url's last path segment, decoded, with characters unsafe in file names replaced by '_';
     * "audio" when nothing is left.
     */
    private static String nameFromUrl(final String url) {
        // For a url ending in "/a/My%20Song.mp3?x=1", the query is cut, then the last segment
        // "My%20Song.mp3" is decoded to "My Song.mp3", and the space becomes '_', giving
        // "My_Song.mp3".
        String name = (url != null) ? url : "";
        int cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        // Trailing slashes are stripped, so a url ending in "/album/" yields "album" rather than
        // an empty name.
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        try {
            // The decoder also turns '+' into a space; a malformed % escape throws
            // IllegalArgumentException and the raw segment is kept.
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            // Keep the raw segment
        }

        final StringBuilder safe = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); ++i) {
            final char c = name.charAt(i);
            // Character.isLetterOrDigit accepts non-ASCII letters and digits too.
            safe.append((Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_') ? c : '_');
        }
        // No leading dots, so the file is neither hidden nor "." or ".."
        while (safe.length() > 0 && safe.charAt(0) == '.') {
            safe.deleteCharAt(0);
        }
        // A 120-character name ending in ".mp3" keeps its 4-character extension and is cut to 96
        // characters before it, giving 100. An extension longer than 10 characters is cut along
        // with the rest.
        if (safe.length() > MAX_NAME_LENGTH) {
            final int dot = safe.lastIndexOf(".");
            final String extension =
                (dot > 0 && safe.length() - dot <= 10) ? safe.substring(dot) : "";
            safe.setLength(MAX_NAME_LENGTH - extension.length());
            safe.append(extension);
        }
        // An empty url, or a segment made only of dots, ends up as "audio".
        return (safe.length() > 0) ? safe.toString() : "audio";
    }
}
