/*
 * Runs a playlist screen for audio and radio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, previous and next requests to
 * a bound AudioService by starting that service with action intents. Loading, expanding and saving
 * go through Radio6030_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver handles. The loaded playlist is handed to the service when the service
 * has no playlist or the same one. Playback changes reach the UI through AudioServiceReceiver
 * broadcasts and the once-a-second progressUpdater; onStart binds the service and registers the
 * receivers, and onStop undoes both. The track context menu sets ringtone, notification or alarm
 * sounds after permission steps, and also offers sharing, track info dialogs filled by background
 * metadata tasks, and cache commands for AudioCacheService.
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

/**
 * The activity is the click listener for the control buttons and the item-click and context-menu
 * listener for PlaylistAdapter rows. A row position is used directly as the track index in the
 * playlist, so adapter order and playlist order must match.
 */
public class Radio6030 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
	 * Constants
	 */
    private static boolean USE_LIST_VIEW = true;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
     * holds the parcelable AudioItem whose info was still being fetched, not a boolean, and its
     * presence makes onCreate treat the restore as an open dialog.
     */
    final private static String KEY_LAST_BAD_7HTML = "LastBad7Html";
    final private static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final private static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    final private static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final private static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final private static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    final private static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final private static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final private static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    final private static String KEY_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    final private static String KEY_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
    final private static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final private static String KEY_STATUS_TEXT = "StatusText";
    final private static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Name of the SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll
     * position and player state go through getPreferences instead, which is a separate
     * per-activity file.
     */
    final private static String PREFS = "com.mivorio.dev130378.app158042.AudioActivity";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * or starts it every time it is shown.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and then
     * checks the permission itself instead of reading the result code.
     */
    final private static int REQUEST_UPDATE_SYSTEM_SETTINGS = 50;

    /**
     * These action codes are also used as runtime permission request codes, so
     * onRequestPermissionsResult switches on them directly. Any other code goes to the superclass,
     * so new codes must not collide with 1, 2 or 3.
     */
    final private static int USER_ACTION_RINGTONE = 1;
    final private static int USER_ACTION_NOTIFICATION = 2;
    final private static int USER_ACTION_ALARM = 3;

    /**
     * Sent unchanged as the RINGTONE_TYPE extra to SetRingtoneService. getSoundTypeName accepts
     * only 1, 2 and 4 and throws IllegalArgumentException for any other value.
     */
    final private static int RINGTONE_TYPE_RINGTONE = 1;
    final private static int RINGTONE_TYPE_NOTIFICATION = 2;
    final private static int RINGTONE_TYPE_ALARM = 4;

    /**
     * Menu group ids. onContextItemSelected switches on the group and reads the track position
     * from the item id. onCreateItemContextMenu adds only the track info, ringtone, notification,
     * alarm and share groups; the remaining groups are handled when a menu supplies them.
     */
    final private static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    final private static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    final private static int CONTEXT_MENU_GROUP_ALARM = 3;
    final private static int CONTEXT_MENU_GROUP_SHARE = 4;
    final private static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    final private static int CONTEXT_MENU_GROUP_PLAY_CACHED_COPY = 11;
    final private static int CONTEXT_MENU_GROUP_QUEUE_FOR_OFFLINE = 12;
    final private static int CONTEXT_MENU_GROUP_CANCEL_QUEUED_TRACK = 13;
    final private static int CONTEXT_MENU_GROUP_PLAY = 14;
    final private static int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    final private static int CONTEXT_MENU_GROUP_PAUSE_PLAYING = 16;
    final private static int CONTEXT_MENU_GROUP_STOP_PLAYING = 17;
    final private static int CONTEXT_MENU_GROUP_RESTART_PLAYING_TRACK = 18;
    final private static int CONTEXT_MENU_GROUP_REMOVE_CACHED_COPY = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker =
            new MivorioActivity.ParentReachabilityChecker();

    /*
	 * Members
	 */
    int appNameId = -1;
    /**
     * The activity's own playlist. It is replaced when the playlist manager reports a load or an
     * expansion, and it can be swapped for the service's instance in onServiceConnected so that
     * both sides edit one object.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every path checks it for null,
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Set only by onCreateOptionsMenu, and only when needRefreshAction is true. While it is null,
     * showRefreshSpinner just records the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /** Start refresh animation when action is ready */
    private boolean refreshSpinning;
    /** Whether the refresh action is shown in the options menu */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Together with pendingItemIndex, this holds the chosen ringtone action and track position
     * while permission dialogs or the settings screen are open. -1 means nothing is pending, and
     * every exit path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service consumes it and
     * sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint for the controls until applyToolbarColor replaces it with a theme or swatch
     * colour. The value is ARGB: white with alpha 0xDF.
     */
    private int contentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle and is kept in the bundle. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested blocks a second
     * bindService while a bind is in flight. onStop unbinds if either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Ringtone, notification and alarm start false, so onCreateItemContextMenu leaves those
     * entries out, and onContextItemSelected checks the same flags again before acting. Sharing
     * starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled on every blink tick. Its value before the toggle decides whether the time view is
     * shown or hidden on that tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created during construction, which for an activity happens on the main thread, so runnables
     * posted here run on the UI thread. showTrackInfo depends on this when it is called from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /*
	 * Broadcast Receivers
	 */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only if its field is null, and is
     * unregistered and nulled in onStop. This keeps exactly one registration per started period.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /*
	 * Common Dialog Fields
	 */
    boolean showingTrackInfo;
    /**
     * State of the track info dialog. It is filled by showTrackInfo or a TrackInfoListener
     * callback, saved and restored through the bundle, and turned into views by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. onSaveInstanceState saves it and onPrepareDialog
     * restores it after layout. A fresh info request sets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog. Kept so that onPrepareDialog can fill its text views and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it, and a callback that completes clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being requested. onContextItemSelected must set it before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
     * the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last stream whose metadata fetch reported an error. isNewHtml compares against it
     * so the same stream is not fetched again. It is volatile because the error callback writes it
     * from the task.
     */
    volatile String lastBadHtml;

    /*
	 * Async Tasks
	 */
    private CacheSyncTask cacheSyncTask;

    /** Whether the playlist can be expanded from a remote source */
    private boolean playlistExpandable;

    /**
     * Start playing the first track as soon as the playlist is available.
     */
    private boolean autoPlayPending;

    /** Set while the activity is retaining its instance across a configuration change */
    private boolean retainingInstance;
    /**
     * Fields for the cache service connection. audioCacheService stays null until
     * cacheServiceConnection connects, and cache menu actions fall back to starting
     * AudioCacheService with intents when it is null.
     */
    private Callbacks cacheConnectionState;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /*
	 * Listeners
	 */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // After binding, this refreshes the controls and resumes blinking if this playlist is
        // paused. It then reconciles playlists and finally consumes any pending auto-play request.
        // Auto-play must come last, so that playTrack sees the playlist the service now holds.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // The service comes from the binder's serviceReference and may still be null here. The
            // checks below test audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();
            // isPlayingThisPlaylist already returns false when audioService is null, so this
            // branch needs both a service and a matching playlist.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // If the service holds a non-empty playlist that is not the same playlist, neither
                // branch runs and the service keeps its own queue. The activity's list then shows
                // its own playlist.
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist != null && remotePlaylist.size() != 0)
                {
                    // Adopting the service's instance keeps the current index and playback state
                    // that the service has been updating. The adapter is pointed at that same
                    // object so the rows reflect it.
                    if (playlist.isSamePlaylist(remotePlaylist))
                    {
                        // Use remote version if still the same playlist
                        playlist = remotePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(remotePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it takes the activity's.
                    // Auto-start is turned off so that handing over the playlist does not begin
                    // playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic
                // auto-play-first-track request. Both flags are cleared so that a later
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. onStop still unbinds when serviceBindRequested is set, so the
        // two flags must be updated together elsewhere.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // On connect, the service switches to audio_cache.dat first and then merges
            // Radio6030_cache.dat into it. The order matters: the merge lands in whichever file is
            // current.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio6030_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping cacheConnectionState on disconnect means no stale state is kept for the
            // next connection.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Countdown timer controlling whether the time display is visible. Used to blink the time
     * display while playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current flag and then flips it. Starting from false, the first
            // tick hides the time, the second shows it, and so on, at the interval BlinkTimer
            // uses. A missing view makes the tick do nothing.
            if (timeCurrentView != null)
            {
                if (timeBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the play time while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs once, then reposts itself every 1000 ms only while the service reports playing.
            // After a pause or stop the loop ends, and syncPlaybackUi must schedule it again when
            // playback resumes.
            if (audioService == null)
            {
                return;
            }

            // If we are using the small version, we only have the time display; otherwise we have a seek bar
            if (seekBar != null)
            {
                // getPosition returns -1 when no position is known. The seek bar is still given
                // that value, but the time text shows "0:00" instead of a formatted -1.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posting on the seek bar ties the update loop to that view. onStop nulls
                    // seekBar, so later runs use the time view branch below.
                    seekBar.postDelayed(Radio6030.this.progressUpdater, 1000);
                }
                return;
            }

            int position = audioService.getPosition();
            if (position != -1)
            {
                setTimeText(TimeFormatter.format(position));
            }
            else
            {
                setTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                timeCurrentView.postDelayed(Radio6030.this.progressUpdater, 1000);
            }
        }
    };

    /**
     * Checks the cache records for every track in the playlist. It clears records whose files are
     * gone, turns finished downloads into bulk records, starts downloads for queued tracks, and
     * copies the service's play state onto the current track. It returns a Boolean that is true if
     * any record changed, and onPostExecute then redraws the rows. It reads the activity's fields
     * through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio6030 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, so the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cache = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            // Storage and download permission are read once per run. A change during the loop is
            // seen only on the next run.
            final boolean storageAvailable = NetworkState.isStorageAvailable();
            final boolean downloadsAllowed = NetworkState.isDownloadAllowed();

            if (activity.audioService != null)
            {
                // When the service is on another playlist, currentTrack is the empty item, so
                // isSameAs matches no track and no row is treated as current.
                boolean onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentTrack = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i++)
                {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null)
                    {
                        continue;
                    }

                    String filename = track.uri;
                    boolean currentFile = track.isSameAs(currentTrack);

                    // Tracks without a cache record are skipped in the record checks, but the
                    // current track is still updated below.
                    if (activity.audioCacheService.isTracked(filename))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                        // Handle bulk downloads first so we take care of this before queued items (below).

                        if (cacheItem.downloaded) // Bulk download
                        {
                            boolean hasFile = false;
                            if (storageAvailable && activity.audioCacheService != null)
                            {
                                boolean knownFilename = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (knownFilename)
                                {
                                    String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File f = new File(path);
                                    if (f.exists())
                                    {
                                        hasFile = true;
                                    }
                                }
                            }

                            if (!hasFile)
                            {
                                activity.audioCacheService.setItemDownloaded(filename, false); // Remove record
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean hasFile = false;
                            if (storageAvailable && activity.audioCacheService != null)
                            {
                                boolean knownFilename = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (knownFilename)
                                {
                                    String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File f = new File(path);
                                    if (f.exists())
                                    {
                                        hasFile = true;
                                    }
                                }
                            }

                            if (hasFile)
                            {
                                activity.audioCacheService.setItemDownloaded(filename, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        // The state read here comes from the record fetched before the updates
                        // above. Queued tracks start downloading only when downloads are allowed
                        // and the track is downloadable and not a live stream.
                        CacheItem.CacheState prevState = cacheItem.state;

                        if (downloadsAllowed && prevState == CacheItem.CacheState.QUEUED)
                        {
                            // Queue up the queued items
                            if (track.isDownloadable())
                            {
                                if (!track.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(track.uri);
                                }
                            }
                        }
                        else if (prevState == CacheItem.CacheState.PLAYING ||
                                prevState == CacheItem.CacheState.STREAMING)
                        {
                            // A PLAYING or STREAMING record on a track that is no longer current
                            // is set to STOPPED. This clears leftover play indicators from tracks
                            // that have finished.
                            currentFile = onPlaylist && currentFile;
                            if (!currentFile)
                            {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track mirrors the service: STREAMING or PLAYING while it plays,
                    // and PAUSED while it is paused. In any other state, continue skips the change
                    // flag because nothing was written.
                    if (onPlaylist && currentFile)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                        }
                        else
                        {
                            continue;
                        }

                        changed = true;
                    }
                }
            }
            else
            {
                // Not playing right now
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i++)
                {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null)
                    {
                        continue;
                    }

                    String filename = track.uri;
                    if (!activity.audioCacheService.isTracked(filename))
                    {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                    // Handle bulk downloads first so we take care of this before queued items (below).
                    if (cacheItem.downloaded) // Bulk download
                    {
                        boolean hasFile = false;
                        if (storageAvailable && activity.audioCacheService != null)
                        {
                            boolean knownFilename = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                            if (knownFilename)
                            {
                                String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File f = new File(path);
                                if (f.exists())
                                {
                                    hasFile = true;
                                }
                            }
                        }

                        if (!hasFile)
                        {
                            activity.audioCacheService.setItemDownloaded(filename, false); // Remove record
                            changed = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        boolean hasFile = false;
                        if (storageAvailable && activity.audioCacheService != null)
                        {
                            boolean knownFilename = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                            if (knownFilename)
                            {
                                String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File f = new File(path);
                                if (f.exists())
                                {
                                    hasFile = true;
                                }
                            }
                        }

                        if (hasFile)
                        {
                            activity.audioCacheService.setItemDownloaded(filename, true);
                        }
                        else
                        {
                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            Boolean success = (Boolean) result;

            if (!isCancelled())
            {
                if (success && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Radio6030_PlaylistManager. A loaded or expanded playlist replaces the
     * activity's playlist, with the stored repeat mode and the current shuffle mode applied.
     * NOT_LOADED starts an expansion, and errors stop the refresh spinner when the error came from
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine whether the service should take over the loaded playlist
                boolean autoPlay = false;
                // Whether the service should take the new playlist is decided before the field is
                // replaced. It is compared with the old playlist, and the answer is yes when the
                // service holds no playlist or the same one. Without a service it stays false.
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    autoPlay = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }

                // Both modes are read before the loaded playlist is assigned.
                // getPlaylistShuffleMode can otherwise fall back to the playlist's own shuffle
                // mode when nothing is stored, and the old playlist's mode must be the one used.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // This local variable hides the field of the same name, so the assignments below
                // must write through Radio6030.this.
                Playlist playlist = Radio6030_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Radio6030.this.playlist = playlist;
                    // Repeat comes from the stored REPEAT_MODE and shuffle from
                    // getPlaylistShuffleMode(), whatever modes the loaded playlist held.
                    Radio6030.this.playlist.repeatMode = repeatMode;
                    Radio6030.this.playlist.shuffleMode = shuffleMode;

                    updateListFromPlaylist(Radio6030.this.playlist);
                    refreshList(); // Sync list control to updated playlist

                    // The load is written back at once, so the stored file carries the modes just
                    // applied.
                    savePlaylist();

                    // autoPlay can be true only when audioService was non-null above, so the calls
                    // here cannot meet a null service.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(Radio6030.this.playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so one is built and expanded from the
                // resource arrays. The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Determine whether the service should take over the expanded playlist
                boolean autoPlay = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    autoPlay = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist playlist = Radio6030_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Radio6030.this.playlist = playlist;
                    Radio6030.this.playlist.repeatMode = repeatMode;
                    Radio6030.this.playlist.shuffleMode = shuffleMode;

                    updateListFromPlaylist(Radio6030.this.playlist);
                    refreshList(); // Sync list control to updated playlist

                    if (autoPlay)
                    {
                        audioService.setPlaylist(Radio6030.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do for this case
            }
            else if ("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                    intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    // Only an ERROR_EXPANDING status has a visible effect: it ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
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

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored while the service
     * is not playing this activity's playlist, which also covers the case where no service is
     * bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState constant name. A missing extra makes
                // valueOf throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                String playbackStateString =
                    intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState)
                {
                    // While preparing, the pause button is shown, blinking stops and the time
                    // resets to 0:00. The title comes from the service when it is bound.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again before being reset. The title
                    // is blanked unless it already shows the no_track text.
                    case Stopped:
                        // Make sure we sync the controls
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // syncPlaybackUi restarts the progress loop, which stops rescheduling
                        // itself whenever playback is not running.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            // While paused, the time view blinks until stopBlinking runs on the
                            // next state change or in onStop.
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Reset item so we update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // All rows are redrawn after every state change so that per-row play indicators
                // follow the service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes from the SEEK_POSITION extra and defaults to 0 when the
                    // extra is absent.
                    int position =
                        intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position =
                        intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                String trackTitle = nowPlayingText;
                // An empty or missing text shows the no_track string. While the service is
                // stopped, any other existing status is replaced with an empty title. For example,
                // with status "Song A", a stopped service and incoming "Song B", the title becomes
                // empty.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = ""; // Clear existing message
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do for this case
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action))
            {
                String error =
                    intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    // A service error message takes over the title line. A broadcast without the
                    // message changes nothing.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Does something only when both the controller and the time view exist. It leaves the time
     * visible, so a blink stopped mid-cycle never leaves it hidden.
     */
    private void stopBlinking()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the action and track first, because the permission result arrives later in
     * onRequestPermissionsResult and needs both. If WRITE_EXTERNAL_STORAGE is missing, the method
     * asks for it, after an explanation dialog when the platform asks for a rationale. If the
     * permission is already granted, the ringtone action starts at once and the pending fields are
     * cleared.
     */
    private void handleStoragePermission(int action, int itemIndex)
    {
        pendingRequestCode = action;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingRequestCode, which equals the
                                    // action stored above, so the result handler can tell
                                    // ringtone, notification and alarm requests apart.
                                    ActivityCompat.requestPermissions(Radio6030.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing the explanation abandons the action,
                                    // so the pending fields return to -1.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                // Request permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            }
        }
        else
        {
            // Handle some action
            switch (action)
            {
                // Each user action maps to its ringtone type. Any other action starts nothing, but
                // the pending fields are still reset below.
                case USER_ACTION_RINGTONE:
                    startSetRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case USER_ACTION_NOTIFICATION:
                    startSetRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case USER_ACTION_ALARM:
                    startSetRingtone(itemIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset pending actions
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Create a "Listening to ..." string describing the given track, including its tags and
     * optionally its location. This method doesn't return null. With no title and no location it
     * returns an empty string.
     *
     * @param item Optionally null item to describe.
     */
    private String describeTrack(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            // Worked example: title "T", artist "R" and year "Y" with no album give "T (R, Y)".
            // Title "T" with album "A" and year "Y" gives "T (A, Y)". A shareable URI is then
            // appended after a space.
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String tag2 = item.year;
                boolean hasAlbum = false, hasArtist = false, hasTag2 = false;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                if (tag2 != null && tag2.length() > 0)
                {
                    hasTag2 = true;
                }

                // The parentheses are added only when at least one tag is present. Inside them,
                // album comes first, then artist, then year, separated by ", ".
                if (hasAlbum || hasArtist || hasTag2)
                {
                    title +=
                            " (";
                    if (hasAlbum)
                    {
                        title +=
                                album;
                        if (hasArtist)
                        {
                            title +=
                                    ", " + artist;
                        }
                        if (hasTag2)
                        {
                            title +=
                                    ", " + tag2;
                        }
                    }
                    else if (hasArtist)
                    {
                        title +=
                                artist;
                        if (hasTag2)
                        {
                            title +=
                                    ", " + tag2;
                        }
                    }
                    else
                    {
                        title += tag2;
                    }
                    title +=
                            ")";
                }

                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            }
            else
            {
                // At least we have the stream location
                title = item.uri;
                if (title != null && title.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        // The finished text goes into the listening_to format string. An empty text yields ""
        // rather than a format applied to nothing, and callers test for that.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog with back or an outside touch goes to onCancel instead.
     */
    private void showPermissionDialog(String formatted, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
            .setMessage(formatted)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    /**
     * Handles the three ringtone request codes. An empty grant array means the request was
     * cancelled, and it starts nothing. Other codes go to the superclass. The pending fields are
     * cleared on every path, including the superclass path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case USER_ACTION_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case USER_ACTION_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case USER_ACTION_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex,
                        RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Precedence: the stored PLAYLIST_MODE name, then the activity playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences savedPrefs = getPrefs();
        String savedMode = savedPrefs != null ? savedPrefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, since they can be
     * different objects. It persists the choice with a synchronous commit and shows the message
     * when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The repeat mode stored by setRepeatMode (OFF when none is stored).
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        // Returns OFF when nothing is stored. A stored name that is not a RepeatMode constant
        // makes valueOf throw IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The service gets the mode through setRepeatMode. The activity playlist's field is set
     * directly, and the preference is committed, so the next playlist load reapplies the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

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

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private static String getAnalyticsEventName()
    {
        final String PlaylistType = "Radio";
        // Evaluates to "radio_event".
        return (PlaylistType + "_" + "event").toLowerCase();
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service is bound and its playlist is the same playlist as the
        // activity's. The receivers and control handlers use this to choose between commanding the
        // service and changing the local playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 the user must grant write-settings access before ringtones can be set.
        // Earlier versions need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Below Marshmallow we didn't need to prompt the user
        return true;
    }

    private boolean hasPhoneService()
    {
        // PHONE_TYPE_NONE marks a device without a telephony radio, where ringtones are not
        // offered. A null manager is treated as having phone service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null // No service at all - assume we have ringtone support
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView()
    {
        // The superclass calls this to set the layout, so audio_main must contain the recycler,
        // control stub and ad views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio6030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private boolean isNewHtml(String html)
    {
        // Returns true for a non-null URI that differs from the last URI that failed. A null URI
        // returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    private SharedPreferences getPrefs()
    {
        // Uses MODE_PRIVATE on the PREFS file, so the shuffle and repeat choices are shared by
        // every instance of this activity.
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It restores the
     * scroll position that saveListState stored. It then handles a pending auto-play once both a
     * playlist and a service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio6030.this, Radio6030.this, Radio6030.this, playlist,
                R.layout.audio_list_row_radio6030);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored index is the first fully visible row, saved in onPause. It defaults to
            // row 0.
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start the requested track if nothing else is playing
                if (audioService.isStopped() ||
                    audioService.isPaused() && !onPlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when playback was not started, so the
                // request applies only once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && !onPlaylist)
                {
                    playTrack(0);
                }
            }

            // Did all we could with this playlist
            autoPlayPending = false;
        }
    }

    /**
     * Hands the new playlist to the service and keeps the service's current track when the new
     * list is a fresh instance of the same playlist. A different playlist returns early and leaves
     * the service alone.
     */
    private void updateListFromPlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            // When the service's playlist is not equal to the activity field (which callers have
            // already set to newPlaylist), the current track is carried over to the new instance.
            if (!servicePlaylist.equals((Object) playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // Carry the current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if the item at that index is the service's
                // current item. Otherwise the current item is looked up in the new list, first by
                // equality and then by URI. Example: the service index is 3, but the current item
                // now sits at 5 in the new list, so index becomes 5.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // An index that is still -1, or out of range, leaves the new playlist's own
                // current index unchanged.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copying the service's playback state makes the new instance report playing or paused
            // like the old one.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing this activity's playlist; play is shown in every other
        // case. Exactly one of the two is visible whenever both views exist.
        boolean currentList = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(currentList ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(currentList ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Can be called from task callbacks, so the dialog work is posted to the main-thread handler.
     * The progress dialog is removed before the info dialog opens. Artist, album and year are
     * blanked because stream metadata does not provide them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastMetadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Only null and the ShoutcastInfo.empty() instance mean no metadata. The
                // comparison is by reference.
                if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastInfo.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    String title = shoutcastMetadata.getSongTitle();
                    String line6 = System.getProperty("line.separator");
                    trackInfoTitle =
                            item.title;
                    if (title.length() > 0)
                    {
                        // The stream's current song is added to the item title after two line
                        // separators, so it appears as a separate paragraph in the dialog.
                        trackInfoTitle += line6 + line6 + shoutcastMetadata.getSongTitle();
                    }

                    // Get detailed Shoutcast metadata
                    trackInfoShoutcast =
                            getString(shoutcastMetadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                    trackInfoShoutcast += line6;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_current_listeners,
                                shoutcastMetadata.currentListeners,
                                shoutcastMetadata.uniqueListeners);
                    trackInfoShoutcast += line6;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners);
                    trackInfoShoutcast += line6;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners);
                    trackInfoShoutcast += line6;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showingTrackInfo must be set before showDialog, because onPrepareDialog fills
                // the views only while it is true.
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    private void setTimeText(String time)
    {
        // The view is looked up on the first use after creation or after onStop.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the current index, takes the item from the adapter and, if the service is bound, gives
     * it the playlist and sends the play action with TRACK_INDEX. It needs the adapter that
     * refreshList creates. Without an item or a service, only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent audioServiceIntent =
                new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceIntent);

            // Clearing the cached title view makes the next syncPlaybackUi set the title from the
            // service, because syncPlaybackUi updates the title only when that field is null.
            trackTitleView = null;
            // If the service is not bound yet, the start intent is also used to bind.
            // onServiceConnected then refreshes the UI, so the sync below is skipped.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(audioServiceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setTrackTitle(String message)
    {
        // statusText is updated even when the title view cannot be found, so the bundle and the
        // stopped-title checks still see the latest text.
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    private String getSoundTypeName(int itemType)
    {
        int resId;
        switch (itemType)
        {
            case RINGTONE_TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RINGTONE_TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + itemType);
            }
        }

        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * holds an item, that the item is not a live stream, and, for ringtones only, that the device
     * has phone service. Each failure shows a long toast and stops. Success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int position, int itemType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(itemType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item
        AudioItem item = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }
            if (item == null)
            {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(itemType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        else if (!hasPhoneService() && itemType == RINGTONE_TYPE_RINGTONE)
        {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", itemType);
        startService(intent);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, which lets callers pass null to change a mode
        // silently.
        if (message == null || message.length() <= 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0. It also saves
     * the playlist's playback state and current index in the activity's own preferences. Nothing
     * is saved before layoutManager exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1)
            {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // The manager loads Radio6030_playlist.json. maxAgeMilliSecs is passed as given: onCreate
        // passes 1440 * 60000 = 86,400,000 ms, that is 24 hours, or 0 when a dialog is being
        // restored.
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.action.LOAD", null,
            Radio6030.this, Radio6030_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6030_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.action.SAVE", null,
            Radio6030.this,
            Radio6030_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6030_playlist.json");
        // The static loaded playlist is set before the service starts, so the SAVE action writes
        // this instance.
        Radio6030_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the action view starts the spinner. Before the options menu exists, the request is
     * stored in refreshSpinning, and onCreateOptionsMenu calls this method again.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // Start once the menu item is available
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag even without a menu item stops a later onCreateOptionsMenu from
        // starting a spinner that is no longer wanted.
        refreshSpinning = false;
    }

    /**
     * Brings the time, title and buttons in line with the service, but only while the service
     * plays this activity's playlist. With no current track, the time shows 0:00.
     */
    private void syncPlaybackUi()
    {
        if (audioService == null)
        {
            return;
        }

        if (isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is taken from the service only when the title view field is null,
                // which happens after onStop or playTrack. Otherwise the last broadcast title
                // stays.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Schedules the first progress tick one second ahead. progressUpdater then
                        // keeps reposting itself while playing.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored, which covers RecyclerView's -1 for a row that has no
        // position.
        if (position < 0)
        {
            return;
        }

        int trackIndex = position;

        playTrack(trackIndex);

        final String action = getAnalyticsEventName();
        final String label = getActivityTitleForAnalytics();
    }

    /**
     * The track position is stored as each menu item's id so onContextItemSelected can find the
     * track. Entries depend on the allow flags, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (item != null)
        {
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }

        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Groups that this menu knows consume the event and end at return true, even when the action
     * could not run. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item ID is the position of the track in the list
        int resourceId = item.getItemId();
        if (resourceId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Write-settings access is checked first and storage second. Without it,
            // requestSettingsPermission opens the settings screen, and onActivityResult continues
            // into handleStoragePermission once access is granted.
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(USER_ACTION_RINGTONE, resourceId);
                    }
                    else
                    {
                        requestSettingsPermission(USER_ACTION_RINGTONE, resourceId);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(USER_ACTION_NOTIFICATION, resourceId);
                    }
                    else
                    {
                        requestSettingsPermission(USER_ACTION_NOTIFICATION, resourceId);
                    }
                    return true;
                }

                break;
            }
            case CONTEXT_MENU_GROUP_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(USER_ACTION_ALARM, resourceId);
                    }
                    else
                    {
                        requestSettingsPermission(USER_ACTION_ALARM, resourceId);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SHARE:
            {
                if (shareAllowed)
                {
                    String shareText;
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(resourceId);
                        if (audioItem != null)
                        {
                            // describeTrack gives "" for an item without a title or URI. In that
                            // case the share text falls back to listening_to with the app name.
                            shareText = describeTrack(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(Radio6030.this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resourceId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // The item must be stored before showing the progress dialog, because
                        // onPrepareDialog reads trackInfoItem to start the fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_NOW:
            {
                playTrack(resourceId);

                final String action1 = getAnalyticsEventName();
                final String label = getActivityTitleForAnalytics();
                break;
            }
            // Queues a download of the track and plays it from the cache afterwards. The play
            // request travels as a PendingIntent for AudioService carrying the index, player type
            // 3, playlist id, manager prefix and title, plus a PendingIntent that reloads the
            // playlist file. Each PendingIntent gets its own IdGenerator request code, so it is
            // not merged with an earlier one for the same service.
            case CONTEXT_MENU_GROUP_PLAY_CACHED_COPY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resourceId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestId = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent cachePlayIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null,
                                Radio6030.this, AudioService.class);
                        cachePlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX",
                                resourceId); // position of track in the list
                        cachePlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null)
                        {
                            cachePlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        cachePlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio6030_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            cachePlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio6030_PlaylistManager.createLoadIntent(Radio6030.this,
                                "Radio6030_playlist.json");
                        cachePlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio6030.this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingCachePlayIntent =
                            PendingIntent.getService(
                                Radio6030.this, requestId, cachePlayIntent, 0);
                        // Without a PendingIntent the download is not queued; the user sees a
                        // toast and the event is consumed.
                        if (pendingCachePlayIntent == null)
                        {
                            String message =
                                getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                            return true;
                        }

                        // Cache a copy of the track and start playing it afterwards
                        if (audioCacheService != null)
                        {
                            // A bound cache service takes the request directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same URI, autoplay flag and PendingIntent.
                            audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                pendingCachePlayIntent);
                        }
                        else
                        {
                            Intent cacheIntent =
                                new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent
                                .putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                "com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT",
                                pendingCachePlayIntent);
                            startService(cacheIntent);
                        }

                        final String action1 = getAnalyticsEventName();
                        final String label = getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_QUEUE_FOR_OFFLINE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resourceId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Downloads only, without playing. The bound service is used when
                        // available, and a DOWNLOAD intent with AUTOPLAY false is used otherwise.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent queueForOfflineIntent =
                            new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        queueForOfflineIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
                            audioItem.uri);
                        queueForOfflineIntent.putExtra(
                            "com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                        startService(queueForOfflineIntent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CANCEL_QUEUED_TRACK:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(resourceId);
                    if (audioItem != null)
                    {
                        // Cancelling needs the bound cache service; without it the event is still
                        // consumed and nothing happens.
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_PAUSE_PLAYING:
            {
                if (audioService == null ||
                    playlist == null)
                {
                    break; // Not currently in use
                }

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. For any other row nothing is sent.
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(resourceId);
                if (currentList)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent audioServicePauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(audioServicePauseIntent);
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP_PLAYING:
            {
                if (audioService == null ||
                    playlist == null)
                {
                    break; // Not currently in use
                }

                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(resourceId);
                if (currentList)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent audioServiceStopIntent =
                        new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(audioServiceStopIntent);
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RESTART_PLAYING_TRACK:
            {
                if (audioService == null ||
                    playlist == null)
                {
                    break; // Not currently in use
                }

                boolean restarted = false;
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(resourceId);
                // For the current track, the player seeks to 0 and the stored cache progress
                // resets. For other tracks only the stored progress resets, which needs the cache
                // service. The rows are redrawn to show the reset.
                if (currentList)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(resourceId), 0);
                    }
                    restarted = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.updateProgress(playlist.getUri(resourceId), 0);
                    restarted = true;
                }

                if (restarted)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_REMOVE_CACHED_COPY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resourceId);
                    if (audioItem != null)
                    {
                        // Deletes through the bound cache service when there is one, and otherwise
                        // through a DELETE intent for AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                        else
                        {
                            Intent removeCachedCopyIntent =
                                new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            removeCachedCopyIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
                                audioItem.uri);
                            startService(removeCachedCopyIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Stores the pending action and track before explaining why access is needed. OK opens the
     * system write-settings screen for this package, whose result arrives in onActivityResult.
     */
    private void requestSettingsPermission(final int action, final int itemIndex)
    {
        this.pendingRequestCode = action;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                            startActivityForResult(intent,
                                REQUEST_UPDATE_SYSTEM_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Write-settings access is checked again instead of trusting resultCode. With access, the
        // stored action continues into the storage permission step; without it, the action is
        // dropped.
        if (requestCode == REQUEST_UPDATE_SYSTEM_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    // We can now do what we originally wanted to do
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // Reset pending actions
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts the playlist's
     * current index, or 0 when there is no playlist. Pause and stop go straight to the service.
     * Previous and next command the service only when it plays this playlist; otherwise they just
     * move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int resourceId = v.getId();
            if (resourceId == R.id.play)
            {
                if (audioService == null)
                {
                    return;
                }

                // The service needs the playlist before the play intent arrives, because
                // TRACK_INDEX refers to a position in it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioServiceStartIntent =
                    new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                audioServiceStartIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                audioServiceStartIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                startService(audioServiceStartIntent);

                final String action = getAnalyticsEventName();
                final String label = getActivityTitleForAnalytics();
            }
            else if (resourceId == R.id.pause)
            {
                if (audioService == null)
                {
                    return;
                }

                Intent audioServicePauseIntent =
                    new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(audioServicePauseIntent);
            }
            else if (resourceId == R.id.stop)
            {
                if (audioService == null)
                {
                    return;
                }

                Intent audioServiceStopIntent =
                    new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(audioServiceStopIntent);
            }
            else if (resourceId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter <?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resourceId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resourceId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL, including a null mode, counts as shuffled, so
                // the toggle sets SEQUENTIAL.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resourceId == R.id.indicator_repeat)
            {
                // Each tap moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                // The new mode is stored, so the next tap starts from it.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores the saved dialog and refresh state, reads the
     * auto-play extra, and then obtains a playlist. It loads a saved one when the playlist is
     * expandable, or builds one from resource arrays otherwise. If the manager is already loading,
     * the broadcast that follows supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6030_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The radio controls layout replaces the stub. NO_ID keeps the inflated view's own id,
            // so later lookups such as R.id.music_controls find the inflated layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                // Controls not present; hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Fixed size lets RecyclerView skip relayout of its
        // own bounds when the adapter changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // Set when the info dialog was open or a fetch was pending. The playlist is then loaded
        // with age 0 instead of 24 hours.
        boolean justRestoredInstanceState = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            justRestoredInstanceState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                justRestoredInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_POSITION, 0);

            // Restore progress action and title
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(KEY_PROGRESS_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check whether activity was started to automatically start playing a track
        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off here; only an explicit AutoPlayTrack extra starts
        // playback from this path.
        autoPlayPending = false;

        if (!Radio6030_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio6030_track_types,
                R.array.Radio6030_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a cold start passes 1440 * 60000 = 86,400,000 ms. A start that restores
                // the dialog passes 0.
                loadPlaylist(!showingTrackInfo && !justRestoredInstanceState ? 1440 * 60000 : 0);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with repeat OFF and the current shuffle mode.
                // refreshList then shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path =
                        "Radio6030/radio_playlist_158042_130378_6030";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Radio6030_track_files,
                    R.array.Radio6030_track_titles,
                    R.array.Radio6030_track_descriptions,
                    R.array.Radio6030_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // When a load is already running, the flags are recomputed only on a fresh start; a
            // restored bundle already carries them. The spinner is shown if the manager is
            // expanding.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio6030_track_types,
                    R.array.Radio6030_track_files);
            }

            if (Radio6030_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's text colour until onToolbarSwatchReady
        // delivers a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in the field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so its callback can no longer open the info dialog after the user
                        // backed out.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the menu from the xml file
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with a share icon. Without shareVisible it
        // is removed from the menu.
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured only when refresh is offered. A spin requested earlier (for
        // example while the manager was expanding in onCreate) starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Now we are allowed to show the progress spinner
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem =
                    null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,  true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running metadata task and drops the service reference, so late callbacks and
        // code after destruction see null.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the dialog state, the last failed stream URI, the refresh flags and the title.
        // onCreate reads them back under the same keys.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise no offset is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_PROGRESS_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Each section (artist, album, year, Shoutcast, description) shows its heading,
            // divider line and text only when its text is non-empty, and is set to GONE otherwise.
            // A missing title shows track_has_no_title.
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        titleTextView
                            .setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistVert = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistVert != null)
                        {
                            artistVert.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistVert != null)
                        {
                            artistVert.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    View albumVert = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (albumVert != null)
                        {
                            albumVert.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                        if (albumVert != null)
                        {
                            albumVert.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    View yearVert = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (yearVert != null)
                        {
                            yearVert.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                        if (yearVert != null)
                        {
                            yearVert.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastVert = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastVert != null)
                        {
                            shoutcastVert.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (shoutcastVert != null)
                        {
                            shoutcastVert.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionVert = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionVert != null)
                        {
                            descriptionVert.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Postpone scrolling until the view has been laid out
                            final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                        if (descriptionVert != null)
                        {
                            descriptionVert.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                // Without an item there is nothing to fetch, so the dialog removes itself. The
                // removal is posted rather than done while the dialog is still being prepared.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // For a live stream, Shoutcast metadata is fetched off the UI thread unless the
                // same URI failed last time. In that case the info dialog opens at once without
                // stream details.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        // Get the stream metadata off the UI thread
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener()
                        {
                            @Override
                            public void onResult(ShoutcastInfo response)
                            {
                                showTrackInfo(item, response);
                            }
                            // Recording the failed URI makes the next request for that stream skip
                            // the fetch and show basic info directly.
                            public void onError(String url, int code)
                            {
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                trackInfoItem = item;
                // The callback completes the request: it clears the task and item, removes the
                // progress dialog and fills the dialog fields. A null result leaves artist, album
                // and year empty.
                TrackInfoListener callbacks =
                    new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo result)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                // Remote tracks are read by UrlInfoTask. Packaged assets are read by
                // MetadataLoader from a file descriptor.
                if (!item.isAsset())
                {
                    UrlInfoTask remoteTask = new UrlInfoTask(callbacks);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                MetadataLoader assetTask = new MetadataLoader(callbacks);
                trackInfoTask = assetTask;

                try
                {
                    String path = item.uri;
                    String folderPath = playlist != null ? playlist.folder : null;
                    // The playlist folder, when set, is prefixed to the asset URI. Example: folder
                    // "music" and URI "a.mp3" open "music/a.mp3".
                    if (folderPath != null && !"".equals(folderPath))
                    {
                        path =
                            folderPath + "/" +
                                path;
                    }

                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                    assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                }
                catch (IOException e)
                {
                    // If the asset cannot be opened, the request ends and the dialog opens with
                    // basic info built from the item alone.
                    e.printStackTrace();

                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler == null)
                    {
                        return;
                    }
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    });
                }
                return;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int secondaryRgb)
    {
        // -1 means the swatch has no primary colour. The control bar then keeps its background,
        // and only the text and icon colours are updated.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(secondaryRgb);
    }

    /**
     * -1 picks the text colour of the toolbar theme. Any other value is used as is. The play,
     * pause and stop icons, the title and the time are then tinted with the result. secondaryColor
     * is derived from the same colour through the theme.
     */
    private void applyToolbarColor(int rgb)
    {
        if (rgb == -1)
        {
            // No valid color so use the theme's color
            int toolbarTextTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTextTheme != 0)
            {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTextTheme));
            }
        }
        else
        {
            contentColor = rgb;
        }

        secondaryColor = contentColor;
        int toolbarTextTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTextTheme != 0)
        {
            secondaryColor =
                ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTextTheme), contentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(contentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(contentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Don't stop playback when user presses Home button
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity classes come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the service once, registers the three receivers and syncs the
     * controls. The receivers exist only between onStart and onStop, so broadcasts sent while
     * stopped are missed, and syncPlaybackUi here catches up on them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent =
                new Intent("com.mivorio.dev130378.app158042.audio.action.START", null,
                    Radio6030.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);

            // The bind uses the START action with player type 3. BIND_AUTO_CREATE creates the
            // service if it is not already running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
            // LocalBroadcastManager matches categories like a normal intent filter. Broadcasts
            // carrying other categories would not reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it even if the
        // activity is later destroyed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio6030_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();

        // Unbinds when a bind was made or requested, then clears both flags so that the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Prevent memory leaks
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh spinner on every stop; if expansion is still running when the activity
        // returns, onRestart reissues it.
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, the manager's saved status decides what happens.
        // EXPANDED repeats the expansion, and SAVED reloads the file with a 24-hour maximum age
        // (86,400,000 ms).
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Radio6030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1440 * 60000);
            }
        }
    }

    /**
     * Builds a playlist for the radio path with repeat OFF and the current shuffle mode, and
     * stores it as the manager's loaded playlist. It then asks the manager to expand it from the
     * resource arrays and save it to Radio6030_playlist.json. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and each hides the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio6030_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6030/radio_playlist_158042_130378_6030";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio6030_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra(
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6030_track_files);
        intent.putExtra(
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6030_track_titles);
        intent.putExtra(
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6030_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6030_track_types);

        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6030_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        int id = item.getItemId();
        // This item only shows a toast.
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
            {
                return true;
            }

            Intent audioServiceStopIntent =
                new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(audioServiceStopIntent);

            handled = true;
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Repeat options report unhandled when there is no playlist, so the superclass sees
            // them. Otherwise the mode is applied and stored without a toast.
            if (playlist == null)
            {
                handled = false;
            }
            else
            {
                setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist == null)
            {
                handled = false;
            }
            else
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist == null)
            {
                handled = false;
            }
            else
            {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // Shuffle options apply and store the mode silently. handled stays false, so the item
            // still reaches the superclass.
            setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.refresh)
        {
            // Saving the list position first lets refreshList scroll back to it after the expanded
            // playlist arrives.
            saveListState();
            expandPlaylist();
            handled = true;

            final String action = getAnalyticsEventName();
            final String label = getActivityTitleForAnalytics();
        }
        else if (id == R.id.share)
        {
            String shareText = "";
            // When the service has a current track, it supplies the share text, even if it belongs
            // to another playlist: the now playing text (unless it is no_track), then a shareable
            // URI. Otherwise the activity's current item is described. An empty result falls back
            // to the app name.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem nextItem = audioService.getCurrentItem();
                if (nextItem != null && nextItem.hasShareableUrl())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += nextItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to,
                    AppInfo.getAppName(Radio6030.this, appNameId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(sendIntent);

            handled = true;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
