/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending intents to AudioService while reading state back from the bound service
 * object and from its local broadcasts. The playlist is either built straight from resource arrays
 * or, when expandable, loaded or expanded by the Radio52068_PlaylistManager service, which hands
 * the result over through its static current playlist and a PLAYLIST_* broadcast. onStart binds
 * the audio service and registers the three receivers, and onStop unbinds and unregisters them, so
 * service-driven updates only arrive between those two calls. Row context menus open track-info
 * dialogs, set a track as ringtone, notification or alarm sound after the needed permission steps,
 * share, and run cache actions. Shuffle and repeat modes are stored in a private SharedPreferences
 * file and read back on every toggle.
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

public class Radio52068 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentReachabilityChecker themeChecker = new MivorioActivity.ParentReachabilityChecker();
    private static boolean supported = true;

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack
     * binds again while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart and playTrack do not bind twice while a
     * connection is pending; onStop clears it together with serviceBound.
     */
    private boolean bindingInProgress = false;
    /**
     * The pending sound-setting request: the code 1, 2 or 3 (ringtone, notification, alarm) from
     * the context menu, kept across the WRITE_SETTINGS and storage permission steps. -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that goes with pendingRequestCode; it is reset to -1 whenever the
     * request finishes, is refused or is cancelled.
     */
    private int pendingRequestAction = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Callbacks cacheHelper;
    /**
     * Cancelled and cleared in onStop so a running sync loop sees isCancelled and ends.
     */
    private CacheSyncTask cacheTask;
    /**
     * Toggled by the blinker on each tick, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Handles replies from the playlist manager service; onStart registers it for five actions and
     * onStop removes it, so replies sent while stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because afterwards the
                // comparison would be against the new list. A service holding no playlist counts
                // as ours, so it receives the fresh one.
                boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap: getPlayMode falls back to the current
                // playlist's shuffle mode, and the loaded playlist's own modes are overwritten
                // with these.
                Playlist.RepeatMode repeatMode = supportedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager passes the result through its static current playlist; when that is
                // null the broadcast leaves the screen unchanged.
                Playlist newPlaylist = Radio52068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Fixup modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track onto the new list so the highlighted row
                    // stays on the playing track.
                    syncPlaylistPosition(playlist);
                    updatePlaylistView();
                    // On a plain load the playlist is written back to Radio52068_playlist.json;
                    // the expanded branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // A paused track of this playlist makes the time label blink again after the
                    // list is replaced.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = supportedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio52068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Fixup modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistPosition(playlist);
                    updatePlaylistView();
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh action always stops
                // spinning once expansion ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; valueOf throws for any other
                // text, and a missing extra skips the switch.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion failure affects the screen, by stopping the
                            // refresh animation; save and load failures are ignored here.
                            stopRefreshAnimation();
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
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Text and icon colour for the controls; applyTheme replaces it once it can resolve the
     * toolbar theme or receives a colour.
     */
    private int currentColor = -536870913;
    /**
     * Derived from currentColor in applyTheme through ThemeUtils.getTintColor.
     */
    private int tintColor = -536870913;
    /**
     * Background colour of the controls area, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Receives the result broadcasts of SetRingtoneService; both the success and the error action
     * are accepted and take no action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags gate both the context-menu entries and their handlers. With these starting
     * values only track info and share entries are added to a row menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Publishes the playlist through the manager's static field before starting the SAVE service,
     * since the manager writes whatever that field holds to the named JSON file.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent saveIntent = new Intent("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.action.SAVE", null, this,
            Radio52068_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio52068_playlist.json");
        Radio52068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for the ringtone type a phone radio; each failure shows its own toast. Only
     * when all pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSystemSound(int position, int type) {
        // Needs mounted external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null, which leads to the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Can't set ringtone from a stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Once the audio service connects, its object is stored, the controls are synced, and the
     * activity's playlist is reconciled with the service's. A pending auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; get may yield null, which
            // is why every later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes ours, with auto start turned
                // off so it does not begin playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits for the connection, since playTrack needs the service. Example:
                // launched with AutoPlayTrack 2, track 2 plays once here and the field goes back
                // to -1 so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * When the cache service connects, it is switched to the shared audio_cache.dat file first and
     * then asked to merge entries from the Radio52068_cache.dat file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile(Radio52068CacheFile);
            cacheService.loadAndMerge(LegacyCacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped with the cache connection, since it was tied to that service.
            cacheHelper = null;
        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the audio
     * service's state, off the main thread; the result is true when any record changed. The
     * activity field must be assigned before execute, as doInBackground reads it with no null
     * check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio52068 activity;
        @Override
        protected Object doInBackground(Object... params) {
            boolean downloaded = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // While isStorageAvailable returns false, every record flagged as downloaded is
                // treated as missing and reset below.
                boolean downloadOnWifi = NetworkState.isStorageAvailable();
                // Queued downloads are only started while isDownloadAllowed returns true.
                boolean downloadOnMobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's track, and isService keeps the
                    // play-state branches below from running.
                    AudioItem current = isService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked per item so cancel(true) from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isTracked(source)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);
                                // A record flagged downloaded whose file is gone, or whose storage
                                // check fails, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(downloadOnWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(source, false);
                                        downloaded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    downloaded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when allowed, and never for
                                // live streams or items that are not downloadable.
                                if (downloadOnMobile && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isService || !isCurrent) {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                        downloaded = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, whether or not the cache already tracked
                            // it.
                            if (isService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(source, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    downloaded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                                    downloaded = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, cache only
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (activity.cacheService.isTracked(source)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);
                                if (cacheItem.downloaded) {
                                    if (!(downloadOnWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(source, false);
                                        downloaded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    downloaded = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(downloaded);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean downloaded = (Boolean) result;
            // Rows are only redrawn when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && downloaded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise the service
     * turns the name into a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each tick flips the time label between visible and invisible; stopBlinking makes it visible
     * again so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set when the audio service connects and cleared in onDestroy; most methods check it for null
     * first.
     */
    private AudioService audioService;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle; saved as StatusText and shown again after recreation.
     */
    private String statusText;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time label from the service's position and reposts itself every
     * 1000 ms while the service is playing; a position of -1 shows 0:00. Once playback stops the
     * loop ends until syncPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * A private preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position is
     * kept separately in the activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Display rotation taken in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra; -1 means no auto-play is waiting.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the playlist has to come from the playlist manager instead of the resource arrays
     * directly; it decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service and playlist are both available; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio52068_activity_title);
        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated so views from radio_controls can be
        // found.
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
        // The layout must contain R.id.recycler; recyclerView is used without a null check here
        // and in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfo = false;
        // Restores the track-info dialog contents and the refresh flags. A restored pendingItem
        // also counts as showing track info, which changes the maximum age used for loading below.
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Keeps a refresh animation requested before recreation so onCreateOptionsMenu can
            // start it again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh start the expandable flag and the refresh action
        // are worked out here.
        if (Radio52068_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio52068_track_types, R.array.Radio52068_track_files);
                refreshActionPending = playlistExpandable;
            }
            // Expansion shows the refresh animation; if the menu does not exist yet,
            // startRefreshAnimation defers it through startProgressWhenReady.
            if (Radio52068_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52068_track_types, R.array.Radio52068_track_files);
            // A non-expandable playlist is built directly from the four resource arrays, with the
            // stored shuffle mode, repeat off and this class as owner.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52068/radio_playlist_158042_130378_52068";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio52068_track_files, R.array.Radio52068_track_titles, R.array.Radio52068_track_descriptions, R.array.Radio52068_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            } else {
                refreshActionPending = true;
                // Loads the saved JSON with a maximum age of 0 when track info is showing or
                // pending, otherwise 86400000 ms, which is one day.
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyTheme to resolve the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is not older than maxAge
     * milliseconds; the receiver handles the loaded and not-loaded replies.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.action.LOAD", null, this,
            Radio52068_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio52068_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's static playlist with one built only from the path, modes and owner, then
     * sends the resource array ids so the manager fills and saves it. The refresh animation runs
     * until the receiver sees PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio52068_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52068/radio_playlist_158042_130378_52068";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio52068_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52068_track_files);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52068_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52068_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52068_track_types);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio52068_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, scrolls to the row
     * saved by savePlaybackState, then runs any pending auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52068));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to last position on screen
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Selection has changed, change or begin playing
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Selection has changed, change or begin playing
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was waiting, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Brings the service's current track over to a freshly loaded playlist
    private void syncPlaylistPosition(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.checkState runs before the comparisons.
                Playlist.checkState();
                // When the service holds the activity's current playlist, the index matching is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist that is a different list entirely is left in place and
                    // the new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is still the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item, then by uri. Example: index 4 holds another item, indexOf fails,
                    // indexOfUri finds 2, so index 2 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, since setAsSystemSound refuses
            // ringtones on devices without one.
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 means the entry was not added by this activity's row
        // menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // Track info: the row's item is stored as pendingItem and the progress dialog is
            // shown; onPrepareDialog then starts the fetch.
            case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(Dialog_GetTrackInfo);
                    }
                }
                break;
            }
            // Groups 1 to 3 are reused as request codes through the permission steps. When
            // WRITE_SETTINGS is already allowed the storage check comes next; otherwise the
            // settings permission is asked for first, and onActivityResult resumes.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Share text comes from describeItem, falling back to a listening-to message with the
            // app name.
            case 4:
                if (canShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String playingText = describeItem(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Only a built intent counts as handled here; failures after their toast break
                    // out below.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download then play: a PLAY intent for AudioService carries the track index, player
            // type, playlist id, manager prefix, title, and a PendingIntent that reloads the saved
            // playlist. It is wrapped in a PendingIntent and given to the cache service, or to a
            // DOWNLOAD service intent when the cache service is not connected.
            case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // IdGenerator supplies a new request code for each PendingIntent, so one
                        // for another track does not replace this one.
                        int requestCode = IdGenerator.next();

                        Playlist oldPlaylist = playlist;
                        String fileName = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                        if (oldPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", oldPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio52068_PlaylistManager.getActionPrefix());
                        // The title extra is only added when the item has a non-empty title.
                        if (fileName != null && !fileName.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", fileName);
                        }
                        Intent loadIntent = Radio52068_PlaylistManager.createLoadIntent(this, "Radio52068_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download without playing, for downloadable items that are not live streams; the
            // cache service is called directly when connected, otherwise AudioCacheService is
            // started with AUTOPLAY false.
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancel only works through a connected cache service; otherwise it breaks out.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause is only sent when the row is the current index of the playlist the service
            // holds.
            case 16:
            {
                if (audioService != null && playlist != null) {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingOurPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Stop follows the same rule as pause: only for the service's current row of this
            // playlist.
            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingOurPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Restart from the beginning: the current row is sought to 0 and its saved progress
            // cleared; any other row only has its saved progress cleared, which needs the cache
            // service.
            case 18:
            {
                boolean actionTaken = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingOurPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        actionTaken = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        actionTaken = true;
                    }
                    if (actionTaken) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, through the cache service when connected or else by
            // starting AudioCacheService with the DELETE action.
            case 19:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                            return true;
                        }
                        Intent removeIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
                        startService(removeIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every case that breaks out, including those whose checks failed, ends here and reports
        // the item as handled.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Entries from this legacy cache file are merged into the shared one when the cache service
     * connects.
     */
    private static final String LegacyCacheFile = "Radio52068_cache.dat";
    private static final String Radio52068CacheFile = "audio_cache.dat";
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * -1 until onCreate resolves it; used for share texts that fall back to the app name.
     */
    int appLabelId = -1;
    /**
     * Inflated once in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * True for any non-null uri other than the last stream whose info fetch returned null, so such
     * a stream is not queried again and gets empty info instead.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with a fetch result; the dialog work is posted to the handler, which closes the
     * progress dialog and shows the info dialog. Stream details replace artist, album and year,
     * and the scroll position starts at the top.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialog_GetTrackInfo);
                    String shoutcast = "";
                    // The != test compares references, so only the exact object returned by
                    // ShoutcastInfo.empty() counts as no stream info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String title = "";
                        // With a song title the dialog title is the track title, two line
                        // separators and the song title; example: "Jazz FM" and "Blue" give "Jazz
                        // FM", a blank line, then "Blue".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title = trackItem.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            title = trackItem.title;
                        }
                        // A non-zero status selects the online text; listener counts and bitrate
                        // each get their own line, and only the bitrate line has no trailing
                        // separator.
                        shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoTitle = title;
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);
                    isNewHtml(trackItem.uri);
                }
            };
            handler.post(showDialog);
        }
    }

    /**
     * Managed-dialog ids; showDialog reuses a created dialog, so its contents are filled on every
     * show in onPrepareDialog.
     */
    static final int Dialog_TrackInfo = 2;
    static final int Dialog_GetTrackInfo = 3;
    /**
     * The uri of the last stream whose info came back null; volatile, and kept across recreation
     * as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; saved as GettingTrackInfo, and a restored value marks
     * track info as showing in onCreate.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The info dialog clears showingTrackInfo on OK or cancel so it is not restored after
     * recreation; the progress dialog is indeterminate and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog = null;
        switch (id) {
            case Dialog_TrackInfo:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlgInt, int index) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case Dialog_GetTrackInfo:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed as well, so the next showDialog builds a fresh
                        // progress dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(Dialog_GetTrackInfo);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog has a heading, a divider line and a text view; all three
        // are shown only when that section's text is non-empty and are otherwise gone.
        if (id == Dialog_TrackInfo) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is replaced by the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out; otherwise the saved offset could exceed the current
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Dialog_GetTrackInfo) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A stream that already returned no info skips the network and gets empty info
                // straight away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                if (info == null) {
                                    // A null result records the uri as bad so later requests for
                                    // it skip the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo i) {
                        // A null TrackInfo leaves all four fields null; the title then falls back
                        // to the item's own title below.
                        String title = i == null ? null : i.title, album = i == null ? null : i.album, artist = i == null ? null : i.artist, year = i == null ? null : i.year;
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(Dialog_GetTrackInfo);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(Dialog_TrackInfo);
                    }
                };
                if (item.isAsset()) {
                    MetadataLoader fileTask = new MetadataLoader(metadataListener);
                    infoTask = fileTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path gets the playlist folder in front when one is set.
                        // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next pass of the message loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Dialog_GetTrackInfo);
                    }
                });
            }
        }
    }

    /**
     * Stores the dialog and refresh state read back in onCreate. The scroll offset is written only
     * while the info dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState; valueOf throws for null
                // or any other text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private boolean configChanging;

    /**
     * Share is shown as an icon in the bar when showShareAction is set and removed otherwise; the
     * refresh item is kept only while refreshActionPending is true, and an animation deferred
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh action's menu item; null while the action is removed, which makes
     * startRefreshAnimation defer the animation.
     */
    private MenuItem refreshItem;

    /**
     * Entries that set actionTaken are handled here; the rest, including the two shuffle entries,
     * are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean actionTaken = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list scrolls back to
                // it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionTaken = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                actionTaken = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionTaken = true;
                }
                break;
            // The service's now-playing text comes first, then a shareable uri is appended.
            // Example: now playing "Song A" with shareable uri U gives the listening-to text for
            // "Song A", a space, then U.
            case R.id.share:
                String playingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title1 = audioService.getNowPlayingText();
                    if (title1 != null && title1.length() > 0 && !title1.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title1);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    playingText = describeItem(audioItem);
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                actionTaken = true;
                break;
            default:
                break;
        }
        boolean handled = actionTaken;
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)". A URL item
     * also gets " " and its uri appended. With no title, the uri alone is used. The result is
     * wrapped in the listening_to string; with no title and no uri it is "".
     */
    private String describeItem(AudioItem audioItem) {
        String playingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                playingText = title;
            } else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    playingText = audioItem.uri;
                }
            }
        }
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52068_activity_title);
    }

    /**
     * Returns the stored REPEAT_MODE, OFF when none is stored. The playlist receiver applies it to
     * every loaded playlist, and the repeat indicator reads it as the current mode.
     */
    private Playlist.RepeatMode supportedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * The stored PLAYLIST_MODE comes first, then the playlist's mode, then the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode playMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            playMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (playMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playMode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object, then stores PLAYLIST_MODE so getPlayMode and later loads use it. commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * The service is told through its setter, then the playlist is updated and REPEAT_MODE stored;
     * the repeat indicator reads that stored value to decide the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Set when the refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts the animation and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; saved across recreation as
     * NeedRefreshAction.
     */
    private boolean refreshActionPending;

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Means the service holds the same playlist as this screen, not that it is playing; receivers
     * and UI syncing use it as their gate.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a grant the user gives in Settings;
     * earlier versions allow it by default.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour, and only the text colour is applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestSettingsPermission opens the system settings
        // screen. If the grant now exists, the stored sound request continues to the storage step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestAction != -1) {
                    ensureStoragePermissionAndSet(pendingRequestCode, pendingRequestAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * textColor -1 resolves the colour from the toolbar theme; if that theme attribute is missing,
     * currentColor keeps its previous value. The colour is then applied to the play, pause and
     * stop icons, the title and the time label.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                currentColor = textColor;
            }
        } else {
            currentColor = textColor;
        }
        tintColor = currentColor;
        int darkThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (darkThemeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, darkThemeId), currentColor);
        }
        ImageView controlHost = (ImageView) findViewById(R.id.play);
        if (controlHost != null) {
            controlHost.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        controlHost = (ImageView) findViewById(R.id.pause);
        if (controlHost != null) {
            controlHost.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        controlHost = (ImageView) findViewById(R.id.stop);
        if (controlHost != null) {
            controlHost.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time label is looked up lazily and cached; stopBlinking and the progress loop rely on
     * that cached reference.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The only place the seek bar is looked up, so until a reset the progress updates touch only
     * the time label.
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing while the time label has not yet been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen for this
     * package with request code 50, and any other button or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int permissionCode, int trackNumber) {
        pendingRequestCode = permissionCode;
        pendingRequestAction = trackNumber;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestAction = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestAction = -1;
                }
            }
        );
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener receives OK and Cancel and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener response,
        DialogInterface.OnCancelListener cancellation) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, response)
            .setNegativeButton(android.R.string.cancel, response)
            .setOnCancelListener(cancellation)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; in every
        // other case play shows instead.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row as current, then, with the service and an adapter item present, hands the
     * playlist to the service and sends a play intent with the index. Without a service nothing is
     * sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                // The play intent is reused to bind, so the connection callback finishes the UI
                // update once the service connects.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is deferred through startProgressWhenReady until
     * onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or pending, then
     * registers the three receivers with the local broadcast manager; each null check keeps a
     * receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio52068.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Only runs while the service holds this playlist. The title is written only when no title
     * view is cached, so calls after the first leave it alone until playTrack or onStop clear the
     * cache.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                // The progress loop starts one second later and reposts itself while playing.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the title view is missing, so it can be saved and shown
        // after recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first completely visible row (for example 4 when row 3 is only partly shown), or
     * 0 when none is, plus the playlist's playback state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status expands again, a SAVED one
     * reloads with a one-day maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio52068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so this
        // request does not overlap one already running.
        if (playlistExpandable && !Radio52068_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound too, since bindService has already registered the connection.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        // Cached views are dropped so the next start looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its listener does not show dialogs after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service when it holds this playlist; otherwise they only move the local current index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The stored mode decides the toggle: SEQUENTIAL switches to SHUFFLE, any other
                // mode to SEQUENTIAL.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // stored mode.
                switch (supportedRepeatMode()) {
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

    private boolean hasPhoneRadio() {
        // Without a TelephonyManager the device is treated as having a phone radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Tablet (device only, no SIM) will return PHONE_TYPE_NONE
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then either sets the sound at once when storage permission is granted,
     * or asks for it and lets onRequestPermissionsResult finish. The sound code doubles as the
     * permission request code.
     */
    private void ensureStoragePermissionAndSet(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingRequestAction = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, an explanation dialog comes first; OK requests the
            // permission with the stored code, and the other button or cancelling drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio52068.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestAction = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestAction = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case 1:
                    setAsSystemSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A granted request is finished, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingRequestAction = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as for an interrupted request, counts as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingRequestAction = -1;
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
