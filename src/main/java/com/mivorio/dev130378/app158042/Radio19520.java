/*
 * Shows a list of radio streams and drives their playback through a bound AudioService, mirroring
 * the service's state in the play, pause, title and time controls. When the playlist is not
 * expandable it is built at once from resource arrays. Otherwise the Radio19520_PlaylistManager
 * service loads a saved copy or expands the list, and reports back by local broadcast to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers,
 * onServiceConnected reconciles this screen's playlist with the service's and runs any pending
 * auto-play, and onStop saves, unbinds and unregisters. The playlist and audioService fields are
 * shared by most methods, and many of them check both for null first. Long-pressing a row opens a
 * context menu for track info, sharing and setting a sound, and setting a sound first passes
 * through the write-settings and storage permission steps.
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

// Activity that plays a list of radio streams
public class Radio19520 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the private preferences file that holds the chosen shuffle and repeat modes, each
     * stored as an enum name and read back with valueOf. It is separate from the activity's own
     * getPreferences store, which savePlaybackState and updateList use for the list position.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app158042.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Extra key carrying the track index on play intents sent to AudioService, both from playTrack
     * and the play button and inside the download-completion intent of the download-and-play
     * action.
     */
    private static final String TRACK_INDEX = "com.mivorio.dev130378.app158042.extra.TRACK_INDEX";
    /**
     * Keys in the activity's getPreferences store. savePlaybackState writes all three. updateList
     * reads LIST_INDEX back to scroll the list to where it was.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String HTML_SUFFIX = "7";

    /**
     * CACHE_FILENAME is handed to the cache service when it connects. PLAYLIST_FILENAME names the
     * file the playlist manager loads, saves and expands into.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    static final String PLAYLIST_FILENAME = "Radio19520_playlist.json";

    /**
     * Extra key for the player type. Every intent and service assignment here uses the value 3.
     */
    private static final String PLAYER_TYPE = "com.mivorio.dev130378.app158042.extra.PLAYER_TYPE";
    private static final String TITLE = "com.mivorio.dev130378.app158042.extra.TITLE";
    private static final String PLAYLIST_LOAD_INTENT = "com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Actions broadcast by the audio service over LocalBroadcastManager. onStart registers
     * AudioServiceReceiver for the state, position, now-playing text, track and error actions.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app158042.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev130378.app158042.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev130378.app158042.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED";

    /**
     * Results sent back by SetRingtoneService after setAsSound starts it. SetRingtoneReceiver is
     * registered for both.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev130378.app158042.SetRingtoneService.ERROR";

    /**
     * Outcomes broadcast by the playlist manager after a load, save or expand request.
     * PlaylistManagerReceiver handles them, and the loaded and expanded cases replace this
     * screen's playlist.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.ERROR";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog. When it is shown, onPrepareDialog starts the lookup
     * for pendingTrack, and showTrackInfo or an error path removes it again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context menu entries. The group selects the action in onContextItemSelected
     * and the item id carries the track index. onCreateItemContextMenu adds the INFO, RINGTONE,
     * NOTIFICATION_SOUND, ALARM_SOUND and SHARE groups.
     */
    private static final int CONTEXT_MENU_GROUP_ID_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 13;
    private static final int CONTEXT_MENU_GROUP_ID_START_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_ID_GOTO_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REPLAY_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_TRACK = 19;

    // Request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes serve three roles: the value kept in pendingPermissionType, the requestCode
     * passed to requestPermissions, and the switch key in setAsSoundWithPermission and
     * onRequestPermissionsResult that picks the RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    // Tags for saved instance state
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate, so the info dialog, a
     * pending lookup, refresh progress and the status text survive recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad" + HTML_SUFFIX + "Html";
    private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INFO_TITLE = "TrackInfoTitle";
    private static final String INFO_ALBUM = "TrackInfoAlbum";
    private static final String INFO_ARTIST = "TrackInfoArtist";
    private static final String INFO_YEAR = "TrackInfoYear";
    private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_ON_REFRESH_MENU_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_MENU_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static boolean showControls = true;
    /**
     * Shared by every instance because it is static. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentReachabilityChecker activityHelper = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Set true only in onServiceConnected and false on disconnect or in onStop. Together with
     * serviceBindRequested it keeps onStart from binding twice while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Callbacks playbackHelper;
    /**
     * Defaults used until applyThemeColors replaces them with the toolbar theme's text color or a
     * swatch color.
     */
    private int textColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;
    /**
     * The list shown by the adapter. It can stay null after onCreate until a playlist manager
     * broadcast supplies one, and it is replaced by the service's own copy when onServiceConnected
     * finds the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * These flags gate both the context menu entries and their handlers. All three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Flipped on every blinker tick to alternate the time view between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Uri of the last live stream whose info lookup reported an error. isNewHtml compares against
     * it, so asking again for that stream shows empty stream details without a new network lookup.
     * It is kept across recreation in the instance state bundle.
     */
    volatile String lastBadHtml;

    /**
     * refreshInProgress means the refresh action view still has to be expanded once the menu item
     * exists. refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at all.
     * Both are saved in the bundle.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    private TextView timeCurrentView;
    /**
     * Set just before every bindService call, so onStop also unbinds a connection that was
     * requested but has not yet reported back.
     */
    private boolean serviceBindRequested = false;
    /**
     * Inflated by onCreateDialog for the info dialog, filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    private boolean playlistExpandable;
    AudioItem pendingTrack; // item we're obtaining detailed track info for, to show that it's pending
    /**
     * When true, updateList and onServiceConnected play track 0 once the playlist and the service
     * are both available. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog displays
     * them, and the bundle keeps them so a recreated activity can show the same dialog again.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running lookup for the info dialog: a StreamInfoTask, MetadataLoader or UrlInfoTask. It
     * is cancelled in onDestroy and when the progress dialog is cancelled, and cleared by
     * showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    private int toolbarColor;
    /**
     * The sound type and track index waiting on a permission step, with -1 meaning nothing is
     * pending. Every path that finishes or abandons the request sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * bundle and compared with the no_track string to decide whether a stopped player blanks the
     * title.
     */
    private String statusText;

    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and onStop unregisters them and sets the field back to null, so each start registers them
     * exactly once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set by onCreateOptionsMenu only when refreshNeeded. updateRefreshItem and
     * hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cached title view. syncPlayerState only rewrites the title while this is null, which is why
     * playTrack and onStop clear it to force the title to be refreshed from the service.
     */
    private TextView trackTitleView;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * updateList or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast reused by showToast, so rapid taps on the shuffle or repeat controls replace
     * the message instead of queuing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Stays -1 until onCreate fills it in. The share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * The body is empty and super is not called, so the base class does nothing extra when the
     * user leaves through the home key.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio19520_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first. The order matters because the rest of this method looks up
        // views, including the controls stub.
        super.onCreate(savedInstanceState);

        // Fetched here because onStart and onStop register and unregister all receivers through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio19520_activity_title);

        // Inflate this after the main view
        ViewStub sc = this.findViewById(R.id.music_controls);
        // The stub is found only until it has been inflated, because inflating replaces it in the
        // hierarchy. With NO_ID the inflated root keeps the id given in radio_controls, and a null
        // root hides the stub area.
        if (sc != null)
        {
            sc.setLayoutResource(R.layout.radio_controls);
            sc.setInflatedId(View.NO_ID);
            View v = sc.inflate();
            if (v == null)
            {
                sc.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the controls have been inflated, because they may come
        // from that layout. A missing button is skipped, and updatePlayPauseButtons tries the
        // lookup again later.
        if (playButton == null)
        {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView for the track list
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, which lets it
        // skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, because -1 marks the value as not yet set.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Restore instance state if we have any
        boolean trackInfoRequested;
        // trackInfoRequested ends up true when the info dialog was showing or a lookup was pending
        // at save time. It decides below whether a saved playlist of any age is acceptable.
        if (savedInstanceState != null)
        {
            // Check whether user requested track info.
            trackInfoRequested = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            trackInfoShowing = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A parcelled pendingTrack means a lookup was still running when state was saved, so
            // it counts as a request for info too.
            if (pendingTrack != null)
            {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the last status text back into the title view at once instead of waiting for
            // the service to connect.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_ON_REFRESH_MENU_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_MENU_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        else
        {
            trackInfoRequested = false;
        }

        // Determine whether we should auto-play
        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // -1 means no auto-play was requested. The fromNotification extra is read here, but
            // its value is not kept.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // isLoading() reports whether the manager is loading or expanding a playlist. Only when it is
        // not is a playlist built or loaded here. Otherwise this.playlist stays null until a
        // PlaylistManagerReceiver broadcast supplies one.
        boolean isFirstInstance = !Radio19520_PlaylistManager.isLoading(this);
        // Handle first creation stuff
        if (isFirstInstance)
        {
            // Check whether this playlist is expandable, and if it is, prepare to expand it.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio19520_track_types,
                            R.array.Radio19520_track_files);
            // Expandable playlists come from the playlist manager. refreshNeeded keeps the refresh
            // action in the menu, and the load request's outcome arrives as a broadcast.
            if (this.playlistExpandable)
            {
                refreshNeeded = true;

                // The maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. When
                // the info dialog was showing or requested it is 0 instead, so the load request
                // carries a zero age.
                loadPlaylistCache(!trackInfoShowing && !trackInfoRequested ? 1000 * 60 * 60 * 24 : 0); // 1 day

            }
            else
            {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // Same path as expandPlaylist(), so both builders refer to the same playlist.
                pe.path = "Radio19520/radio_playlist_158042_130378_19520";
                // Builds the list directly from the four parallel resource arrays, with shuffle
                // taken from getPlaylistMode and repeat fixed to OFF. The stored repeat mode is
                // applied only in PlaylistManagerReceiver.
                Playlist.PlaylistExpander playlistExpander = pe.fromResources(this,
                                R.array.Radio19520_track_files,
                                R.array.Radio19520_track_titles,
                                R.array.Radio19520_track_descriptions,
                                R.array.Radio19520_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                playlist = playlistExpander.build();
                // On a fresh instance audioService is still null here, so updateList only attaches
                // the adapter and restores the scroll position, and auto-play waits for
                // onServiceConnected.
                updateList();
            }
        }
        else
        {
            // Requery the playlist status when there is no saved state
            if (savedInstanceState == null)
            {
                // Without a bundle the expandable flag has not been restored, so it is recomputed,
                // and the refresh action is kept only for expandable lists.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio19520_track_types,
                                R.array.Radio19520_track_files);
                refreshNeeded = this.playlistExpandable;
            }
            // While the manager reports isExpanding(), refresh progress is shown. updateRefreshItem
            // defers this until the menu item exists.
            if (Radio19520_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation at startup
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be absent, in which case rotation stays -1.
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme, because no
        // swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Order of precedence: the mode saved in preferences, then the activity's playlist, then the
     * service's playlist, then SEQUENTIAL. valueOf never returns null, so the fallbacks run only
     * when nothing was saved. A saved name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        String savedMode = getPlayerPreferences().getString(PREFS_PLAYLIST_MODE, null);
        if (savedMode != null)
        {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            // service is our last choice, because it might have stale info
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Connects the adapter to the current playlist, restores the list position, then handles at
     * most one pending auto-play. The two early returns mean auto-play needs both a playlist and a
     * connected service.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Always update adapter, even if we have no tracks left
        if (recyclerView.getAdapter() == null)
        {
            // Creates the adapter on the first call. Later calls give the new playlist, possibly
            // null, to the existing adapter so the rows are redrawn without replacing it.
            recyclerView.setAdapter(new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_radio19520));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the first fully visible row that savePlaybackState stored. With nothing
            // stored the list scrolls to row 0.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null)
        {
            return;
        }

        if (audioService == null)
        {
            return;
        }

        // Auto-play does not interrupt the service. It plays only when the service is stopped, or
        // paused on a different list. Example: autoPlayTrack 2 while the service plays another
        // list gives no playback, yet autoPlayTrack still becomes -1 and the request is dropped.
        if (autoPlayTrack >= 0)
        {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
            {
                playTrack(0);
            }
        }
        else
        {
            // With nothing pending the method leaves before the reset below, which only runs after
            // one of the two auto-play branches.
            return;
        }

        autoPlayPending = false;
    }

    @Override
    protected void onDestroy()
    {
        // end task
        if (trackInfoTask != null)
        {
            // cancel(true) may interrupt the lookup's worker thread. Clearing the field and
            // pendingTrack also keeps them out of a later save.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Opens the named preferences file rather than the per-activity one, so the shuffle and repeat
     * modes are kept under SHARED_PREFS_NAME.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        // RecyclerView.NO_POSITION is returned when no row is fully visible, for example with an
        // empty list, and is stored as 0 so updateList always scrolls to a real position.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX, listIndex);

                if (playlist != null)
                {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private void loadPlaylistCache(long age)
    {
        // Asks the playlist manager to load PLAYLIST_FILENAME, passing age as the maximum-age
        // extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.action.LOAD",
                null, this, Radio19520_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The intent carries only the file name. The list itself is handed over through
        // setCurrentPlaylist before startService, so the manager can read it when the request
        // runs.
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.action.SAVE",
                null, this, Radio19520_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio19520_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        // Paired with onRetainCustomNonConfigurationInstance, so the flag is true only between a
        // retain and the next pause.
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Save the fact that this instance is being retained
        retainedInstance = true;

        // Always call super
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion and returns, a SAVED status reloads the saved file if it is at most one day
        // old, and any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio19520_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistCache(1000 * 60 * 60 * 24); // 1 day
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start so a change made in the preferences takes effect when the user
        // returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
        // through playerConnection, so nothing here may assume audioService is set.
        boolean serviceConnectionNeeded = (!serviceBound && !serviceBindRequested);
        if (serviceConnectionNeeded)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Create audio receiver after service has been started
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create ringtone receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist receiver
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start this returns at once because no service is connected yet. onStop does
        // not clear audioService, so on a restart this syncs against the old reference before the
        // new connection arrives.
        syncPlayerState();
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference.get() can yield null, so the steps below check audioService before
            // using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Ensure that player state is correct
            hasTimeDisplay();
            syncPlayerState();
            // If the service is already paused on this list when the screen connects, the time
            // display starts blinking straight away, as the Paused broadcast would have done.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Load auto-play if necessary
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list that is the same playlist wins, so the screen
                // adopts the service's copy with its current index and state. If its list is a
                // different non-empty one, nothing is changed and that list keeps its place. An
                // empty or missing list in the service is replaced with this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isAnyCaching always returns false, so auto-start is switched off here.
                        audioService.setAutoStart(isAnyCaching());
                        isAnyCaching();

                        // Connect adapter to updated playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAnyCaching());
                }
                isAnyCaching();

                // We may have requested autoplay before the load operation finished
                // and the list was prepared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stores the service and marks it bound, then points it at CACHE_FILENAME before
            // calling loadAndMerge with the per-screen cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge("Radio19520_cache.dat");
            isAnyCaching();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops playbackHelper.
            playbackHelper = null;
            isAnyCaching();
        }
    };

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index moves even when the adapter has no item at that position. In that case the
            // method returns without telling the service.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item == null)
        {
            return;
        }

        // Start the service in case it's not running, and have it play the selected track.
        if (audioService != null)
        {
            // The service receives this list and the play action through startService rather than
            // just the binding. A started service keeps running after onStop unbinds it, so
            // playback continues. With no service reference nothing is sent and only the index has
            // moved.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Add the track index so the service can play the specified track
            serviceIntent.putExtra(TRACK_INDEX, index);
            startService(serviceIntent);

            // Clear the current status text - it's no longer accurate
            trackTitleView = null;

            // When no connection is active, the same play intent is also used to bind. Otherwise
            // the controls are synced at once against the connected service.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerState();
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the track index (see onCreateItemContextMenu) and the group id selects the action.
     * Handled groups return true even when nothing was done, because break falls through to the
     * final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // -1 cannot be a track index, so the item is passed straight to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent intent = null;

        switch (groupId)
        {
            // Both groups play the selected track through playTrack and return true.
            case CONTEXT_MENU_GROUP_ID_START_TRACK:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_GROUP_ID_GOTO_TRACK:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Live streams and items that cannot be downloaded are skipped silently, and the entry
            // still counts as handled.
            case CONTEXT_MENU_GROUP_ID_PLAY:
                // Download the track, then play it
                if (playlist != null)
                {
                    AudioItem dlItem = playlist.getItem(itemId);
                    if (dlItem != null)
                    {
                        if (dlItem.isDownloadable())
                        {
                            if (!dlItem.type.isLiveStream())
                            {
                                // Create download completion pending intent, used to start playing locally.
                                int downloadCompletionCode = IdGenerator.next();

                                Playlist list = playlist;
                                String title = dlItem.title;

                                // The completion intent is a play request for this track. The
                                // cache service fires it after the download, and it carries the
                                // track index, player type, playlist id, manager prefix, an
                                // optional title and a load request for the saved playlist.
                                Intent downloadCompletionIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY",
                                                null, this, AudioService.class);
                                downloadCompletionIntent.putExtra(TRACK_INDEX, itemId);
                                downloadCompletionIntent.putExtra(PLAYER_TYPE, 3);

                                // Pass the playlist identity
                                if (list != null)
                                {
                                    downloadCompletionIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", list.id);
                                }
                                downloadCompletionIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio19520_PlaylistManager.getActionPrefix());

                                // Add title into download completion intent
                                if (title != null && !title.isEmpty())
                                {
                                    downloadCompletionIntent.putExtra(TITLE, title);
                                }

                                // Add the playlist load intent into the download completion intent so the cache
                                // will be loaded before the play intent is executed.
                                Intent loadIntent = Radio19520_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // A second pending intent wraps the manager's load request for
                                // PLAYLIST_FILENAME. It uses its own fresh request code, so it
                                // does not collide with the completion intent.
                                PendingIntent playlistIntent = PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent, 0);
                                downloadCompletionIntent.putExtra(PLAYLIST_LOAD_INTENT, playlistIntent);

                                // Request codes come from IdGenerator.next(). PendingIntents
                                // whose intents differ only in extras are treated as equal.
                                // Reusing a code with flags 0 would therefore return an earlier
                                // intent with its old TRACK_INDEX and playlist id.
                                PendingIntent downloadCompletion = PendingIntent.getService(this,
                                                downloadCompletionCode, downloadCompletionIntent, 0);
                                if (downloadCompletion != null)
                                {
                                    // A bound cache service gets the download directly. Otherwise
                                    // the cache service is started with a DOWNLOAD intent that
                                    // sets AUTOPLAY to true and carries the completion intent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.enqueueDownload(dlItem.uri, false, true, downloadCompletion);
                                    }
                                    else
                                    {
                                        // Start asynchronous download operation. The result intent will cause the
                                        // required cache load, then the play operation.
                                        Intent msg = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                        msg.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", dlItem.uri);
                                        msg.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                        msg.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", downloadCompletion);
                                        startService(msg);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                }
                return true;

            // Same filters as the download-and-play action, but no completion intent is built and
            // AUTOPLAY is false.
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem dlItem = playlist.getItem(itemId);
                    if (dlItem != null)
                    {
                        if (dlItem.isDownloadable())
                        {
                            if (!dlItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(dlItem.uri);
                                }
                                else
                                {
                                    Intent msg = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    msg.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", dlItem.uri);
                                    msg.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                                    startService(msg);
                                }
                            }
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_DELETE:
                // Needs both a playlist and a bound cache service. Without them the case breaks
                // out and still returns true at the end.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_ID_PLAY_TRACK:
                // The service's pause action is sent only when the service holds this list and the
                // chosen row is its current track. Every outcome returns true.
                if (audioService != null)
                {
                    // Only act on the track if this playlist is the one in the service
                    boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_STOP_TRACK:
                // Same guard as the pause entry: the stop action is sent only for the current
                // track of the list the service holds.
                if (audioService != null)
                {
                    // Only act on the track if this playlist is the one in the service
                    boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_REPLAY_TRACK:
                boolean refresh = false;
                // For the current track of the list the service holds, playback seeks to 0 and any
                // stored progress is reset. For other tracks only the stored progress is reset,
                // and only when the cache service is bound. The adapter is redrawn whenever
                // something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                }
                else
                {
                    break;
                }
                if (refresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_DELETE_TRACK:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        // A bound cache service deletes the cached file directly. Otherwise the
                        // service is started with a DELETE intent for the track's uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCacheFile(track.uri);
                        }
                        else
                        {
                            Intent msg = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", track.uri);
                            startService(msg);
                        }
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem itemToShare = playlist.getItem(itemId);
                        if (itemToShare != null)
                        {
                            // buildNowPlayingText returns text that is already wrapped in
                            // listening_to, or empty text. Empty text falls back to the app name,
                            // so the share intent always has some content.
                            String trackText = buildNowPlayingText(itemToShare);
                            if (trackText.length() == 0)
                            {
                                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_INFO:
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null)
                    {
                        // Setting pendingTrack before showDialog is required, because
                        // onPrepareDialog reads it to decide what to look up. showDialog runs
                        // onPrepareDialog on every show, so each request starts a new lookup.
                        infoItem.type.isLiveStream();
                        pendingTrack = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                // The sound entries take two permission steps. From API 23 the system
                // write-settings screen comes first, and on return onActivityResult resumes with
                // the remembered type and track. The storage permission is then handled in
                // setAsSoundWithPermission.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                    return true;
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        // Without a playlist or for an index outside it, no menu entries are added.
        if (playlist == null)
        {
            return;
        }

        int index = itemId;
        if (!playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Every entry gets the track index as its item id, which is how onContextItemSelected
            // finds the track again.
            menu.add(CONTEXT_MENU_GROUP_ID_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, because setAsSound rejects ringtones on devices
        // without it.
        if (ringtoneEnabled && isPhoneCapable())
        {
            menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {

            menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(CONTEXT_MENU_GROUP_ID_SHARE, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean isPhoneCapable()
    {
        // Only a telephony manager that reports PHONE_TYPE_NONE makes this false. A missing
        // manager counts as capable.
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephoneManager != null && telephoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // Returning from the write-settings screen resumes the remembered request only if
                // permission is now granted and both pending values are set. A refusal clears
                // them. super receives every result either way.
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 (M). Earlier versions grant the permission
        // at install time, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int permissionType, int itemId)
    {
        // The pending values have to be stored before the settings screen opens, because the
        // result arrives later in onActivityResult with nothing but the request code.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = itemId;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // showConfirmDialog uses one listener for both buttons, so the
                                // button is told apart by which. Only the positive button
                                // continues, and any other outcome, including a back-press cancel,
                                // drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The "package:" uri makes the write-settings screen open
                                        // directly on this package's entry.
                                        intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app158042"));

                                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;

                            }
                        }
        );
    }

    private void setAsSoundWithPermission(int permissionType, int itemId)
    {
        // Set up pending operation
        pendingPermissionType = permissionType;
        // Stored before any request, because onRequestPermissionsResult uses
        // pendingPermissionTrack to find the track once the user answers.
        pendingPermissionTrack = itemId;

        // Check for write access to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            // When the system recommends a rationale, the confirmation dialog explains first and
            // the request only goes out on OK. Otherwise the request is made at once, with the
            // permission type as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The request code is read from the field at click
                                                // time, which matches the type stored above unless
                                                // another request has replaced it meanwhile.
                                                ActivityCompat.requestPermissions(Radio19520.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingPermissionType);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingPermissionType = -1;
                                                pendingPermissionTrack = -1;
                                                break;

                                            default:
                                                pendingPermissionType = -1;
                                                pendingPermissionTrack = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;

                                    }
                                }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionType);
            }
        }
        else
        {
            // The permission is already granted, so the sound is set now. The type maps to
            // RingtoneManager's RINGTONE, NOTIFICATION or ALARM constant, and any other value does
            // nothing, but the pending values are still cleared.
            switch (permissionType)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Only one permission is requested, so only the first grant result is checked. An
            // empty array means the dialog was dismissed.
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the superclass, so a later
        // request never acts on a stale track.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void setAsSound(int itemId, int type)
    {
        // Each precondition has its own toast: storage mounted, playlist present, valid index, not
        // a live stream, and for ringtones a telephony-capable device. Only when all pass is
        // SetRingtoneService started, with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        boolean readyToSchedule = true;

                        // Devices without telephony can't use a ringtone
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            readyToSchedule = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                        if (readyToSchedule)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException. The
     * callers here only pass those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Managed dialogs are created once per id and reused. onPrepareDialog runs on every
     * showDialog, and removeDialog discards the instance so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both the OK button and cancelling clear the flag, so a
                                        // recreated activity does not open the dialog again.
                                        trackInfoShowing = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        trackInfoShowing = false;
                                    }
                                });
                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog so the next request
                        // builds a new one. If no task is running the dialog is only dismissed and
                        // pendingTrack stays set.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Show the last track's info by default
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title.setText(trackInfoTitle);
                    }
                    else
                    {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
                View lineArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together. A null or empty value hides all three, so no empty
                // heading appears.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingArtist != null)
                    {
                        headingArtist.setVisibility(View.VISIBLE);
                    }
                    if (lineArtist != null)
                    {
                        lineArtist.setVisibility(View.VISIBLE);
                    }
                    if (textArtist != null)
                    {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingArtist != null)
                    {
                        headingArtist.setVisibility(View.GONE);
                    }
                    if (lineArtist != null)
                    {
                        lineArtist.setVisibility(View.GONE);
                    }
                    if (textArtist != null)
                    {
                        textArtist.setVisibility(View.GONE);
                    }
                }

                View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
                View lineAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = trackInfoView.findViewById(R.id.album_text);
                // Album uses the same rule: heading, line and text appear only for a non-empty
                // value.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingAlbum != null)
                    {
                        headingAlbum.setVisibility(View.VISIBLE);
                    }
                    if (lineAlbum != null)
                    {
                        lineAlbum.setVisibility(View.VISIBLE);
                    }
                    if (textAlbum != null)
                    {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingAlbum != null)
                    {
                        headingAlbum.setVisibility(View.GONE);
                    }
                    if (lineAlbum != null)
                    {
                        lineAlbum.setVisibility(View.GONE);
                    }
                    if (textAlbum != null)
                    {
                        textAlbum.setVisibility(View.GONE);
                    }
                }

                View headingYear = trackInfoView.findViewById(R.id.year_heading);
                View lineYear = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = trackInfoView.findViewById(R.id.year_text);
                // Year follows the same show-or-hide rule.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingYear != null)
                    {
                        headingYear.setVisibility(View.VISIBLE);
                    }
                    if (lineYear != null)
                    {
                        lineYear.setVisibility(View.VISIBLE);
                    }
                    if (textYear != null)
                    {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingYear != null)
                    {
                        headingYear.setVisibility(View.GONE);
                    }
                    if (lineYear != null)
                    {
                        lineYear.setVisibility(View.GONE);
                    }
                    if (textYear != null)
                    {
                        textYear.setVisibility(View.GONE);
                    }
                }

                View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream details text written by showTrackInfo appears here. Empty text, which
                // showTrackInfo uses for non-stream items and for streams without details, hides
                // the section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingShoutcast != null)
                    {
                        headingShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (lineShoutcast != null)
                    {
                        lineShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (textShoutcast != null)
                    {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingShoutcast != null)
                    {
                        headingShoutcast.setVisibility(View.GONE);
                    }
                    if (lineShoutcast != null)
                    {
                        lineShoutcast.setVisibility(View.GONE);
                    }
                    if (textShoutcast != null)
                    {
                        textShoutcast.setVisibility(View.GONE);
                    }
                }

                View headingDescription = trackInfoView.findViewById(R.id.description_heading);
                View lineDescription = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = trackInfoView.findViewById(R.id.description_text);
                // The description is the only section that restores a scroll offset, because it is
                // the part most likely to be long.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingDescription != null)
                    {
                        headingDescription.setVisibility(View.VISIBLE);
                    }
                    if (lineDescription != null)
                    {
                        lineDescription.setVisibility(View.VISIBLE);
                    }
                    if (textDescription != null)
                    {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        // Restore scrolled position, after layout
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout. Before layout the ScrollView
                            // has no measured content to scroll through, and scrollTo would have
                            // no effect.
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
                }
                else
                {
                    if (headingDescription != null)
                    {
                        headingDescription.setVisibility(View.GONE);
                    }
                    if (lineDescription != null)
                    {
                        lineDescription.setVisibility(View.GONE);
                    }
                    if (textDescription != null)
                    {
                        textDescription.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        {
            // See which track we want info for
            if (id == DIALOG_GETTING_TRACK_INFO)
            {
                // Copied into a final local because the callbacks below capture it and
                // pendingTrack may change before they run.
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    // Launch a task to gather the track info. When the task
                    // completes, the progress dialog is dismissed and the
                    // info dialog is shown.
                    if (track.type.isLiveStream())
                    {
                        // A stream whose last lookup failed skips the network and shows empty
                        // details at once. Any other stream starts a StreamInfoTask, and a failure
                        // only records the uri in lastBadHtml.
                        if (isNewHtml(track.uri))
                        {
                            pendingTrack = track;
                            StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener()
                            {
                                @Override
                                public void onResult(ShoutcastInfo info)
                                {
                                    showTrackInfo(track, info);
                                }
                                @Override
                                public void onError(String url, int code)
                                {
                                    lastBadHtml = track.uri;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callbacks);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrack = track;
                    // Non-stream results are passed on to Radio19520TrackInfoListener together
                    // with the track they belong to.
                    TrackInfoListener callbacks = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            new Radio19520TrackInfoListener(Radio19520.this, track).onTrackInfo(info);
                        }
                    };

                    // Assets are read locally with MetadataLoader through an AssetFileDescriptor.
                    // Other tracks go to UrlInfoTask.
                    if (track.isAsset())
                    {
                        MetadataLoader loader = new MetadataLoader(callbacks);
                        trackInfoTask = loader;
                        try
                        {
                            String fileName = track.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                            // null or empty folder leaves the uri itself as the path.
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // The lookup is abandoned. Removing the dialog and the toast are
                            // posted to the handler so they run after the current dialog
                            // preparation has finished.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio19520.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    UrlInfoTask task = new UrlInfoTask(callbacks);
                    trackInfoTask = task;
                    task.execute(new String[]{track.uri});
                    return;
                }

                // No track was pending, so the progress dialog is removed and an error toast
                // shown. Both are posted to run after preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio19520.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared at once on the calling thread, so a cancel or save arriving before the posted
        // work does not find a finished lookup.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by identity. That instance, or null, means
                    // there are no stream details.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        // Build the info text from the fields we have
                        if (info.getSongTitle().length() > 0)
                        {
                            // With a song title the dialog title gets two lines. Example: item
                            // title "Station" and song title "Song" give "Station", an empty line,
                            // then "Song", joined with the platform line separator.
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Joins five lines: online or offline according to a non-zero status, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted from a string resource.
                        trackInfoShoutcast =
                                        getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no artist, album or year, so those sections are cleared
                    // and hidden, and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll position resets to the top for each new result, and
                    // trackInfoShowing marks the dialog for saving and for onPrepareDialog.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null uri or for the uri stored in lastBadHtml. Example: after a failure
     * on uri "a", isNewHtml("a") is false and isNewHtml("b") is true.
     */
    private boolean isNewHtml(String html)
    {
        //noinspection RedundantIfStatement
        if (html == null || html.equals(lastBadHtml))
        {
            return false;
        }
        return true;
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Needs a bound cache service and a non-empty name, and true only when the file at the
        // service's path for that name exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                        && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. The callers
     * assign the field playlist to the new list first, so the equals check below is true when the
     * service already holds that object.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkState();

                // Keep the same track selected in the new version of the playlist
                if (!currentPlaylist.equals((Object) playlist))
                {
                    // A service playing some other playlist keeps it, and the method leaves
                    // without handing the new list over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The service list's current index is kept when its item matches the service's
                    // current item. Otherwise the current item is searched for in the new list by
                    // item and then by uri. Example: no match at the old index, and the uri at
                    // index 5 of the new list, give index 5.
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // Find the current track in the new list
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null)
                        {
                            newIndex = newPlaylist.indexOf(serviceCurrent);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playback state so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
    {
        // Mode is still recorded for service, to be passed to new playlist
        if (playlist != null)
        {
            // The mode is written to three places: this screen's list, the service's list if there
            // is one, and preferences. Because getPlaylistMode reads preferences first, the stored
            // value decides the mode from now on.
            playlist.shuffleMode = newMode;
        }

        // The service may not be running, but update if it is
        Playlist list = null;
        if (audioService != null)
        {
            list = audioService.getPlaylist();
        }
        if (list != null)
        {
            list.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and then reused, so showing it again
            // replaces the message on screen.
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
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            // The service gets the mode through its setter, while the local list's field is
            // assigned directly, and preferences keep it for getDefaultRepeatMode and later loads.
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action. Otherwise it is
        // removed from the menu.
        if (shareMenuEnabled)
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
        {
            menu.removeItem(R.id.share);
        }

        // Get action items in their current expanded/collapsed state
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void updateRefreshItem()
    {
        // Show the refresh progress now, or remember to show it once the menu item exists
        boolean needInitialUpdate;
        // A missing menu item leaves refreshInProgress true, so onCreateOptionsMenu expands the
        // action view later. After a successful expansion the flag reads false, so
        // onSaveInstanceState records nothing still to be shown.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needInitialUpdate = false;
        }
        else
        {
            needInitialUpdate = true;
        }

        refreshInProgress = needInitialUpdate;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private void hideRefreshProgress()
    {
        // Collapses the action view if it exists and always clears the deferred flag, so a refresh
        // that ends before the menu exists is not shown later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void applyThemeColors(int swatchColor)
    {
        // -1 means no swatch color is known, so the text color comes from the toolbar theme. That
        // happens only when the theme attribute resolves, otherwise the current color is kept.
        if (swatchColor == -1)
        {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
        {
            textColor = swatchColor;
        }

        controlColor = textColor;

        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            controlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), textColor);
        }
        ImageView play = this.findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps each icon's shape and alpha but replaces its color, so the play, pause
            // and stop icons all take the text color.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }

        TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        ImageView stop = this.findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.share:
                // Text from the service is used whenever it has a current track, even one from
                // another playlist. Otherwise the current item of this screen's list is described,
                // and the app name is the last fallback.
                String trackText = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                                    !title.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUrl())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }
                        trackText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    trackText = buildNowPlayingText(trackItem);
                }
                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                processed = true;
                break;

            case R.id.refresh:
                // Saves the list position before a new expansion replaces the list, so updateList
                // can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            case R.id.goto_current_track:
                showNoCurrentTrackErrorMessage();
                processed = true;
                break;

            // The shuffle choices do not set processed. The mode is applied below, and the item is
            // then passed to the superclass, whose answer becomes the return value.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices take effect only when a playlist exists. Without one, processed
                // stays false and the superclass handles the item.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    processed = true;
                }
                break;
        }

        // Handle repeat mode setting
        if (repeatMode != null)
        {
            setRepeatMode(repeatMode, null);
        }

        // Handle shuffle mode setting
        if (shuffleMode != null)
        {
            setPlaylistMode(shuffleMode, null);
        }

        if (!processed)
        {
            // Allow superclass to process
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // The play button plays this list's current index, or 0 without a playlist, and gives the
        // service this list first.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Start the service in case it's not running, and have it play the current track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(PLAYER_TYPE, 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list it moves to the previous track itself. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist())
            {
                final Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Next follows the same rule as previous, with a local advance marked as MANUAL.
            if (isPlayingCurrentPlaylist())
            {
                final Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null)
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles from the effective mode, which comes from preferences first, so the toggle
            // follows the stored choice even before a list exists.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Example: with no
            // stored mode the current mode is OFF, so one tap selects ONE_TRACK and shows
            // repeating_current_song.
            Playlist.RepeatMode mode = getDefaultRepeatMode();
            switch (mode)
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
            }
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses, then the uri if
     * shareable, all wrapped in the listening_to string. Example: title "Song", artist "Band", no
     * album, year "1999", shareable uri "u" give "Song (Band, 1999) u". A null or empty title
     * falls back to the uri alone. A null item, or one without title and uri, gives empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null)
            {
                if (trackTitle.length() > 0)
                {
                    String artistText = item.artist;
                    String albumText = item.album;
                    String yearText = item.year;

                    boolean haveArtist = artistText != null && artistText.length() > 0 ? true : false;
                    boolean haveAlbum = albumText != null && albumText.length() > 0 ? true : false;
                    boolean haveYear = yearText != null && yearText.length() > 0 ? true : false;

                    if (haveArtist || haveAlbum || haveYear)
                    {
                        trackTitle += " (";
                        if (haveArtist)
                        {
                            trackTitle += artistText;
                            if (haveAlbum)
                            {
                                trackTitle += ", " + albumText;
                            }
                            if (haveYear)
                            {
                                trackTitle += ", " + yearText;
                            }
                        }
                        else
                        {
                            if (haveAlbum)
                            {
                                trackTitle += albumText;
                                if (haveYear)
                                {
                                    trackTitle += ", " + yearText;
                                }
                            }
                            else
                            {
                                if (haveYear)
                                {
                                    trackTitle += yearText;
                                }
                            }
                        }
                        trackTitle += ")";
                    }
                    if (item.hasShareableUrl())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle += " " + item.uri;
                        }
                    }

                    trackText = trackTitle;
                }
                else
                {
                    if (item.uri != null && item.uri.length() > 0)
                    {
                        trackText = item.uri;
                    }
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackText = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in listening_to, so callers can test for length 0 and
        // choose their own fallback.
        if (trackText.length() > 0)
        {
            trackText = getString(R.string.listening_to, trackText);
        }
        return trackText;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean hasSeekBar()
    {
        return false;
    }

    private static boolean hasTimeDisplay()
    {
        return true;
    }

    private static boolean hasTitleDisplay()
    {
        return true;
    }

    /**
     * Always returns false, so every setAutoStart(isAnyCaching()) call switches auto-start off.
     */
    private static boolean isAnyCaching()
    {
        return false;
    }

    private Playlist.RepeatMode getDefaultRepeatMode()
    {
        String savedMode = getPlayerPreferences().getString(PREFS_REPEAT_MODE, null);
        // The stored enum name if there is one, otherwise OFF. An unknown stored name makes
        // valueOf throw IllegalArgumentException.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio19520_PlaylistManager.class);
        // The manager receives a base list with the same path, load mode and modes as onCreate's
        // direct build, and the resource arrays it expands. The result arrives as
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio19520/radio_playlist_158042_130378_19520";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = this.getClass().getName();
        Radio19520_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19520_track_files);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19520_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19520_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19520_track_types);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expansion is saved by the manager itself, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts refresh progress now, or marks it to start once the menu item exists.
        updateRefreshItem();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager reports a save in progress, so a second save request is not
        // queued on top of it.
        if (playlistExpandable && !Radio19520_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // end task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was even requested, and clears both flags so the next onStart
        // binds again. audioService itself stays set.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stopping the blinker can leave the time view invisible after its last tick, so it is
        // made visible explicitly.
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes the next start look them up again and lets
        // syncPlayerState rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is parcelled only while a lookup is running. onCreate treats its presence
        // as a request for track info.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        // Save track info
        savedInstanceState.putBoolean(TRACK_INFO_SHOWING, trackInfoShowing);
        // The scroll position is read from the live dialog only while it is showing. Otherwise
        // INFO_SCROLL_Y is not written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(INFO_DESCRIPTION, this.trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_ON_REFRESH_MENU_READY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_MENU_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only handle intents if they're coming from our player
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // Handle state change
            if (ACTION_STATE_CHANGED.equals(action))
            {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(PLAYER_TYPE, 0);

                // The state arrives as an enum name, and the switch sets the buttons, time text
                // and blinking for each state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        // Preparing shows the pause button straight away, stops any blinking and
                        // resets the time to 0:00 before playback begins.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // A stopped player resets progress and time, shows the play button and
                        // blanks the title, unless the title already shows the no_track text.
                        if (seekBar == null)
                        {
                            seekBar = Radio19520.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing resyncs with the service, which also starts the one-second progress
                    // updates, and stops the blinking left over from a pause.
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row, because the playback state shown in the
                // rows may have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                int position;

                // The position extra is formatted by TimeFormatter for the time text, and it also
                // moves the seek bar when one is present. A missing extra counts as 0.
                if (seekBar != null)
                {
                    position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    hasTimeDisplay();
                    position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                hasTitleDisplay();
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty or missing text becomes no_track. While the service is stopped, new text
                // is replaced by an empty title unless the title shows no_track, which keeps the
                // title blank after a stop, as the Stopped state does.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (ACTION_ERROR.equals(action))
            {
                // Errors from the service replace the title. A missing message changes nothing.
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record of each track with the files on disk and with what the
     * service is playing, off the main thread. Everything is read through activity, which must be
     * set before execute. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio19520 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // autoSave is true when storage is available, and a cached file is only kept as
                // downloaded when storage is available and the file exists.
                boolean autoSave = NetworkState.isStorageAvailable();
                boolean doDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The current item is taken from the service only when the service plays this
                    // list. Otherwise isPlayingThisPlaylist is false, and the current-item rules
                    // below do not apply.
                    if (isPlayingThisPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String playlistUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(playlistUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
                                // A track marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the mark. A track whose state is
                                // DOWNLOADED without the mark gets the mark when its file exists,
                                // and NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    boolean keep = false;
                                    if (autoSave && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        keep = true;
                                    }
                                    if (!keep)
                                    {
                                        activity.audioCacheService.setItemDownloaded(playlistUri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    boolean hasMedia = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    if (hasMedia)
                                    {
                                        boolean keep = false;
                                        if (autoSave && activity.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                            keep = true;
                                        }
                                        if (keep)
                                        {
                                            activity.audioCacheService.setItemDownloaded(playlistUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // Queued tracks start downloading when downloads are allowed,
                                // provided they are downloadable and not live streams. Otherwise a
                                // stale PLAYING or STREAMING state becomes STOPPED, except for the
                                // track this list is playing now.
                                CacheItem.CacheState state = cacheItem.state;
                                if (doDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else
                                {
                                    boolean clearState = state == CacheItem.CacheState.PLAYING ||
                                                    state == CacheItem.CacheState.STREAMING;
                                    if (clearState)
                                    {
                                        boolean setToStopped = true;
                                        if (isPlayingThisPlaylist && isCurrentItem)
                                        {
                                            // We're still playing this track
                                            setToStopped = false;
                                        }
                                        if (setToStopped)
                                        {
                                            activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // Do this regardless of cache state
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only clean up the cache state
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String playlistUri = item.uri;
                            if (activity.audioCacheService.isTracked(playlistUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean keep = false;
                                    if (autoSave && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        keep = true;
                                    }
                                    if (!keep)
                                    {
                                        activity.audioCacheService.setItemDownloaded(playlistUri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    boolean hasMedia = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    if (hasMedia)
                                    {
                                        boolean keep = false;
                                        if (autoSave && activity.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                            keep = true;
                                        }
                                        if (keep)
                                        {
                                            activity.audioCacheService.setItemDownloaded(playlistUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask's untyped result is an Object. onPostExecute unboxes it
            // again.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean result = (Boolean) resultObject;
            // Nothing is redrawn after cancellation or when no cache state changed.
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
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
            isAnyCaching();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action))
            {

            }
            else if (ACTION_RINGTONE_ERROR.equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // If we're playing this list then update and keep playing.
                boolean keepPlaying = false;
                // keepPlaying is decided against the list the screen had before the replacement
                // below, and it is true when the service has no list or holds that same playlist.
                // It can only be true when audioService is set.
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                    {
                        keepPlaying = true;
                    }
                    else if (currentPlaylist.isSamePlaylist(playlist))
                    {
                        keepPlaying = true;
                    }
                }

                // Repeat mode is the stored REPEAT_MODE (OFF when none) on every load. Shuffle mode
                // is carried over from getPlaylistMode().
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio19520_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    // Order: adopt the new list, bring the service along, reconnect the adapter,
                    // which may start a pending auto-play, and then save the loaded list back
                    // through the manager.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the service state forward and connect it to the new playlist
                    updateServicePlaylist(playlist);

                    // Ensure that adapter is connected to current playlist.
                    updateList();
                    savePlaylist();

                    // If we were playing this list, connect service and continue playing.
                    if (keepPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlayerState();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    isAnyCaching();
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // Expand the playlist now
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // If we're playing this list then update and keep playing.
                boolean keepPlaying = false;
                // Same handling as a load, without the save, because expandPlaylist already asked
                // the manager to save after expanding.
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                    {
                        keepPlaying = true;
                    }
                    else if (currentPlaylist.isSamePlaylist(playlist))
                    {
                        keepPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio19520_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the service state forward and connect it to the new playlist
                    updateServicePlaylist(playlist);

                    // Ensure that adapter is connected to current playlist.
                    updateList();

                    // If we were playing this list, connect service and continue playing.
                    if (keepPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAnyCaching();
                }

                // Remove progress indicator if present.
                hideRefreshProgress();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action))
            {
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored. Of the known statuses only ERROR_EXPANDING
                // changes the screen, by hiding the refresh progress. An unknown status name makes
                // valueOf throw IllegalArgumentException.
                if (statusString == null)
                {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void syncPlayerState()
    {
        if (audioService == null)
        {
            return;
        }

        // Get the now playing text, but only if we're the one playing this playlist
        if (isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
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
                    if (this.timeCurrentView != null)
                    {
                        // While playing, progressUpdater is scheduled to run after 1000 ms, and it
                        // keeps rescheduling itself for as long as playback continues.
                        this.timeCurrentView.postDelayed(progressUpdater, 1000);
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

    private void setTrackTitle(String title)
    {
        // The text is stored even when the title view cannot be found, so it is still saved and
        // restored with the instance state.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playback is running on this screen's list. In every
        // other case the play button shows, so exactly one of the two is visible whenever both
        // exist.
        boolean playingList = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same list as this screen according to isSamePlaylist, whatever
     * its playback state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null)
        {
            return false;
        }
        return (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setTimeText(String text)
    {
        // The view is looked up once and cached, and if it is missing the text is dropped.
        if (timeCurrentView == null)
        {
            timeCurrentView = this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Each tick flips the time view between visible and invisible. Whoever stops the blinker sets
     * the view back to visible, because the last tick may have hidden it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed on the main thread, so posted work runs there. Task
     * callbacks use it to change dialogs and show toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and time text from the service's position, or only the time text
     * without a seek bar. It reschedules itself every 1000 ms while the service plays and stops
     * once playback has ended or paused.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            // Update seekbar
            if (seekBar != null)
            {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                hasTimeDisplay();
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
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Set once in onCreate from the default display, and left at -1 when no display is available.
     */
    private int rotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again when the base class signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showNoCurrentTrackErrorMessage()
    {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel, so callers tell them apart by the button id.
        // Back-press and outside touches go to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int contentTextColor)
    {
        // -1 means the swatch has no dark primary color, so the controls keep their background.
        // The content text color is still applied, and -1 there also falls back to the toolbar
        // theme.
        boolean toolbarColorNeeded = primaryDarkColor != -1;
        if (toolbarColorNeeded)
        {
            toolbarColor = primaryDarkColor;
            LinearLayout player = this.findViewById(R.id.music_controls);
            if (player != null)
            {
                player.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentTextColor);
    }
}
