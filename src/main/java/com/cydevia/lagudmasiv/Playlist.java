/*
 * Holds an ordered track list with a selected index, shuffle and repeat modes, and descriptive
 * fields. Three nested helpers produce instances: Builder from fields set one by one, FileTask by
 * writing and reading JSON in private app files, and Expander from parallel resource arrays. next
 * and previous walk a play order, which is either the plain indexes or shuffleOrder. shuffleOrder
 * is rebuilt on demand whenever its size no longer matches the items. FileTask and Expander expose
 * state fields that another thread may set to CANCELLED, and once cancelled, no later step moves
 * them to another state.
 */
package com.cydevia.lagudmasiv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index and play modes. The activity and the audio
 * service may share one instance or hold separate copies; the public fields are read and written
 * by both.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Trigger { AUTOMATIC, MANUAL }

    /** How a track change was asked for: by the user, or because the track ended by itself. */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * isSamePlaylist compares these two fields. Both may be null.
     */
    public String name, id;
    /** Asset folder that ASSET item paths are relative to; "" for none. */
    public String folder = "";
    /**
     * These start as "", but fromJson and Expander may leave them null.
     */
    public String author = "", description = "", artwork = "", tags = "";
    /**
     * These defaults match what fromJson uses when the file lacks the key or holds null.
     */
    public Trigger trigger = Trigger.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Milliseconds since the epoch when the track list was made. */
    public long timestamp;
    /**
     * Stays LOADING until the copy constructor, fromJson or Expander sets LOADED. Builder copies
     * its own state here.
     */
    public Builder.State loadState = Builder.State.LOADING;
    /**
     * Loaders replace the list as a whole. size() also tolerates a null list.
     */
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /** A permutation of the item indexes, walked instead of the indexes in SHUFFLE mode. */
    public ArrayList<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * toJson does not write this field, so it is never persisted.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * setCurrentIndex keeps this at -1 or a valid index at the time it is set. Because items is
     * public and can change afterwards, readers check the index again with isValidIndex.
     */
    private int currentIndex = -1;

    /**
     * Private, so instances come only from the nested classes and the copy constructor.
     */
    private Playlist() {
    }

    /**
     * Copies everything a FileTask read with load(). The context and the byte are not used.
     */
    Playlist(final FileTask task, final Context context, final byte unused) {
        // The field is null when the task was made without a playlist and load has not yet
        // succeeded.
        Playlist source = task.playlist;
        if (source == null) {
            throw new IllegalStateException("The playlist file has not been loaded");
        }
        name = source.name;
        id = source.id;
        folder = source.folder;
        author = source.author;
        description = source.description;
        artwork = source.artwork;
        tags = source.tags;
        trigger = source.trigger;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        timestamp = source.timestamp;
        // Set to LOADED whatever the source's state was.
        loadState = Builder.State.LOADED;
        // The lists are new, but they refer to the same AudioItem objects as the source.
        items = new ArrayList<AudioItem>(source.items);
        shuffleOrder = new ArrayList<Integer>(source.shuffleOrder);
        // This runs after items is copied, so the index is checked against the new list. A stale
        // index becomes -1.
        setCurrentIndex(source.currentIndex);
    }

    /**
     * Hook called before playlists are compared field by field; nothing needs checking yet.
     */
    static void verify() {
        // Intentionally empty.
    }

    static boolean isExpandable(final Context c) {
        // A resource flag, so its value can differ by resource configuration.
        return c.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(final int i) {
        // For 3 items only 0, 1 and 2 are valid. For an empty or null list, no index is.
        return i >= 0 && i < size();
    }

    /** Null when i is not a valid index. */
    public AudioItem getItem(final int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** Null when i is not a valid index. */
    public String getUrl(final int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the selection to -1. */
    public void setCurrentIndex(final int i) {
        // Example: with 3 items, setCurrentIndex(5) leaves -1, and setCurrentIndex(2) keeps 2.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(final int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same id and same name; the tracks may differ. */
    public boolean isSamePlaylist(final Playlist other) {
        // Two playlists whose ids and names are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /** Replaces shuffleOrder with a new random permutation of 0..size-1. */
    public void shuffle() {
        // An empty playlist gets an empty order.
        int n = size();
        ArrayList<Integer> order = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        // Uses Collections.shuffle's default random source, so each call gives a different order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. A track that ended by itself repeats under
     * ONE_TRACK, and ends playback after the last track under OFF; otherwise the order wraps.
     *
     * @return false when there is nothing to play next (the index is then unchanged)
     */
    public boolean next(final Advance how) {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean automatic = how == Advance.AUTOMATIC;
        // Only an automatic advance repeats the track. A manual next under ONE_TRACK still moves
        // on, and the index stays the same.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no selection, positionInOrder gives -1, so the first track of the play order is
        // chosen.
        int position = positionInOrder() + 1;
        if (position >= n) {
            // A null repeatMode behaves like OFF. Example: with 3 items in sequence and index 2,
            // AUTOMATIC returns false, while MANUAL, or ALL_TRACKS, moves to 0.
            if (automatic && (repeatMode == null || repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        // In shuffle mode the position is mapped back to an item index through shuffleOrder.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves one back in the play order, wrapping to the last track; from no selection the last
     * track is chosen.
     */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int position = positionInOrder();
        // Example: with 4 items, position 0 or no selection moves to position 3, and position 2
        // moves to position 1.
        currentIndex = indexAt(position <= 0 ? n - 1 : position - 1);
        return true;
    }

    /**
     * This has a side effect: in SHUFFLE mode it makes a new random order when shuffleOrder is
     * missing or its size differs from the items, for example after items changed. Within one
     * move, the second call finds a matching size and so reuses that order.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /** Position of the current index in the play order, -1 when there is none. */
    private int positionInOrder() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // indexOf gives -1 when a loaded shuffleOrder lacks the current index, so next then starts
        // from position 0.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(final int position) {
        // Callers pass positions in 0..size-1, and isShuffled has made shuffleOrder that size, so
        // get stays in range.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Makes a playlist from fields set one by one. A null item list gives an empty playlist.
     */
    public static final class Builder {

        /**
         * Also serves as the type of Playlist.loadState.
         */
        public enum State { LOADING, LOADED, CANCELLED }

        public String name, id;
        public Trigger trigger = Trigger.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public State state = State.LOADING;

        /** The id defaults to the context's class name, the id activities give their playlist. */
        public Builder(final Context context) {
            // For an activity this is its class name. A null context leaves the id null.
            id = context == null ? null : context.getClass().getName();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            playlist.trigger = trigger;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the list, so later changes to builder.items do not reach the playlist. The
            // index stays -1 and shuffleOrder empty until shuffle mode first walks it.
            playlist.items = items == null ? new ArrayList<AudioItem>() : new ArrayList<AudioItem>(items);
            playlist.timestamp = timestamp;
            playlist.loadState = state;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. The state is
     * volatile because another thread may set it to CANCELLED while the task runs.
     */
    public static final class FileTask {

        /**
         * Only moveTo and outside writers change this. CANCELLED is set from outside by writing
         * the public state field.
         */
        public enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /** The playlist's timestamp: the saved one, or the one read by load. */
        public long timestamp;
        /** The playlist to save, or the one load read; null until then. */
        private Playlist playlist;

        public FileTask() {
        }

        /**
         * A null playlist gives timestamp 0 and makes save throw.
         */
        public FileTask(final Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist == null ? 0L : playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Changes the state unless the task has been cancelled meanwhile. */
        private void moveTo(final State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * @throws FileNotFoundException when the file does not exist
         * @throws IOException when it cannot be read or is not a valid playlist
         */
        public void load(final Context context, final String fileName) throws IOException {
            // A task cancelled beforehand returns without reading or throwing, so callers must
            // check the state. The playlist is left as it was.
            if (isCancelled()) {
                return;
            }
            moveTo(State.RUNNING);
            try {
                StringBuilder text = new StringBuilder();
                // Try-with-resources closes the reader and the stream on every exit, including the
                // early returns on cancel.
                try (InputStream in = context.openFileInput(fileName);
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    int count;
                    // Reads 4096 characters at a time and checks for a cancel between chunks, so a
                    // long file stops within one chunk of being cancelled.
                    while ((count = reader.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                }
                // The result is parsed into a local first, so a cancel during parsing never
                // publishes a half-finished state.
                Playlist result = fromJson(new JSONObject(text.toString()));
                if (isCancelled()) {
                    return;
                }
                playlist = result;
                timestamp = result.timestamp;
                moveTo(State.COMPLETED);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(State.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        public void save(final Context context, final String fileName) throws IOException {
            // Unlike load, save starts without a cancellation check. moveTo still keeps a
            // CANCELLED state.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            moveTo(State.RUNNING);
            try {
                // The whole file is encoded before the output is opened, so an encoding error
                // leaves the existing file untouched.
                byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                timestamp = playlist.timestamp;
                moveTo(State.COMPLETED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Unable to write playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(final Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // orNull keeps the key present with JSON null instead of dropping it, and string()
            // reads either form back as null.
            json.put("id", orNull(p.id));
            json.put("name", orNull(p.name));
            json.put("folder", orNull(p.folder));
            json.put("author", orNull(p.author));
            json.put("description", orNull(p.description));
            json.put("artwork", orNull(p.artwork));
            json.put("tags", orNull(p.tags));
            json.put("trigger", p.trigger == null ? JSONObject.NULL : p.trigger.name());
            json.put("shuffleMode", p.shuffleMode == null ? JSONObject.NULL : p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode == null ? JSONObject.NULL : p.repeatMode.name());
            json.put("timestamp", p.timestamp);
            // Written as it is. On load, setCurrentIndex checks it against the loaded items.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            // size() is 0 for a null item list, so the list is never touched then.
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", orNull(item.url));
                jsonItem.put("title", orNull(item.title));
                jsonItem.put("description", orNull(item.description));
                jsonItem.put("artist", orNull(item.artist));
                jsonItem.put("album", orNull(item.album));
                jsonItem.put("year", orNull(item.year));
                jsonItem.put("type", item.type == null ? JSONObject.NULL : item.type.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            // A null shuffleOrder is saved as an empty array.
            if (p.shuffleOrder != null) {
                for (Integer index : p.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            return json;
        }

        /**
         * @throws IllegalArgumentException when a mode or type is not a constant name
         */
        private static Playlist fromJson(final JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.folder = string(json, "folder");
            p.author = string(json, "author");
            p.description = string(json, "description");
            p.artwork = string(json, "artwork");
            p.tags = string(json, "tags");
            String trigger = string(json, "trigger");
            // A missing or null name falls back to the default. valueOf is case-sensitive, so
            // "automatic" throws IllegalArgumentException.
            p.trigger = trigger == null ? Trigger.AUTOMATIC : Trigger.valueOf(trigger);
            String shuffle = string(json, "shuffleMode");
            p.shuffleMode = shuffle == null ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(shuffle);
            String repeat = string(json, "repeatMode");
            p.repeatMode = repeat == null ? RepeatMode.OFF : RepeatMode.valueOf(repeat);
            // timestamp and items are required: getLong and getJSONArray throw JSONException when
            // they are missing.
            p.timestamp = json.getLong("timestamp");
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<AudioItem>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.url = string(jsonItem, "url");
                builder.title = string(jsonItem, "title");
                builder.description = string(jsonItem, "description");
                builder.artist = string(jsonItem, "artist");
                builder.album = string(jsonItem, "album");
                builder.year = string(jsonItem, "year");
                String type = string(jsonItem, "type");
                builder.type = type == null ? null : AudioItem.Type.valueOf(type);
                p.items.add(builder.build());
            }
            // Optional. An absent array or one of the wrong size is replaced by a fresh shuffle on
            // the first shuffled move.
            JSONArray order = json.optJSONArray("shuffleOrder");
            p.shuffleOrder = new ArrayList<Integer>();
            if (order != null) {
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // Runs after the items are filled, so a missing key or an out-of-range index gives -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            p.loadState = Builder.State.LOADED;
            return p;
        }

        private static Object orNull(final String s) {
            return s == null ? JSONObject.NULL : s;
        }

        /** Null when the key is missing or holds JSON null. */
        private static String string(final JSONObject json, final String key) {
            // isNull is true for both a missing key and JSON null, so both give null. optString
            // returns other values, numbers included, as text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from parallel resource arrays of track files, titles, descriptions and
     * type names. cancel() may be called from another thread while build() runs.
     */
    public static final class Expander {

        public enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

        /**
         * These are copied into the built playlist as they are, so they stay null unless set.
         */
        public String author, description, artwork, tags;
        public volatile State state = State.PENDING;

        private final String id, name;
        /**
         * build checks this flag at each step. Only cancel sets it, and nothing clears it.
         */
        private volatile boolean cancelled;
        private String[] files, titles, descriptions, types;

        public Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept as given, not copied. The method returns this so calls can be
         * chained.
         */
        public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * @return the playlist, or null when the arrays are missing or of unequal length, a type
         * is not an AudioItem.Type name, or the expander was cancelled
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            state = State.RUNNING;
            // All four arrays must exist and have the same length. Example: 3 files and 2 titles
            // give null with state FAILED.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                return fail();
            }
            ArrayList<AudioItem> items = new ArrayList<AudioItem>(files.length);
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel stops the work within one item.
                if (cancelled) {
                    return null;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.url = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                try {
                    // A null entry becomes "null", which cannot be a Java constant name, so it
                    // fails like any unknown type. The match is case-sensitive.
                    builder.type = AudioItem.Type.valueOf(String.valueOf(types[i]));
                } catch (IllegalArgumentException e) {
                    return fail();
                }
                items.add(builder.build());
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.tags = tags;
            playlist.items = items;
            // The timestamp is the time of this build, not taken from the resources.
            playlist.timestamp = System.currentTimeMillis();
            playlist.loadState = Builder.State.LOADED;
            // A cancel that arrived while the playlist was being assembled still makes the result
            // null.
            if (cancelled) {
                return null;
            }
            state = State.COMPLETED;
            return playlist;
        }

        private Playlist fail() {
            // A cancelled expander keeps CANCELLED instead of being marked FAILED.
            if (!cancelled) {
                state = State.FAILED;
            }
            return null;
        }

        public void cancel() {
            // Both fields are volatile, so a build running on another thread sees the flag at its
            // next check.
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
