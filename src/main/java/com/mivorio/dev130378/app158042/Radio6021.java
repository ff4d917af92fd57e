/*
 * Runs a radio playlist screen: it gets its track list either by building it straight from
 * resource arrays or by asking Radio6021_PlaylistManager to load or expand it, shows it in a
 * RecyclerView, and sends play, pause, stop, skip and seek requests to a bound AudioService
 * through startService intents. Service broadcasts reach inner receivers that are registered with
 * a LocalBroadcastManager in onStart and unregistered in onStop. Most playback UI updates first
 * check isOwnPlaylistPlaying, so a service busy with another list leaves these controls alone.
 * Pending fields carry a track-info lookup or a ringtone request across dialogs, permission
 * prompts and configuration changes.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and the shuffle and repeat indicators, and
 * as both PlaylistAdapter listeners; refreshPlaylistView passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Radio6021
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the app name. It stays -1 until onCreate fills it from
     * AppInfo.getAppNameResId. Share text falls back to listening_to with this name when no track
     * text can be built.
     */
    private int appLabelRes = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * Names the shared-preferences file behind getPlayerPreferences, which holds PLAYLIST_MODE and
     * REPEAT_MODE. The scroll index and playback state go to the activity's own getPreferences
     * file instead, so the two sets of keys never mix.
     */
    private static final String AUDIO_ACTIVITY_TAG = "com.mivorio.dev130378.app158042.AudioActivity";

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so a start after a stop registers a fresh instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected resets serviceBound but keeps this reference, so a non-null value
     * alone does not mean the service is still connected; every use null-checks it.
     */
    private AudioService audioService;
    /**
     * Last swatch color from onToolbarSwatchReady, applied as the controls' background; a -1
     * swatch leaves it unchanged.
     */
    private int toolbarColor;

    // Context menu group ids
    private static final int MENU_ID_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, while the item id carries the
     * playlist position, so one switch over getGroupId serves every row.
     */
    private static final int MENU_ID_NOTIFICATION = 2;
    private static final int MENU_ID_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;

    /**
     * These further context actions go through the same getGroupId switch as the menu ids above.
     * Each value must therefore differ from those and from one another, or a tap would be routed
     * to the wrong case.
     */
    private static final int QUEUE_AND_PLAY = 11;
    private static final int CACHE_ITEM = 12;
    private static final int PULL_FROM_CACHE = 13;
    private static final int PLAY_CONTEXTUAL = 14;
    private static final int PLAY_DEFAULT = 15;
    private static final int PAUSE_CONTEXTUAL = 16;
    private static final int STOP_CONTEXTUAL = 17;
    private static final int RESET_POSITION = 18;
    private static final int DELETE_CACHE_ITEM = 19;

    // Permission request ids
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These ids do three jobs at once: requestCode for requestPermissions, the value kept in
     * pendingRingtoneType, and the key that checkRingtonePermission and onRequestPermissionsResult
     * map to a RingtoneManager type (1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM).
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending sound request once Settings.System.canWrite is true.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * -1 in both means no sound request is waiting. Both are set before any dialog or permission
     * prompt and reset on every outcome, so a later grant can finish the request with the
     * remembered kind and row.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private TextView currentTimeView;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the inflated view, and onSaveInstanceState and onCreate carry them across recreation,
     * so a dialog that was showing returns with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Default icon and text colors for the controls, used until applyToolbarColor replaces them
     * from the toolbar theme or a swatch.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Inflated once in onCreateDialog(INFO_DIALOG). onPrepareDialog and onSaveInstanceState search
     * it for child views, so it stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onCreate reads the
     * saved value to choose between a one-day and a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialog ids for showDialog and removeDialog. They live apart from the menu group ids,
     * so INFO_DIALOG sharing the value 2 with MENU_ID_NOTIFICATION causes no clash.
     */
    private static final int INFO_DIALOG = 2;
    private static final int LOADING_INFO_DIALOG = 3;

    /**
     * Item whose track info is being fetched. It is set before showDialog(LOADING_INFO_DIALOG) so
     * onPrepareDialog can start the lookup, saved as a Parcelable across recreation, and cleared
     * when the result arrives, the lookup fails or the loading dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * URI compared in hasNewTrackInfo; a live stream whose URI equals it is shown without a
     * shoutcast lookup. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup, whichever of StreamInfoTask, MetadataLoader or UrlInfoTask was
     * started. It is cancelled with interruption when the loading dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives.
     * This stops onStart from binding twice and lets onStop unbind even when the connection never
     * completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean shareInMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True when the resource arrays describe a playlist that the playlist manager service must
     * expand rather than one built in place. It decides whether onStop saves the list and whether
     * onRestart checks the manager's status.
     */
    private boolean playlistExpandable;

    /**
     * Next visibility the blinker gives the current-time view; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here from
     * showTrackInfo or onPrepareDialog run on that thread's looper.
     */
    private final Handler handler = new Handler();

    @SuppressWarnings("unused")
    private boolean retainingInstance;
    /**
     * Remembers that refresh progress should appear once the menu exists. showRefreshAction sets
     * it while refreshMenuItem is still null, onCreateOptionsMenu replays it, and
     * hideRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * The refresh action. It is kept only while needRefresh is true and is null otherwise, so show
     * and hide calls then leave the menu alone.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * When true and no explicit index is waiting, track 0 is played once both the playlist and the
     * service are available. onServiceConnected and refreshPlaylistView each clear it after acting
     * on it.
     */
    private boolean autoPlayPending;

    /**
     * Background cache-sync task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;

    private Callbacks cacheState;

    /**
     * Cache service taken from cacheConnection. Each use null-checks it and, where it is absent,
     * falls back to an intent that starts AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connection it unwraps the service from the ServiceBinder's reference and calls
     * switchCacheFile before loadAndMerge, so the merge of this screen's cache data runs after the
     * file switch. On disconnection it clears cacheBound and cacheState but keeps
     * audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio6021_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and the
     * Stopped handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Binding callbacks for AudioService. onStart and playTrack bind with this connection and
     * onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks below allow
            // for get() yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Syncing before the playlists are reconciled makes the title, time and buttons match
            // whatever the service is already doing.
            syncPlayerUi();

            // If the service is paused on this list, the time display starts blinking again after
            // onStop stopped it.
            if (audioService != null && isOwnPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Start cursor blink
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlist copies. An empty service playlist receives this one. A
            // service playlist with the same items replaces the local copy, so both sides share
            // one object. Any other list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Switch playlist to one service is using, if it's ours
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index from the launching intent wins over autoPlayPending. Both are
                // cleared after one use, so a later reconnect does not play again. Example:
                // AutoPlayTrack 4 plays track 4 and leaves autoPlayTrackIndex at -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * These flags gate the matching context-menu entries and their handlers; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Reused by showToast, so repeated mode changes replace the text of a single toast.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences.getPlayerType on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private static boolean defaultEnabled = true;

    /**
     * Display rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int initialRotation = -1;

    /**
     * Index from the launching intent's AutoPlayTrack extra, where -1 means none. It is cleared
     * after the first attempt in onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Toggles the current-time view on each tick. Starting with blinkVisible false, the first tick
     * hides the view, the next shows it, and so on. Code that stops the blinker sets the view
     * VISIBLE itself, because a stop can come right after a hiding tick.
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
     * Refreshes the elapsed-time text, and the seek bar when one is attached, then posts itself
     * again after 1000 ms while the service reports playing. Once isPlaying is false the chain
     * ends until syncPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update time text, and seek bar if available
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows as 0:00, while the seek bar still receives -1 as its
                    // progress.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        // The runnable is posted through whichever view is available, the seek bar
                        // or the time view.
                        seekBar.postDelayed(Radio6021.this.progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio6021.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles audio service broadcasts for the playback controls. Every action is dropped unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcast if it's not for us
            if (!isOwnPlaylistPlaying()) return;

            // These action strings must match those added to the filter in onStart; a registered
            // action that matches none of them is ignored.
            final String stateChanged = "com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED";
            final String nowPlayingTextChanged =
                    "com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String positionChanged =
                    "com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED";
            final String error = "com.mivorio.dev130378.app158042.broadcast.ERROR";

            if (stateChanged.equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is absent, so senders must include a
                // valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new track title and the pause button, stops the blinking
                    // and resets the displayed position to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Make time visible and stop cursor blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset seek bar and time to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        // Reset seek bar and time to zero
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Make time visible and stop cursor blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop, unless it already shows the no_track
                        // text. Example: with "Song A" on screen the title becomes empty; with
                        // no_track showing it stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // syncPlayerUi refreshes the title and time and, while playing, starts the
                    // progress updater.
                    case Playing:
                        syncPlayerUi();

                        updatePlayPauseButtons(true);

                        // Make time visible and stop cursor blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last time text and blinks it instead of advancing it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Resume cursor blinking
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Tell the adapter we might need to update the list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Every state change rebinds all rows, so the list is redrawn with the service's
                // new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (positionChanged.equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent. It updates the time text,
                // plus the seek bar when one is attached.
                if (seekBar != null) {
                    int newPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if (nowPlayingTextChanged.equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track. With the service stopped, any other text is
                // replaced by an empty string unless the title already shows no_track, the same
                // rule as the Stopped case.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if (error.equals(action)) {
                // An error replaces the track title only when a message is supplied; with no
                // message the title stays as it was.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each entry uses the action as group id and the adapter position as item id. An invalid
     * position or a null playlist produces an empty menu; a null item gets a generic header and no
     * track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_ID_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasCellularRadio to be true; the notification and alarm
        // entries need only their flags.
        if (ringtoneEnabled &&
                hasCellularRadio()) {
            menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_ID_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareInMenuEnabled) {
            menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and recovers the row from the item id. Cases that finish their
     * work return true at once. Cases that break fall through to the shared analytics step and
     * also return true. Unmatched groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        // An item id of -1 cannot be a row position, so such items go to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean sendAnalytics = false;

        switch (item.getGroupId()) {
            // Stores the row's item and shows the loading dialog; onPrepareDialog for
            // LOADING_INFO_DIALOG picks up pendingItem and starts the lookup.
            case MENU_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Assign item to pending so onPrepareDialog() can load it
                        pendingItem = selectedItem;
                        showDialog(LOADING_INFO_DIALOG);
                    }
                }
                break;
            }
            // Sound requests pass two gates in order: the write-settings permission, then storage
            // permission through checkRingtonePermission. With the flag off the case breaks and
            // reaches the final true return.
            case MENU_ID_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;
            case MENU_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;
            case MENU_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;
            // Share text comes from buildNowPlayingText, and an empty result falls back to
            // listening_to with the app name. When no intent can be built, a toast gives the
            // reason and the case breaks.
            case MENU_ID_SHARE: {
                if (shareInMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Queues a download of the row together with a PendingIntent that asks AudioService to
            // play this row. Items that are not downloadable, or are live streams, are skipped.
            case QUEUE_AND_PLAY: {
                if (playlist == null) break;
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem == null) break;
                if (!currentItem.isDownloadable() ||
                        currentItem.type.isLiveStream()) break;

                // Separate IdGenerator request codes keep each PendingIntent distinct.
                // PendingIntents that match on request code and intent would otherwise be reused,
                // and with flags 0 the earlier extras would be kept.
                int requestCode = IdGenerator.next();

                Playlist currentPlaylist = playlist;
                String title = currentItem.title;

                Intent autoplayIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null,
                        this, AudioService.class);
                autoplayIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
                autoplayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    autoplayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                autoplayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio6021_PlaylistManager.getPrefix());
                if ((title != null) && !title.isEmpty()) {
                    autoplayIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
                }
                // A nested PendingIntent, with its own request code, lets the service reload
                // Radio6021_playlist.json through the playlist manager.
                Intent loadIntent = Radio6021_PlaylistManager.createLoadIntent(this, "Radio6021_playlist.json");
                autoplayIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayPendingIntent = PendingIntent.getService(
                        this, requestCode, autoplayIntent, 0);
                if (autoplayPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service gets the request directly. Otherwise a DOWNLOAD intent
                // with AUTOPLAY true and the same PendingIntent starts AudioCacheService.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(currentItem.uri,
                            false, true, autoplayPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
                            currentItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT",
                            autoplayPendingIntent);
                    startService(downloadIntent);
                }
                sendAnalytics = true;
                break;
            }
            // Same download filters as above, but with no autoplay: the bound service's download
            // call, or a DOWNLOAD intent with AUTOPLAY false.
            case CACHE_ITEM: {
                if (playlist == null) break;
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem == null) break;
                if (!currentItem.isDownloadable() ||
                        currentItem.type.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.download(currentItem.uri);
                    return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
                        currentItem.uri);
                downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }
            // Only a bound cache service can cancel the download; without one the case breaks and
            // nothing is cancelled.
            case PULL_FROM_CACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }
            case PLAY_CONTEXTUAL:
            case PLAY_DEFAULT:
                playTrack(position);
                sendAnalytics = true;
                break;
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current index; otherwise the tap is ignored.
            case PAUSE_CONTEXTUAL:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    return true;
                }
                break;
            case STOP_CONTEXTUAL:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets the row's stored progress. If the row is the service's current track in this
            // playlist, playback also seeks to 0. Otherwise only the cache service's record is
            // reset, so without a bound cache service nothing changes.
            case RESET_POSITION: {
                if (audioService == null || playlist == null) break;
                boolean itemChanged = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                    }
                    itemChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                    itemChanged = true;
                }
                if (itemChanged) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Deletes the row's cached file, either directly through the bound service or by
            // starting AudioCacheService with a DELETE intent.
            case DELETE_CACHE_ITEM: {
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(selectedItem.uri);
                    return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
                        selectedItem.uri);
                startService(deleteIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        if (sendAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Handles the control-bar buttons and the shuffle and repeat indicators; a null view is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                // The service is handed this playlist first, so the PLAY intent's index refers to
                // it. The index is the playlist's current one, or 0 when there is no playlist.
                if (audioService != null) {
                    // Re-sync service playlist to UI playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // Prev and next go through the service only when it is playing this list. Otherwise
            // the local playlist moves its own index and the list redraws, without starting
            // playback.
            case R.id.prev:
                if (isOwnPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isOwnPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, which reads the
            // stored preference first.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles the stored repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // showing a toast each time. Example: a stored ONE_TRACK becomes ALL_TRACKS with the
            // repeating_all_songs text.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "radio_event"; toLowerCase here uses the default locale.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action view to show progress. If the menu has not been created yet, it
     * sets progressWhenReady instead, and onCreateOptionsMenu calls this again later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a menu created later starts
     * without progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the screen in this order: controls, recycler and layout manager, restored instance
     * fields, autoplay extras, then the playlist. The playlist step must come after the recycler
     * exists, because refreshPlaylistView returns early without it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6021_activity_title);

        // Inflate the audio controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(-1) equals View.NO_ID, so the inflated controls keep the id given in
            // radio_controls. The stub is hidden if inflation returns null.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialize play button listeners
        if (playButton == null) {
            // The button fields are filled here and also lazily in updatePlayPauseButtons; each
            // lookup runs only while the field is still null.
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

        // Set up playlist recycler view manager
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip re-measuring on updates.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppNameResId(this);
        }

        // Try to restore saved values
        boolean trackInfoPending;
        // A track-info lookup counts as pending if the dialog was showing or an item was in the
        // middle of a lookup. In that case the playlist load below uses a zero maximum age.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status text back into the title view, which also sets
                // statusText again.
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent initIntent = getIntent();
        if (initIntent != null) {
            // AutoPlayTrack (-1 when absent) picks a row to play once the service connects or the
            // playlist view is refreshed.
            autoPlayTrackIndex = initIntent.getIntExtra("AutoPlayTrack", -1);
            initIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three cases. If the manager is idle and the list is expandable, a load of the saved list
        // is requested. If the manager is idle and the list is not expandable, it is built here
        // from resource arrays. If the manager is busy, its result arrives by broadcast, so only
        // the flags and refresh progress are set.
        if (!Radio6021_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6021_track_types,
                    R.array.Radio6021_track_files);
            if (playlistExpandable) {
                // The maximum age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally, and 0 when
                // track info is showing or pending. Example: a fresh start with no dialog passes
                // one day.
                needRefresh = true;

                // Ask service to restore the saved playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create the playlist directly, and show it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6021/radio_playlist_158042_130378_6021";
                // Builds the list synchronously from the file, title, description and type arrays,
                // with automatic load mode, the mode from getShuffleMode, repeat OFF and this
                // class as owner, then shows it.
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio6021_track_files,
                        R.array.Radio6021_track_titles,
                        R.array.Radio6021_track_descriptions, R.array.Radio6021_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out again; after
            // recreation the values restored from the bundle are kept.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio6021_track_types,
                        R.array.Radio6021_track_files);
            }
            // Refresh progress is shown only for an expansion in progress, not for a load.
            if (Radio6021_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Cancels an unfinished info lookup and clears the pending item and service references.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * item is kept only when needRefresh is true, and any deferred progress request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to MivorioActivity's three-argument onCreateOptionsMenu and
        // returns its result.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Tracks whether this class handled the item. Unhandled items go to super; if super returns
     * false, the method returns itemHandled, which is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text wrapped in listening_to,
                // plus the current item's URI when it is shareable; otherwise buildNowPlayingText
                // for the local current item; otherwise listening_to with the app name. Example:
                // text "Song A" with shareable URI u gives the listening_to text for "Song A", a
                // space, then u.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentNowPlayingText = audioService.getNowPlayingText();
                    if (currentNowPlayingText != null &&
                            currentNowPlayingText.length() > 0 &&
                            !currentNowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentNowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // Shuffle items leave itemHandled false, so super also receives them and its return
            // value decides the result.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Save the list position so the playlist is ready to be expanded again
                savePlaybackState();
                // The scroll position is saved first because expanding rebuilds the list, and
                // refreshPlaylistView scrolls back to the saved index.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                itemHandled = true;
                break;
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return itemHandled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll index, playback state and current track each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog, including when the activity restores a managed dialog. INFO_DIALOG
     * copies the saved fields into the view. LOADING_INFO_DIALOG starts the lookup for
     * pendingItem, so a loading dialog restored after rotation starts its lookup again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG:
                // There is nothing to fill unless the dialog is meant to show and its view has
                // been inflated.
                if (!showingTrackInfo || (trackInfoView == null)) return;
                final TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(trackTitle);
                }

                // Each optional section's heading, divider and text are shown or hidden together,
                // and an empty value hides all three. Since showTrackInfo leaves artist, album and
                // year empty, only the title, shoutcast and description sections can show.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore previous scroll position after the dialog is ready
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content. trackInfoScrollY comes from the saved state, or is 0 for a
                            // new dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            // Picks the lookup by item kind. Live streams use StreamInfoTask unless their URI
            // matches lastBadHtml. Assets use MetadataLoader on an asset file descriptor. Other
            // items use UrlInfoTask on the URI.
            case LOADING_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A null URI, or one equal to lastBadHtml, skips the network and shows the
                        // dialog with ShoutcastInfo.empty().
                        if (hasNewTrackInfo(item.uri)) {
                            // Keep the item so the task can be restarted after rotating
                            pendingItem = item;

                            // metadataTask holds the task so that cancelling the dialog, or
                            // onDestroy, can stop it.
                            Radio6021DownloadListener callback = new Radio6021DownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Show the dialog without the shoutcast data
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio6021TrackInfoListener callback = new Radio6021TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(callback);
                            metadataTask = loader;
                            try {
                                String url = item.uri;
                                // Asset paths get the playlist folder as a prefix when one is set.
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String fullPath;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    fullPath = audioFolder + "/" + url;
                                } else {
                                    fullPath = url;
                                }

                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // fallback runnable for the item is posted to the handler.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio6021InfoFallback(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            metadataTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // When no item is pending, for example after a restore without one,
                    // the no-item runnable (Radio6021ToastRunnable) is posted.
                    if (handler != null) {
                        handler.post(new Radio6021ToastRunnable(this));
                    }
                }

                break;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml.
     */
    private boolean hasNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. LOADING_INFO_DIALOG
     * is removed after each lookup, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and the saved state stop treating the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case LOADING_INFO_DIALOG:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels only while a lookup is still running; the dialog is then removed
                        // so its next show builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_INFO_DIALOG);
                        }
                    }
                });
                return loadingDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Clears the lookup references at once, then posts the UI work to the handler, where it
     * removes the loading dialog, fills the info fields and shows INFO_DIALOG.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Release task, since data is obtained
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADING_INFO_DIALOG);
                    // ShoutcastInfo.empty() is compared by identity, as the marker for no stream
                    // data; it and null both take the title-only branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");

                        // A song title from the stream goes under the item title after a blank
                        // line. Example: "Jazz Radio" and "Tune" give "Jazz Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Builds one line each for status (online when status is non-zero),
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator.
                        sb.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline).append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        sb.append(newline).append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)));
                        sb.append(newline).append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)));
                        sb.append(newline).append(getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate)));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections. The description comes from the item, and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, a restart refreshes the ad and checks the manager's stored status:
        // EXPANDED starts a new expansion, SAVED a reload with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Check if any pending playlist requests completed
            PlaylistStatus status = Radio6021_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds once per start: serviceBindRequested blocks a second bindService call before
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
            // Each receiver's filter lists the actions it handles and adds CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Updates the controls right away with whatever audioService reference is held;
        // onServiceConnected syncs again once the binding completes.
        syncPlayerUi();
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded list replaces the local one
     * and is handed to the service when the conditions allow. A not-loaded result starts an
     * expansion. An expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean loaded =
                    "com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Check if audio service state needs to be updated to match them.
                boolean playPlaylist = false;
                // Checked before the swap: the service gets the loaded list only when it has no
                // playlist or its playlist matches the current local one by isSamePlaylist.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playPlaylist = true;
                    }
                }

                // Loaded lists always start with the stored repeat mode (default off) and the
                // current shuffle mode.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static current playlist; if that is null, the
                // local playlist stays as it was.
                Playlist loadedPlaylist = Radio6021_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Transfer state from the service's playlist
                    applyLoadedPlaylist(playlist);

                    // Show the playlist
                    refreshPlaylistView();

                    // Save the updated playlist
                    savePlaylist();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isOwnPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Resume cursor blink
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            boolean notLoaded =
                    "com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            // No saved list could be loaded, so the list is expanded from resources instead.
            if (notLoaded) {
                expandPlaylist();
                return;
            }

            boolean expanded =
                    "com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            // Handled like a load, but without saving here, because expandPlaylist asks the
            // manager to save after expanding. The refresh progress is hidden whether or not a
            // playlist arrived.
            if (expanded) {
                // Check if audio service state needs to be updated to match them.
                boolean playPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio6021_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Transfer state from the service's playlist
                    applyLoadedPlaylist(playlist);

                    // Show the playlist
                    refreshPlaylistView();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts reach the status switch. PLAYLIST_SAVED ends here with no
            // change, ERROR_EXPANDING also hides the refresh progress, and other statuses leave
            // the screen unchanged.
            if (!"com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

        /**
         * Gives the service the loaded list and carries over which track is current. The index
         * moves only when the service's old list holds the same items; a different list makes this
         * method return before setPlaylist, leaving the service as it was.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            if (audioService == null || loadedPlaylist == null) return;
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // If the service already holds the same object as the local playlist, the index is
                // already shared and only the playback state is copied.
                if (!oldPlaylist.equals(playlist)) {
                    // Only transfer state if it's the same list of items
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) return;

                    // Get old playing track from old playlist
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item matches the service's current
                    // item. Otherwise the service's item is looked up in the new list by equality,
                    // then by URI. Example: the service plays URI u, at index 2 in the old list
                    // and index 5 in the new one, so the lookup gives 5. No match leaves -1 and
                    // the index unchanged.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try to get the new index of the service's item
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new list report what the service is doing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding. It then
        // cancels the cache task, unbinds, unregisters every receiver and stops the blinking.
        if (playlistExpandable && !Radio6021_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping these references makes setTrackTitle and the Stopped handler look the views up
        // again, and lets syncPlayerUi set the title on its next run.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        // Make time visible and stop cursor blinking; onServiceConnected starts it again
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the phone type is anything other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned.
     */
    boolean hasCellularRadio() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((phoneManager == null) ||
                (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private void syncPlayerUi() {
        // Brings the title, time and play/pause buttons in line with the service, but only when it
        // is playing this playlist. The title is set only when trackTitleView is null, which
        // onStop and playTrack arrange.
        if (audioService != null && isOwnPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentTime = "0:00";
                if (currentPosition != -1) {
                    currentTime = TimeFormatter.format(currentPosition);
                }
                setCurrentTimeText(currentTime);

                // Starts the self-reposting progress updater one second later while playback runs.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean started = audioService.isPlaying();

            updatePlayPauseButtons(started);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the info-dialog state, refresh flags, expandability and title text; onCreate reads
        // the same keys back.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If the dialog is currently being viewed, save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // Reads the live scroll offset so a restored dialog reopens at the same place. When
            // the dialog is not showing, no offset is saved and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds share text. Title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a
     * shareable item also gets a space and its URI. Without a title, the URI alone is used. The
     * result is wrapped in the listening_to text; with no title and no URI it is empty.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String nowPlayingText = "";
        if (nowPlaying != null) {
            String songTitle = nowPlaying.title;
            if (songTitle != null && songTitle.length() > 0) {
                // If the song has an artist, album, or year, include any
                // populated fields in the title.
                boolean hasArtist = nowPlaying.artist != null && nowPlaying.artist.length() > 0;
                boolean hasAlbum = nowPlaying.album != null && nowPlaying.album.length() > 0;
                boolean hasYear = nowPlaying.year != null && nowPlaying.year.length() > 0;
                // Only the fields that are set go inside the parentheses. Example: album "B" alone
                // gives "Song (B)"; year "1999" alone gives "Song (1999)"; none of the three
                // leaves "Song" unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += nowPlaying.artist;
                        if (hasAlbum) {
                            songTitle += ", " + nowPlaying.album;
                        }
                        if (hasYear) {
                            songTitle += ", " + nowPlaying.year;
                        }
                    } else if (hasAlbum) {
                        songTitle += nowPlaying.album;
                        if (hasYear) {
                            songTitle += ", " + nowPlaying.year;
                        }
                    } else if (hasYear) {
                        songTitle += nowPlaying.year;
                    }
                    songTitle += ")";
                }
                nowPlayingText = songTitle;

                // Add the URL, if the item has one to share
                if (nowPlaying.hasShareableUrl()) {
                    // The space is added only when text comes before the URI.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += nowPlaying.uri;
                }
            } else if (nowPlaying.uri != null &&
                    nowPlaying.uri.length() > 0) {
                // With no title, the URI is used on its own, and hasShareableUrl is not consulted.
                nowPlayingText = nowPlaying.uri;
            }
        }

        // Only non-empty text is wrapped, so callers can test for an empty result and pick their
        // own fallback.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(
                    R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(final int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row with an item, not
        // a live stream, and, for ringtones, a phone-capable device. Each failure shows a toast
        // and stops. Success starts SetRingtoneService with the item, the playlist folder and the
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem nowPlaying = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    nowPlaying = playlist.getItem(index);
                }
                if (nowPlaying != null) {
                    if (nowPlaying.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent alarmIntent = new Intent(this, SetRingtoneService.class);
                    alarmIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", nowPlaying);
                    alarmIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    alarmIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(alarmIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {

        // Update UI copy of shuffle mode
        if (playlist != null) {
            // Writes the new mode to the local list, the service's list and the PLAYLIST_MODE
            // preference, then toasts any non-empty text; menu calls pass null and show nothing.
            playlist.shuffleMode = shuffleMode;
        }

        // Also update the audio service's playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * The repeat mode stored by setRepeatMode (OFF when none is stored).
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // name. In this class only setRepeatMode writes this key, using name().
        return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {

        // Update audio service copy of repeat mode
        if (audioService != null) {
            // Follows the same pattern as setShuffleMode, except the service is told through
            // setRepeatMode instead of having its playlist's field edited.
            audioService.setRepeatMode(repeatMode);
        }

        // Also update UI copy of repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // Reuses one Toast and replaces its text, so quick successive changes update a single
            // message instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean started) {
        int current = View.VISIBLE;
        int hidden = View.GONE;

        // Shows play or pause, never both. Example: started true while this playlist plays hides
        // play and shows pause. started true while the service plays another list counts as
        // stopped, so play is shown.
        started = started && isOwnPlaylistPlaying();

        int visButton = started ? hidden : current;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visButton);
        }

        visButton = started ? current : hidden;
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visButton);
        }
    }

    /**
     * True only with a service reference and a local playlist whose items match the service's
     * playlist by isSamePlaylist.
     */
    private boolean isOwnPlaylistPlaying() {
        // Check that the audio service is playing this activity's playlist
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // The text is always stored in statusText, even when the view cannot be found, so it still
        // goes into the saved state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Finds the time view lazily; the blinker and progress updater act on this same reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Asks audio service to play the item at the given index in this app's playlist.
     */
    private void playTrack(int index) {
        // The local index is set first even if nothing ends up playing. Playback needs the adapter
        // to return an item at that index and a service reference; the service then gets this
        // playlist and a PLAY intent carrying the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view reference makes syncPlayerUi set the title for the new
            // track.
            trackTitleView = null;
            // When the service is not bound, the same PLAY intent is used to bind, and
            // onServiceConnected syncs the UI; otherwise the UI syncs at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen continues a pending sound request if the
        // permission is now granted, or drops it if not.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M no runtime grant is needed to write system settings, so
        // this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks for permission to write to external storage, requesting it first
     * if needed, before setting the sound.
     *
     * @param ringtoneType The permission request id for the kind of sound to set.
     * @param selectedIndex The playlist index to set the sound from.
     */
    private void checkRingtonePermission(int ringtoneType, int selectedIndex) {
        // The request is recorded first so the rationale dialog and onRequestPermissionsResult can
        // finish it later.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedIndex;

        // Three outcomes: if storage permission is already granted, the sound is set now; if a
        // rationale is needed, a dialog asks first; otherwise the system prompt opens with
        // ringtoneType as request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user, then request the permission
                    // if the user agrees.

                    final DialogInterface.OnClickListener clickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // pendingRingtoneType is read when OK is pressed, so
                                            // the request code matches the kind recorded earlier.
                                            ActivityCompat.requestPermissions(Radio6021.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRingtoneType);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRingtoneType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            };
                    final DialogInterface.OnCancelListener cancelListener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                            };

                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            clickListener, cancelListener);

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ringtoneType);
                }
            } else {

            // Converts the request id into a RingtoneManager type. Other values set nothing, but
            // the pending fields are still cleared.
            switch (ringtoneType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFromTrack(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFromTrack(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFromTrack(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the result of requesting permission to write to external storage.
     *
     * @param requestCode The permission request id for the kind of sound to set.
     * @param permissions The requested permissions.
     * @param grantResults An array with result of the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Acts on the remembered row with the type that matches the request code; an empty grant
        // array means the prompt was cancelled. The pending fields are cleared for every code,
        // including codes passed to super.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // Both buttons share clickListener, which tells them apart by which; back presses or
        // outside taps go to cancelListener.
        builder.
                setMessage(message).
                setPositiveButton(android.R.string.ok,
                            clickListener).
                setNegativeButton(android.R.string.cancel,
                            clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param ringtoneType The permission request id for the kind of sound to set.
     * @param selectedIndex The playlist index to set the sound from.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int selectedIndex) {
        // Records the request, then asks for confirmation before opening the system's
        // manage-write-settings screen for this package. The result comes back to onActivityResult
        // with WRITE_SETTINGS_REQUEST.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedIndex;

        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * With -1, the text color comes from the toolbar theme, and if no toolbar_theme attribute
     * resolves, textColor keeps its previous value. tintColor starts as textColor and is adjusted
     * by the theme when one resolves. Icons are tinted with SRC_IN and the texts recolored, all
     * using textColor.
     */
    private void applyToolbarColor(int accentColor) {
        // -1 means use the toolbar theme's text color
        if (accentColor == -1) {
            int toolbarResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                textColor = accentColor;
            }
        } else {
            textColor = accentColor;
        }
        tintColor = textColor;
        int toolbarResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarResId), textColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentTextColor) {
        // A -1 swatch keeps the current background; the accent text color is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout audioSheet = (LinearLayout) findViewById(R.id.music_controls);
            if (audioSheet != null) {
                audioSheet.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void loadPlaylist(long maxPlaylistStaleTimeMillis) {
        // Asks the manager service to load Radio6021_playlist.json, passing the maximum age in
        // milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast that follows.
        Intent loadItent = new Intent("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.action.LOAD",
                null, this, Radio6021_PlaylistManager.class);
        loadItent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME",
                "Radio6021_playlist.json");
        loadItent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistStaleTimeMillis);
        startService(loadItent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.action.SAVE",
                null, this, Radio6021_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME",
                "Radio6021_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent starts, so it is
        // in place when the service handles the intent.
        Radio6021_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the playlist manager service to expand the playlist.
     */
    private void expandPlaylist() {
        // The manager receives a playlist built from the expander settings alone, while the
        // resource array ids and the file name travel in the intent. SAVE_AFTER_EXPANDING asks it
        // to write the result. Refresh progress stays visible until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        Intent expandIntent = new Intent("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio6021_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6021/radio_playlist_158042_130378_6021";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio6021_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6021_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6021_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6021_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6021_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME",
                "Radio6021_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Resets the recycler view to show the items in the current playlist.
     */
    private void refreshPlaylistView() {

        // Do nothing if view isn't ready yet
        if (recycler == null) return;

        // Make sure the recycler's adapter knows about the new playlist
        if (recycler.getAdapter() == null) {
            // The adapter is created on the first call; later calls swap the new playlist into it,
            // so only one adapter is ever used.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio6021));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previously saved scroll position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the listIndex saved by savePlaybackState, or to 0 when none is
            // saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a pending auto-play now that the playlist is ready
        if (playlist != null && audioService != null) {
            // A pending autoplay starts only when the service is stopped, or paused on another
            // list, so it never interrupts anything playing or this list's paused state. Example:
            // service paused on this list with index 3 pending: nothing plays and the index is
            // cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean ownPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ownPlaylistPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index, only autoPlayPending triggers track 0; when neither
                // is set the method returns early.
                if (!autoPlayPending) {
                    return;
                }
                boolean ownPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ownPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            // A pending autoplay is dropped after one attempt, whether or not a track started.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(AUDIO_ACTIVITY_TAG, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns the stored PLAYLIST_MODE when there is one; otherwise the local list's mode,
        // then the service's, then SEQUENTIAL. Enum.valueOf throws for a stored value that is not
        // a ShuffleMode name.
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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

    private void savePlaybackState() {
        if (layoutManager == null) return;
        // Records the first fully visible row. NO_POSITION, returned when no row is fully visible
        // or the list is empty, is saved as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The playback state is stored by enum name next to the current index, which
                    // may be -1.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Syncs the cache service's record of each playlist item with the files
     * on disk and with the audio service's playback state.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Object, Boolean> {

        /**
         * The activity whose fields are read from the background thread; the task also uses it in
         * onPostExecute to reach the recycler.
         */
        Radio6021 radio;

        PlaylistCacheTask(Radio6021 newRadio) {
            super();
            radio = newRadio;
        }

        @Override
        protected final Boolean doInBackground(Void... nothings) {
            // Returns true when any cache record changed, which makes onPostExecute redraw the
            // list. Work happens only when there is both a playlist and a cache service. Each loop
            // checks isCancelled, so onStop's cancel ends the scan between items.
            Playlist currentPlaylist = radio.playlist;
            boolean result = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // When isStorageAvailable is false, no file is ever found to exist, so downloaded
                // records are cleared and DOWNLOADED ones are reset to NONE.
                boolean haveWifi = NetworkState.isStorageAvailable();
                boolean useCellular = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used in place of a
                    // current item, so no row counts as current.
                    AudioItem playingItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean playlistItemCurrent = item.isSameAs(playingItem);
                            if (radio.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);
                                // The record says downloaded but no file exists on disk, so the
                                // flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (haveWifi && (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cachePath =
                                                radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(cachePath);
                                        fileExists = mediaFile.exists();
                                    }
                                    if (!fileExists) {
                                        result = true;
                                        radio.audioCacheService.setItemDownloaded(itemUri, false);
                                    }
                                } else {
                                    // DOWNLOADED state with the flag unset: the flag is set when
                                    // the file exists and the state is reset to NONE when it does
                                    // not; either way the row counts as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (haveWifi && (radio.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cachePath =
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File mediaFile = new File(cachePath);
                                            fileExists = mediaFile.exists();
                                        }
                                        if (fileExists) {
                                            radio.audioCacheService.setItemDownloaded(itemUri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading when
                                // NetworkState.isDownloadAllowed is true and the item is
                                // downloadable and not a live stream. Otherwise, a record still
                                // marked PLAYING or STREAMING for a row that is not current is set
                                // to STOPPED.
                                if (useCellular && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistPlaying || !playlistItemCurrent)) {
                                    // The item isn't being played any more
                                    radio.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current row of a playing list follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record unchanged.
                            if (playlistPlaying && playlistItemCurrent) {
                                // Mirror the player's state on the current item
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left
                    // alone.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (radio.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (haveWifi && (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cachePath =
                                                radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(cachePath);
                                        fileExists = mediaFile.exists();
                                    }
                                    if (!fileExists) {
                                        result = true;
                                        radio.audioCacheService.setItemDownloaded(itemUri, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (haveWifi && (radio.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cachePath =
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File mediaFile = new File(cachePath);
                                            fileExists = mediaFile.exists();
                                        }
                                        if (fileExists) {
                                            radio.audioCacheService.setItemDownloaded(itemUri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return result;
        }

        /**
         * Rows are redrawn only when the task was not cancelled, something changed and the
         * recycler exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // Tell the adapter list to refresh
            if (!isCancelled() && result && (radio.recycler != null)) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
