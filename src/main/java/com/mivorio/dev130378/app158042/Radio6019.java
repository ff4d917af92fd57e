/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop buttons, a time readout and a now-playing title. The
 * playlist is either built directly from resource arrays, or, when it is expandable, loaded,
 * expanded and saved by the Radio6019_PlaylistManager service, which replies through local
 * broadcasts that PlaylistManagerReceiver turns back into the shared playlist field. onStart binds
 * the audio service and registers the receivers, and onStop saves, unbinds and unregisters them.
 * The bind callback and syncServicePlaylist keep the activity's playlist and the service's
 * playlist the same object whenever both describe the same list. Context and options menus add
 * track-info dialogs filled by background tasks, ringtone setting behind write-settings and
 * storage permission steps, sharing, cache commands, and shuffle and repeat modes kept in shared
 * preferences.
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

public class Radio6019 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, so onStart's null check prevents registering the same receiver
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync task from an earlier start cannot update the list
     * after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    /**
     * -1 marks "not yet set"; onCreate fills it from AppInfo.getAppNameResId, and the share paths
     * pass it back to AppInfo.getAppName for the fallback message.
     */
    int accentColor = -1;
    /**
     * The playlist this screen shows; when the service plays the same list, the bind callback and
     * syncServicePlaylist replace this with the service's own object so both share one current
     * index and state.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager rather than being built from
     * resources; it enables the refresh menu item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found, and it survives rotation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable when the state is freshly computed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and playlist position kept across
     * the write-settings screen and the storage permission request; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of stacking a second toast.
     */
    private Toast toast = null;

    /**
     * Used as the tint for the control icons and texts until applyToolbarColor resolves the themed
     * color.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Callbacks trackInfoLoader;
    /**
     * serviceStarting is set as soon as bindService is issued, so onStart does not bind twice and
     * onStop still unbinds when the connection callback has not arrived yet; onStop clears both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Set true when a configuration change retains state, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; as initialised only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; background task callbacks post through it so
     * dialog and toast work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is played once,
     * either when the service connects or when the adapter is refreshed with the service bound,
     * and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService; the service reference comes through the binder's
     * serviceReference, and every later step checks audioService for null before using it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            //update the UI to reflect what the service is doing
            syncPlayerUi();

            if (audioService != null) {
                // A paused service that is playing this playlist gets the blinking time readout,
                // matching what the Paused broadcast would have shown.
                if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconciles playlists: an empty service receives this list, a service already playing
            // the same list hands back its own object, and a service playing a different list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // isSamePlaylist matches the content identity rather than the object, so after
                    // a reload the service may hold an older object for the same list; adopting it
                    // keeps the index the service advances visible here.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        //service is playing our playlist, so ensure we refer to the same object
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        //force list refresh
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // An explicit track index wins over the generic auto-play of track 0; both
                // triggers are cleared so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay){
                    playTrack(0);
                    pendingAutoPlay = false;
                }

            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * Track-info dialog state; onSaveInstanceState writes these fields and onCreate reads them
     * back so dialog 2 can be rebuilt with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is saved as a parcelable so dialog 3 can restart
     * the fetch after recreation, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info download failed; isHtmlChanged compares against it so the
     * same failing page is not fetched again. Volatile so a write from the StreamInfoTask error
     * callback is visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * When the cache service connects, it first switches to the shared "audio_cache.dat" file and
     * then merges this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio6019_cache.dat");
        }

        // Disconnection clears the bound flag and the track-info loader, but audioCacheService
        // keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist, reapply
     * the stored repeat and shuffle modes and push it to the service; NOT_LOADED starts an
     * expansion instead; ERROR only stops the refresh animation when the expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sync;
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it is true when the service
                // has no playlist or is playing the list that is about to be swapped out.
                sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are reapplied to the loaded list so that a saved playlist file
                // cannot override what the user last picked.
                repeatMode = getStoredRepeatMode();
                shuffleMode = getPlaylistMode();

                loadedPlaylist = Radio6019_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is saved back at once; the EXPANDED branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    if (audioService != null) {
                        if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays through
                // the manager's expand action.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getStoredRepeatMode();
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio6019_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion ends.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Each tick flips the current-time view's visibility; stopBlinking makes it visible again so a
     * stop between ticks cannot leave it hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Refreshes the seek bar and time once, then posts itself again after 1000 ms only while the
     * service reports playing, so the loop ends by itself when playback pauses or stops. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            //update seek position and refresh in one second
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists, the seek bar when present
                        // and otherwise the time view.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the control bar, wire the buttons and the list, restore saved
        // state, read the launch intent, then decide whether the playlist is built now or
        // requested from the playlist manager.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev130378.app158042.R.string.Radio6019_activity_title);

        // The control bar is a ViewStub filled with the radio_controls layout; NO_ID keeps the id
        // of the inflated layout's root instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev130378.app158042.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev130378.app158042.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // The button fields are only looked up when null, and each found button sends its clicks
        // to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev130378.app158042.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev130378.app158042.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev130378.app158042.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev130378.app158042.R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean gotTrackInfo = false;

        // These keys must match the ones onSaveInstanceState writes, including "LastBad7Html" and
        // "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // A pending info fetch counts like an open dialog when choosing the playlist load
                // age below.
                gotTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service reconnects and supplies fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An intent without the "AutoPlayTrack" extra yields -1, which means no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Only one manager job at a time: when a load or expansion is already running, the flags
        // are recomputed on a fresh start and the spinner is shown if it is expanding; the result
        // arrives later through PlaylistManagerReceiver.
        if (!Radio6019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app158042.R.array.Radio6019_track_types, com.mivorio.dev130378.app158042.R.array.Radio6019_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is 1000*60*60*24 = 86,400,000 ms, one day, in the normal case,
                // and 0 when a track-info dialog was showing or pending before recreation.
                loadPlaylist(showingTrackInfo || gotTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // repeat off, the stored shuffle mode and this class as owner, and is shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6019/radio_playlist_158042_130378_6019";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, com.mivorio.dev130378.app158042.R.array.Radio6019_track_files, com.mivorio.dev130378.app158042.R.array.Radio6019_track_titles, com.mivorio.dev130378.app158042.R.array.Radio6019_track_descriptions, com.mivorio.dev130378.app158042.R.array.Radio6019_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app158042.R.array.Radio6019_track_types, com.mivorio.dev130378.app158042.R.array.Radio6019_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Radio6019_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarTheme) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(toolbarTheme);
    }

    /**
     * A toolbarTheme of -1 resolves the color from R.attr.toolbar_theme; when that attribute is
     * missing (0), the previous toolbarThemeColor stays. The chosen color tints the play, pause
     * and stop icons with SRC_IN, which keeps each icon's shape and replaces its color, and colors
     * the title and time texts.
     */
    private void applyToolbarColor(int toolbarTheme) {
        if (toolbarTheme == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTheme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarThemeColor = toolbarTheme;
            }
        }
        else {
            toolbarThemeColor = toolbarTheme;
        }

        // toolbarTextColor is a tint derived from the theme color; the views below are colored
        // with toolbarThemeColor itself.
        toolbarTextColor = toolbarThemeColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarThemeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position, and then handles a pending auto-play when the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context-menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev130378.app158042.R.layout.audio_list_row_radio6019));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //jump to last list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // With no bound service the auto-play index is kept, so the bind callback can play it
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playIt = false;
                boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play when the service is stopped, or paused on a different playlist; leave it
                // alone while it is playing or preparing, or paused on this same list. Example:
                // service paused on another list, autoPlayTrackIndex 2, so playTrack(2) runs.
                if (audioService.isStopped()) {
                    playIt = true;
                }
                else if (!audioService.isPaused() || sync) {
                    playIt = false;
                }
                else {
                    playIt = true;
                }
                if (playIt) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (pendingAutoPlay) {
                boolean playIt = false;
                boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playIt = true;
                }
                else if (!audioService.isPaused() || sync) {
                    playIt = false;
                }
                else {
                    playIt = true;
                }

                if (playIt) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private boolean pendingAutoPlay;

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: stored preference, then the current playlist's mode, then the service's mode,
     * then SEQUENTIAL. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }

        return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Asks the playlist manager to load "Radio6019_playlist.json" with the given maximum age; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.action.LOAD", null, this, Radio6019_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6019_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.action.SAVE", null, this, Radio6019_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6019_playlist.json");
        // The manager's static current playlist is set before the service is started, so the save
        // action works on this activity's list.
        Radio6019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without resource arrays, then passes the arrays'
     * resource ids so the service fills it in the background, saves it afterwards and broadcasts
     * PLAYLIST_EXPANDED. The spinner starts at once and stops on the EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6019_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6019/radio_playlist_158042_130378_6019";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio6019_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app158042.R.array.Radio6019_track_files);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app158042.R.array.Radio6019_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app158042.R.array.Radio6019_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app158042.R.array.Radio6019_track_types);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6019_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (for example with an empty list) is stored as 0 so the restored scroll
            // stays in range.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        // The playback state name and current index are stored together with the
                        // scroll position; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());

                        int currentTrack = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    boolean isPlaylistActive() {
        // True only while the service is bound and holding a playlist that matches this one, which
        // gates the progress and state updates.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the service, first carrying over the current track and playback state
     * when the service holds an older object for the same list. A service playing a different list
     * is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the playlist field before calling, so this compares the service's
                // object with the new one; when they are already the same object, only the
                // playback state is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when its item equals the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first by equality and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) is not valid, so the new list keeps its own
                    // current index in that case.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is shown in the action bar when sharing is enabled and removed otherwise;
        // the refresh item stays only when needRefreshAction is set.
        inflater.inflate(com.mivorio.dev130378.app158042.R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev130378.app158042.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev130378.app158042.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev130378.app158042.R.id.share);
        }

        if (needRefreshAction) {
            // The menu item is kept so the refresh spinner can be expanded and collapsed later; a
            // start requested before the menu existed is carried out here.
            refreshMenuItem = menu.findItem(com.mivorio.dev130378.app158042.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without a menu item yet,
     * startProgressWhenReady defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On API 23 and later the system write-settings grant is checked; before that no grant is
     * needed, so it returns true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            return (canWrite);
        }
        return (true);
    }

    /**
     * A device counts as a phone when TelephonyManager is unavailable or reports any phone type
     * other than NONE, which gates the ringtone entry and setRingtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6019_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    /**
     * Coming back from the stopped state, an expandable list is reloaded according to the
     * manager's stored status: EXPANDED expands again, SAVED loads with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        //see if we need to expand the saved playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio6019_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere is picked up.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and the
        // player type extra go to the service together with the bind.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts stay inside the app; the filter lists every service event
        // AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service connection arrives, and then the callback calls it again.
        syncPlayerUi();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * list's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");

                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    case Playing:
                        syncPlayerUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    // On Preparing the title, progress and time are reset for the new track, and
                    // the pause button appears at once.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    // On Stopped the title is cleared, unless it already shows the "no track"
                    // text.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app158042.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The whole list is redrawn so that rows that depend on the playback state are
                // updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                //update current position
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //update now playing text

                String text = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the "no track" string; while stopped, any other
                // incoming text is blanked when the title is not already "no track".
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev130378.app158042.R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app158042.R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The blinking stops only when the time view exists; making it visible again undoes a stop
     * that happens during the hidden half of a blink.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the title, time, progress loop and buttons from the service, only when the service
     * is playing this playlist.
     */
    private void syncPlayerUi() {
        if (audioService == null) {
            return;
        }

        if (isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when the title view is not cached yet,
                // for example right after onStop or playTrack cleared it; setTrackTitle then
                // caches it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                // Restarts the once-per-second progress loop, which ends by itself when playback
                // stops.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio6019_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding also covers a bind still in progress, so the connection is released in both
        // states.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is visible, otherwise the last stored
        // trackInfoScrollY is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.mivorio.dev130378.app158042.R.id.scrollview);
            if (view != null) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen; once the grant is present the pending ringtone continues to the storage
        // permission step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched;
        // onPrepareDialog fills 2 and starts the fetch for 3.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev130378.app158042.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev130378.app158042.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev130378.app158042.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch task and clears the pending track; removeDialog
                // makes sure a fresh dialog is created next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden otherwise; the
                // title falls back to the "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app158042.R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev130378.app158042.R.string.track_has_no_title));
                    }

                    View header;
                    View line;

                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the filled dialog has been
                            // laid out; it is only restored when a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for pendingTrack: stream status for live streams, embedded
                // metadata for assets and a URL lookup for other items. All results come back
                // through handler posts that close this dialog.
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream()) {
                        // A stream whose URI matches the last failure is shown at once with empty
                        // stream info instead of being fetched again.
                        if (isHtmlChanged(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failure records the URI, so the
                                    // next request for it skips the fetch.
                                    lastBadHtml = item.uri;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            //don't process error twice for same page
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null result is treated like a failure: the task state is
                                // cleared and a toast is posted.
                                if (info == null) {
                                    onTrackInfoFailure(item);
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // The fields are filled on the UI thread, artist, album and
                                    // year from the metadata and title and description from the
                                    // playlist item, before dialog 2 is shown from the top.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            public void onTrackInfoFailure(AudioItem track) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when it is non-empty;
                        // for example folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(callback);
                            trackInfoTask = task;

                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending track, as after a cancelled fetch, the progress dialog only
                    // closes itself.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * The task state is cleared at once; the dialog swap runs on the UI thread through the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastString;
        // The empty info is compared by identity with ShoutcastInfo.empty(), so only real stream
        // data builds the status block. The song title is placed under the station title,
        // separated by a blank line.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Five lines joined by the platform line separator: online or offline (any non-zero
            // status counts as online), current and unique listeners, peak, maximum and bitrate.
            shoutcastString =
                    getString(info.status != 0 ? com.mivorio.dev130378.app158042.R.string.metadata_status_online : com.mivorio.dev130378.app158042.R.string.metadata_status_offline) + newLine +
                            getString(com.mivorio.dev130378.app158042.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(com.mivorio.dev130378.app158042.R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(com.mivorio.dev130378.app158042.R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(com.mivorio.dev130378.app158042.R.string.metadata_bitrate, info.bitrate);

        }
        else {
            trackInfoTitle = item.title;
            shoutcastString = "";
        }

        trackInfoShoutcast = shoutcastString;
        // Stream entries have no artist, album or year, so those sections are hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isHtmlChanged(String html) {
        // A null URI counts as unchanged, so no fetch is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case com.mivorio.dev130378.app158042.R.id.refresh:
                // The scroll position and current track are stored before the list is rebuilt by
                // the expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.mivorio.dev130378.app158042.R.id.stop:
                if (audioService != null) {
                    // The stop request is sent as a service command, which reaches the service
                    // whether or not this activity is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case com.mivorio.dev130378.app158042.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev130378.app158042.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.mivorio.dev130378.app158042.R.id.share:
                String msg = "";

                // Share text prefers the service's now-playing text plus the track URL when it is
                // shareable, then the playlist's current item formatted by formatNowPlaying, then
                // a message naming the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.mivorio.dev130378.app158042.R.string.no_track))) {
                        msg = getString(com.mivorio.dev130378.app158042.R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUrl()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    msg = formatNowPlaying(item1);
                }

                if (msg.length() == 0) {
                    msg = getString(com.mivorio.dev130378.app158042.R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(sendIntent);
                handled = true;
                break;

            // The repeat items are only applied when a playlist exists; otherwise the item is left
            // unhandled and goes to the superclass.
            case com.mivorio.dev130378.app158042.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev130378.app158042.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev130378.app158042.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle items do not set handled, so after applying the mode the superclass also
            // receives the selection.
            case com.mivorio.dev130378.app158042.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case com.mivorio.dev130378.app158042.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, adds the URL when
     * the track has a shareable one, and wraps it in the "listening to" string; without a title
     * the URI alone is used, and with neither it returns "".
     */
    private String formatNowPlaying(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // append "(artist, album, year)" for whichever of them are present
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (track.hasShareableUrl()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + track.uri;
                }
                else {
                    nowPlaying = title;
                }
            }
            else if (track.uri != null && track.uri.length() > 0) {
                nowPlaying = track.uri;
            }
        }

        return nowPlaying.length() > 0 ? getString(com.mivorio.dev130378.app158042.R.string.listening_to, nowPlaying) : "";
    }

    /**
     * The mode is written to both this list and the service's list (they may be the same object)
     * and is stored under PLAYLIST_MODE; the toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The repeat mode stored by setRepeatMode (OFF when none is stored).
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The service receives the mode through its setter, while the local playlist's field is set
     * directly; REPEAT_MODE is what getStoredRepeatMode and the repeat button read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio6019.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callbacks stop touching this activity, and the
        // service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the pending ringtone and asks to open the system write-settings screen for this
     * package; its result arrives in onActivityResult with code 50, while declining or cancelling
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        pendingRequestCode = type;
        pendingItemIndex = item;
        showConfirmDialog(getString(com.mivorio.dev130378.app158042.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Needs storage write permission: if it is missing, a rationale dialog or the system request
     * follows with the ringtone type as request code, and onRequestPermissionsResult finishes the
     * work. If it is granted, the type is mapped to the RingtoneManager constant and the pending
     * request is cleared.
     */
    private void setRingtoneWithPermission(int type, int item) {
        pendingRequestCode = type;
        pendingItemIndex = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev130378.app158042.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio6019.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio6019.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected decodes; 6 is track info, 1 ringtone, 2 notification, 3 alarm and
        // 4 share.
        if (playlist == null || !playlist.isValidIndex(pos))  {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, com.mivorio.dev130378.app158042.R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(com.mivorio.dev130378.app158042.R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone, checked by hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, pos, 0, com.mivorio.dev130378.app158042.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0, com.mivorio.dev130378.app158042.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0, com.mivorio.dev130378.app158042.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, pos, 0, com.mivorio.dev130378.app158042.R.string.audio_context_menu_share);
        }
    }

    /**
     * Refuses without mounted external storage, a playlist or a valid item, and also for live
     * streams or a ringtone on a device without telephony; otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(com.mivorio.dev130378.app158042.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Radio6019.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist == null) {
            Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            item = null;
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                String message = getString(com.mivorio.dev130378.app158042.R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(Radio6019.this, message, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.mivorio.dev130378.app158042.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.mivorio.dev130378.app158042.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.mivorio.dev130378.app158042.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        return typeName;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem currentItem;
        Intent intent;

        // The item id is the row position; -1 means the item did not come from this list's menu,
        // so the superclass handles it.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Without the write-settings grant the request first goes through the system
                    // settings screen and then resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, pos);
                    }
                    else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, pos);
                    }
                    else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, pos);
                    }
                    else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                return true;

            case 4:
                if (shareAllowed) {
                    // Sharing a row builds its message with formatNowPlaying, falling back to a
                    // message naming the app; a missing item or playlist shows a toast instead.
                    intent = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(pos);
                        if (currentItem != null) {
                            String msg = formatNowPlaying(currentItem);

                            if (msg.length() == 0) {
                                msg = getString(com.mivorio.dev130378.app158042.R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 6:
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // Storing the item and showing dialog 3 starts the fetch in
                        // onPrepareDialog.
                        pendingTrack = currentItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // download, then play
            {
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and share extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio6019_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
                        }
                        // The play command carries a second PendingIntent that asks the playlist
                        // manager to load the saved playlist file.
                        Intent loadIntent = Radio6019_PlaylistManager.createLoadIntent(this, "Radio6019_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same request is sent as a DOWNLOAD service command carrying the
                            // auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(currentItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            // break leads to the analytics calls and returns true; a null
                            // PendingIntent shows an error toast instead.
                            break;
                        }
                        Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case 12: {
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        currentItem = playlist.getItem(pos);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }
                return true;
            }

            case 14:
            case 15:
                playTrack(pos);
                break;

            case 16:
            {
                boolean playing = false;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    playing = true;
                }
                if (playing) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17:
            {
                boolean playing = false;
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    playing = true;
                }
                if (playing) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 18: // cache reset
            {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is also rewound to 0; in both branches the cache service's
                    // stored progress for the URI is reset to 0 and the list is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(pos), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19:
            {
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        // Deleted through the bound service when available, otherwise by a DELETE
                        // service command.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(currentItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev130378.app158042.R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(com.mivorio.dev130378.app158042.R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;

        switch (v.getId()) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            case com.mivorio.dev130378.app158042.R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trkidx = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent defaultIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    defaultIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trkidx);
                    defaultIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                    startService(defaultIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case com.mivorio.dev130378.app158042.R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case com.mivorio.dev130378.app158042.R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case com.mivorio.dev130378.app158042.R.id.prev:
                // When the service is playing this list, previous and next go to the service;
                // otherwise only the local playlist cursor moves and the list is redrawn.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case com.mivorio.dev130378.app158042.R.id.next:
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio6019.this, com.mivorio.dev130378.app158042.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case com.mivorio.dev130378.app158042.R.id.indicator_shuffle:
                // Toggles between sequential and shuffle, based on the stored mode, and shows a
                // toast naming the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev130378.app158042.R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev130378.app158042.R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
            {
                // Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev130378.app158042.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
        }
    }
    /**
     * Last text sent to setTrackTitle; it is kept in the saved state and compared with the "no
     * track" string in the Stopped handling.
     */
    private String statusText;

    private TextView trackTitleView;

    /**
     * The text is recorded even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev130378.app158042.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev130378.app158042.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The track is read through the adapter, and playback starts only when it exists and the
     * service is bound; the title view is cleared so syncPlayerUi refreshes the title from the
     * service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent defaultIntent = new Intent(audioService.getPlayAction(), null, Radio6019.this, audioService.getClass());
            defaultIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackIndex);
            startService(defaultIntent);

            trackTitleView = null;

            // When the connection is not established yet, the play intent is also used to bind,
            // and the bind callback then updates the screen.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(defaultIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * The pause button is shown only when playback is running on this list; otherwise the play
     * button is shown.
     */
    private void updateControls(boolean playing) {
        boolean paused = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev130378.app158042.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev130378.app158042.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the current playback,
     * off the UI thread, and redraws the list afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio6019 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage unavailable counts like a missing file: downloaded items then lose their
                // downloaded flag.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, the comparison uses AudioItem.empty() as
                    // the current track, so no row counts as current.
                    AudioItem currentTrack = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag without a readable file is cleared; a
                                // DOWNLOADED state without the flag gets the flag when the file
                                // exists and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when downloads are allowed and the
                                // track is downloadable and not a live stream; rows still marked
                                // playing or streaming that are not the active current track are
                                // set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused, its record
                            // is left as it is.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, with no playback states.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is reported as a Boolean; onPostExecute redraws the list only when it is
            // true and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
