/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, previous and next intents and updating the title, time and seek
 * bar from its local broadcasts. The playlist is either built directly from resource arrays or,
 * when expandable, loaded, expanded and saved by Radio12352_PlaylistManager, whose results come
 * back as local broadcasts that replace the shared playlist field and hand it to the service.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so most handlers null-check audioService. Long-press actions set ringtones
 * after a write-settings and storage-permission flow, share text, manage AudioCacheService
 * downloads and open track-info dialogs filled by background tasks. Shuffle and repeat choices are
 * kept in shared preferences and copied onto both the local and the service playlist.
 */
package com.mivorio.dev130378.app158042;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.io.File;
import java.io.IOException;

public class Radio12352 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Prefix for the playlist manager's action strings and for the broadcast actions below;
    * startPlaylistLoad, expandPlaylist and savePlaylist append ".action.LOAD", ".action.EXPAND"
    * and ".action.SAVE" to it, and the receiver filter in onStart is built from the same
    * constants.
    */
   private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev130378.app158042.Radio12352.PlaylistManager";
   /**
    * The same file name is passed for loading, expanding, saving and the load PendingIntent of
    * "download and play", so a playlist saved here is the one loaded on the next start.
    */
   private static final String PLAYLIST_FILENAME = "Radio12352_playlist.json";

   /** A new playlist has been loaded. */
   private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
   /** We tried to load a saved playlist, but it wasn't saved. */
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
   /**
    * Registered in onStart with the other playlist actions; PlaylistManagerReceiver takes no
    * further step for it, because its last check only acts on ACTION_BROADCAST_ERROR.
    */
   private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";
   /** A new playlist has been generated; we need to refresh the list. */
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
   /** Unable to save, load or expand a playlist; the status extra tells which. */
   private static final String ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER_NAME + ".broadcast.ERROR";
   /** The status of the playlist. */
   private static final String EXTRA_RECEIVER_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";

   /**
    * Created in onCreate; onClick, playTrack and AudioServiceReceiver call
    * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The three receivers are created and registered with broadcastManager in onStart and
    * unregistered and set to null in onStop; a null field means "not registered", which is what
    * keeps onStart from registering twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * Filled in playbackConnection.onServiceConnected from the binder and cleared in onDestroy;
    * binding is asynchronous, so it is null between onStart and the connection, and every caller
    * checks it.
    */
   private AudioService audioService;
   /**
    * Set when cacheConnection connects; when it is null, the download, "download and play" and
    * "remove from cache" actions fall back to starting AudioCacheService with an intent.
    */
   private AudioCacheService audioCacheService;
   /**
    * Cancelled with interruption and dropped in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Replaced from several places: built from resources in onCreate, swapped for the service's
    * copy when both describe the same playlist, and taken from
    * Radio12352_PlaylistManager.getCurrentPlaylist() on a LOADED or EXPANDED broadcast.
    */
   private Playlist playlist;
   private Callbacks cacheBinding;
   private TextView trackTitleView, timeCurrentView;
   private SeekBar seekBar;
   private ImageButton stopButton, pauseButton, playButton;
   private MenuItem refreshItem;
   /**
    * startProgressWhenReady remembers a refresh-progress request made before the refresh menu item
    * exists; needRefreshAction keeps that item in the menu; pendingAutoPlay asks for track 0 once
    * both playlist and service are present; playlistExpandable selects the manager-based load,
    * expand and save path; cacheBound mirrors the cache connection.
    */
   private boolean
         startProgressWhenReady,
         needRefreshAction,
         pendingAutoPlay,
         retainingInstance,
         playlistExpandable,
         cacheBound;
   /**
    * Saved and restored across recreation and cleared by the track-info dialog's OK and cancel
    * handlers; onPrepareDialog fills the dialog only while it is true.
    */
   boolean showingTrackInfo;
   /**
    * Media type (1 ringtone, 2 notification, 3 alarm, as mapped in applyMediaTypeWithPermission)
    * and playlist index kept across the settings and permission dialogs; -1 means nothing is
    * pending. The type doubles as the permission request code.
    */
   private int
         pendingRequestType = -1,
         pendingRequestItem = -1;
   /**
    * Scroll position of the track-info text, read from the dialog's ScrollView in
    * onSaveInstanceState and reapplied in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Resolved once in onCreate and used for the fallback share text built from the app name.
    */
   int appNameResId = -1;
   private PlayerType playerMode = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * accentColor and tintColor start with the same default and are recomputed by applyToolbarColor
    * from the toolbar theme or swatch; toolbarColor is only set by onToolbarSwatchReady.
    */
   private int toolbarColor, accentColor = 0xDFFFFFFF, tintColor = 0xDFFFFFFF;
   private String statusText;
   /**
    * Text shown in the track-info dialog; setTrackInfo fills them, onSaveInstanceState and
    * onCreate carry them across recreation, and onPrepareDialog hides each section whose string is
    * null or empty.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
   /**
    * URI of the last live stream whose info request reported an error; differsFromLastHtml
    * compares against it and it is saved under "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * Item whose info is being fetched while the progress dialog is up; onPrepareDialog reads it to
    * start a task, and onCreate treats a restored non-null value as a fetch still in progress.
    */
   AudioItem gettingTrackInfo;
   /**
    * The running info task, kept so onDestroy and the progress dialog's cancel handler can cancel
    * it with interruption.
    */
   TrackInfoTask trackInfoTask;
   /**
    * serviceBound is true after onServiceConnected; serviceBindRequested is true from bindService
    * until onStop. onStart checks both so bindService is not called twice, and onStop unbinds when
    * either is set.
    */
   private boolean serviceBound = false, serviceBindRequested = false;
   /**
    * The ringtone, notification and alarm flags start false and share starts true;
    * onCreateItemContextMenu adds an entry only when its flag is set, and onContextItemSelected
    * checks the flag again.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   /**
    * When true the share entry is forced into the toolbar with an icon in onCreateOptionsMenu;
    * when false the entry is removed.
    */
   private boolean shareActionEnabled = true;
   /**
    * Phase of the pause blink: the next blinker tick shows the time when true and hides it when
    * false.
    */
   private boolean timeVisible = false;
   /**
    * Created while the activity is constructed, so posted runnables run on that thread's looper;
    * task callbacks use it to remove and show dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate.
    */
   private int initialRotation = -1;
   private View trackInfoView;
   /**
    * Static, so one checker is shared by all instances of this activity.
    */
   static private MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; whichever of
    * onServiceConnected or refreshList first sees both the playlist and the service plays it and
    * resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
    * onPrepareDialog.
    */
   private static final int
         DIALOG_TRACK_INFO = 2,
         DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Connection to AudioService; on connect it stores the service, refreshes the controls, and
    * reconciles the activity's playlist with the service's before handling any pending auto-play.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder is cast to ServiceBinder and the service is taken from its serviceReference;
         // any other binder type would throw ClassCastException here.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;

         // Update the UI if the service is already playing
         refreshPlaybackUi();

         // Blink the time display if our playlist is paused.
         if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();

         // When the playlist is still being loaded by the manager, nothing is handed over here;
         // PlaylistManagerReceiver gives the service the playlist when it arrives.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // If the service already plays our playlist, take over its copy.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // Adopting the service's instance means track changes made by the service, such
                  // as next or previous from its own controls, are what the adapter shows.
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  // The adapter was created by refreshList as a PlaylistAdapter, so the cast
                  // holds; it can be null if refreshList has not run yet.
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // The service doesn't have a playlist yet, so give it ours.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }

            // The activity has been launched with a track index we
            // should auto-play.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoPlay = false;
               // Returning here skips the pendingAutoPlay check, since a specific track has
               // already been started.
               return;
            }

            if (pendingAutoPlay)
            {
               // Starts the first row of the list and clears the flag so a later reconnect does
               // not restart playback.
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag changes; the next onStart sees serviceBound false and binds again.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // Same binder cast as for playback; cacheBound is set so the connection state can be
         // checked.
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;
         // The service is pointed at a shared cache file name and then asked to merge this
         // activity's own cache file into it.
         audioCacheService.switchCacheFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Radio12352_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Clears the bound flag and the cache binding reference when the cache service goes away.
         cacheBound = false;
         cacheBinding = null;
      }
   };

   // Blinks the time display while playback is paused.
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // The time view is looked up lazily by setTimeText, so before any time has been shown
         // there is nothing to blink.
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });

   // Updates the seek bar and the time display once a second while playing.
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int msec = audioService.getPosition();
               // A position of -1 means the service has none; the time then reads "0:00", and
               // ProgressBar clamps the negative progress to its minimum.
               if (msec != -1)
               {
                  seekBar.setProgress(msec);
                  setTimeText(TimeFormatter.format(msec));
               }
               else
               {
                  seekBar.setProgress(msec);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(this, 1000L);
            }
            else
            {
               int msec = audioService.getPosition();
               if (msec != -1)
                  setTimeText(TimeFormatter.format(msec));
               else
                  setTimeText("0:00");
               if (audioService.isPlaying())
                  timeCurrentView.postDelayed(this, 1000L);
            }
         }
      }
   };

   /**
    * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With a
    * sharable URI, the URI follows after a space. Without a title only the URI is used. A non-empty
    * result goes through R.string.listening_to; otherwise an empty string is returned.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String text = "";
      // A null item yields the empty string, which the share code replaces with the app-name text.
      if (audioItem != null)
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details are joined with ", " in artist, album, year order; for example no artist,
            // album "Live" and year "2001" give "Song (Live, 2001)".
            if (hasArtist || hasAlbum || hasYear)
            {
               String details = title + " (";
               if (hasArtist)
               {
                  details += artist;
                  if (hasAlbum)
                     details += ", " + album;
                  if (hasYear)
                     details += ", " + year;
               }
               else if (hasAlbum)
               {
                  details += album;
                  if (hasYear)
                     details += ", " + year;
               }
               else if (hasYear)
                  details += year;
               title = details + ")";
            }
            // The title is non-empty in this branch, so a shareable URI is always separated from
            // it by one space.
            text = audioItem.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
         }
         else
         {
            // With no title the bare URI is used, and with neither title nor URI the text stays
            // empty.
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0)
               text = audioItem.uri;
         }
      }
      // Only non-empty text is wrapped in the listening_to format string.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The playlist is handed over before the intent is sent, so TRACK_INDEX refers to
               // this list; with no playlist the index defaults to 0.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
               startService(intent);
               buildEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.prev)
         {
            // When the service plays something else, previous and next only move the selection in
            // the list and redraw it; no playback starts.
            if (isPlayingOurPlaylist())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlayingOurPlaylist())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the toggle always
            // ends in one of the two modes.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
               setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the stored value
            // rather than the playlist's field, so the cycle follows the last choice even across
            // restarts.
            Playlist.RepeatMode repeatMode = getStoredRepeatMode();
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Writes the mode onto the local playlist and onto the service's playlist (which may be the
    * same object), persists it as "PLAYLIST_MODE" with a synchronous commit, and shows a toast
    * only for non-empty text, so menu calls that pass null stay silent.
    */
   private void setPlaylistOrder(Playlist.ShuffleMode mode, String toastText)
   {
      if (playlist != null)
         playlist.shuffleMode = mode;
      Playlist servicePlaylist = null;
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = mode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * The repeat mode stored by setRepeatMode (OFF when none is stored).
    */
   private Playlist.RepeatMode getStoredRepeatMode()
   {
      // Reads the name written by setRepeatMode; valueOf throws IllegalArgumentException for a
      // string that is not a RepeatMode constant.
      return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }

   /**
    * Applies the mode to the service and the local playlist, then persists "REPEAT_MODE" in the
    * same preferences file as the shuffle mode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * A single Toast is reused and its text replaced, so quick repeated presses update one toast
    * instead of queueing several.
    */
   private void showToast(String text)
   {
      if (text != null && text.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes, such as a row with no position, are ignored.
      if (index < 0)
         return;
      playTrack(index);
      buildEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem audioItem = playlist.getItem(index);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            // The track-info entry is added only when the item exists; otherwise a generic header
            // is shown.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         // The ringtone entry also requires a device with telephony, as decided by
         // hasPhoneService.
         if (ringtoneEnabled && hasPhoneService())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio12352_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static checker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   private String ringtoneTypeName(int ringtoneType)
   {
      int id;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(id);
   }

   private void applyMediaTypeWithPermission(int mediaType, int index)
   {
      pendingRequestType = mediaType;
      pendingRequestItem = index;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Would we be able to show a message to the user explaining why
         // we need the permission?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The request code is the stored media type, which
                           // onRequestPermissionsResult switches on to pick the ringtone type.
                           ActivityCompat.requestPermissions(Radio12352.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                           // If permission is granted later, Android will call Activity.onRequestPermissionsResult()
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           // The negative button and any other button clear the pending pair, so a
                           // later result cannot act on a stale index.
                           pendingRequestType = -1;
                           pendingRequestItem = -1;
                           break;
                     }
                  }
               }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  pendingRequestType = -1;
                  pendingRequestItem = -1;
               }
            });
         }
         else
         {
            // The media type is used as the request code here too.
            ActivityCompat.requestPermissions(this,
                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, mediaType);
            // If permission is granted later, Android will call Activity.onRequestPermissionsResult()
         }
      }
      else
      {
         // Permission is already granted
         switch (mediaType)
         {
            // 1, 2 and 3 map to ringtone, notification and alarm; any other type does nothing but
            // still clears the pending pair.
            case 1:
               startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestType = -1;
         pendingRequestItem = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // An empty grantResults array, as after an interrupted request, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtoneService(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtoneService(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtoneService(pendingRequestItem, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestType = -1;
      pendingRequestItem = -1;
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item)
   {
      int index = item.getItemId();
      if (index != -1)
      {
         switch (item.getGroupId())
         {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6: // Track info
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     gettingTrackInfo = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            case 1: // Ringtone
               if (ringtoneEnabled)
               {
                  // Two stages: without the write-settings grant, requestWriteSettingsThen stores
                  // the pair and opens the settings screen, and onActivityResult resumes with the
                  // storage-permission step.
                  if (canWriteSettings())
                     applyMediaTypeWithPermission(1, index);
                  else
                     requestWriteSettingsThen(1, index);
               }
               break;
            case 2: // Notification sound
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                     applyMediaTypeWithPermission(2, index);
                  else
                     requestWriteSettingsThen(2, index);
               }
               break;
            case 3: // Alarm sound
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                     applyMediaTypeWithPermission(3, index);
                  else
                     requestWriteSettingsThen(3, index);
               }
               break;
            case 4: // Share
               if (shareEnabled)
               {
                  Intent intent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        // Falls back to the app-name text when the item has neither title nor URI.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0)
                           text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  if (intent != null)
                     startActivity(intent);
               }
               break;
            case 11: // Download and play
               // Builds an AudioService PLAY intent carrying the index, playlist id, manager
               // prefix, title and a nested PendingIntent that reloads the saved playlist, then
               // hands it to the cache service so playback can start after the download; live
               // streams and non-downloadable items are skipped.
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     // Each PendingIntent gets its own request code from IdGenerator.next(),
                     // because PendingIntents with equal intents and the same code would be
                     // treated as one.
                     int reqNo = IdGenerator.next();
                     Playlist list = playlist;
                     String streamTitle = audioItem.title;
                     Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
                     playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                     if (list != null)
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", list.id);
                     playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio12352_PlaylistManager.getActionPrefix());
                     if (streamTitle != null && !streamTitle.isEmpty())
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", streamTitle);
                     Intent loadIntent = Radio12352_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                     playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(),
                           loadIntent, 0));
                     PendingIntent pendingIntent = PendingIntent.getService(this,
                        reqNo, playIntent, 0);
                     if (pendingIntent != null)
                     {
                        // With a bound cache service the download is queued directly; otherwise
                        // the DOWNLOAD intent carries the same autoplay PendingIntent.
                        if (audioCacheService != null)
                           audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                        else
                        {
                           Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case 12: // Download
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  // Plain download uses the same filters as "download and play" but asks for no
                  // autoplay.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri);
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            case 13: // Delete
               // Cancelling a download needs the bound cache service; without it nothing happens.
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                     audioCacheService.cancelDownload(audioItem.uri);
               }
               break;
            case 14: // Play
            case 15:
               playTrack(index);
               buildEventName();
               getActivityTitleForAnalytics();
               break;
            case 16: // Pause
               // Pause and stop act only when the service plays this playlist and the long-pressed
               // row is its current track.
               if (audioService != null && playlist != null && isPlayingOurPlaylist() && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            case 17: // Stop
               if (audioService != null && playlist != null && isPlayingOurPlaylist() && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            case 18: // Rewind to the start
               // For the current track of this playlist the service seeks to 0 and the cached
               // progress is reset; for any other track only the stored progress is reset, which
               // needs the cache service. The list is redrawn when either happened.
               if (audioService != null && playlist != null)
               {
                  boolean changed = false;
                  if (isPlayingOurPlaylist() && playlist.isCurrentIndex(index))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null)
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                     changed = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.updateProgress(playlist.getUri(index), 0);
                     changed = true;
                  }
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            case 19: // Remove from cache
               // Deletes the cached file through the bound service, or through a DELETE intent
               // when it is not bound.
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                        audioCacheService.deleteCacheFile(audioItem.uri);
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   // Ask the user for permission to write settings, which is only
   // non-standard in Marshmallow.
   private void requestWriteSettingsThen(int mediaType, int index)
   {
      // Stores the pair, then asks for confirmation before opening the system screen; only the
      // positive button leaves the pair set for onActivityResult.
      pendingRequestType = mediaType;
      pendingRequestItem = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     // onActivityResult() is called when the user has (or has not)
                     // allowed this.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The settings screen is opened for the package named in this URI, and its
                     // result arrives with request code 50.
                     intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                     startActivityForResult(intent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestType = -1;
                     pendingRequestItem = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialogInterface)
         {
            pendingRequestType = -1;
            pendingRequestItem = -1;
         }
      });
   }

   private boolean canWriteSettings()
   {
      // Before API 23 there is no separate write-settings grant, so the check passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      return true;
   }

   private boolean hasPhoneService()
   {
      // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
      // without a telephony radio, returns false.
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The settings screen reports no useful result code, so canWriteSettings is checked again;
      // if writing is now allowed and a pair is pending, the flow continues with the
      // storage-permission step, otherwise the pair is cleared. super is always called.
      switch (requestCode)
      {
         case 50:
            if (canWriteSettings())
            {
               if (pendingRequestType != -1 && pendingRequestItem != -1)
                  applyMediaTypeWithPermission(pendingRequestType, pendingRequestItem);
            }
            else
            {
               pendingRequestType = -1;
               pendingRequestItem = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   private void applyToolbarColor(int color)
   {
      if (color == -1)
      {
         int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            accentColor = color;
         }
      }
      else
         accentColor = color;
      tintColor = accentColor;
      int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (theme != 0)
         tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), accentColor);
      // The accent tints the play, pause and stop icons and colours the title and time text.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(accentColor);
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(accentColor);
      imageView = (ImageView)findViewById(R.id.stop);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int color, int swatchColor)
   {
      // A color of -1 leaves the controls' background unchanged, while the swatch color is still
      // passed on.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }
      applyToolbarColor(swatchColor);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only the expandable path reloads: an EXPANDED status re-expands at once, and a SAVED
      // status reloads the saved playlist if it is no older than 24 hours (86,400,000 ms); other
      // statuses do nothing.
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Radio12352_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            startPlaylistLoad(24L * 60L * 60L * 1000L);
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Builds the controls and list, restores saved state, then either waits for a manager load
      // already running, starts a load of the saved playlist, or builds the playlist from
      // resources and shows it.
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio12352_activity_title);

      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         // The radio controls layout is inflated into the stub; NO_ID keeps the inflated root's
         // own id, and a failed inflation hides the stub.
         musicControls.setLayoutResource(R.layout.radio_controls);
         musicControls.setInflatedId(ViewStub.NO_ID);
         if (musicControls.inflate() == null)
            musicControls.setVisibility(View.GONE);
      }

      // The buttons are looked up only if not already cached, and each routes clicks to onClick.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      if (stopButton == null)
         stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null)
         stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameResId == -1)
         appNameResId = AppInfo.getAppNameResId(this);

      boolean gettingMetadata;

      // Restore the state of the Activity after a change in configuration
      // (most common: rotation).
      if (savedInstanceState != null)
      {
         gettingMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = gettingMetadata;

         // The keys here must stay identical to those written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfo != null)
            gettingMetadata = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Puts the last title text back on the restored view.
         if (statusText != null)
            setTrackTitle(statusText);

         // These flags pick up the refresh-progress and refresh-menu state so onCreateOptionsMenu
         // can restore them.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         gettingMetadata = false;

      Intent intent = getIntent();
      if (intent != null)
      {
         // Track to auto-play once the service is connected.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingAutoPlay = false;

      // A load already running reports through PlaylistManagerReceiver, so only the expandable
      // flags are set here (on a fresh start) and the refresh progress is shown if the manager is
      // expanding.
      if (!Radio12352_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio12352_track_types, R.array.Radio12352_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // Re-load the saved playlist; force a fresh one if track info was being shown.
            startPlaylistLoad(!showingTrackInfo && !gettingMetadata ? 24L * 60L * 60L * 1000L : 0L);
         }
         else
         {
            // Non-expandable playlists are built synchronously from the resource arrays with
            // AUTOMATIC loading, the stored shuffle order and repeat OFF, then shown by
            // refreshList.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio12352/radio_playlist_158042_130378_12352";
            builder = builder.fromResources(this,
                  R.array.Radio12352_track_files,  R.array.Radio12352_track_titles,
                  R.array.Radio12352_track_descriptions, R.array.Radio12352_track_types);
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getPlaylistOrder();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshList();
         }
      }
      else
      {
         if (savedInstanceState == null)
            playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                  R.array.Radio12352_track_types, R.array.Radio12352_track_files);
         if (Radio12352_PlaylistManager.isExpanding(this))
            updateRefreshItem();
      }

      // Makes the volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         initialRotation = display.getRotation();

      // Applies the theme-derived accent before any toolbar swatch is available.
      applyToolbarColor(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // The info task is cancelled with interruption, and the item is dropped so no callback keeps
      // using it.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfo = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The share entry becomes an always-visible toolbar action with an icon, or is removed. The
      // refresh entry is kept only when needRefreshAction is set, and a progress request made
      // before the menu existed is applied now.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            updateRefreshItem();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Finishes through the parent class's three-argument overload.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Shuffle cases leave handled false, so after changing the mode the item is still passed to
      // super.
      boolean handled = false;
      switch (item.getItemId())
      {
         // Always answers with the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
         case R.id.share:
         {
            // Share what the service is playing, or else the current track of our playlist.
            String nowPlayingText = "";
            // Prefers what the service reports: its now-playing text unless it equals no_track,
            // then the current item's shareable URI after a space. Otherwise the current track of
            // this playlist is described by buildNowPlayingText, and with no text at all the
            // app-name text is shared.
            if (audioService != null && audioService.hasCurrentTrack())
            {
               String serviceText = audioService.getNowPlayingText();
               if (serviceText != null && serviceText.length() > 0
                     && !serviceText.equals(getString(R.string.no_track)))
                  nowPlayingText = getString(R.string.listening_to, serviceText);

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUrl())
               {
                  if (nowPlayingText.length() > 0)
                     nowPlayingText += " ";
                  nowPlayingText += currentItem.uri;
               }
            }
            else
            {
               if (playlist != null && playlist.getCurrentIndex() != -1)
                  nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_on:
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // The repeat entries act only when a playlist exists, and then count as handled.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.refresh:
            // Saves scroll and playback state, asks the manager to rebuild the playlist and shows
            // the refresh progress until the EXPANDED or ERROR broadcast.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
      }
      if (!handled)
         return super.onOptionsItemSelected(item);
      else
         return true;
   }

   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setMessage(message);
      dialogBuilder.setPositiveButton(android.R.string.ok, buttonListener);
      dialogBuilder.setNegativeButton(android.R.string.cancel, buttonListener);
      dialogBuilder.setOnCancelListener(cancelListener);
      dialogBuilder.create().show();
   }

   private void setTimeText(String text)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(text);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // Clearing the flag stops onPrepareDialog and a later recreation from showing
                  // the dialog again.
                  showingTrackInfo = false;
               }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });
            return builder.create();
         }
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog cancels the running task and removes the
                  // dialog, so the next showDialog builds a fresh one; with no task running
                  // nothing else happens.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return progress;
         default:
            return super.onCreateDialog(id);
      }
   }

   private void startSetRingtoneService(int index, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(index))
               selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
               if (selectedItem.type.isLiveStream())
               {
                  // A live stream can't be used as a sound
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", selectedItem);
               intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         // No external storage
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               ringtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }

   void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result)
   {
      trackInfoTask = null;
      gettingTrackInfo = null;
      if (handler != null)
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The progress dialog is removed before the info dialog is shown, and the scroll is
               // reset to the top for new content.
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               setTrackInfo(audioItem, result);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               differsFromLastHtml(audioItem.uri);
            }
         });
   }

   private void setTrackInfo(AudioItem audioItem, ShoutcastInfo result)
   {
      String shoutcast;
      if (result != null && result != ShoutcastInfo.empty())
      {
         String newLine = System.getProperty("line.separator");
         // For example title "Radio One" and song "Tune" give "Radio One", an empty line and
         // "Tune"; an empty song title leaves just "Radio One".
         trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + result.getSongTitle() : audioItem.title;
         shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
               + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
               + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
               + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
               + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
      }
      else
      {
         trackInfoTitle = audioItem.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   // A stream whose status page failed last time isn't asked again.
   private boolean differsFromLastHtml(String html)
   {
      // A null URI returns false, and so does the URI of the last failed stream; every other URI
      // returns true.
      return html != null && !html.equals(lastBadHtml);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (text != null)
                  text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               View heading = trackInfoView.findViewById(R.id.artist_heading),
                  divider = trackInfoView.findViewById(R.id.artist_line);
               text = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (divider != null)
                     divider.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (divider != null)
                     divider.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               divider = trackInfoView.findViewById(R.id.album_line);
               text = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (divider != null)
                     divider.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (divider != null)
                     divider.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               divider = trackInfoView.findViewById(R.id.year_line);
               text = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (divider != null)
                     divider.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (divider != null)
                     divider.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               divider = trackInfoView.findViewById(R.id.shoutcast_line);
               text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (divider != null)
                     divider.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (divider != null)
                     divider.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               divider = trackInfoView.findViewById(R.id.description_line);
               text = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (divider != null)
                     divider.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoDescription);
                     text.setVisibility(View.VISIBLE);
                     // The scroll is posted so it happens after the text has been laid out;
                     // scrolling earlier would have no height to move into.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (divider != null)
                     divider.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
         {
            // Chooses the fetch by item kind: live streams use StreamInfoTask unless their last
            // request failed, assets use MetadataLoader on an asset descriptor, and all other
            // items use UrlInfoTask on the URI. A missing item removes the dialog and shows an
            // error toast.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  if (differsFromLastHtml(audioItem.uri))
                  {
                     gettingTrackInfo = audioItem;
                     StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener()
                     {
                        @Override
                        public void onResult(ShoutcastInfo result)
                        {
                           showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onError(String url, int code)
                        {
                           // Recording the failed URI makes the next request for the same stream
                           // skip the network and show empty info.
                           lastBadHtml = audioItem.uri;
                        }
                     };
                     StreamInfoTask task = new StreamInfoTask(listener);
                     trackInfoTask = task;
                     task.execute(audioItem.uri);
                  }
                  else
                     showTrackInfo(audioItem, ShoutcastInfo.empty());
               }
               else
               {
                  gettingTrackInfo = audioItem;
                  TrackInfoListener listener = new TrackInfoListener()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo info)
                     {
                        // Hands the result to Radio12352TrackInfoListener together with this
                        // activity and the item.
                        new Radio12352TrackInfoListener(Radio12352.this, audioItem).onTrackInfo(info);
                     }
                  };
                  if (audioItem.isAsset())
                  {
                     MetadataLoader task = new MetadataLoader(listener);
                     trackInfoTask = task;
                     try
                     {
                        String filePath = audioItem.uri,
                           assetFolder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset path; for example folder "audio"
                        // and URI "a.mp3" open "audio/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder))
                           filePath = assetFolder + "/" + filePath;
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        task.execute(afd);
                     }
                     catch (IOException e)
                     {
                        // openFd throws IOException for a missing asset; the fetch state is
                        // cleared and the dialog removal and toast are posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 Toast.makeText(Radio12352.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                              }
                           });
                     }
                  }
                  else
                  {
                     UrlInfoTask task = new UrlInfoTask(listener);
                     trackInfoTask = task;
                     task.execute(audioItem.uri);
                  }
               }
            }
            else if (handler != null)
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     Toast.makeText(Radio12352.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
               });
            break;
         }
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The scroll position and playback state are saved on every pause, so refreshList can scroll
      // back later.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState)
   {
      super.onRestoreInstanceState(inState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The item is saved only while a fetch runs; onCreate treats its presence as a fetch to
      // resume.
      if (gettingTrackInfo != null)
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read from the live view only while the dialog shows; otherwise no
      // value is written and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

      outState.putBoolean("NeedRefreshAction", needRefreshAction);

      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being kept across a configuration change; onPause clears it
      // again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onStart()
   {
      // Binds AudioService with the START action unless a binding exists or is pending, registers
      // the three local receivers, then updates the controls from whatever the service already
      // reports.
      super.onStart();

      // The player type preference is read on every start.
      playerMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
         // CATEGORY_DEFAULT is added to each filter; intents without categories still match.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }

      // Listen for the playlist manager's results.
      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(ACTION_BROADCAST_PLAYLIST_LOADED);
         intentFilter.addAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
         intentFilter.addAction(ACTION_BROADCAST_PLAYLIST_SAVED);
         intentFilter.addAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
         intentFilter.addAction(ACTION_BROADCAST_ERROR);
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }

      refreshPlaybackUi();
   }

   @Override
   protected void onStop()
   {
      // Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
      // stops the blink, unbinds, unregisters the receivers, drops cached views and collapses the
      // refresh progress.
      super.onStop();
      if (playlistExpandable && !Radio12352_PlaylistManager.isSaving(this))
         savePlaylist();
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      stopBlinking();
      // A completed binding and a bind that hasn't connected yet are both undone.
      if (serviceBound || serviceBindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // refreshPlaybackUi only sets the title when trackTitleView is null, so clearing it makes
      // the next start set the title again.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
   }

   // Asks the playlist manager to load the saved playlist if it isn't older than maxAge.
   private void startPlaylistLoad(long maxAge)
   {
      // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver reacts to
      // NOT_LOADED by expanding a new playlist.
      Intent intent = new Intent(PLAYLIST_MANAGER_NAME + ".action.LOAD", null, this,
            Radio12352_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   // Asks the playlist manager to expand the playlist in the background
   // and save it afterwards.
   private void expandPlaylist()
   {
      // The manager receives a freshly built playlist through its static setCurrentPlaylist slot
      // and the four resource array ids through the intent, and SAVE_AFTER_EXPANDING asks for a
      // save afterwards. The EXPANDED broadcast then hands over the result.
      Intent intent = new Intent(PLAYLIST_MANAGER_NAME + ".action.EXPAND", null, getApplicationContext(), Radio12352_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Radio12352/radio_playlist_158042_130378_12352";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Radio12352_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12352_track_files);
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12352_track_titles);
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12352_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12352_track_types);
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Shows the refresh progress now, or flags it for onCreateOptionsMenu if the menu item does
      // not exist yet.
      updateRefreshItem();
   }

   private void updateRefreshItem()
   {
      // Expanding the refresh item's action view shows the progress; without the item the request
      // is kept in startProgressWhenReady.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }

   private void hideRefreshProgress()
   {
      // Collapses the progress view and clears any pending request.
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      startProgressWhenReady = false;
   }

   private void setTrackTitle(String statusText)
   {
      // The text is kept in statusText so onSaveInstanceState can carry it across recreation.
      this.statusText = statusText;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(statusText);
   }

   private boolean isPlayingOurPlaylist()
   {
      // Compares by isSamePlaylist, so two different instances describing the same playlist count
      // as ours.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void startBlinking()
   {
      if (blinker != null)
         blinker.start();
   }

   private void stopBlinking()
   {
      // Also forces the time view visible, so a blink stopped mid-phase does not leave the time
      // hidden; with no time view nothing is stopped.
      if (blinker != null && timeCurrentView != null)
      {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress()
   {
      // Resets the seek bar, looking it up if needed, and sets the time to "0:00".
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setTimeText("0:00");
   }

   private void refreshPlaybackUi()
   {
      // Only acts when the service plays this playlist. With a current track it sets the title if
      // no title view is cached yet, shows the position and schedules progressUpdater after 1000
      // ms while playing; the play and pause buttons are updated either way.
      if (audioService != null && isPlayingOurPlaylist())
      {
         if (audioService.hasCurrentTrack())
         {
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());
            int msec = audioService.getPosition();
            setTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null)
               timeCurrentView.postDelayed(progressUpdater, 1000L);
         }
         else
            setTimeText("0:00");
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // Saves the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
         // These values go to the activity's own preferences, separate from getPrefs.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;

         // Remember the user's current view and playback state.

         SharedPreferences prefs = getPreferences(0);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  // Playback state and current index are saved only when a playlist exists.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   // Hands a newly loaded playlist to the service, keeping the track
   // that the service is playing selected.
   private void syncPlaylistWithService(Playlist newPlaylist)
   {
      // When the service holds a different instance of the same playlist, picks the current index
      // for the new list: the service's index if its item still matches the service's current
      // item, else a search by item and then by URI. Example: the service is on track 3 but its
      // current item now sits at 5 in the new list, so 5 is selected.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.checkState();
            if (!servicePlaylist.equals(playlist))
            {
               // A service playlist describing another playlist is left untouched and the new list
               // is not handed over.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1)
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     currentIndex = -1;
               }
               if (newPlaylist.isValidIndex(currentIndex))
                  newPlaylist.setCurrentIndex(currentIndex);
            }
            // The service's playback state is copied whenever the service has a playlist, even
            // when no index work was needed.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void savePlaylist()
   {
      Intent saveIntent = new Intent(PLAYLIST_MANAGER_NAME + ".action.SAVE", null, this, Radio12352_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Radio12352_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", 0);
   }

   private Playlist.ShuffleMode getPlaylistOrder()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String name = prefs.getString("PLAYLIST_MODE", null);
         if (name != null)
            mode = Playlist.ShuffleMode.valueOf(name);
      }
      if (mode == null)
      {
         if (playlist != null)
            return playlist.shuffleMode;
         if (audioService != null)
            return audioService.getShuffleMode();
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   private void refreshList()
   {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio12352));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      if (playlist != null && audioService != null)
      {
         // The launch track is played when the service is stopped, or paused on another playlist;
         // it is reset either way. Example: track 2 requested while the service is paused on this
         // playlist leaves it paused and clears the request.
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else
         {
            // Without a launch track, track 0 is played only when pendingAutoPlay is set and the
            // same service conditions hold.
            if (!pendingAutoPlay)
               return;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(0);
         }
         pendingAutoPlay = false;
      }
   }

   // Play one of the items on the list.
   private void playTrack(int index)
   {
      // The selection is set first and the item is read back from the adapter, so the adapter has
      // to hold the same playlist; with no item or no service nothing is sent.
      if (playlist != null)
         playlist.setCurrentIndex(index);
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);
         // The PLAY intent carries the index, and the service receives the playlist just before
         // it.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
         startService(intent);

         // The title view is looked up again when it's next needed.
         trackTitleView = null;

         // When serviceBound is false the same intent is used to bind again and the method
         // returns; onServiceConnected then refreshes the UI.
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private void updatePlayPauseButtons(boolean activelyPlaying)
   {
      // Display the "pause" button only if we're actually playing the audio. Otherwise,
      // show the "play" button.
      boolean showPause = activelyPlaying && isPlayingOurPlaylist();
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private static String buildEventName()
   {
      // Lowercases the activity type label, giving "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private static boolean isCachedFile(Radio12352 activity, String filename)
   {
      return activity.audioCacheService != null && filename != null && filename.length() > 0 &&
         new File(activity.audioCacheService.getFilePath(filename)).exists();
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action);
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean giveToService = false;
         if (ACTION_BROADCAST_PLAYLIST_LOADED.equals(action))
         {
            // Whether to hand over is decided against the playlist in use before the loaded one
            // replaces it; checking afterwards would compare the service with the new list.
            if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
               giveToService = true;
            // A loaded playlist starts with the stored repeat mode and the current shuffle order.
            Playlist.RepeatMode repeatMode = getStoredRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            Playlist loadedPlaylist = Radio12352_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service's current track and state are carried over to the new list before it
               // is shown and saved.
               syncPlaylistWithService(playlist);
               refreshList();
               savePlaylist();
               if (giveToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlaybackUi();
               // A service paused on this playlist makes the time blink as it does after a
               // connection.
               if (audioService != null && isPlayingOurPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  startBlinking();
            }
            return;
         }
         if (ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
         {
            expandPlaylist();
            return;
         }
         if (ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action))
         {
            if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
               giveToService = true;
            Playlist.RepeatMode repeatMode = getStoredRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            Playlist expandedPlaylist = Radio12352_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();
               if (giveToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The progress is hidden even when the manager has no expanded playlist to hand over.
            hideRefreshProgress();
            return;
         }
         // In effect only ACTION_BROADCAST_ERROR reaches the status handling; SAVED and unknown
         // actions do nothing.
         if (!ACTION_BROADCAST_PLAYLIST_SAVED.equals(action) && ACTION_BROADCAST_ERROR.equals(action))
         {
            String statusExtra = intent.getStringExtra(EXTRA_RECEIVER_STATUS);
            if (statusExtra != null)
            {
               // The status must be a PlaylistStatus name; an expansion error hides the refresh
               // progress, while save and load errors change nothing.
               PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingOurPlaylist())
            return;
         if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
            intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
            // The STATE extra has to be a PlaybackState name, since valueOf does the conversion.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               case Preparing:
                  // Preparing shows the new title and the pause button and zeroes the progress
                  // display before playback begins.
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;
               case Stopped:
                  // Stopped resets progress and clears the title unless it already shows no_track.
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               case Playing:
                  // Playing refreshes the controls, which also restarts progressUpdater.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  // Paused shows the play button and starts the time blinking.
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position goes to the seek bar when one is cached, and to the time text in both
            // cases.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
               return;
            }
            int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
            return;
         }
         if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes no_track; non-empty text is blanked while the
            // service is stopped and the title does not already read no_track.
            if (text != null && text.length() != 0)
            {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track)))
                  text = "";
            }
            else
               text = getString(R.string.no_track);
            setTrackTitle(text);
            return;
         }
         if (!"com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action))
         {
            // The error message replaces the title only when the broadcast carries one.
            String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
            if (message != null)
               setTrackTitle(message);
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the
   // downloaded files and with what the service is playing.
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      Radio12352 activity;

      @Override
      protected final Boolean doInBackground(Void... params)
      {
         // Reconciles each playlist item's cache entry with the files on disk, the network and the
         // service's current track, and reports whether anything changed. It checks isCancelled()
         // between items, so onStop's cancel ends the loop early.
         boolean synchronizeCache = false;
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // Connectivity and download permission are read once per run and applied to every
            // item.
            boolean userConnected = NetworkState.isConnected(),
               modifyQueue = NetworkState.isDownloadAllowed();
            if (activity.audioService != null)
            {
               boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another playlist, items are matched against
               // AudioItem.empty() instead of the service's current item.
               AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int numItems = activity.playlist.size();
               for (int i = 0; i < numItems && !isCancelled(); ++i)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null)
                     continue;
                  String filePath = audioItem.uri;
                  boolean isCurrent = audioItem.isSameAs(currentItem);
                  if (activity.audioCacheService.isTracked(filePath))
                  {
                     CacheItem item = activity.audioCacheService.getCacheItem(filePath);
                     // A downloaded flag is cleared when offline or when the file is gone; a
                     // DOWNLOADED state without the flag regains it if online and the file exists,
                     // and otherwise drops to NONE. Example: offline with a downloaded item clears
                     // its flag.
                     if (item.downloaded)
                     {
                        if (!userConnected || !Radio12352.isCachedFile(activity, item.fileName))
                        {
                           activity.audioCacheService.setItemDownloaded(filePath, false);
                           synchronizeCache = true;
                        }
                     }
                     else
                        if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (userConnected && Radio12352.isCachedFile(activity, item.fileName))
                              activity.audioCacheService.setItemDownloaded(filePath, true);
                           else
                              activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                           synchronizeCache = true;
                        }
                     // The state is read from the entry fetched before the updates above. Queued
                     // items are sent to download when downloads are allowed, and PLAYING or
                     // STREAMING entries that are not the current track of this playlist become
                     // STOPPED.
                     CacheItem.CacheState oldState = item.state;
                     if (modifyQueue && oldState == CacheItem.CacheState.QUEUED)
                     {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                           activity.audioCacheService.download(audioItem.uri);
                     }
                     else
                        if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                           if (!playlistPlaying || !isCurrent)
                           {
                              activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                              synchronizeCache = true;
                           }
                  }
                  // The current track of this playlist gets STREAMING, PLAYING or PAUSED from the
                  // service; in any other service state its entry is left as it is.
                  if (playlistPlaying && isCurrent)
                  {
                     CacheItem.CacheState newState;
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                           newState = CacheItem.CacheState.STREAMING;
                        else
                           newState = CacheItem.CacheState.PLAYING;
                     }
                     else
                        if (activity.audioService.isPaused())
                           newState = CacheItem.CacheState.PAUSED;
                        else
                           continue;
                     activity.audioCacheService.setItemStatus(filePath, newState);
                     synchronizeCache = true;
                  }
               }
            }
            else
            {
               // Without the playback service only the downloaded-flag reconciliation runs.
               int numItems = activity.playlist.size();
               for (int i = 0; i < numItems && !isCancelled(); ++i)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null)
                     continue;
                  String filePath = audioItem.uri;
                  if (activity.audioCacheService.isTracked(filePath))
                  {
                     CacheItem item = activity.audioCacheService.getCacheItem(filePath);
                     if (item.downloaded)
                     {
                        if (!userConnected || !Radio12352.isCachedFile(activity, item.fileName))
                        {
                           activity.audioCacheService.setItemDownloaded(filePath, false);
                           synchronizeCache = true;
                        }
                     }
                     else
                        if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (userConnected && Radio12352.isCachedFile(activity, item.fileName))
                              activity.audioCacheService.setItemDownloaded(filePath, true);
                           else
                              activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                           synchronizeCache = true;
                        }
                  }
               }
            }
         }
         // The Boolean tells onPostExecute whether any entry changed.
         return new Boolean(synchronizeCache);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Boolean changedQueueStatus)
      {
         // The list is redrawn only when something changed, the task was not cancelled and the
         // list still exists.
         if (!isCancelled() && changedQueueStatus && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
