/*
 * Shows a list of audio tracks with transport controls and plays them through a bound
 * AudioService, while a bound AudioCacheService keeps a download record for each track. The
 * playlist comes either straight from four string-array resources or, when expandable, from
 * Audio495506_PlaylistManager, whose load, expand and save results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers; onStop
 * saves, unbinds and unregisters them. AudioServiceReceiver turns player broadcasts into seek bar,
 * title, button and blink updates. Shuffle and repeat modes are kept in shared preferences and
 * copied into both this screen's playlist and the service's.
 */
package com.cydevia.lagudmasiv;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydevia.lagudmasiv.Playlist.RepeatMode;
import com.cydevia.lagudmasiv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every control button and as the playlist adapter's item and
 * context-menu listener, so taps on rows and buttons and long presses all end in this class's
 * handlers.
 */
public class Audio495506 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
    * copies them into the dialog's views, and onSaveInstanceState with onCreate carries them
    * across recreation, so a dialog shown again after rotation keeps its content without a new
    * fetch.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoDescription;
   private View trackInfoView;
   /**
    * Scroll offset of the track-info scroll view. onSaveInstanceState reads it from the view while
    * the dialog shows, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo
    * resets it to 0 for each new track.
    */
   int trackInfoScrollY;
   String trackInfoShoutcast;
   String trackInfoTitle;
   /**
    * Track whose details are being fetched while the progress dialog (id 3) is up. It is saved as
    * a parcelable, so a recreated screen can start the fetch again, and cleared when results
    * arrive, when the dialog is cancelled, or when an asset cannot be opened.
    */
   AudioItem pendingItem;
   /**
    * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
    * can cancel it; showTrackInfo clears it once results are in.
    */
   MetadataTask pendingTask;
   /**
    * isNewUrl compares live-stream urls against this value, and a matching url gets empty stream
    * metadata instead of a new fetch. Because it is volatile, a write on one thread is seen by
    * reads on any other.
    */
   volatile String lastBadUrl;
   /**
    * True from showTrackInfo until the dialog's OK or cancel handler runs. It is saved across
    * recreation and gates both the view refill in onPrepareDialog and the scroll capture in
    * onSaveInstanceState.
    */
   boolean showingTrackInfo;
   String trackInfoYear;
   /**
    * Created in onCreate and the only source of scroll positions: saveListState reads the first
    * fully visible row from it, while restoreListScroll and the go-to-current-track option scroll
    * it.
    */
   protected android.support.v7.widget.LinearLayoutManager layoutManager;
   protected android.support.v7.widget.RecyclerView recyclerView;
   private int toolbarColor;
   /**
    * Receivers registered through this manager only get broadcasts sent through
    * LocalBroadcastManager inside the same process.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Taken from the binder when the service connects and set to null in onDestroy, so almost every
    * use checks it first. onServiceDisconnected clears only serviceBound, not this reference.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private SeekBar seekBar;
   private String statusText;
   /**
    * -1 means not yet resolved; onCreate fills it from AppInfo. The share paths pass it to
    * AppInfo.getAppName when they fall back to naming the app.
    */
   int themeColor = -1;
   private Playlist playlist;
   /**
    * Both fields are -1 when no set-as-sound request is pending. Otherwise they hold the request
    * code (1 ringtone, 2 notification, 3 alarm) and the row position. These must survive the trip
    * through the write-settings screen and the storage permission prompt until onActivityResult or
    * onRequestPermissionsResult uses them.
    */
   private int pendingTrackIndex = -1;
   private int pendingRequestCode = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   private Toast toast = null;
   private ImageButton pauseButton;
   private ImageButton playButton;
   /**
    * Both tints start at the same constant and are replaced in applyThemeColors. The default tint
    * marks active controls and time text; the inactive tint dims shuffle and repeat while they are
    * off.
    */
   private int defaultIconColor = -536870913;
   private int inactiveIconColor = -536870913;
   /**
    * serviceBound is true from a connection callback until onStop. serviceBinding is set as soon
    * as a bind starts, so onStart does not bind a second time while the callback is still pending;
    * onStop resets both when it unbinds.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheServiceBound;
   /**
    * Whether the playlist goes through the playlist manager instead of being built from resources
    * in onCreate. It decides whether onStop saves and onRestart reloads, and it is kept across
    * recreation.
    */
   private boolean playlistExpandable;
   private boolean retainingConfig;
   /**
    * Set when showRefreshAction runs before the options menu has produced refreshMenuItem;
    * onCreateOptionsMenu then expands the item itself. It survives recreation through the saved
    * state.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry when this
    * is false. It is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   private AudioCacheListener cacheLoader;
   /**
    * Feature switches, all on by default. Each of the first four gates both its context-menu entry
    * and the matching branch of onContextItemSelected; shareMenuEnabled controls the share item of
    * the options menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Records whether the blinker's last toggle hid the elapsed-time label, so the next toggle
    * shows it again.
    */
   private boolean timeBlinkHidden = false;
   /**
    * Started on every cache-service connection and cancelled in onStop, so no reconciliation runs
    * while the screen is stopped.
    */
   private CacheSyncTask cacheSyncTask;
   private static boolean defaultEnabled = true;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops it;
    * showRefreshAction defers its work while this is null.
    */
   private android.view.MenuItem refreshMenuItem;
   /**
    * Auto-play requests from a launch. pendingAutoPlayTrack comes from the AutoPlayTrack extra of
    * a fresh launch, with -1 meaning none; autoPlayPending asks for track 0. The service
    * connection or refreshAdapter uses them up, whichever first finds both a playlist and a
    * service.
    */
   private boolean autoPlayPending;
   private int pendingAutoPlayTrack = -1;
   /**
    * Created with the activity on the main thread, so Runnables posted here, such as the
    * track-info display and the failure handlers, run on the UI thread.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;

   /**
    * Called when the bind from onStart or playTrack completes. It stores the service, redraws the
    * player, settles which playlist both sides use, and only then serves any pending auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio495506.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio495506.this.serviceBound = true;
         // The player is redrawn before the playlist hand-off below. At this point
         // isPlayingThisPlaylist compares against whatever playlist the service already held, and
         // the blink starts only if that playlist is this one and is paused.
         Audio495506.this.refreshPlayerUi();
         if(Audio495506.this.audioService != null && Audio495506.this.isPlayingThisPlaylist() && Audio495506.this.audioService.getState() == AudioService.PlayerState.Paused) {
            Audio495506.this.startTimeBlinkIfNeeded();
         }

         // A service that already holds a non-empty playlist keeps it unless it is this same
         // playlist, so playback of a different playlist carries on untouched. A missing or empty
         // service playlist is replaced by this screen's playlist.
         if(Audio495506.this.playlist != null && Audio495506.this.audioService != null) {
            Playlist servicePlaylist = Audio495506.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               // Adopt the service's copy when it already plays this playlist
               if(Audio495506.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio495506.this.playlist = servicePlaylist;
                  // Each hand-off in this class sets playerType to 0, matching the PLAYER_TYPE
                  // extra of 0 that the start and play intents carry.
                  Audio495506.this.audioService.playerType = 0;
                  Audio495506.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio495506.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio495506.this.audioService.setPlaylist(Audio495506.this.playlist);
               Audio495506.this.audioService.playerType = 0;
               Audio495506.this.audioService.setAutoPlay(false);
            }

            // A launch track index wins over the plain auto-play flag, which starts track 0. Both
            // are cleared after use, so a later reconnect does not start playback again. Without a
            // playlist none of this runs, and the request is left for refreshAdapter.
            if(Audio495506.this.pendingAutoPlayTrack >= 0) {
               Audio495506.this.playTrack(Audio495506.this.pendingAutoPlayTrack);
               Audio495506.this.pendingAutoPlayTrack = -1;
               Audio495506.this.autoPlayPending = false;
            } else if(Audio495506.this.autoPlayPending) {
               Audio495506.this.playTrack(0);
               Audio495506.this.autoPlayPending = false;
            }
         }

         // Runs even with no playlist, so the indicators match the stored modes as soon as the
         // service is known.
         Audio495506.this.updateShuffleIndicator(Audio495506.this.getShuffleMode());
         Audio495506.this.updateRepeatIndicator(Audio495506.this.getRepeatMode());
      }

      // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
      public final void onServiceDisconnected(ComponentName name) {
         Audio495506.this.serviceBound = false;
      }
   };

   /**
    * Points the cache service at the shared file audio_cache.dat and moves it off any other file
    * it has open. It then merges this screen's leftover cache file and starts a reconciliation of
    * the playlist's cache records.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio495506.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio495506.this.cacheServiceBound = true;
         AudioCacheService cacheService = Audio495506.this.audioCacheService;
         if("audio_cache.dat".length() > 0) {
            // If the cache map is loaded under a different name, that file is saved and closed
            // before switching, so its records are written out first. With no name yet, or with no
            // map at all, the service is pointed at the shared file directly, and the boolean
            // argument differs between those two cases.
            if(cacheService.audioCacheMap != null) {
               if(!"audio_cache.dat".equals(cacheService.currentFileName)) {
                  if(cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                     cacheService.setCurrentFile("audio_cache.dat", true);
                  } else {
                     cacheService.saveCache(cacheService.currentFileName);
                     cacheService.closeCache(cacheService.currentFileName);
                     cacheService.setCurrentFile("audio_cache.dat", false);
                  }
               }
            } else {
               cacheService.setCurrentFile("audio_cache.dat", false);
            }
         }

         // Merge the activity's own cache file into the shared one
         if("Audio495506_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio495506_cache.dat") && !"Audio495506_cache.dat".equals(cacheService.currentFileName)) {
            // The loader receives this screen's file name together with MERGE_AND_DELETE set to
            // true, and is started from the cache service's context rather than the activity's.
            Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
            mergeIntent.putExtra("com.cydevia.lagudmasiv.extra.FILENAME", "Audio495506_cache.dat");
            mergeIntent.putExtra("com.cydevia.lagudmasiv.extra.MERGE_AND_DELETE", true);
            cacheService.startService(mergeIntent);
         }

         // Each connection starts a new task that reads the activity's playlist and cache service
         // from a background thread. onStop cancels it, and onPostExecute redraws the rows only if
         // the task changed something.
         Audio495506.this.cacheSyncTask = new CacheSyncTask();
         Audio495506.this.cacheSyncTask.activity = Audio495506.this;
         Audio495506.this.cacheSyncTask.execute();
      }

      // Clears the bound flag so the next onStart binds again; audioCacheService keeps its old
      // reference.
      public final void onServiceDisconnected(ComponentName name) {
         Audio495506.this.cacheServiceBound = false;
         Audio495506.this.cacheLoader = null;
      }
   };

   /**
    * Blinks the elapsed-time label while paused. INVISIBLE keeps the label's space, so the control
    * row does not shift on each toggle.
    */
   private Blinker timeBlinker = new Blinker(new Runnable() {
      // Each run flips the label between visible and invisible and records the new state; with no
      // label view the run does nothing.
      public final void run() {
         if(Audio495506.this.timeCurrentView != null) {
            if(Audio495506.this.timeBlinkHidden) {
               Audio495506.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               Audio495506.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            Audio495506.this.timeBlinkHidden = !Audio495506.this.timeBlinkHidden;
         }

      }
   });

   /**
    * Polls the service once a second while it plays. The runnable posts itself again on the seek
    * bar only while isPlaying is true, so pausing or stopping ends the loop, and refreshPlayerUi
    * starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      public final void run() {
         if(Audio495506.this.audioService != null) {
            if(Audio495506.this.seekBar != null) {
               int position = Audio495506.this.audioService.getCurrentPosition();
               // -1 means the service has no position. The bar still receives -1, which
               // ProgressBar clamps to 0, and the label shows 0:00.
               if(position != -1) {
                  Audio495506.this.seekBar.setProgress(position);
                  Audio495506.this.setTimeCurrent(TimeFormatter.format(position));
               } else {
                  Audio495506.this.seekBar.setProgress(position);
                  Audio495506.this.setTimeCurrent("0:00");
               }

               if(Audio495506.this.audioService.isPlaying()) {
                  Audio495506.this.seekBar.postDelayed(Audio495506.this.progressUpdater, 1000L);
               }
            }
         }

      }
   };

   /**
    * Builds the share line for one track. With a title, the known fields follow in parentheses in
    * the order artist, album, year, separated by commas; with only a url, the url alone is used.
    * Example: title Song, artist A, no album and year B give Song (A, B), and a shareable url U
    * then gives Song (A, B) U. The text is then wrapped in the listening_to string.
    */
   private String buildShareText(AudioItem item) {
      String shareBase = "";
      if(item != null) {
         String itemTitle = item.title;
         if(itemTitle != null && itemTitle.length() > 0) {
            String itemCreator = item.artist;
            String itemAlbum = item.album;
            String itemDate = item.year;
            boolean hasCreator = itemCreator != null && itemCreator.length() > 0;
            boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
            boolean hasDate = itemDate != null && itemDate.length() > 0;
            if(hasCreator || hasAlbum || hasDate) {
               StringBuilder parens = new StringBuilder();
               parens.append(itemTitle).append(" (");
               if(hasCreator) {
                  parens.append(itemCreator);
                  if(hasAlbum) {
                     parens.append(", ").append(itemAlbum);
                  }

                  if(hasDate) {
                     parens.append(", ").append(itemDate);
                  }
               } else if(hasAlbum) {
                  parens.append(itemAlbum);
                  if(hasDate) {
                     parens.append(", ").append(itemDate);
                  }
               } else if(hasDate) {
                  parens.append(itemDate);
               }

               parens.append(")");
               shareBase = parens.toString();
            } else {
               shareBase = itemTitle;
            }

            // The url is added only when the item allows it to be shared, with one space between
            // it and any text before it.
            if(item.hasShareUrl()) {
               if(shareBase.length() > 0) {
                  shareBase = shareBase + " ";
               }

               shareBase = shareBase + item.url;
            }
         } else if(item.url != null && item.url.length() > 0) {
            shareBase = item.url;
         }
      }

      return this.getString(com.cydevia.lagudmasiv.R.string.listening_to, new Object[]{shareBase});
   }

   /**
    * Second step of setting a sound. The write-settings step is handled first by the caller or by
    * onActivityResult. requestCode 1, 2 and 3 map to the ringtone, notification and alarm types of
    * setTrackAs; getTypeName accepts only those. The pending fields hold the request until
    * onRequestPermissionsResult, which reads pendingTrackIndex.
    */
   private void setTrackAsWithPermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      // Without the storage permission, requestCode doubles as the permission request code, so
      // onRequestPermissionsResult receives the same 1, 2 or 3 and maps it to a sound type.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The confirm dialog explains the need first. Only its positive button goes on to the
            // system prompt, and it reuses the stored pendingRequestCode.
            this.showConfirmDialog(this.getString(com.cydevia.lagudmasiv.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  // Every path except a positive answer clears the pending request, so a later
                  // permission result cannot act on a stale track index.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio495506.this.pendingRequestCode = -1;
                     Audio495506.this.pendingTrackIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio495506.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio495506.this.pendingRequestCode);
                     break;
                  default:
                     Audio495506.this.pendingRequestCode = -1;
                     Audio495506.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  Audio495506.this.pendingRequestCode = -1;
                  Audio495506.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // With the permission already held, the sound is set at once and the pending pair is
         // cleared, because no callback will come to use it.
         switch(requestCode) {
         case 1:
            this.setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }

         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * maxAge is in milliseconds and is passed through to the playlist manager with the saved file
    * name.
    */
   private void loadPlaylistWithMaxAge(long maxAge) {
      Intent loadIntent = new Intent("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.action.LOAD", null, this, Audio495506_PlaylistManager.class);
      loadIntent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.FILENAME", "Audio495506_playlist.json");
      loadIntent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
      // makes PlaylistManagerReceiver expand the playlist from resources instead.
      this.startService(loadIntent);
   }

   /**
    * Receives a track's fetched details and shows them in dialog 2. Both pending fields are
    * cleared at once, so the progress dialog's cancel handler finds no task to cancel, and the
    * dialog work is posted to the main-thread handler.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata info) {
      this.pendingTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            public final void run() {
               // The progress dialog is removed, not just dismissed, so the next showDialog(3)
               // builds it anew.
               Audio495506.this.removeDialog(3);
               String lineBreak = System.getProperty("line.separator");
               String shoutcast = "";
               // StreamMetadata.empty() is compared by identity as the marker for no data. With
               // real metadata, a non-empty server title follows the track title after a blank
               // line: track Song and server title Radio give Song, two line separators, then
               // Radio.
               if(info != null && info != StreamMetadata.empty()) {
                  String serverName = info.getTitle();
                  Audio495506.this.trackInfoTitle = serverName.length() > 0?item.title + lineBreak + lineBreak + info.getTitle():item.title;
                  int serverStatus = info.status;
                  // A non-zero status reads as online. The stream text has five lines: status,
                  // current and unique listeners, peak, maximum and bitrate, each built from a
                  // formatted string resource.
                  shoutcast = getString(serverStatus != 0?com.cydevia.lagudmasiv.R.string.metadata_status_online:com.cydevia.lagudmasiv.R.string.metadata_status_offline) + lineBreak + getString(com.cydevia.lagudmasiv.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineBreak + getString(com.cydevia.lagudmasiv.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineBreak + getString(com.cydevia.lagudmasiv.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineBreak + getString(com.cydevia.lagudmasiv.R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
               } else {
                  Audio495506.this.trackInfoTitle = item.title;
               }

               Audio495506.this.trackInfoShoutcast = shoutcast;
               // Artist, album and year are always emptied here, so onPrepareDialog hides those
               // three sections for every track shown this way.
               Audio495506.this.trackInfoArtist = "";
               Audio495506.this.trackInfoAlbum = "";
               Audio495506.this.trackInfoYear = "";
               Audio495506.this.trackInfoDescription = item.description;
               Audio495506.this.trackInfoScrollY = 0;
               Audio495506.this.showingTrackInfo = true;
               // showDialog(2) makes onPrepareDialog copy the fields above into the dialog views,
               // so they must all be set before this call.
               Audio495506.this.showDialog(2);
               Audio495506.this.isNewUrl(item.url);
            }
         });
      }

   }

   /**
    * Sequential mode is drawn in the dimmed inactiveIconColor (see applyThemeColors) and shuffle
    * in the full default color.
    */
   private void updateShuffleIndicator(ShuffleMode mode) {
      ImageButton indicatorView = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.indicator_shuffle);
      if(indicatorView != null) {
         switch(mode) {
         case SEQUENTIAL:
            indicatorView.setImageDrawable(this.getResources().getDrawable(com.cydevia.lagudmasiv.R.drawable.ic_shuffle_black_24dp));
            indicatorView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            indicatorView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicatorView.setImageDrawable(this.getResources().getDrawable(com.cydevia.lagudmasiv.R.drawable.ic_shuffle_black_24dp));
            indicatorView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * Applies the shuffle mode to this screen's playlist, reshuffling it for SHUFFLE, and then to
    * the service's playlist. It then updates the button, stores the mode under PLAYLIST_MODE and
    * shows the optional toast.
    */
   private void setShuffleMode(ShuffleMode mode, String toastMessage) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == ShuffleMode.SHUFFLE) {
            boolean success = false;
            // Reuse the activity's shuffle order when it fits the service's playlist
            if(this.playlist != null && this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
               // Copying the order keeps both lists on the same sequence. Example: an order of 5
               // indices fits a service playlist of 5 items and is copied; with 7 service items
               // the sizes differ, so the service playlist shuffles on its own. An empty service
               // list also takes the copy.
               servicePlaylist.shuffleOrder = new ArrayList(this.playlist.shuffleOrder);
               success = true;
            }

            if(!success) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      android.content.SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         android.content.SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            // commit writes synchronously. getShuffleMode reads this key before the playlist's own
            // field, so the stored value is what later reads return.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * OFF draws the plain repeat icon dimmed, ONE_TRACK draws the repeat-one icon in the default
    * tint, and ALL_TRACKS draws the plain icon in the default tint.
    */
   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView indicatorView = (ImageView)this.findViewById(com.cydevia.lagudmasiv.R.id.indicator_repeat);
      if(indicatorView != null) {
         switch(mode) {
         case OFF:
            indicatorView.setImageDrawable(this.getResources().getDrawable(com.cydevia.lagudmasiv.R.drawable.ic_repeat_black_24dp));
            indicatorView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            indicatorView.setImageDrawable(this.getResources().getDrawable(com.cydevia.lagudmasiv.R.drawable.ic_repeat_one_black_24dp));
            indicatorView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicatorView.setImageDrawable(this.getResources().getDrawable(com.cydevia.lagudmasiv.R.drawable.ic_repeat_black_24dp));
            indicatorView.setColorFilter(ThemeUtils.resolveColor(this, com.cydevia.lagudmasiv.R.attr.colorPrimary));
            indicatorView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicatorView.setImageDrawable(this.getResources().getDrawable(com.cydevia.lagudmasiv.R.drawable.ic_repeat_black_24dp));
            indicatorView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * The service gets the mode before the playlist field does. The mode is then stored under
    * REPEAT_MODE, which getRepeatMode reads first.
    */
   private void setRepeatMode(RepeatMode mode, String toastMessage) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      android.content.SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         android.content.SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * Builds and shows the dialog at once. The one click listener is given to both buttons, so it
    * must switch on which; a back press or a tap outside the dialog goes to onCancel instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onYes).setNegativeButton(android.R.string.cancel, onYes).setOnCancelListener(onCancel).create().show();
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only while the service plays this
    * playlist; any other playlist's playback leaves play visible.
    */
   private void updatePlayPauseButtons(boolean isServicePlaying) {
      // Play is shown unless the service both plays and holds this playlist. A button missing from
      // the layout is looked up again on each call and is otherwise skipped.
      boolean enablePlay;
      if(!isServicePlaying || !this.isPlayingThisPlaylist()) {
         enablePlay = true;
      } else {
         enablePlay = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.play);
      }

      if(this.playButton != null) {
         if(enablePlay) {
            this.playButton.setVisibility(View.VISIBLE);
         } else {
            this.playButton.setVisibility(View.GONE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.pause);
      }

      if(this.pauseButton != null) {
         if(enablePlay) {
            this.pauseButton.setVisibility(View.GONE);
         } else {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
      }

   }

   private boolean cachedFileExists(String fileName) {
      // Resolves the name inside the cache service's directory. Without a bound cache service, or
      // with a null or empty name, it returns false, and CacheSyncTask then treats the file as
      // missing.
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
   }

   /**
    * A null url is never new; any other url is new unless it equals lastBadUrl exactly.
    */
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(this.lastBadUrl);
   }

   /**
    * Opens the system write-settings screen for this package with request code 50, which
    * onActivityResult matches. Any answer other than the positive button, and a cancel, clears the
    * pending request.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(com.cydevia.lagudmasiv.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio495506.this.pendingRequestCode = -1;
               Audio495506.this.pendingTrackIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.cydevia.lagudmasiv"));
               Audio495506.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio495506.this.pendingRequestCode = -1;
               Audio495506.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog) {
            Audio495506.this.pendingRequestCode = -1;
            Audio495506.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the loaded playlist to the service, keeping the track that is currently playing selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new playlist. A service with no playlist gets the
      // new one directly and skips the index matching below.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.verify();
            Playlist current = this.playlist;
            boolean unchanged = true;
            // unchanged stays true when this.playlist is the service's own object or equals it
            // field by field, current index included. Callers have already stored the new playlist
            // in this.playlist, so this compares the new list with the service's list.
            if(current != servicePlaylist) {
               if(current instanceof Playlist) {
                  if(!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id) || !ObjectUtils.equal(servicePlaylist.trigger, current.trigger) || !ObjectUtils.equal(servicePlaylist.folder, current.folder) || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp) || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.loadState, current.loadState) || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder) || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                     unchanged = false;
                  }
               } else {
                  unchanged = false;
               }
            }

            if(!unchanged) {
               // A service holding a different playlist keeps it: the method returns without
               // handing anything over.
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is kept when it still points at the item the service is
               // playing. Otherwise the playing item is searched for in the new list, first with
               // equals and then by a url match that ignores case. Example: the service plays url
               // a.mp3, which sits at row 4 of the new list, so row 4 becomes current.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  index = -1;
                  if(currentItem != null) {
                     if(newPlaylist.items != null) {
                        int size = newPlaylist.items.size();
                        for(int n = 0; n < size; ++n) {
                           if(currentItem.equals(newPlaylist.items.get(n))) {
                              index = n;
                              break;
                           }
                        }
                     }

                     if(index == -1) {
                        String url = currentItem.url;
                        if(newPlaylist.items != null && url != null) {
                           int size = newPlaylist.items.size();
                           for(int n = 0; n < size; ++n) {
                              if(url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                 index = n;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // An index of -1 or past the end leaves the new playlist's own current index in
               // place.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes the service's player state, so UI code that reads it sees
            // what the service is doing.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 0;
      }

   }

   /**
    * A single Toast is reused, so quick successive messages replace each other instead of
    * queueing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * themeColor -1 means the color is resolved from the toolbar theme. If that theme does not
    * resolve, the previous defaultIconColor stays. inactiveIconColor is then derived as the theme's
    * inactive variant. Transport buttons and the time texts use the default color; shuffle and
    * repeat start with the dimmed one.
    */
   private void applyThemeColors(int themeColor) {
      if(themeColor == -1) {
         int rsId = ThemeUtils.resolveResourceId(this, com.cydevia.lagudmasiv.R.attr.toolbar_theme);
         if(rsId != 0) {
            themeColor = ThemeUtils.getIconColor(ThemeUtils.getThemeContext(this, rsId));
            this.defaultIconColor = themeColor;
         }
      } else {
         this.defaultIconColor = themeColor;
      }

      // Without a toolbar theme the inactive tint equals the default one, so shuffle and repeat
      // look the same whether on or off.
      this.inactiveIconColor = this.defaultIconColor;
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.cydevia.lagudmasiv.R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
         this.inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemeContext(this, toolbarThemeId), this.defaultIconColor);
      }

      // Play and pause get the same tint, so swapping their visibility never changes the color.
      ImageView playView = (ImageView)this.findViewById(com.cydevia.lagudmasiv.R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(com.cydevia.lagudmasiv.R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView nowPlayingView = (TextView)this.findViewById(com.cydevia.lagudmasiv.R.id.track_title);
      if(nowPlayingView != null) {
         nowPlayingView.setTextColor(this.defaultIconColor);
      }

      TextView currentView = (TextView)this.findViewById(com.cydevia.lagudmasiv.R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.defaultIconColor);
      }

      ImageView prevView = (ImageView)this.findViewById(com.cydevia.lagudmasiv.R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(com.cydevia.lagudmasiv.R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(com.cydevia.lagudmasiv.R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(com.cydevia.lagudmasiv.R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(com.cydevia.lagudmasiv.R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.defaultIconColor);
      }

   }

   /**
    * type is a RingtoneManager type: ringtone, notification or alarm. Each check fails with a long
    * toast. Live streams cannot be used, and ringtones require telephony.
    */
   private void setTrackAs(int position, int type) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item = null;
            // A position out of range leaves item null and ends in the could-not-get-item toast.
            if(this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(com.cydevia.lagudmasiv.R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, com.cydevia.lagudmasiv.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // SetRingtoneService receives the item, the playlist folder and the type.
                  // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.cydevia.lagudmasiv.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.cydevia.lagudmasiv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.cydevia.lagudmasiv.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, com.cydevia.lagudmasiv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, com.cydevia.lagudmasiv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String msg = this.getString(com.cydevia.lagudmasiv.R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(type)});
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Looks the view up once and caches it; with no such view the call does nothing. setTimeCurrent
    * and setTrackTitle follow the same pattern.
    */
   private void setTimeTotal(String time) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(com.cydevia.lagudmasiv.R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(time);
      }

   }

   /**
    * Makes trackIndex current and starts it. The track is read from the adapter, and nothing is
    * sent unless that track exists and a service is known; then the playlist goes to the service
    * and the play action starts with TRACK_INDEX.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioItem track = null;
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
         track = (AudioItem)adapter.getItem(trackIndex);
      }

      if(track != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 0;
         this.audioService.setAutoPlay(false);
         android.content.Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.cydevia.lagudmasiv.extra.TRACK_INDEX", trackIndex);
         this.startService(playIntent);
         // Clearing the cached title view makes refreshPlayerUi treat the title as stale and write
         // the service's now-playing text.
         this.trackTitleView = null;
         // The play intent doubles as the bind intent when the connection was lost; otherwise the
         // bound service is read at once.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            // serviceBinding stops onStart from binding a second time before the connection
            // callback arrives.
            this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshPlayerUi();
         }
      }

   }

   private void setTimeCurrent(String time) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(com.cydevia.lagudmasiv.R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(time);
      }

   }

   /**
    * Lower-cases Audio and adds _event, giving audio_event.
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only the ringtone, notification and alarm types are valid. Any other value throws, so callers
    * must map request code 3 to TYPE_ALARM.
    */
   private String getTypeName(int type) {
      int resId = -1;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         resId = com.cydevia.lagudmasiv.R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         resId = com.cydevia.lagudmasiv.R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         resId = com.cydevia.lagudmasiv.R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      return this.getString(resId);
   }

   /**
    * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
    * other handlers compare it with the no_track string.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(com.cydevia.lagudmasiv.R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Starts the playlist manager's EXPAND action on a descriptor playlist that carries the name,
    * trigger, current modes and class name as id, plus the resource ids of the four track arrays.
    * SAVE_AFTER_EXPANDING asks the manager to save the result, and the refresh spinner stays until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio495506_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.name = "Audio495506/playlist_930201_804629_495506";
      builder.trigger = Playlist.Trigger.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.id = this.getClass().getName();
      // The descriptor goes into the manager's static slot before the service is started.
      Audio495506_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.FILES_RES_ID", com.cydevia.lagudmasiv.R.array.Audio495506_track_files);
      intent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.TITLES_RES_ID", com.cydevia.lagudmasiv.R.array.Audio495506_track_titles);
      intent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.cydevia.lagudmasiv.R.array.Audio495506_track_descriptions);
      intent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.cydevia.lagudmasiv.R.array.Audio495506_track_types);
      intent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.FILENAME", "Audio495506_playlist.json");
      intent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Binds the playlist to the list, restores the scroll position, then serves any pending
    * auto-play once both a playlist and a service exist. The adapter is created on first use and
    * afterwards only given the new playlist.
    */
   private void refreshAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListScroll();
         if(this.playlist != null && this.audioService != null) {
            if(this.pendingAutoPlayTrack < 0) {
               if(!this.autoPlayPending) {
                  return;
               }

               boolean sameAsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Playback starts only when the service is stopped, or when it is paused on a
               // different playlist. Example: a service paused on this same playlist stays paused,
               // yet the pending request is still cleared.
               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsCurrent) {
                  this.playTrack(0);
               }
            } else {
               boolean sameAsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsCurrent) {
                  this.playTrack(this.pendingAutoPlayTrack);
               }

               this.pendingAutoPlayTrack = -1;
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Uses a fixed file name, unlike the per-activity file of getPreferences, which holds the list
    * scroll state.
    */
   private android.content.SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.cydevia.lagudmasiv.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Order: stored value, then the playlist's mode, then the service's, then OFF. Because
    * loadRepeatMode substitutes OFF when the key is absent, the later fallbacks apply only if
    * getPrefs returns null. getShuffleMode works the same way, with SEQUENTIAL as its default.
    */
   private RepeatMode getRepeatMode() {
      RepeatMode repeat = this.loadRepeatMode();
      if(repeat == null) {
         if(this.playlist != null) {
            repeat = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeat = this.audioService.getRepeatMode();
         } else {
            repeat = RepeatMode.OFF;
         }
      }

      return repeat;
   }

   private ShuffleMode getShuffleMode() {
      ShuffleMode shuffle = this.loadShuffleMode();
      if(shuffle == null) {
         if(this.playlist != null) {
            shuffle = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffle = this.audioService.getShuffleMode();
         } else {
            shuffle = ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffle;
   }

   private RepeatMode loadRepeatMode() {
      RepeatMode repeatMode = null;
      android.content.SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
         repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      return repeatMode;
   }

   private ShuffleMode loadShuffleMode() {
      ShuffleMode shuffleMode = null;
      android.content.SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         // valueOf throws IllegalArgumentException if PLAYLIST_MODE holds text that is not a
         // ShuffleMode name.
         shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      }

      return shuffleMode;
   }

   private void restoreListScroll() {
      android.content.SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
      if(state != null) {
         // Reads the row stored by saveListState, defaulting to 0 on first use.
         int listIndex = state.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * NO_POSITION (no fully visible row) is stored as 0, so restoreListScroll always has a valid
    * position.
    */
   private void saveListState() {
      if(this.layoutManager != null) {
         int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
         }

         android.content.SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisibleItem);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * The central check for whether service state belongs to this screen; it is false whenever the
    * service or the playlist is missing.
    */
   private boolean isPlayingThisPlaylist() {
      boolean result = false;
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
         result = true;
      }

      return result;
   }

   private boolean canWriteSettings() {
      boolean hasPermission = true;
      // Before API 23 there is no write-settings grant at run time, so it counts as held.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasPermission = Settings.System.canWrite(this);
      }

      return hasPermission;
   }

   /**
    * Treats any phone type other than PHONE_TYPE_NONE as telephony, so devices without a phone
    * radio lose the ringtone entry and get a toast from setTrackAs.
    */
   private boolean hasTelephony() {
      // A missing TelephonyManager is treated as having telephony.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      // Only MEDIA_MOUNTED counts here; read-only storage, which CacheSyncTask accepts for reading
      // files, does not.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Expands the refresh item's action view when the menu exists. Otherwise it sets
    * startProgressWhenReady, so onCreateOptionsMenu does it later.
    */
   private void showRefreshAction() {
      boolean startLater;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         startLater = false;
      } else {
         startLater = true;
      }

      this.startProgressWhenReady = startLater;
   }

   /**
    * Collapses the item and clears the deferred flag, so a menu built later does not expand it.
    */
   private void hideRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Rebuilds the player area from the service. When the service holds this playlist, the seek bar
    * is enabled and takes the duration as its maximum and the current position, the times, title
    * and buttons follow, and a playing service restarts the one-second updater. Otherwise every
    * control shows the no-track state and the blink stops.
    */
   private void refreshPlayerUi() {
      // The seek bar is looked up on every call because onStop clears the cached reference.
      this.seekBar = (SeekBar)this.findViewById(com.cydevia.lagudmasiv.R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isTrackLoaded()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is rewritten only when the view was reset, nothing is stored yet, or
               // the no_track text is showing. A title from a now-playing broadcast or an error
               // message is therefore not overwritten.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.cydevia.lagudmasiv.R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               String timeText;
               int seekPosition = this.audioService.getCurrentPosition();
               if(seekPosition != -1) {
                  this.seekBar.setProgress(seekPosition);
                  timeText = TimeFormatter.format(seekPosition);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setTimeCurrent(timeText);
               int totalTime = this.audioService.getDuration();
               if(totalTime != -1) {
                  timeText = TimeFormatter.format(totalTime);
               } else {
                  timeText = "0:00";
               }

               this.setTimeTotal(timeText);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each refresh.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek. Progress set by the updater or by broadcasts has
                  // fromUser false, so it never loops back into seekTo.
                  if(fromUser && Audio495506.this.audioService != null) {
                     if(Audio495506.this.isPlayingThisPlaylist()) {
                        Audio495506.this.audioService.seekTo(progress);
                     }

                     Audio495506.this.setTimeCurrent(TimeFormatter.format(progress));
                  }

               }

               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setTimeCurrent("0:00");
            this.setTimeTotal("0:00");
            this.setTrackTitle(this.getString(com.cydevia.lagudmasiv.R.string.no_track));
            this.stopTimeBlink();
            android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Stores this.playlist in the manager's static slot and starts the SAVE action for
    * Audio495506_playlist.json; the PLAYLIST_SAVED reply is not acted on.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.action.SAVE", null, this, Audio495506_PlaylistManager.class);
      saveIntent.putExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.FILENAME", "Audio495506_playlist.json");
      Audio495506_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Restores VISIBLE after stopping, so a stop between toggles never leaves the label hidden.
    * Both the blinker and the label must exist.
    */
   private void stopTimeBlink() {
      if(this.timeBlinker != null && this.timeCurrentView != null) {
         this.timeBlinker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * The running flag keeps a second call from starting another post chain while one is active;
    * the first toggle comes one interval after the call.
    */
   private void startTimeBlinkIfNeeded() {
      if(this.timeBlinker != null) {
         Blinker blinker = this.timeBlinker;
         if(!blinker.running) {
            blinker.handler.postDelayed(blinker.runnable, blinker.interval);
            blinker.running = true;
         }
      }

   }

   /**
    * Negative positions are ignored. A tap plays the row and records a Play analytics event.
    */
   @Override
   public final void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Audio", "Play", "Audio495506");
      }

   }

   /**
    * Builds the long-press menu for one row. Nothing is added without a playlist or for an invalid
    * position. A row whose item is null still gets the sound and share entries under a generic
    * header, but no track-info or download entries.
    */
   @Override
   public final void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {
      if(this.playlist != null) {
         if(this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
               menu.setHeaderTitle(item.title);
               // The menu item id carries the track position and the group id carries the action.
               // onContextItemSelected decodes both: 6 track info, 1 ringtone, 2 notification, 3
               // alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 19 delete
               // download.
               menu.add(6, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(com.cydevia.lagudmasiv.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setTrackAs.
            if(this.ringtoneEnabled && this.hasTelephony()) {
               menu.add(1, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
               menu.add(2, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
               menu.add(3, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
               menu.add(4, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_share);
            }

            // The download entries follow the track's state in the cache service; with no bound
            // service the handlers send intents, so download is offered.
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
               CacheItem cacheItem = this.audioCacheService != null?this.audioCacheService.getItem(item.url):CacheItem.empty();
               if(cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                  menu.add(13, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_cancel_download);
               } else if(cacheItem.downloaded) {
                  menu.add(19, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_delete_download);
               } else {
                  menu.add(11, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_download_and_play);
                  menu.add(12, position, 0, com.cydevia.lagudmasiv.R.string.audio_context_menu_download);
               }
            }
         }

      }
   }

   /**
    * 50 is the request code of the write-settings screen. The grant is read from canWriteSettings
    * rather than from resultCode, and a pending request then moves on to the storage-permission
    * step.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.setTrackAsWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the transport, shuffle and repeat buttons. Play, pause and stop send the matching
    * service action and do nothing before a service is known.
    */
   public void onClick(View v) {
      if(v != null) {
         int viewId = v.getId();
         if(viewId == com.cydevia.lagudmasiv.R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // The current index of this screen's playlist is played, or 0 without a playlist;
               // the playlist is handed to the service first, so the index refers to it.
               int trackIndex = 0;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               }

               playIntent.putExtra("com.cydevia.lagudmasiv.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.cydevia.lagudmasiv.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Audio", "Play", "Audio495506");
            }
         } else if(viewId == com.cydevia.lagudmasiv.R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
         } else if(viewId == com.cydevia.lagudmasiv.R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else {
            Intent skipIntent;
            if(viewId == com.cydevia.lagudmasiv.R.id.prev) {
               // When the service plays this playlist, it skips. Otherwise only the list's
               // selection moves, without any playback, and the rows are redrawn; with no playlist
               // a toast says so. next below does the same with a MANUAL advance.
               if(this.isPlayingThisPlaylist()) {
                  skipIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                  this.startService(skipIntent);
               } else if(this.playlist != null) {
                  this.playlist.previous();
                  android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, com.cydevia.lagudmasiv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            } else if(viewId == com.cydevia.lagudmasiv.R.id.next) {
               if(this.isPlayingThisPlaylist()) {
                  skipIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                  this.startService(skipIntent);
               } else if(this.playlist != null) {
                  this.playlist.next(Playlist.Advance.MANUAL);
                  android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, com.cydevia.lagudmasiv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            } else if(viewId == com.cydevia.lagudmasiv.R.id.indicator_shuffle) {
               if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(com.cydevia.lagudmasiv.R.string.audio_shuffle_is_on));
               } else {
                  this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(com.cydevia.lagudmasiv.R.string.audio_shuffle_is_off));
               }
            } else if(viewId == com.cydevia.lagudmasiv.R.id.indicator_repeat) {
               RepeatMode repeatMode = this.getRepeatMode();
               // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
               // the new mode.
               switch(repeatMode) {
               case OFF:
                  this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(com.cydevia.lagudmasiv.R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(com.cydevia.lagudmasiv.R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(RepeatMode.OFF, this.getString(com.cydevia.lagudmasiv.R.string.repeat_is_off));
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * The menu item id is the row position and the group id is the action, as set in
    * onCreateItemContextMenu. An id of -1 goes to the superclass, as does any group not handled
    * here.
    */
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if(position != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            AudioItem selectedItem;
            Intent serviceIntent;
            switch(groupId) {
            case 1:
               if(this.ringtoneEnabled) {
                  // Without the write-settings grant, the user is sent to that screen first, and
                  // onActivityResult then resumes with the storage step. Groups 2 and 3 follow the
                  // same pattern.
                  if(this.canWriteSettings()) {
                     this.setTrackAsWithPermission(1, position);
                  } else {
                     this.requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            case 2:
               if(this.notificationSoundEnabled) {
                  if(this.canWriteSettings()) {
                     this.setTrackAsWithPermission(2, position);
                  } else {
                     this.requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            case 3:
               if(this.alarmSoundEnabled) {
                  if(this.canWriteSettings()) {
                     this.setTrackAsWithPermission(3, position);
                  } else {
                     this.requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            case 4:
               if(!this.shareEnabled) {
                  break;
               }

               Intent shareIntent = null;
               if(this.playlist != null) {
                  AudioItem shareItem = this.playlist.getItem(position);
                  if(shareItem != null) {
                     String shareText = this.buildShareText(shareItem);
                     // An empty share text falls back to listening_to with the app name.
                     if(shareText.length() == 0) {
                        shareText = this.getString(com.cydevia.lagudmasiv.R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, com.cydevia.lagudmasiv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, com.cydevia.lagudmasiv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
               break;
            // Download and play. A PendingIntent for AudioService's PLAY action carries the row,
            // the player type, the playlist id, the manager prefix and the title. It also carries
            // a nested PendingIntent that reloads the saved playlist file, and it is passed to the
            // cache service as the download's autoplay intent.
            case 11:
               if(this.playlist != null) {
                  selectedItem = this.playlist.getItem(position);
                  if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                     // Fresh request codes keep these PendingIntents apart. Android matches
                     // PendingIntents by intent and request code while ignoring extras, so two
                     // downloads with equal codes would share one intent and its first track
                     // index.
                     int requestCode = IdGenerator.nextId();
                     Playlist currentPlaylist = this.playlist;
                     String title = selectedItem.title;
                     android.content.Intent downloadIntent = new android.content.Intent("com.cydevia.lagudmasiv.audio.action.PLAY", null, this, AudioService.class);
                     downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.TRACK_INDEX", position);
                     downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.PLAYER_TYPE", 0);
                     if(currentPlaylist != null) {
                        downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.PLAYLIST_MANAGER_PREFIX", Audio495506_PlaylistManager.getActionPrefix());
                     if(title != null && !title.isEmpty()) {
                        downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.TITLE", title);
                     }

                     Intent loadPlaylistIntent = Audio495506_PlaylistManager.createLoadIntent(this, "Audio495506_playlist.json");
                     int loadId = IdGenerator.nextId();
                     PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadId, loadPlaylistIntent, 0);
                     downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                     PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                     if(autoPlayIntent != null) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same PendingIntent reaches the service
                        // through startService.
                        if(this.audioCacheService != null) {
                           this.audioCacheService.startDownload(selectedItem.url, false, true, autoPlayIntent);
                        } else {
                           Intent cacheIntent = new Intent("com.cydevia.lagudmasiv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", selectedItem.url);
                           cacheIntent.putExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                           this.startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio495506");
                     } else {
                        Toast.makeText(this, com.cydevia.lagudmasiv.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Plain download without autoplay, either through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
               if(this.playlist != null) {
                  selectedItem = this.playlist.getItem(position);
                  if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.download(selectedItem.url);
                     } else {
                        serviceIntent = new Intent("com.cydevia.lagudmasiv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", selectedItem.url);
                        serviceIntent.putExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                     }
                  }
               }
               break;
            // Cancelling needs the bound cache service, because the status check reads its cache
            // map.
            case 13:
               if(this.playlist != null && this.audioCacheService != null) {
                  selectedItem = this.playlist.getItem(position);
                  if(selectedItem != null) {
                     AudioCacheService cacheService = this.audioCacheService;
                     String url = selectedItem.url;
                     // Only queued or running downloads can be cancelled
                     if(cacheService.audioCacheMap != null && url != null && url.length() > 0) {
                        CacheItem.Status status = cacheService.audioCacheMap.getStatus(url);
                        if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                           // FileDownloader receives the url, the current time and the cache
                           // service's current file name.
                           Intent cancelIntent = new Intent("com.cydevia.lagudmasiv.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                           cancelIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", url);
                           cancelIntent.putExtra("com.cydevia.lagudmasiv.extra.TIMESTAMP", System.currentTimeMillis());
                           cancelIntent.putExtra("com.cydevia.lagudmasiv.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                           cacheService.startService(cancelIntent);
                        }
                     }
                  }
               }
               break;
            // 14 and 15 both play the row, as a tap does.
            case 14:
            case 15:
               this.playTrack(position);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Audio", "Play", "Audio495506");
               break;
            // Pause and stop (16 and 17) act only when this row is the current track of the
            // playlist the service holds; the service's auto-play is turned off first.
            case 16:
               if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.playerType = 0;
                  this.audioService.setAutoPlay(false);
                  serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            case 17:
               if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.playerType = 0;
                  this.audioService.setAutoPlay(false);
                  serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            // Restarts the row. On the playing row the service seeks to 0, and with a bound cache
            // service the stored progress for the row's url is reset to 0. Rows are redrawn only
            // if either happened.
            case 18:
               boolean modified = false;
               if(this.audioService != null && this.playlist != null) {
                  if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                     this.audioService.playerType = 0;
                     this.audioService.setAutoPlay(false);
                     this.audioService.seekTo(0);
                     if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUrl(position), 0);
                     }

                     modified = true;
                  } else if(this.audioCacheService != null) {
                     this.audioCacheService.setItemProgress(this.playlist.getUrl(position), 0);
                     modified = true;
                  }

                  if(modified) {
                     android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Deletes the row's download through the bound service or through a DELETE intent.
            case 19:
               if(this.playlist != null) {
                  selectedItem = this.playlist.getItem(position);
                  if(selectedItem != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.delete(selectedItem.url);
                     } else {
                        serviceIntent = new Intent("com.cydevia.lagudmasiv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", selectedItem.url);
                        this.startService(serviceIntent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
            }
         } else if(this.playlist != null) {
            // Group 6 keeps the item in pendingItem and shows the progress dialog; onPrepareDialog
            // then starts the fetch.
            AudioItem trackInfoItem = this.playlist.getItem(position);
            if(trackInfoItem != null) {
               this.pendingItem = trackInfoItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Builds the screen: inflates the controls, wires the buttons, sets up the list and restores
    * dialog and menu state. It then gets a playlist either from the manager or from resources, and
    * finally applies the icon colors.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      boolean fetchingTrackInfo = false;
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(com.cydevia.lagudmasiv.R.string.Audio495506_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(com.cydevia.lagudmasiv.R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(com.cydevia.lagudmasiv.R.layout.music_controls);
         // NO_ID keeps the inflated controls' own layout id.
         // onToolbarSwatchReady looks them up by R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         View controlsView = stub.inflate();
         if(controlsView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(com.cydevia.lagudmasiv.R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (android.support.v7.widget.RecyclerView)this.findViewById(com.cydevia.lagudmasiv.R.id.recycler);
      // The list's own size does not depend on its contents, which lets RecyclerView skip relayout
      // of itself when the adapter changes.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.themeColor == -1) {
         this.themeColor = AppInfo.getThemeColor(this);
      }

      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored pendingItem means a fetch was running. Android shows managed dialogs again
         // on restore, and onPrepareDialog for the progress dialog then restarts the fetch from
         // this item.
         if(this.pendingItem != null) {
            fetchingTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent launchIntent = this.getIntent();
      // A recreated screen (savedInstanceState set) is not a new launch.
      if(launchIntent != null && savedInstanceState == null) {
         // -1 means no track was requested.
         this.pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
         launchIntent.getBooleanExtra("fromNotification", false);
      }

      // A fresh create never carries a request to auto-play from the start.
      this.autoPlayPending = false;
      // When the manager is already loading or expanding, its broadcast will deliver the playlist,
      // so no second request is started.
      if(!Audio495506_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // Normally a saved playlist up to 24 hours old is accepted. When a dialog is showing
            // or being restored, the maximum age is 0.
            long maxAge = !this.showingTrackInfo && !fetchingTrackInfo?DateUtils.DAY_IN_MILLIS:0L;
            this.loadPlaylistWithMaxAge(maxAge);
         } else {
            // Builds the playlist directly from four parallel string arrays, one entry per track.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.name = "Audio495506/playlist_930201_804629_495506";
            builder.state = Playlist.Builder.State.LOADING;
            Resources resources = this.getResources();
            String[] trackFiles = resources.getStringArray(com.cydevia.lagudmasiv.R.array.Audio495506_track_files);
            String[] trackTitles = resources.getStringArray(com.cydevia.lagudmasiv.R.array.Audio495506_track_titles);
            String[] trackDescriptions = resources.getStringArray(com.cydevia.lagudmasiv.R.array.Audio495506_track_descriptions);
            String[] trackTypes = resources.getStringArray(com.cydevia.lagudmasiv.R.array.Audio495506_track_types);
            builder.items = null;
            builder.state = Playlist.Builder.State.LOADING;
            loadItems: {
               // All four arrays must exist and have equal length; otherwise items stay null and
               // the playlist is still stamped and marked LOADED. Example: 10 files and 9 titles
               // give a playlist with no items.
               if(trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypes.length) {
                  builder.items = new ArrayList(trackFiles.length);
                  int trackCount = trackFiles.length;

                  for(int index = 0; index < trackCount; ++index) {
                     if(builder.state == Playlist.Builder.State.CANCELLED) {
                        break loadItems;
                     }

                     String trackFile = trackFiles[index];
                     // valueOf throws if a type string is not an AudioItem.Type name.
                     AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[index]);
                     AudioItem.Builder itemBuilder = new AudioItem.Builder();
                     itemBuilder.url = trackFile;
                     itemBuilder.title = trackTitles[index];
                     itemBuilder.description = trackDescriptions[index];
                     itemBuilder.type = type;
                     AudioItem item = itemBuilder.build();
                     builder.items.add(item);
                  }
               }

               builder.timestamp = System.currentTimeMillis();
               builder.state = Playlist.Builder.State.LOADED;
            }

            builder.trigger = Playlist.Trigger.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = this.getRepeatMode();
            builder.id = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshAdapter();
         }
      } else {
         // A restored screen keeps the expandability and refresh flags it saved; only a fresh
         // launch works them out again here.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this);
            this.needRefreshAction = this.playlistExpandable;
         }

         // An expansion that is already running gets its spinner back.
         if(Audio495506_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // The volume keys control playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(com.cydevia.lagudmasiv.R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
      this.applyThemeColors(-1);
   }

   /**
    * Managed dialogs: 2 is the track-info view and 3 is the indeterminate progress shown while
    * details load. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
    * children.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(com.cydevia.lagudmasiv.R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
         builder.setTitle(com.cydevia.lagudmasiv.R.string.track_info_dialog_title);
         dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
               Audio495506.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
               Audio495506.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(com.cydevia.lagudmasiv.R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the task and removes the dialog so it is rebuilt
         // next time; with no task it only closes.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
               if(Audio495506.this.pendingTask != null) {
                  Audio495506.this.pendingTask.cancel(true);
                  Audio495506.this.pendingTask = null;
                  Audio495506.this.pendingItem = null;
                  Audio495506.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * The share item is either pinned to the action bar with its icon or removed. The refresh item
    * is kept only when needRefreshAction is set, and a deferred spinner is applied here because
    * the item now exists.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(com.cydevia.lagudmasiv.R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.shareMenuEnabled) {
         shareItem = menu.findItem(com.cydevia.lagudmasiv.R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(com.cydevia.lagudmasiv.R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(com.cydevia.lagudmasiv.R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(com.cydevia.lagudmasiv.R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(com.cydevia.lagudmasiv.R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Loads the content banner again after the superclass's delayed ad load.
    */
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(com.cydevia.lagudmasiv.R.id.contentAdLayout));
   }

   /**
    * The task is cancelled and audioService cleared, so late callbacks find no service.
    */
   public void onDestroy() {
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
      case com.cydevia.lagudmasiv.R.id.refresh:
         // The list position is saved before expanding, so the rebuilt list can scroll back to it.
         this.saveListState();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Audio", "Refresh", "Audio495506");
         handled = true;
         break;
      case com.cydevia.lagudmasiv.R.id.stop:
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }

         handled = true;
         break;
      case com.cydevia.lagudmasiv.R.id.share:
         String shareText = "";
         // With a track loaded, the service's now-playing text is shared unless it is the no_track
         // string, followed by the item's url when that may be shared. Otherwise the playlist's
         // current item is described with buildShareText.
         if(this.audioService != null && this.audioService.isTrackLoaded()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.cydevia.lagudmasiv.R.string.no_track))) {
               shareText = this.getString(com.cydevia.lagudmasiv.R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasShareUrl()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.buildShareText(this.playlist.getCurrentItem());
         }

         // With nothing to describe, the text names the app.
         if(shareText.length() == 0) {
            shareText = this.getString(com.cydevia.lagudmasiv.R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
         }

         Intent sendIntent = new Intent("android.intent.action.SEND");
         sendIntent.setType("text/plain");
         sendIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(sendIntent);
         handled = true;
         break;
      // Scrolls to the current row, or shows a toast when there is none.
      case com.cydevia.lagudmasiv.R.id.goto_current_track:
         if(this.playlist != null && this.playlist.getCurrentIndex() != -1 && this.layoutManager != null) {
            this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
         } else {
            Toast.makeText(this, com.cydevia.lagudmasiv.R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         handled = true;
         break;
      case com.cydevia.lagudmasiv.R.id.shuffle_mode_on:
         this.setShuffleMode(ShuffleMode.SHUFFLE, null);
         break;
      case com.cydevia.lagudmasiv.R.id.shuffle_mode_off:
         this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
         break;
      // The repeat options count as handled only when a playlist exists.
      case com.cydevia.lagudmasiv.R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case com.cydevia.lagudmasiv.R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case com.cydevia.lagudmasiv.R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   public void onPause() {
      super.onPause();
      // The scroll position and player state are written on every pause, so they are current
      // whenever the screen leaves the foreground.
      this.saveListState();
      this.retainingConfig = false;
   }

   /**
    * Runs each time a managed dialog is shown. For 2 it copies the stored fields into the views;
    * for 3 it starts the metadata fetch for pendingItem.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      TextView messageView;
      View heading;
      View line;
      TextView text;
      if(id == 2) {
         // Each optional section (artist, album, year, stream info, description) is shown only
         // when its text is non-empty. Otherwise the heading, the rule and the text are all GONE.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            messageView = (TextView)this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.title_text);
            if(messageView != null) {
               messageView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(com.cydevia.lagudmasiv.R.string.track_has_no_title));
            }

            heading = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.artist_heading);
            line = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.artist_line);
            text = (TextView)this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.album_heading);
            line = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.year_heading);
            line = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.description_heading);
            line = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out, because
                  // ScrollView clamps scrollTo to the content height it has at the time.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        public final void run() {
                           scrollView.scrollTo(0, Audio495506.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // Live streams are queried only when their url differs from lastBadUrl; a matching url
            // shows the dialog with empty stream metadata at once.
            if(item.type.isLiveStream()) {
               if(this.isNewUrl(item.url)) {
                  this.pendingItem = item;
                  StreamInfoCallback streamCallback = new StreamInfoCallback(this, item);
                  StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                  this.pendingTask = streamTask;
                  streamTask.execute(new String[]{item.url});
               } else {
                  this.showTrackInfo(item, StreamMetadata.empty());
               }
            } else {
               this.pendingItem = item;
               TrackInfoCallback callback = new TrackInfoCallback(this, item);
               // Assets are opened from the app package, with the playlist folder in front when
               // one is set. Example: folder audio and url a.mp3 open audio/a.mp3.
               if(item.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  this.pendingTask = assetTask;

                  try {
                     String path = item.url;
                     // A dialog restored after recreation runs before the playlist is loaded again.
                     String folder = this.playlist != null?this.playlist.folder:null;
                     if(folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                     }

                     // openFd throws for assets stored compressed in the package, among other
                     // failures; the catch clears the fetch and posts the failure runnable.
                     AssetFileDescriptor afd = this.getAssets().openFd(path);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException ioException) {
                     ioException.printStackTrace();
                     this.pendingTask = null;
                     this.pendingItem = null;
                     if(this.handler != null) {
                        this.handler.post(new TrackInfoFailedRunnable(this, item));
                     }
                  }
               } else {
                  // Any other item is passed to FileMetadataTask with its url string.
                  FileMetadataTask fileTask = new FileMetadataTask(callback);
                  this.pendingTask = fileTask;
                  fileTask.execute(new String[]{item.url});
               }
            }
         } else if(this.handler != null) {
            // Without a pending item there is nothing to fetch, so dismissing the dialog is
            // posted.
            this.handler.post(new DismissDialogRunnable(this));
         }
      }

   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
    * opens.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(com.cydevia.lagudmasiv.R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
         if(shuffleSubMenu != null) {
            int shuffleId = this.getShuffleMode() == ShuffleMode.SEQUENTIAL?com.cydevia.lagudmasiv.R.id.shuffle_mode_off:com.cydevia.lagudmasiv.R.id.shuffle_mode_on;
            MenuItem selectedItem = shuffleSubMenu.findItem(shuffleId);
            if(selectedItem != null) {
               selectedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatModeItem = menu.findItem(com.cydevia.lagudmasiv.R.id.repeat_mode);
      if(repeatModeItem != null) {
         SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
         if(repeatSubMenu != null) {
            RepeatMode repeatMode = this.getRepeatMode();
            int repeatId = com.cydevia.lagudmasiv.R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               repeatId = com.cydevia.lagudmasiv.R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatId = com.cydevia.lagudmasiv.R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
            if(repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Uses the storage-permission answer for request codes 1 to 3 to set the pending track as
    * ringtone, notification or alarm sound. The pending pair is cleared for every code, including
    * codes passed to the superclass.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty grantResults array, which means the request was interrupted, counts as
         // denied.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * On return from the background, an expandable playlist is expanded again when the manager's
    * status is EXPANDED, or reloaded with a one-day maximum age when the status is SAVED.
    */
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.reset();
         PlaylistStatus status = Audio495506_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   public void onResume() {
      super.onResume();
   }

   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back, under the same keys. TrackInfoScrollY is written only while
    * the info dialog shows, so a restore without it starts at 0.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(com.cydevia.lagudmasiv.R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds both services if needed, registers the three receivers once, then redraws the player.
    * Before any connection, the redraw shows the no-track state.
    */
   public void onStart() {
      super.onStart();
      this.streamType = PodcastPreferences.getPlayerType(this);
      // serviceBinding blocks a second bind while the first connection is still pending.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent startIntent = new Intent("com.cydevia.lagudmasiv.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.cydevia.lagudmasiv.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheServiceBound) {
         this.bindService(new Intent("com.cydevia.lagudmasiv.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only after onStop has cleared it, so a start never
      // registers one twice.
      if(this.audioServiceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.cydevia.lagudmasiv.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.cydevia.lagudmasiv.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.cydevia.lagudmasiv.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.cydevia.lagudmasiv.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.cydevia.lagudmasiv.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.cydevia.lagudmasiv.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.cydevia.lagudmasiv.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
         }
      }

      this.refreshPlayerUi();
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
    * collapses the refresh spinner.
    */
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio495506_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped so the next refresh looks them up again.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * -1 means no toolbar color. The controls' background changes only for a real color, while the
    * icon tint is applied either way.
    */
   protected void onToolbarSwatchReady(int color, int iconColor) {
      if(color != -1) {
         this.toolbarColor = color;
         LinearLayout controlsLayout = (LinearLayout)this.findViewById(com.cydevia.lagudmasiv.R.id.music_controls);
         if(controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(iconColor);
   }

   protected void onUserLeaveHint() {
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(com.cydevia.lagudmasiv.R.string.Audio495506_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(com.cydevia.lagudmasiv.R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected void setContentView() {
      this.setContentView(com.cydevia.lagudmasiv.R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.cydevia.lagudmasiv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.cydevia.lagudmasiv.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Handles the playlist manager's replies. A loaded or expanded playlist replaces this screen's
    * playlist and is offered to the service, a missing saved playlist triggers expansion, and an
    * expansion error ends the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service has no playlist or holds this same playlist. It is computed
            // before this.playlist is replaced below, because the comparison must use the
            // playlist the service was given earlier.
            boolean serviceTakesPlaylist = Audio495506.this.audioService != null && (Audio495506.this.audioService.getPlaylist() == null || Audio495506.this.audioService.getPlaylist().isSamePlaylist(Audio495506.this.playlist));
            // The modes are read before the playlist is replaced, so any fallback reads the
            // previous playlist. They are then forced onto the loaded one, which may carry other
            // modes.
            RepeatMode repeatMode = Audio495506.this.getRepeatMode();
            ShuffleMode shuffleMode = Audio495506.this.getShuffleMode();
            Playlist loadedPlaylist = Audio495506_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio495506.this.playlist = loadedPlaylist;
               Audio495506.this.playlist.repeatMode = repeatMode;
               Audio495506.this.playlist.shuffleMode = shuffleMode;
               // syncServicePlaylist runs before the adapter refresh, so the current row already
               // follows the service's playing item when the list is drawn.
               Audio495506.this.syncServicePlaylist(Audio495506.this.playlist);
               Audio495506.this.refreshAdapter();
               Audio495506.this.updateShuffleIndicator(Audio495506.this.getShuffleMode());
               Audio495506.this.updateRepeatIndicator(Audio495506.this.getRepeatMode());
               // The loaded playlist is saved straight back to Audio495506_playlist.json.
               Audio495506.this.savePlaylist();
               // When the service had no playlist or held this same one, it is handed the new
               // copy.
               if(serviceTakesPlaylist) {
                  Audio495506.this.audioService.setPlaylist(Audio495506.this.playlist);
                  Audio495506.this.audioService.playerType = 0;
               }

               Audio495506.this.refreshPlayerUi();
               if(Audio495506.this.audioService != null && Audio495506.this.isPlayingThisPlaylist() && Audio495506.this.audioService.getState() == AudioService.PlayerState.Paused) {
                  Audio495506.this.startTimeBlinkIfNeeded();
               }
            }
         } else if("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved copy, the playlist is expanded from resources.
            Audio495506.this.expandPlaylist();
         } else if("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as the loaded case but without saving, since the expand request asked the
            // manager to save. The spinner is hidden even when no playlist came back.
            boolean serviceTakesPlaylist = Audio495506.this.audioService != null && (Audio495506.this.audioService.getPlaylist() == null || Audio495506.this.audioService.getPlaylist().isSamePlaylist(Audio495506.this.playlist));
            RepeatMode repeatMode = Audio495506.this.getRepeatMode();
            ShuffleMode shuffleMode = Audio495506.this.getShuffleMode();
            Playlist expandedPlaylist = Audio495506_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio495506.this.playlist = expandedPlaylist;
               Audio495506.this.playlist.repeatMode = repeatMode;
               Audio495506.this.playlist.shuffleMode = shuffleMode;
               Audio495506.this.syncServicePlaylist(Audio495506.this.playlist);
               Audio495506.this.refreshAdapter();
               Audio495506.this.updateShuffleIndicator(Audio495506.this.getShuffleMode());
               Audio495506.this.updateRepeatIndicator(Audio495506.this.getRepeatMode());
               if(serviceTakesPlaylist) {
                  Audio495506.this.audioService.setPlaylist(Audio495506.this.playlist);
                  Audio495506.this.audioService.playerType = 0;
               }
            }

            Audio495506.this.hideRefreshAction();
         } else if(!"com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Only an ERROR_EXPANDING status hides the spinner; valueOf throws on an unknown
            // status name.
            if("com.cydevia.lagudmasiv.Audio495506.PlaylistManager.broadcast.ERROR".equals(action)) {
               String statusText = intent.getStringExtra("com.cydevia.lagudmasiv.PlaylistManager.extra.STATUS");
               if(statusText != null) {
                  PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                  switch(status) {
                  case ERROR_EXPANDING:
                     Audio495506.this.hideRefreshAction();
                     break;
                  default:
                     break;
                  }
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
    * holds this playlist, so playback of another playlist never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio495506.this.isPlayingThisPlaylist()) {
            if("com.cydevia.lagudmasiv.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.cydevia.lagudmasiv.extra.STATE");
               intent.getIntExtra("com.cydevia.lagudmasiv.extra.PLAYER_TYPE", 0);
               // valueOf throws on a null or unknown state name.
               switch(AudioService.PlayerState.valueOf(stateName)) {
               // Preparing shows pause, stops the blink and rewinds the position to 0:00 while the
               // new track loads.
               case Preparing:
                  if(Audio495506.this.audioService != null) {
                     Audio495506.this.setTrackTitle(Audio495506.this.audioService.getNowPlayingText());
                  }

                  Audio495506.this.updatePlayPauseButtons(true);
                  Audio495506.this.stopTimeBlink();
                  if(Audio495506.this.seekBar != null) {
                     Audio495506.this.seekBar.setProgress(0);
                  }

                  Audio495506.this.setTimeCurrent("0:00");
                  break;
               // Stopped rewinds the position, shows play, and clears the title unless it already
               // shows no_track.
               case Stopped:
                  if(Audio495506.this.seekBar == null) {
                     Audio495506.this.seekBar = (SeekBar)Audio495506.this.findViewById(com.cydevia.lagudmasiv.R.id.seekbar);
                  }

                  if(Audio495506.this.seekBar != null) {
                     Audio495506.this.seekBar.setProgress(0);
                  }

                  Audio495506.this.setTimeCurrent("0:00");
                  Audio495506.this.updatePlayPauseButtons(false);
                  Audio495506.this.stopTimeBlink();
                  if(Audio495506.this.statusText != null && !Audio495506.this.statusText.equals(Audio495506.this.getString(com.cydevia.lagudmasiv.R.string.no_track))) {
                     Audio495506.this.setTrackTitle("");
                  }
                  break;
               // Playing redraws the whole player, which also restarts the one-second updater.
               case Playing:
                  Audio495506.this.refreshPlayerUi();
                  Audio495506.this.updatePlayPauseButtons(true);
                  Audio495506.this.stopTimeBlink();
                  break;
               // Paused shows play and starts the elapsed-time blink.
               case Paused:
                  Audio495506.this.updatePlayPauseButtons(false);
                  Audio495506.this.startTimeBlinkIfNeeded();
                  break;
               default:
                  break;
               }

               // Rows are redrawn after any state change, so the adapter draws each row against
               // the new state.
               android.support.v7.widget.RecyclerView.Adapter adapter = Audio495506.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.cydevia.lagudmasiv.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio495506.this.seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.cydevia.lagudmasiv.extra.SEEK_POSITION", 0);
                  Audio495506.this.seekBar.setProgress(seekPosition);
                  Audio495506.this.setTimeCurrent(TimeFormatter.format(seekPosition));
               }
            } else if("com.cydevia.lagudmasiv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text becomes no_track. While the service is stopped and a real title
               // shows, the text is blanked, matching the Stopped case.
               String nowPlayingText = intent.getStringExtra("com.cydevia.lagudmasiv.extra.NOW_PLAYING_TEXT");
               if(nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = Audio495506.this.getString(com.cydevia.lagudmasiv.R.string.no_track);
               } else if(Audio495506.this.audioService != null && Audio495506.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio495506.this.statusText != null && !Audio495506.this.statusText.equals(Audio495506.this.getString(com.cydevia.lagudmasiv.R.string.no_track))) {
                  nowPlayingText = "";
               }

               Audio495506.this.setTrackTitle(nowPlayingText);
            } else if(!"com.cydevia.lagudmasiv.broadcast.TRACK_CHANGED".equals(action)) {
               // TRACK_CHANGED needs no work here; an ERROR broadcast with a message shows that
               // message as the title.
               if("com.cydevia.lagudmasiv.broadcast.ERROR".equals(action)) {
                  String errorMessage = intent.getStringExtra("com.cydevia.lagudmasiv.extra.ERROR_MESSAGE");
                  if(errorMessage != null) {
                     Audio495506.this.setTrackTitle(errorMessage);
                  }
               }
            }
         }

      }
   }

   /**
    * Background pass that brings each playlist track's cache record into line with external
    * storage and with the player, returning whether any record changed. It reads the activity's
    * fields from a worker thread and checks isCancelled between tracks, so the cancel in onStop
    * ends it early.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio495506 activity;

      protected final void onCancelled() {
      }

      // Brings the cache states of the playlist's tracks in line with storage and the player
      protected final Object doInBackground(Object[] args) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.audioCacheService != null) {
            // Both mounted and read-only storage count, because cached files only need to be
            // readable.
            String storageState = Environment.getExternalStorageState();
            boolean storageAvailable;
            if(!"mounted".equals(storageState) && !"mounted_ro".equals(storageState)) {
               storageAvailable = false;
            } else {
               storageAvailable = true;
            }

            // The online state decides whether queued downloads start again.
            boolean online = NetworkUtils.isAvailable(this.activity);
            if(this.activity.audioService != null) {
               // isPlaying means the service holds this playlist, not that audio is running.
               boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem;
               if(isPlaying) {
                  currentItem = this.activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int count = this.activity.playlist.size();
               changed = false;

               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String path = item.url;
                     boolean isCurrentItem;
                     // Urls are compared after normalizeUrl and without regard to case, so two
                     // forms that normalize to the same text match even if their letter case
                     // differs.
                     if(currentItem != null && item.url != null && currentItem.url != null) {
                        isCurrentItem = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                     } else {
                        isCurrentItem = false;
                     }

                     if(this.activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                        // A downloaded flag without a readable file is cleared. A record with
                        // DOWNLOADED status but no flag gets the flag when the file is there, or
                        // falls back to NONE when it is not. Example: a downloaded track with
                        // storage unmounted has its flag cleared, and changed becomes true.
                        if(cacheItem.downloaded) {
                           if(!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.audioCacheService.setItemFlag(path, false);
                              changed = true;
                           }
                        } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(path, true);
                           } else {
                              this.activity.audioCacheService.setItemState(path, CacheItem.Status.NONE);
                           }

                           changed = true;
                        }

                        // The status read before the updates above drives the next step. Queued
                        // tracks start their download again when online, and a PLAYING or
                        // STREAMING record on any track the service is not playing becomes
                        // STOPPED.
                        CacheItem.Status state = cacheItem.status;
                        if(online && state == CacheItem.Status.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.download(item.url);
                           }
                        } else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isPlaying || !isCurrentItem)) {
                           this.activity.audioCacheService.setItemState(path, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current track takes its status from the player: STREAMING or
                     // PLAYING while playing, PAUSED while paused, and no update in any other
                     // state.
                     if(isPlaying && isCurrentItem) {
                        CacheItem.Status newStatus;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newStatus = CacheItem.Status.STREAMING;
                           } else {
                              newStatus = CacheItem.Status.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           newStatus = CacheItem.Status.PAUSED;
                        }

                        this.activity.audioCacheService.setItemState(path, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the file checks run, and changed is set for each record
               // those checks altered.
               int count = this.activity.playlist.size();
               changed = false;

               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String path = item.url;
                     if(this.activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                        if(cacheItem.downloaded) {
                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemFlag(path, false);
                        } else {
                           if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(path, true);
                           } else {
                              this.activity.audioCacheService.setItemState(path, CacheItem.Status.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         return changed;
      }

      /**
       * Rows are redrawn once after the pass, and only when the pass changed something and was not
       * cancelled.
       */
      protected final void onPostExecute(Object resultObj) {
         Boolean result = (Boolean)resultObj;
         if(!this.isCancelled() && result && this.activity.recyclerView != null) {
            android.support.v7.widget.RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
