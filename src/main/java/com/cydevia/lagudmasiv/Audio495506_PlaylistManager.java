/*
 * Loads, expands and saves a single playlist on the background worker thread that IntentService
 * provides, and reports each outcome through local broadcasts. Progress is kept in a
 * PlaylistStatus that lives both in a field and in private SharedPreferences, so other components
 * can query it through the static helpers without binding to the service. The static
 * currentPlaylist links the actions. A successful LOAD sets it, EXPAND reads it and replaces it
 * with the built result, and SAVE writes it out, so EXPAND and SAVE only have something to work on
 * after a load or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand, which marks the
 * in-flight file task or expander; the worker checks those marks once its blocking step returns.
 */
package com.cydevia.lagudmasiv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495506_PlaylistManager extends IntentService {
    static final String ACTION_EXPAND = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.cydevia.lagudmasiv.PlaylistManager.extra.FILENAME";
    static final String EXTRA_TITLES_RES_ID = "com.cydevia.lagudmasiv.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.lagudmasiv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.lagudmasiv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagudmasiv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_ERROR = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_STATUS = "com.cydevia.lagudmasiv.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagudmasiv.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Returned by getActionPrefix; no action in this class is built from it.
     */
    private static final String ACTION_PREFIX = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.";
    private static final String ACTION_LOAD = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cydevia.lagudmasiv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ACTION_SAVE = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty; read and replaced through the static accessors as well as by the worker thread.
     */
    private static Playlist currentPlaylist;
    static final String STATUS_PREFS_NAME = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager";
    static final String STATUS_PREF_KEY = "STATUS";
    /**
     * The fields from here on are volatile because onStartCommand and onDestroy write them on the
     * main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.FileTask playlistFile;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio495506_PlaylistManager() {
        super("Audio495506_PlaylistManager");
    }

    /**
     * Puts a maximum age of 0, which loadPlaylist treats as accepting a file of any age, whereas
     * an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio495506_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string always comes from
     * PlaylistStatus.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A file task is not cancelled while the status is SAVING, so a save in progress is allowed to
     * finish writing; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.FileTask.State.PENDING
                || this.playlistFile.state == Playlist.FileTask.State.RUNNING)) {
            this.playlistFile.state = Playlist.FileTask.State.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.state == Playlist.Expander.State.PENDING
                || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, playlists up to 24 hours old are accepted.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once; broadcastError then adds no filename extra,
                // because the null check there skips it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation may arrive on the main thread while loadPlaylist blocks, so all
                // three cancel signals are checked only after it returns; any one of them discards
                // the loaded result.
                if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        Intent intentResponse = new Intent();
                        intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentResponse.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one; the status stays
                        // FRESH as set by loadPlaylist.
                        Audio495506_PlaylistManager.currentPlaylist = loadedPlaylist;
                        intentResponse.putExtra(EXTRA_FILENAME, filename);
                        intentResponse.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(intentResponse);
                        return;
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the file
                    // task ended FAILED without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is rejected here; with a null name and the flag true,
                    // saving is still attempted, and savePlaylist then reports ERROR_SAVING after
                    // the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // A CANCEL that arrived before this intent was dequeued stops the expansion
                    // before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's id, name and
                            // metadata, then built from four parallel string arrays looked up by
                            // the resource ids from the intent.
                            this.expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.artwork = currentPlaylist.artwork;
                                this.expander.tags = currentPlaylist.tags;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If a cancel reached the expander while it was building, the built playlist
                    // is dropped and the status becomes CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The local variable still refers to the playlist as it was before
                            // expansion, so AudioService receives that one, not the built result.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio495506_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(expandedIntent);
                            // The save runs on the same worker thread straight after the
                            // broadcast, so the persisted status moves from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // EXPAND without a current playlist fails with neither a filename nor a playlist
                // id in the broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename is reported as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches the running
     * task at once instead of waiting behind it. The cancel intent is still passed to super and
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.FileTask.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The age is measured from the time the load starts. With the one-day default of 86,400,000
     * ms, a file saved 2 hours earlier (age 7,200,000) is FRESH, and one saved 25 hours earlier is
     * STALE. A timestamp in the future gives a negative age, which is STALE unless the maximum age
     * is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        this.playlistFile = new Playlist.FileTask();
        if (this.playlistFile != null) {
            try {
                long systemTimeAtStart = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // A cancelled or FAILED task sets no status here, so the status stays LOADING and
                // null is returned.
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.FileTask.State.FAILED) {
                    long age = systemTimeAtStart - this.playlistFile.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        newPlaylist = new Playlist(this.playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, which it extends, so a missing file is reported as
                // NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Writes the playlist synchronously and ends with exactly one broadcast, SAVED or ERROR, for
     * the given file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile with the save task means a later CANCEL marks the save as
        // cancelled, while onDestroy leaves it alone because the status is SAVING.
        this.playlistFile = new Playlist.FileTask(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * Every status change is written to the field and to preferences together, so the value
     * broadcast in EXTRA_STATUS and the value the static helpers read stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void saveStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefsKey, status.name());
                // commit blocks until the write finishes, which is acceptable on the worker thread
                // and ensures that a receiver of the following broadcast reads the new status.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String saveFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, saveFileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this method,
     * as every call site here does.
     */
    private void broadcastError(String saveFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (saveFileName != null) {
            intent.putExtra(EXTRA_FILENAME, saveFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
