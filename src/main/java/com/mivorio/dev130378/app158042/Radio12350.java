/*
 * Runs a radio screen that lists one playlist in a RecyclerView and plays its tracks through a
 * bound AudioService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Radio12350_PlaylistManager service, whose results come back as local broadcasts.
 * onStart binds the audio service and registers three local receivers, and onStop unbinds and
 * unregisters them, so playback events only reach the screen between those calls. The activity and
 * the service can share one Playlist object, the playlist field. That object carries the current
 * index, the repeat and shuffle modes and the playback state. Context menus, dialogs and
 * permission callbacks add track info, sharing, caching and setting a track as a ringtone,
 * notification or alarm sound.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the play, pause and stop buttons, and also for the
 * prev, next, shuffle and repeat controls handled in onClick. It is also passed three times to
 * PlaylistAdapter, for row clicks, for building row context menus and as the context.
 */
public class Radio12350 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * These request codes serve three roles. They are the group ids of the set-sound context menu
     * entries, the requestCode passed to requestPermissions, and the setType that
     * requestSoundPermission maps to a sound type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE. They differ from the permission
     * codes above: PERMISSION_SET_ALARM (3) maps to SOUND_TYPE_ALARM (4).
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Sent to AudioService both as the PLAYER_TYPE intent extra and by writing
     * audioService.playerType directly, whenever this activity hands the service a playlist.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * Context menu group ids, which select the action in onContextItemSelected while the menu item
     * id carries the track index. None of them equals the permission codes 1 to 3, which share the
     * same switch.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_QUEUE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_CLICK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_PROGRESS is removed after
     * each use, so every show rebuilds it and starts a fresh info fetch.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so the track info
     * dialog and the status line survive recreation.
     */
    private static final String KEY_LAST_FAILED_URL = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * SharedPreferences key under which savePlaybackState stores the playlist's current index.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker =
            new MivorioActivity.ParentReachabilityChecker();


    /**
     * -1 means the app name resource is not resolved yet. onCreate resolves it once, and the share
     * actions use it as the fallback text.
     */
    int appNameResId = -1;

    /* package */ int trackInfoScrollY;

    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;

    /**
     * Holds the parcelled pendingTrack. When onCreate finds it, a track info fetch was running at
     * save time, so the playlist is loaded with max age 0.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * These keys persist the menu-related flags. They let a recreated activity rebuild the refresh
     * item and its progress state without asking the playlist manager again.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read by
     * onPrepareDialog to pick the fetch method, and cleared when a result arrives or the progress
     * dialog is cancelled.
     */
    AudioItem pendingTrack;

    /* package */ volatile String lastFailedUrl;

    /**
     * True when the resource arrays mark the playlist as expandable through the manager service.
     * It decides between loading and building in onCreate, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * When true, track 0 is played once the service connects or the list refreshes. Both paths
     * clear it afterwards, so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean configChanging;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed and reset to -1 by onServiceConnected or refreshList, whichever sees it first with
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * These two fields are the sound-setting request carried across the write-settings dialog, the
     * settings screen, the storage permission prompt and their callbacks. -1 in either means
     * nothing is pending, and every exit path of that flow resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved in
     * the bundle, and in the Stopped and text-change handlers it is compared with the no_track
     * string.
     */
    private String statusText;

    /**
     * Created once by showToast and then only retargeted with setText. Quick successive mode
     * changes therefore replace the visible message instead of queueing several toasts.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;

    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    private PlayerType playerType = PlayerType.STREAM;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected swaps this field to the service's object so both see one current index
     * and one state.
     */
    private Playlist playlist;

    /**
     * Binds the audio service and reconciles playlists. The service's playlist is adopted when it
     * is the same non-empty playlist. An empty or missing one is replaced by ours, and a different
     * non-empty one is left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. Every later use of
            // audioService checks for null, which also covers get() yielding nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Runs before the playlist reconciliation, so the title, time and buttons show the
            // service's current state even when the service is busy with another playlist.
            refreshPlaybackUi();

            // A service left paused on this playlist is signalled by the blinking time display,
            // the same as a Paused broadcast would cause.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // Same playlist: the service's instance replaces ours in the field and in
                        // the adapter, so the rows show the service's current index and state. The
                        // service is marked as a playlist player, and setAutoStart(false) is
                        // called on it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        // The service has no playlist or an empty one, so ours is handed over
                        // without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoStart(false);
                    }
                    // Auto-play runs only here, after the service has our playlist, because
                    // playTrack needs both the adapter item and the service. For example,
                    // AutoPlayTrack 2 plays index 2 and then resets the field to -1, so a later
                    // rebind does not replay it.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the shared audio_cache.dat file and
     * then merges the entries stored under this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio12350_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping cacheLoadTask here ties its lifetime to the cache connection.
            cacheLoadTask = null;
        }
    };

    /**
     * True only when both the service and our playlist exist and isSamePlaylist reports the
     * service's playlist, which may be null, as ours.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisOne = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            thisOne = playlist.isSamePlaylist(servicePlaylist);
        }
        return thisOne;
    }

    /**
     * Each tick toggles currentTimeView's visibility, so a paused position flashes. Every caller
     * that stops it also forces the view back to VISIBLE, because it may have stopped on an
     * invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created with the activity, so it posts to the main thread. Task callbacks use it to touch
     * dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the position display once per second. It reposts itself only while the service
     * reports playing, so pausing or stopping ends the chain. A position of -1 means none, and the
     * time then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        String time = TimeFormatter.format(millis);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(millis);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The seek bar's message queue is used when it exists, otherwise the time
                        // view's, so the repost follows whichever view is on screen.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        String time = TimeFormatter.format(millis);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set when a refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * replays it, and it is saved in the bundle so a spinner requested before rotation comes back.
     */
    private boolean startProgressWhenReady;
    private boolean timeVisible;

    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * Registered by no code shown here, and its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns true only when the cache service exists, the file name is non-empty and a file
     * exists at the path the service builds for it. It takes the activity explicitly because
     * CacheSyncTask calls it from its background thread.
     */
    private static boolean isCachedFile(Radio12350 activity, String fileName) {
        boolean isCached = (activity.cacheService != null && fileName != null && fileName.length() > 0);
        if (isCached) {
            File cacheFile = new File(activity.cacheService.getFilePath(fileName));
            isCached = cacheFile.exists();
        }
        return isCached;
    }

    /**
     * Mirrors AudioService broadcasts into the controls: state changes drive the buttons, the
     * blinker and the seek bar, position changes drive the time text, and text changes drive the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are dropped while the service plays some other playlist, so this screen
            // only reflects playback of its own tracks.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState constant name. Enum.valueOf
                // throws for an unknown or null name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title is taken from the service, pause is
                    // shown, blinking stops and the position is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi posts progressUpdater when the service is playing,
                        // which restarts the once-per-second time updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it currently shows the no_track
                        // message, which stays. A null statusText leaves the title as it is.
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                }
                // Redraws every row after each state change, so per-row play and pause indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent, which shows the start of the track.
                    int millis = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    String time = TimeFormatter.format(millis);
                    setTimeText(time);
                }
                else {
                    int millis = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(millis);
                    setTimeText(time);
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, any other incoming text is blanked unless the title already shows
                // no_track. For example: stopped, title "Song A", incoming "Song B" gives "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title with the service's message. A broadcast
                // without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result actions, but both branches do nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives Radio12350_PlaylistManager results. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before it is replaced. It is true when the
                // service has no playlist at all, and it is only ever true when audioService is
                // non-null, which keeps the later audioService calls safe from null.
                boolean playerUsingThis = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playerUsingThis = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                // Both modes are read before the field changes, because getShuffleMode falls back
                // to the current playlist's mode when no mode is stored. Read now, that fallback
                // uses the playlist being replaced.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio12350_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Repeat comes from the stored REPEAT_MODE on every load. The shuffle mode
                    // comes from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list redraws, so a service already
                    // playing this playlist passes its current index and state into the new object
                    // first.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the loaded playlist back through the manager, so the stored file
                    // carries the modes just applied.
                    savePlaylist();
                    if (playerUsingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded, maybe because there wasn't one to load.
                // Get a new one
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED, but without an explicit save because the expand request
                // asks the manager to save afterwards. The spinner stops even when no playlist
                // came back.
                boolean playerUsingThis = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playerUsingThis = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio12350_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (playerUsingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Need to check whether the error was on save, load, or expand
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so the equals test compares the
        // service's playlist with the new one. A service playlist that is equal to it, or absent,
        // is simply replaced. One that is a different playlist stops the method without any
        // handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist.equals(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // Points to the same playlist, but the current track might not be the same
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            (AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is invalid for the new playlist, including -1, leaves its own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the new playlist so rows and saved
                // state match the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player, on a background thread. The activity field must be set before execute. The
     * loop checks isCancelled at every item, and the result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio12350 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // When storage is unavailable, cached is false for every item, so each downloaded
                // flag is cleared.
                boolean useCache = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean thisOne = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = thisOne ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    AudioItem audioItem;
                    String url;
                    CacheItem cacheItem;
                    CacheItem.CacheState state;
                    boolean isCurrentItem;
                    boolean cached;
                    for (int ix = 0; ((ix < cnt) && (isCancelled() == false)); ix++) {
                        audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked downloaded whose file is gone loses the flag. A
                                // DOWNLOADED state without the flag gets the flag when the file
                                // exists, and otherwise its state falls back to NONE.
                                if (cacheItem.downloaded) {
                                    cached = useCache && isCachedFile(activity, cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = useCache && isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. Items still
                                // marked PLAYING or STREAMING that are not the service's current
                                // item of this playlist are set to STOPPED.
                                state = cacheItem.state;
                                if ((canDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false)) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!thisOne) || (!isCurrentItem))) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped player leaves its record as set
                            // above.
                            if (thisOne) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the downloaded flags are reconciled. Play
                    // states are left as recorded.
                    int cnt = activity.playlist.size();
                    AudioItem audioItem;
                    String url;
                    CacheItem cacheItem;
                    for (int ix = 0; ((ix < cnt) && (isCancelled() == false)); ix++) {
                        audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                boolean cached;
                                cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    cached = useCache && isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        // A file still present needs no change, so the item is
                                        // skipped before updated is set.
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    cached = useCache && isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed, because this untyped AsyncTask returns Object, and onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean updated = (Boolean) result;
            if ((isCancelled() == false) && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Builds the controls and the list, restores saved dialog and menu state, and starts or builds
     * the playlist. Playback wiring waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers the receivers through it, and every start uses
        // this same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio12350_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps whatever id the radio_controls layout gives its root view, instead of
            // replacing it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet. updatePlayPauseButtons repeats the same
        // lookup, so either may run first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used without a null check. The
        // layout manager is kept in a field for scrolling and for saving the first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track info dialog was showing or a fetch was running at save time. The
        // playlist load then uses max age 0 instead of one day (86400000 ms = 24 hours).
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString(KEY_LAST_FAILED_URL);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Only a saved non-null status is put back on screen, through the same path that keeps
            // statusText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Nothing is started again while the manager is already loading. That happens for example
        // after recreation, when its result is still on the way.
        if (!Radio12350_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio12350_track_types, R.array.Radio12350_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist arrives asynchronously: the LOAD request is answered by a
                // PlaylistManagerReceiver broadcast, which installs the playlist.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built at once from the title, file, description and
                // type arrays, with repeat OFF and the stored shuffle mode, and is shown right
                // away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio12350/radio_playlist_158042_130378_12350";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio12350_track_files,
                        R.array.Radio12350_track_titles, R.array.Radio12350_track_descriptions,
                        R.array.Radio12350_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are not in a bundle, so they are recomputed from the
            // resource arrays. A running expansion brings the spinner back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio12350_track_types,
                        R.array.Radio12350_track_files);
            }
            if (Radio12350_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyControlColor to take the colour from the toolbar theme.
        applyControlColor(-1);
    }

    /**
     * Binds the audio service at most once per start: audioServiceRequested blocks a second bind
     * while the first is still pending. The player type is refreshed from preferences.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((audioServiceBound == false) && (audioServiceRequested == false)) {
            audioServiceRequested = true;
            // The bind intent carries the START action and the playlist player type, so the
            // service knows which player this client uses.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls the receivers, so each start and stop pair registers them once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date when the service is already connected. Otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist, cancels the cache task, stops blinking,
     * unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two writes of the same file
        // do not overlap.
        if (playlistExpandable && (!Radio12350_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Also unbinds when the bind is still pending, which cancels the connection that would
        // otherwise arrive after stop.
        if (audioServiceBound || audioServiceRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on demand by setTrackTitleText and the Stopped handler.
        // currentTimeView stays cached.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * When coming back from the stopped state, the playlist is refreshed according to the
     * manager's stored status. After an expansion it expands again, and after a save it reloads
     * with a one-day max age. Other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio12350_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    /**
     * The manager's current playlist is set to a skeleton built from the path and the modes. The
     * EXPAND request then carries the resource array ids and the output file name, and asks the
     * manager to save when done. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio12350_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio12350/radio_playlist_158042_130378_12350";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Must happen before startService, because the manager service reads its static current
        // playlist when handling the request.
        Radio12350_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12350_track_files);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12350_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12350_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12350_track_types);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio12350_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Passes our playlist through the manager's static current playlist, which must be set before
     * the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.SAVE", null, this, Radio12350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio12350_playlist.json");
        Radio12350_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState (0 by default). Pending auto-play runs here when a service is
     * present.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        int layoutResId = R.layout.audio_list_row_radio12350;
        {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutResId));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int trackIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(trackIndex);
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean thisOne = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play only starts when the service is stopped, or paused on another
                // playlist, so it never interrupts playback of this playlist. autoPlayTrack is
                // cleared even when nothing was played.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!thisOne))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean thisOne = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || ((audioService.isPaused()) && (!thisOne))) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * refreshMillis is sent as MAX_AGE_MILLISECS. Callers pass 0 or 86400000 (one day).
     */
    private void loadPlaylist(long refreshMillis) {
        final String filename = "Radio12350_playlist.json";
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.LOAD", null, this, Radio12350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
        startService(intent);
    }

    /**
     * Yields "radio_event". Call sites invoke it and discard the result.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio12350_activity_title);
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the activity's
     * own preferences used for list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the track info texts, the dialog flags and the menu flags. The scroll offset is read
     * from the live dialog only while it is showing. Otherwise the key is not written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(KEY_LAST_FAILED_URL, lastFailedUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks a configuration change in progress. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private Callbacks cacheLoadTask;

    /**
     * List position and playback state are persisted on every pause, and configChanging is cleared
     * afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). When a playlist
     * exists, it also stores the playback state name and the current index. commit writes
     * synchronously, and nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        SharedPreferences sp;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Callable from task callbacks on any thread. The task references are cleared at once, and the
     * dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo;
                    // Without stream info, the dialog shows the item title only. With info, the
                    // song title follows after a blank line (for example "Radio X", empty line,
                    // "Tune"), and five status lines follow in order: online state, listeners,
                    // peak, max and bitrate.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        shoutcastInfo = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 selects the offline text, and any other value the online
                        // text.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
     * dialog or the system prompt is shown and the method returns, and onRequestPermissionsResult
     * resumes the flow. If granted, it maps the code to a sound type (1 to 1, 2 to 2, 3 to 4) and
     * starts setting the sound.
     */
    private void requestSoundPermission(int setType, int itemIndex) {
        pendingSoundType = setType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType still holds setType here, because only
                                        // the negative and cancel paths clear it.
                                        ActivityCompat.requestPermissions(Radio12350.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
            return;
        }
        switch (setType) {
            case PERMISSION_SET_RINGTONE: startSetSound(itemIndex, SOUND_TYPE_RINGTONE); break;
            case PERMISSION_SET_NOTIFICATION: startSetSound(itemIndex, SOUND_TYPE_NOTIFICATION); break;
            case PERMISSION_SET_ALARM: startSetSound(itemIndex, SOUND_TYPE_ALARM); break;
            default: break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * False for a null URL and for the URL that last failed, so a stream that failed once is not
     * queried again.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (url.equals(lastFailedUrl) == false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    TrackInfoTask trackInfoTask;

    /**
     * Activity-managed dialogs are created once per id and reused, while onPrepareDialog runs on
     * every show. The track info dialog keeps its inflated view in trackInfoView for filling and
     * for saving scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case DIALOG_PROGRESS:
                {
                    ProgressDialog dlg = new ProgressDialog(this);
                    dlg.setMessage(getString(R.string.getting_track_info));
                    dlg.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running fetch and drops
                    // pendingTrack, so a late result does not pop up a dialog.
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                    return dlg;
                }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills the title and shows each optional section (artist, album, year,
     * stream status, description) with its heading and divider only when its text is non-empty.
     * For the progress dialog, starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    View tv;
                    TextView tv1;
                    tv1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv1 != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        tv1.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv1 != null){
                            tv1.setText(trackInfoArtist);
                            tv1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv1 != null){
                            tv1.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    tv1 = (TextView) tv;
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv1 != null) {
                            tv1.setText(trackInfoAlbum);
                            tv1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv1 != null) {
                            tv1.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    tv1 = (TextView) tv;
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv1 != null) {
                            tv1.setText(trackInfoYear);
                            tv1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv1 != null) {
                            tv1.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    tv1 = (TextView) tv;
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv1 != null) {
                            tv1.setText(trackInfoShoutcast);
                            tv1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv1 != null) {
                            tv1.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    tv1 = (TextView) tv;
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv1 != null) {
                            tv1.setText(trackInfoDescription);
                            tv1.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new description
                                // text is laid out. Only the description branch restores the
                                // scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv1 != null) {
                            tv1.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // Live streams are queried for stream status unless their URL failed before.
                    // In that case the dialog opens at once with empty info. A failure records the
                    // URL in lastFailedUrl.
                    if (audioItem.type.isLiveStream()) {
                        final String url = audioItem.uri;
                        if (isNewUrl(url)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(audioItem, result);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    lastFailedUrl = url;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {url});
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        // For files, the callback fills title, artist, album and year from the
                        // metadata, falling back to the item title when the metadata title is
                        // empty.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                TrackInfo info = result;
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = (info != null) && (info.title != null) && (info.title.length() > 0) ? info.title : audioItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACKINFO);
                            }
                        };
                        if (audioItem.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(callback);
                            trackInfoTask = loader;
                            try {
                                String path = audioItem.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set. For example, folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets have their info read
                            // from the URI by UrlInfoTask.
                            final String url = audioItem.uri;
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{url});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio12350.this, R.string.no_current_track, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Cancels a running info fetch so its callback does not touch a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (audioService != null) {
            audioService = null;
        }

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;

    /**
     * The time view is looked up lazily and then cached. onStop does not clear it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only SOUND_TYPE_ALARM, SOUND_TYPE_RINGTONE and SOUND_TYPE_NOTIFICATION, and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int titleId;
        if (type == SOUND_TYPE_ALARM) {
            titleId = R.string.alarm_sound;
        } else if (type == SOUND_TYPE_RINGTONE) {
            titleId = R.string.ringtone;
        } else if (type == SOUND_TYPE_NOTIFICATION) {
            titleId = R.string.notification_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. It refuses live streams,
     * and refuses ringtones on devices without telephony. Each refusal is reported in a long
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void startSetSound(int trackIndex, int type) {
        boolean canWriteToStorage = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if ((canWriteToStorage == false) || (playlist == null)) {
            if (canWriteToStorage == false) {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if ((isPhoneDevice() == false) && (type == SOUND_TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is only refreshed when
     * trackTitleView is null, which is after onStop or playTrack. The time updater starts one
     * second later when playing.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int millis = audioService.getPosition();
                setTimeText(millis != -1 ? TimeFormatter.format(millis) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * If the menu exists, expanding the refresh item's action view shows the spinner. Otherwise
     * the request waits in startProgressWhenReady.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The menu isn't ready yet; start the progress when it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears any pending request too, so a menu created later does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Example: title "T", artist "A", album "B" gives "T (A, B)". With only an album it gives "T
     * (B)". A shareable URL is appended after a space. With no title, the URL alone is used. The
     * text is wrapped in the listening_to string; with neither title nor URL it is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A space separates title and URL only when the title is non-empty.
                text = audioItem.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets our current index, then reads the item through the adapter, so nothing plays before the
     * adapter exists. The service gets the playlist and a play action with TRACK_INDEX. Nothing
     * happens without a service reference.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Nulling the cached title view makes the next refreshPlaybackUi fetch the
                // now-playing text again.
                trackTitleView = null;
                if (audioServiceBound == false) {
                    audioServiceRequested = true;
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available. Otherwise a device reporting
     * PHONE_TYPE_NONE is not a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * The repeat mode stored by setRepeatMode (OFF when none is stored).
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the service, to our playlist and to REPEAT_MODE, which
     * getStoredRepeatMode reads back. A non-empty toast text is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to our playlist and to whatever playlist the service holds, which may be a
     * different object, then stores it as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Otherwise the mode comes from our playlist, then from the
     * service, and SEQUENTIAL is used when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getAudioPrefs();
        String storedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A granted result resumes the matching sound type with the remembered track. Every outcome,
     * including denial, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, SOUND_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    private static final int REQUEST_MANAGE_SETTINGS_PERMISSION = 50;

    /**
     * On return from the write-settings screen, a granted permission continues into the storage
     * permission step with the remembered request. A refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MANAGE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                    requestSoundPermission(pendingSoundType, pendingItemIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M, apps could modify system settings without this check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }


    /**
     * Remembers the request and asks the user before opening the system write-settings screen for
     * this app's package. The result returns through onActivityResult with
     * REQUEST_MANAGE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int setType, int itemIndex) {
        pendingSoundType = setType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                        startActivityForResult(intent, REQUEST_MANAGE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or outside
     * touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Forces share into the action bar with its icon when shareAsAction is set, and removes it
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * deferred spinner is started now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private MenuItem refreshItem;

    /**
     * Items not fully handled here, which includes the shuffle entries, are also passed to the
     * base class. false is returned only when neither handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode mode;
        switch (item.getItemId()) {
            // Saves list position first, because the expansion result replaces the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                    handled = false;
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                    break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.share:
                // With a current service track, shares "listening to" plus the now-playing text,
                // followed by the URI when it is shareable. Otherwise it describes our playlist's
                // current item. An empty result falls back to the app name.
                String text = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (nowPlaying.equals(getString(R.string.no_track)) == false)) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    private int toolbarColor;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reuses the single Toast so only the latest message is visible. Empty or null text shows
     * nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }

    
    /**
     * Play sends our current index, or 0 with no playlist. Prev and next go to the service while
     * it plays this playlist, and otherwise only move our playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio12350.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio12350.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio12350.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    AudioService audioService = Radio12350.this.audioService;
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio12350.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio12350.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    AudioService audioService = Radio12350.this.audioService;
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio12350.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio12350.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // stored mode, with a toast for each step.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                String toast;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toast);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toast);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toast);
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id is the action, as set up in
     * onCreateItemContextMenu. An id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting pendingTrack before showDialog is required, because
                            // onPrepareDialog for DIALOG_PROGRESS reads it to start the fetch.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                case PERMISSION_SET_RINGTONE:
                    // When system settings are already writable, the flow goes straight to the
                    // storage permission. Otherwise the write-settings permission is asked first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
                        }
                    }
                    return true;
                case PERMISSION_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    return true;
                case PERMISSION_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, trackIndex);
                        }
                    }
                    return true;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_QUEUE_DOWNLOAD_AND_PLAY:
                    audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioItem != null) {
                        if ((audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false)) {
                            // Each PendingIntent gets its own IdGenerator request code.
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int pendingId = IdGenerator.next();
                            {
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackIndex);
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio12350_PlaylistManager.getKeyPrefix());
                                if ((title != null) && (title.isEmpty() == false)) {
                                    autoPlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
                                }
                                // The autoplay intent carries a nested PendingIntent for the
                                // playlist manager's load intent, so playback started after the
                                // download can reload this playlist file.
                                Intent loadIntent = Radio12350_PlaylistManager.buildLoadIntent(this, "Radio12350_playlist.json");
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, autoPlayIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound, the download is queued
                                    // directly with the autoplay intent. Otherwise a DOWNLOAD
                                    // intent carrying the same data starts the service.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case CONTEXT_MENU_QUEUE_DOWNLOAD:
                    audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false)) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_CLICK:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean thisOne = playlist.isSamePlaylist(servicePlaylist);
                        // Pause only acts when the service plays this playlist and the chosen row
                        // is its current track.
                        if (thisOne && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio12350.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean thisOne = playlist.isSamePlaylist(servicePlaylist);
                        if (thisOne && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Radio12350.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // For the current track of this playlist, the service seeks to 0 and the stored
                // progress is reset. For any other track only the stored progress is reset, which
                // needs the cache service. Rows are redrawn when something changed.
                case CONTEXT_MENU_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean thisOne = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean doit = false;
                        if (thisOne && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            doit = true;
                        }
                        else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            doit = true;
                        }
                        if (doit) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative indices from the adapter are ignored. Any other index plays that track.
     */
    @Override
    public void onItemClick(int playlistIndex) {
        if (playlistIndex >= 0) {
            playTrack(playlistIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu only for a valid index, with one group per action and the track index as
     * every item's id. The ringtone entry also requires a telephony device.
     */
    @Override
     public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneEnabled) && (isPhoneDevice())) {
                    menu.add(PERMISSION_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(PERMISSION_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(PERMISSION_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Default control colour, replaced by applyControlColor.
     */
    private int controlColor = 0xdfffffff;
    private int controlTint = controlColor;

    /**
     * -1 takes the text colour of the toolbar theme, and any other value is used as given. The
     * colour tints the play, pause and stop buttons and colours the title and time texts.
     */
    private void applyControlColor (int animatedColor) {
        if (animatedColor == -1) {
            int currentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
            }
        } else {
            controlColor = animatedColor;
        }
        controlTint = controlColor;
        int currentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            controlTint =  ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, currentTheme), controlColor);
        }
        ImageView pause = (ImageView) findViewById(R.id.play);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }

        pause = (ImageView) findViewById(R.id.stop);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private AudioService audioService;
    private AudioCacheService cacheService;

    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * These two flags together gate binding in onStart and unbinding in onStop. requested covers
     * the time between bindService and the connection.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceRequested = false;
    private boolean cacheServiceBound;

    /**
     * A window colour of -1 leaves the controls' background unchanged. The text colour is always
     * passed on, so -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(textColor);
    }
}
