/*
 * Turns transport intents into MediaPlayer work and reports each change by local broadcast. A PLAY
 * intent either plays a track of the current playlist or, for another playlist id, fires the
 * caller's load PendingIntent and keeps the request until onPlaylistLoaded hands that playlist
 * over. startTrack gives every track a new MediaPlayer, picks its source in setDataSource and
 * prepares it asynchronously; onPrepared starts it, onCompletion advances through the playlist and
 * onError stops with an error broadcast. Outside onDestroy every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it. The static instance lets the
 * static playlist callbacks reach the running service on the main thread.
 */
package com.cydevia.lagudmasiv;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Clients bind to read the state and send
 * the transport actions with startService; every change is reported by local broadcast. All
 * player work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Paused can be entered while still
     * preparing, and onPrepared then leaves the player unstarted.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** Sent with bindService only; needs no handling. */
    static final String ACTION_START = "com.cydevia.lagudmasiv.audio.action.START";
    /**
     * The transport actions dispatched in onStartCommand; the get*Action methods hand them to
     * clients.
     */
    static final String ACTION_PLAY = "com.cydevia.lagudmasiv.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cydevia.lagudmasiv.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cydevia.lagudmasiv.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.cydevia.lagudmasiv.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.cydevia.lagudmasiv.audio.action.NEXT";
    /**
     * Extras of a PLAY intent, read in handlePlay; EXTRA_PLAYER_TYPE is read from every start
     * intent.
     */
    static final String EXTRA_TRACK_INDEX = "com.cydevia.lagudmasiv.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.cydevia.lagudmasiv.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagudmasiv.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.cydevia.lagudmasiv.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cydevia.lagudmasiv.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Broadcast actions sent through sendLocalBroadcast, each with CATEGORY_DEFAULT added; the
     * extras below carry their values.
     */
    static final String BROADCAST_STATE_CHANGED = "com.cydevia.lagudmasiv.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cydevia.lagudmasiv.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.cydevia.lagudmasiv.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.cydevia.lagudmasiv.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.cydevia.lagudmasiv.broadcast.ERROR";
    static final String EXTRA_STATE = "com.cydevia.lagudmasiv.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.cydevia.lagudmasiv.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.cydevia.lagudmasiv.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.cydevia.lagudmasiv.extra.ERROR_MESSAGE";
    /** The shared audio cache; a downloaded copy of a URL track is played instead of the network. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, set in onCreate and cleared in onDestroy, so the playlist manager can
     * reach it through the static callbacks.
     */
    private static volatile AudioService instance;

    /**
     * Taken from each start intent that carries EXTRA_PLAYER_TYPE, otherwise kept, and echoed in
     * every state broadcast.
     */
    public int playerType;
    private Playlist playlist;
    /**
     * A new player per track; the callbacks compare their MediaPlayer with this field, so late
     * callbacks of a released player are ignored.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** The item being prepared or played; null while stopped. */
    private AudioItem currentItem;
    /** True once the current player finished preparing. */
    private boolean prepared;
    /** True when the current item is read from the network rather than a local copy. */
    private boolean streaming;
    /** A seek requested before the player was prepared; -1 when none. */
    private int pendingSeek = -1;
    /**
     * Consulted only when onPlaylistLoaded hands over a playlist that no PLAY request was waiting
     * for.
     */
    private boolean autoPlay;
    /** Used while there is no playlist to hold the mode. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY request waiting for the playlist manager to load the playlist with this id. */
    private String waitingPlaylistId;
    /**
     * -1 when no request waits, but also -1 for a waiting request that named no index, which then
     * plays the playlist's selected track.
     */
    private int waitingTrackIndex = -1;
    /**
     * The requested track's title, which findTrack uses to find the track again if its index
     * moved.
     */
    private String waitingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for onPlaylistLoaded and onPlaylistExpanded, whose tasks read it on the main
        // thread.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a newer instance that already set itself is
        // kept.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        // Fields are reset directly rather than through setState, so destroying the service sends
        // no state broadcast.
        this.prepared = false;
        this.currentItem = null;
        this.state = PlayerState.Stopped;
        if (this.playlist != null) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        clearWaiting();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so the state broadcasts this command causes already carry the
            // new type.
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Every action other than PLAY drops a pending PLAY request, so a playlist that
                // loads later will not start playing.
                clearWaiting();
                pause();
            } else if (ACTION_STOP.equals(action)) {
                clearWaiting();
                stopPlayback();
                // Ends the started state; a bound client keeps the service alive.
                stopSelf(startId);
            } else if (ACTION_PREVIOUS.equals(action)) {
                clearWaiting();
                // A track starts only when previous() or next() returns true; startTrack then
                // plays the index the playlist moved to.
                if (this.playlist != null && this.playlist.size() > 0 && this.playlist.previous()) {
                    startTrack(this.playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                clearWaiting();
                if (this.playlist != null && this.playlist.size() > 0
                        && this.playlist.next(Playlist.Advance.MANUAL)) {
                    startTrack(this.playlist.getCurrentIndex());
                }
            }
        }
        // Not sticky: after the process is killed the service is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * These let clients build start intents without referring to the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Installs the playlist without touching playback. The playlist takes over the service's
     * state; a different playlist that is replaced goes back to Stopped.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        Playlist old = this.playlist;
        // An old playlist that is neither this object nor the same playlist by isSamePlaylist is
        // marked Stopped; no broadcast is sent for it.
        if (old != null && old != newPlaylist && !old.isSamePlaylist(newPlaylist)) {
            old.playerState = PlayerState.Stopped;
        }
        this.playlist = newPlaylist;
        if (newPlaylist != null) {
            // The service's state overwrites whatever the new playlist held, Stopped included.
            newPlaylist.playerState = this.state;
        }
    }

    /**
     * When set, a playlist adopted through onPlaylistLoaded starts playing right away.
     */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // streaming is set only when setDataSource chose the network, so a URL track played from
        // its downloaded copy reports false.
        return this.state != PlayerState.Stopped && this.currentItem != null && this.streaming;
    }

    /**
     * True when a prepared track is playing or paused, so position and duration are known.
     */
    public boolean isTrackLoaded() {
        // Both flags are needed: player is set from startTrack on, while prepared turns true only
        // in onPrepared.
        return this.player != null && this.prepared
                && (this.state == PlayerState.Playing || this.state == PlayerState.Paused);
    }

    public int getCurrentPosition() {
        if (isTrackLoaded()) {
            try {
                // -1 both when no track is loaded and when the player rejects the call in its
                // current state.
                return this.player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    public int getDuration() {
        if (isTrackLoaded()) {
            try {
                return this.player.getDuration();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Seeks the loaded track. A seek made while the track is still preparing is applied once it is
     * prepared. Ignored while stopped.
     */
    public void seekTo(final int millis) {
        // Negative times clamp to 0, so seekTo(-300) seeks to the start.
        int position = Math.max(0, millis);
        if (this.player != null && this.prepared) {
            try {
                // A seek the player rejects returns without a broadcast.
                this.player.seekTo(position);
            } catch (IllegalStateException e) {
                return;
            }
        } else if (this.state != PlayerState.Stopped && this.currentItem != null) {
            // Kept until onPrepared applies it; a later request replaces an earlier one, and the
            // broadcast below already reports this position.
            this.pendingSeek = position;
        } else {
            // Stopped or nothing loaded: no seek is kept and no broadcast is sent.
            return;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocalBroadcast(intent);
    }

    /**
     * The current item's title, or its url when it has no title; "" when nothing is loaded.
     */
    public String getNowPlayingText() {
        if (this.state == PlayerState.Stopped || this.currentItem == null) {
            return "";
        }
        return getItemName(this.currentItem);
    }

    /**
     * The item being played; while stopped, the playlist's selected item.
     */
    public AudioItem getCurrentItem() {
        if (this.currentItem != null) {
            return this.currentItem;
        }
        // While stopped currentItem is null, so the playlist's selection is returned, or null when
        // no playlist is set.
        return this.playlist != null ? this.playlist.getCurrentItem() : null;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        // Also kept in the field, so getRepeatMode has a value while no playlist is set.
        this.repeatMode = mode;
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
        // A playlist holding a null mode reads as OFF.
        return mode != null ? mode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (this.playlist != null && this.playlist.shuffleMode != null) {
            return this.playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Told by the playlist manager, possibly on its worker thread, when a playlist was loaded. The
     * running service adopts it on the main thread if a PLAY request waits for it, or if it holds
     * no playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // May be called from any thread; the work goes to the main thread, where all player fields
        // are used.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Read inside the task, so a service destroyed before the task runs is skipped.
                AudioService service = instance;
                if (service != null && loaded != null) {
                    service.adoptLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Told with the playlist as it was before expansion. When the service holds that playlist it
     * takes over its shuffle and repeat modes.
     */
    public static void onPlaylistExpanded(final Playlist seed) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && seed != null && service.playlist != null
                        && service.playlist.isSamePlaylist(seed)) {
                    // A null mode in the seed leaves the current one; a repeat mode is copied to
                    // the service field as well.
                    if (seed.shuffleMode != null) {
                        service.playlist.shuffleMode = seed.shuffleMode;
                    }
                    if (seed.repeatMode != null) {
                        service.playlist.repeatMode = seed.repeatMode;
                        service.repeatMode = seed.repeatMode;
                    }
                }
            }
        });
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Ignores a prepare that finished for a player already replaced or released.
        if (mp != this.player) {
            return;
        }
        this.prepared = true;
        // The pending seek is applied before start, so playback begins at the requested point.
        if (this.pendingSeek >= 0) {
            mp.seekTo(this.pendingSeek);
            this.pendingSeek = -1;
        }
        // A track paused while preparing stays paused at its start
        if (this.state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        // next(AUTOMATIC) decides whether any track follows; when it returns false the player is
        // released and the state goes to Stopped.
        if (this.playlist != null && this.playlist.next(Playlist.Advance.AUTOMATIC)) {
            startTrack(this.playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        if (mp == this.player) {
            // Errors from a replaced player have no effect.
            fail(this.currentItem);
        }
        // Handled, so no completion follows the error
        return true;
    }

    private void handlePlay(final Intent intent) {
        // -1 when absent, which play treats as the selected track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another playlist, or naming one while none is set, is deferred; without a
        // load PendingIntent the request is dropped and nothing plays.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            // Another playlist: ask its manager to load it and play once it is handed over
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Stored before send, so the request is in place whenever the loaded playlist
                // arrives.
                this.waitingPlaylistId = playlistId;
                this.waitingTrackIndex = index;
                this.waitingTitle = intent.getStringExtra(EXTRA_TITLE);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the request; nothing plays.
                    clearWaiting();
                }
            }
            return;
        }
        // Same playlist or no playlist id: any waiting request is superseded and the track plays
        // now.
        clearWaiting();
        play(index);
    }

    private void adoptLoadedPlaylist(final Playlist loaded) {
        // Only the awaited id is played; any other loaded playlist is taken only when the service
        // holds none or an empty one, and is ignored otherwise.
        if (this.waitingPlaylistId != null && this.waitingPlaylistId.equals(loaded.id)) {
            int index = findTrack(loaded, this.waitingTrackIndex, this.waitingTitle);
            clearWaiting();
            // setPlaylist must come first, since play reads this.playlist.
            setPlaylist(loaded);
            play(index);
        } else if (this.playlist == null || this.playlist.size() == 0) {
            setPlaylist(loaded);
            if (this.autoPlay) {
                play(-1);
            }
        }
    }

    /**
     * The requested index, unless a title was given and another track carries it (the list may
     * have changed since the request was made).
     */
    private static int findTrack(final Playlist list, final int index, final String title) {
        // Example: index 2 with title "Intro", item 2 titled "Outro" and item 0 titled "Intro"
        // returns 0. With no title, or no track carrying it, index comes back unchanged; among
        // duplicates the first wins.
        if (title != null && title.length() > 0) {
            AudioItem item = list.getItem(index);
            if (item == null || !title.equals(item.title)) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    AudioItem candidate = list.getItem(i);
                    if (candidate != null && title.equals(candidate.title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Plays the track at index (below 0: the selected track, or the first). The track that is
     * already loaded is resumed when paused and left alone otherwise.
     */
    private void play(final int requestedIndex) {
        if (this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        int index = requestedIndex;
        // Example: -1 with the playlist's current index at 4 plays track 4; when that index is
        // also below 0, track 0 plays.
        if (index < 0) {
            index = this.playlist.getCurrentIndex();
            if (index < 0) {
                index = 0;
            }
        }
        AudioItem item = this.playlist.getItem(index);
        // An index the playlist has no item for plays nothing.
        if (item == null) {
            return;
        }
        // Matched by normalized URL, not by index, so the same URL at another index only moves the
        // selection; a Playing or Preparing track is left running.
        if (this.state != PlayerState.Stopped && this.player != null && AudioItem.isSameItem(item, this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            if (this.state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Loads the track at index from the start in a new player and prepares it asynchronously;
     * onPrepared starts it.
     */
    private void startTrack(final int index) {
        // An index without an item changes nothing, not even the current player.
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The selection moves before anything can fail, so after a failure the playlist still
        // points at the failed track.
        this.playlist.setCurrentIndex(index);
        // The old player is released before the new one is assigned, so its pending callbacks fail
        // the mp == player checks.
        releasePlayer();
        this.currentItem = item;
        // Per-track flags are reset; setDataSource sets streaming again when it picks the network.
        this.prepared = false;
        this.streaming = false;
        this.pendingSeek = -1;
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // Assigned before the data source is set, so fail() releases this player too.
        this.player = mp;
        try {
            setDataSource(mp, item);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // fail() releases the player and broadcasts Stopped, then the error; no Preparing
            // broadcast goes out.
            fail(item);
            return;
        }
        // Preparing and the text and track broadcasts go out before prepareAsync, so clients see
        // the new title even if preparing fails later.
        setState(PlayerState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getItemName(item));
        sendLocalBroadcast(textIntent);
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        sendLocalBroadcast(trackIntent);
        try {
            // Returns at once; onPrepared or onError follows later through the listeners set
            // above.
            mp.prepareAsync();
        } catch (IllegalStateException e) {
            fail(item);
        }
    }

    private void setDataSource(final MediaPlayer mp, final AudioItem item) throws IOException {
        String url = item.url;
        // An item without a location fails like an unreadable one, through startTrack's catch.
        if (url == null || url.length() == 0) {
            throw new IOException("No location for the track");
        }
        // A null type, possible for an item read from a Parcel, is opened as a URL.
        AudioItem.Type type = item.type != null ? item.type : AudioItem.Type.URL;
        if (type == AudioItem.Type.ASSET) {
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; without a
            // folder "a.mp3" is opened as is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + url : url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed even when setDataSource throws.
                afd.close();
            }
        } else if (type == AudioItem.Type.FILE) {
            mp.setDataSource(url);
        } else {
            // Only URL items look for a downloaded copy; STREAM items always go to the network.
            if (type == AudioItem.Type.URL) {
                String cachedPath = getDownloadedPath(url);
                if (cachedPath != null) {
                    try {
                        mp.setDataSource(cachedPath);
                        // A usable copy returns with streaming still false.
                        return;
                    } catch (IOException | IllegalArgumentException e) {
                        // An unreadable copy falls back to the network
                        mp.reset();
                    }
                }
            }
            // Set before setDataSource, so it is true even if that call throws; startTrack's
            // failure path then stops and resets it.
            this.streaming = true;
            mp.setDataSource(this, Uri.parse(url));
        }
    }

    /**
     * The local copy of a downloaded track in the shared audio cache, or null.
     */
    private static String getDownloadedPath(final String url) {
        // null when the cache map is unavailable; an entry with no path, or whose file is missing,
        // also counts as not downloaded.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && cache.isDownloaded(url)) {
            String path = cache.getPath(url);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        // Called only by play, for the current item while Paused.
        if (this.player != null && this.prepared) {
            try {
                this.player.start();
            } catch (IllegalStateException e) {
                // A start the player rejects stops playback with an error broadcast.
                fail(this.currentItem);
                return;
            }
            setState(PlayerState.Playing);
        } else {
            // Still preparing: onPrepared starts it
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // Stopped or Paused: nothing happens and no broadcast is sent.
        if (this.state == PlayerState.Playing) {
            if (this.player != null && this.prepared) {
                try {
                    this.player.pause();
                } catch (IllegalStateException e) {
                    // The state still goes to Paused
                }
            }
            setState(PlayerState.Paused);
        } else if (this.state == PlayerState.Preparing) {
            // No player call; onPrepared then sees Paused and does not start the track.
            setState(PlayerState.Paused);
        }
    }

    /**
     * Releases the player, so the next play starts the track again from 0.
     */
    private void stopPlayback() {
        // The pending seek is cleared as well, so a seek made while preparing is lost.
        releasePlayer();
        this.currentItem = null;
        this.prepared = false;
        this.streaming = false;
        this.pendingSeek = -1;
        setState(PlayerState.Stopped);
    }

    /**
     * Stops, then reports the track that could not be played. Stopped goes out first so the
     * error text is what clients show last.
     */
    private void fail(final AudioItem item) {
        stopPlayback();
        String name = item != null ? getItemName(item) : "";
        Intent intent = new Intent(BROADCAST_ERROR);
        // name is the title or the url, or "" for a null item, formatted into the
        // error_unable_to_play_track string resource.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, name));
        sendLocalBroadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            // The field is cleared before release, so a callback arriving now no longer matches
            // this.player.
            MediaPlayer mp = this.player;
            this.player = null;
            mp.release();
        }
    }

    private void setState(final PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // Mirrors the state into the playlist, so it holds the same value as the service.
            this.playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        sendLocalBroadcast(intent);
    }

    private void clearWaiting() {
        this.waitingPlaylistId = null;
        this.waitingTrackIndex = -1;
        this.waitingTitle = null;
    }

    private void sendLocalBroadcast(final Intent intent) {
        // Every category on an intent must be listed in a receiver's IntentFilter, so receivers of
        // these broadcasts need CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String getItemName(final AudioItem item) {
        // An empty title falls back to the url, and a null url gives "".
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.url != null ? item.url : "";
    }

    private static void runOnMainThread(final Runnable task) {
        // On the main thread the task runs at once, before this returns; on any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
