/*
 * An Android activity that lists a radio playlist in a RecyclerView and controls playback through
 * a bound AudioService by sending it play, pause, stop, previous and next intents. The playlist is
 * built straight from resource arrays, or, when it is expandable, by the
 * Radio53352_PlaylistManager service, which loads, expands and saves it and reports back through
 * local broadcasts. Receivers registered in onStart and unregistered in onStop turn those
 * broadcasts into updates of the title, the time text, the play/pause buttons and a blinking time
 * view. Row context menus set a track as a ringtone, notification or alarm sound after permission
 * checks, share it, or fetch track info into dialogs whose content is kept across recreation in
 * the saved instance state.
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

/**
 * Serves as the click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu callback, so rows and buttons all end up in the methods below.
 */
@SuppressWarnings("SpellCheckingInspection")
public class Radio53352
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static ParentReachabilityChecker activityHelper = new ParentReachabilityChecker();
    /**
     * Mirrors the audio service's local broadcasts into the control strip. Registered in onStart
     * and unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so events from another playlist never move this screen's buttons, title or time.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string, including a missing (null) extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Playing refreshes the title and time through updateNowPlayingUi, which also
                // restarts the one-second progress loop, and swaps the play button for pause.
                case Playing:
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    // The blink may have left the time view invisible, so after stopping the timer
                    // it is forced back to VISIBLE.
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button again and starts blinking the elapsed time to mark
                // the pause.
                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused is the only state that starts the blink; Playing, Preparing and
                    // Stopped all stop it.
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                // Preparing shows the service's now-playing text at once and shows pause, because
                // updatePlayPauseButtons(true) treats a loading track as playing.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A new track is starting, so the seek bar and time text are reset to the
                    // start.
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped resets progress and time, shows the play button and makes the time view
                // steady.
                case Stopped:
                    // onStop drops the cached seek bar reference, so it is looked up again here
                    // before use.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Clears the title unless it already holds the no_track string or was never
                    // set, so a stop wipes a finished track's title but keeps a "no track"
                    // message.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // After any state change every row is redrawn so row indicators follow the new
                // playback state; recyclerView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in SEEK_POSITION, defaulting to 0; without
                // a seek bar only the time text follows it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text is replaced by the no_track string. Non-empty text is
                // blanked while the service is stopped and the title is not no_track, the same
                // rule as the Stopped case; e.g. text "Song", state Stopped, statusText "Song"
                // gives an empty title.
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged; otherwise the error text
                // takes the title's place.
                String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps it from being
     * registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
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
     * Non-null only while registered; onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the playlist manager's results for load, expand and error requests sent from
     * loadPlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because afterwards the comparison would
                // be made against the new object. A service with no playlist at all also counts as
                // playing this one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                // Repeat and shuffle are read before the swap so the user's modes carry over to
                // the loaded playlist. getPlaylistMode may fall back to the current playlist's
                // shuffleMode, which only works while the old playlist is still in the field.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                // The manager hands the result over through a static slot; a null there means
                // nothing was produced and nothing here changes.
                Playlist newPlaylist = Radio53352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist keeps the service's current track index on the new
                    // playlist before the list is redrawn and the playlist is written back through
                    // savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was on this playlist, or had none, it gets the new object
                    // so the list and the player share one instance.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();
                    // A paused player gets its blink back, since the UI refresh above does not
                    // start it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load failed, so the playlist is rebuilt from the resource arrays by
                // expanding it, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but savePlaylist is not called here because
                // expandPlaylist asks the manager to save after expanding.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio53352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The expand finished, whether or not a playlist came back, so the spinner started
                // by expandPlaylist is collapsed.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; an unknown name makes
                // valueOf throw, and a missing extra is ignored.
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    // Only ERROR_EXPANDING has a visible effect, stopping the spinner; save and
                    // load errors fall through to the default and do nothing.
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background pass that reconciles the cache service's per-URL records with files on disk and
     * with the player's current item. It returns a Boolean telling whether any record changed, so
     * onPostExecute can redraw the list only when needed. All state is read through the radio
     * field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53352 radio;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Both the playlist and the cache service must be present; otherwise nothing is
            // reconciled and the result is false.
            Playlist playlist = radio.playlist;
            boolean changed = false;
            if (playlist != null && radio.audioCacheService != null) {
                // Storage and download permission are checked once per pass, not per item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item instead of the service's current item.
                    boolean isThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            // A record flagged as downloaded whose file is gone, or whose storage
                            // is unavailable, loses the flag.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                    radio.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                     && (!isThisPlaylist || !isCurrentItem)) {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // when it is not the service's current item on this playlist.
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record follows the live player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped player leaves the record
                        // as it is.
                        if (isThisPlaylist && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playback states are
                    // written.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            // The continue statements skip the shared changed = true below when
                            // the record already matches the disk.
                            if (cacheItem.downloaded) {
                                if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The boxed flag is cast back to Boolean in onPostExecute.
            return new Boolean(changed);
        }
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected final void onCancelled() {
        }
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task skips the redraw, and an unchanged pass
            // leaves the list alone.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * Toggles the time view while playback is paused; started on Paused and stopped on the other
     * states and in onStop.
     */
    private BlinkTimer blinkTimer;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    @SuppressWarnings("CanBeFinal")
    int accentColor = -1;
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * True from a bind request until onStop. Together with serviceBound it stops onStart and
     * playTrack from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceStarting = false;
    /**
     * Decides whether the playlist goes through the manager (load, expand, save) or is built
     * straight from resources; saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; when false the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu replays the
     * spinner from it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private int rotation = -1;
    /**
     * Last text sent to the title view, kept apart from the view because onStop drops titleView;
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * These fields hold the content of track info dialog 2 and are saved and restored so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is shown; saved as the
     * "GettingTrackInfo" parcelable.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose info lookup failed; a new request for that URL shows empty info
     * at once. Volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be up; both dialog buttons and cancel set it false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed once the service
     * connects or the playlist view is refreshed.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are ready; lower priority than
     * autoPlayTrack.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * With pendingTrackIndex, remembers a sound request across permission dialogs. Type 1, 2 and 3
     * mean ringtone, notification and alarm, and also serve as the permission request code; both
     * go back to -1 when the flow ends.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Callbacks cacheLoader;
    /**
     * Both tint colors are replaced by applyThemeColor, which onCreate calls.
     */
    private int tintColor = -536870913;
    private int darkTintColor = -536870913;
    /**
     * These flags gate context-menu entries and their handlers; with ringtone, notification and
     * alarm set to false those entries are not added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The next visibility the blink tick applies; it flips on every tick.
     */
    private boolean progressBlinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity; used to move lookup results
     * onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Built in the constructor; reschedules itself each second while the service is playing.
     */
    private Runnable progressUpdater;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Returns "radio_event", since "Radio" is lower-cased before the suffix is added.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Set when the audio service connects and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when a connection to the audio service has been established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference; a null from get() leaves
            // audioService null, and the null checks below skip the rest.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updateNowPlayingUi();
            // A connection that finds the player paused on this playlist starts the blink, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // A service with no playlist or an empty one is given ours. When it already holds the
            // same playlist, this activity adopts the service's instance so index and state are
            // shared, and the adapter is pointed at it. A different, non-empty playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                isCachingEnabled();
                // An auto-play request from the intent runs once the service is ready and is then
                // cleared, so a later re-bind does not replay it. autoPlayTrack wins over
                // autoPlayPending, which plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        // Called when a connection to the audio service has been lost
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service switches to "audio_cache.dat" and then loads and merges this
     * screen's "Radio53352_cache.dat", in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when a connection to the Service has been established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio53352_cache.dat");
            isCachingEnabled();
        }
        // Called when a connection to the Service has been lost
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops cacheLoader.
            cacheServiceBound = false;
            cacheLoader = null;
            isCachingEnabled();
        }
    };
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The runnables created here read fields at run time, so views found later by lazy lookups are
     * the ones they use.
     */
    public Radio53352() {
        accentColor = -1;
        // Each tick flips the time view; e.g. progressBlinkOn false hides it and becomes true, and
        // the next tick shows it again.
        blinkTimer = new BlinkTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility((progressBlinkOn ? View.VISIBLE : View.INVISIBLE));
                            progressBlinkOn = !progressBlinkOn;
                        }
                    }
                });
        // A position of -1 means the service has none; the time then shows "0:00". The runnable
        // re-posts itself every 1000 ms only while the service is playing, so the loop ends on
        // pause or stop and updateNowPlayingUi restarts it.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            }
        };
    }
    /**
     * Builds share text as title, then the present metadata in parentheses, then the URI when it
     * is shareable. Bits 1, 2 and 4 of flags mark a non-empty album, artist and year; e.g. title
     * "Song", album "A", year "1999", no artist gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        int flags = 0;
        String text = "";
        if (item != null) {
            text = item.title;
            // With no title the URI is used as-is and no metadata or extra URI is added; with
            // neither, the text stays empty.
            if (text == null || text.length() == 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String album = item.album;
                if (album != null && album.length() > 0) {
                    flags |= 1;
                }
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    flags |= 2;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    flags |= 4;
                }
                // Parentheses are added only when at least one of the three flag bits is set.
                if ((flags & 1) != 0 || (flags & 2) != 0 || (flags & 4) != 0) {
                    text += " (";
                    // Fields are joined with ", " in album, artist, year order, starting from the
                    // first one present.
                    if ((flags & 1) != 0) {
                        text += album;
                        if ((flags & 2) != 0) {
                            text += ", " + artist;
                        }
                        if ((flags & 4) != 0) {
                            text += ", " + year;
                        }
                    }
                    else if ((flags & 2) != 0) {
                        text += artist;
                        if ((flags & 4) != 0) {
                            text += ", " + year;
                        }
                    }
                    else if ((flags & 4) != 0) {
                        text += year;
                    }
                    text += ")";
                }
                // A shareable URI is appended after a space, or alone if the text is still empty.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    //==============================================================================================
    private void checkPermissionThenSet(int type, int selectedItem) {
        // The type and index are stored first so the dialog callbacks and
        // onRequestPermissionsResult can find them. With storage permission granted the sound is
        // set at once; otherwise a rationale dialog or a direct request follows, using the type as
        // the request code so the result can be mapped back.
        pendingRequestType = type;
        pendingTrackIndex = selectedItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The OK button requests the permission with the stored type as
                                // request code; onRequestPermissionsResult finishes the job.
                                ActivityCompat.requestPermissions(Radio53352.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1, 2 and 3 map to ringtone, notification and alarm; any other value does
            // nothing.
            switch (type) {
            default:
                break;
            case 1:
                setAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The request was handled synchronously, so the pending pair is cleared at once.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    //---------------------------------------------------------------------------------------------
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist no older than
        // maxAgeMillis; the outcome arrives through PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.action.LOAD", null, this,
                Radio53352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio53352_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    //---------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Lookup callbacks call this, so the work is posted to the handler. Pending state is
        // cleared first so the progress dialog's cancel listener cannot cancel a task that has
        // already finished; dialog 3 is then removed and dialog 2 shown with fresh content and
        // scroll position 0.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }
    //---------------------------------------------------------------------------------------------
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // With Shoutcast info, a non-empty song title is added under the track title after a blank
        // line, and five lines are built: online/offline status, current and unique listeners,
        // peak, maximum and bitrate. Artist, album and year are cleared so values from an earlier
        // file track do not show.
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    //---------------------------------------------------------------------------------------------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by button id; back or
        // outside-touch cancel goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    //---------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist; in every other
        // case play is shown. The buttons are looked up lazily because their views come from an
        // inflated stub.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }
    //---------------------------------------------------------------------------------------------
    private static boolean isSeekBarEnabled() {
        return false;
    }
    private static boolean isTimeDisplayEnabled() {
        return true;
    }
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }
    /**
     * Because this returns false, the setAutoStart calls that pass its result turn auto-start off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }
    /**
     * Reads the repeat mode name stored under REPEAT_MODE, with OFF when nothing is stored; a
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }
    //---------------------------------------------------------------------------------------------
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is missing or the name is null or empty; otherwise the
        // cache service resolves the full path and the file's existence decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    //---------------------------------------------------------------------------------------------
    private boolean differsFromLastHtml(String url) {
        // True unless the URL is null or equals the last stream whose lookup failed.
        return url != null && !url.equals(lastBadHtml);
    }
    //---------------------------------------------------------------------------------------------
    private void requestWriteSettingsPermission(int type, int selectedItem) {
        // The OK button opens the system screen for managing write-settings access for this
        // package with request code 50; onActivityResult then resumes the request if access was
        // granted. Cancel and other buttons clear the pending pair.
        pendingRequestType = type;
        pendingTrackIndex = selectedItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    //---------------------------------------------------------------------------------------------
    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist object that is still the same playlist, the
        // service's current position is kept: its own index if that still points at the playing
        // item, else the playing item's index in the new list, found by item and then by URI. E.g.
        // index 4 still matching stays 4; a mismatch found by URI at 7 gives 7; a miss gives -1,
        // which leaves the new index as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.equals((Object)playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service busy with an unrelated playlist is left untouched.
                        return;
                    }
                    int pos = currentPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(currentPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem playerCurrentItem = audioService.getCurrentItem();
                        if (playerCurrentItem != null) {
                            pos = newPlaylist.indexOf(playerCurrentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(playerCurrentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The service's playback state is copied onto the new playlist before it is handed
                // over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setAsSound(int index, int type) {
        // Checks in order: external storage mounted, playlist present, index valid, item found,
        // item not a live stream, and ringtone refused when isNotGsmPhone returns false. Each
        // failed check shows a long toast and returns; otherwise SetRingtoneService gets the item,
        // playlist folder and type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }
    //---------------------------------------------------------------------------------------------
    private void setTimeText(String text) {
        // The view is looked up lazily, since onStop does not keep it valid; without the view the
        // text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void playTrack(int position) {
        // The index is set on our playlist first so the service receives it already positioned.
        // The service must be known and the adapter must return an item at the position. titleView
        // is nulled so updateNowPlayingUi, which only sets the title when titleView is null, fills
        // it again.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // When not yet bound, the play intent also binds; onServiceConnected refreshes the UI
            // later.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setTitleText(String text) {
        // statusText is kept even when no title view exists, so the saved state still holds the
        // last text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    //---------------------------------------------------------------------------------------------
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    //---------------------------------------------------------------------------------------------
    private void expandPlaylist() {
        // A playlist built from the expander settings, with the stored shuffle mode and repeat
        // OFF, is stored as the manager's current playlist before the expand request is sent. The
        // request carries the track resource array ids, the file name and SAVE_AFTER_EXPANDING
        // true, and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53352_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio53352/radio_playlist_158042_130378_53352";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53352_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio53352_track_files);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio53352_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53352_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53352_track_types);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio53352_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    //---------------------------------------------------------------------------------------------
    private void saveListState() {
        // Saves the first fully visible row, 0 when none is, under listIndex in the activity's own
        // preferences, along with the playlist's playback state name and current index.
        // refreshPlaylistView scrolls back to listIndex; commit writes synchronously.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, because name() is called on
                        // it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private boolean isPlayingThisPlaylist() {
        // True only when the service is known and holds the same playlist as this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    //---------------------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // From API 23 the system setting decides; earlier versions return true without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    //---------------------------------------------------------------------------------------------
    private boolean isNotGsmPhone() {
        // True when no TelephonyManager is available or the phone type is anything other than
        // PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    //---------------------------------------------------------------------------------------------
    private void showRefreshAction() {
        // Expands the refresh item's action view to show progress; when the menu is not built yet,
        // the request is remembered for onCreateOptionsMenu.
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }
    //---------------------------------------------------------------------------------------------
    private void hideRefreshAction() {
        // Also clears the remembered request so a later menu rebuild does not restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    //---------------------------------------------------------------------------------------------
    private void updateNowPlayingUi() {
        // Does nothing unless this playlist is playing. The title is set only while titleView is
        // null, after playTrack or onStop dropped it. When playing, the progress loop is posted
        // again one second later.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    //---------------------------------------------------------------------------------------------
    private void savePlaylist() {
        // Publishes the in-memory playlist as the manager's current one before the SAVE request so
        // the service writes it to the JSON file.
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.action.SAVE", null, this,
                Radio53352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio53352_playlist.json");
        Radio53352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected reads back. The info entry is added only for a non-null item, and
        // the sound and share entries only when their flags allow.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isNotGsmPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53352_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted the
     * stored request is resumed, going on to the storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play hands the service this playlist and its current index, 0 without a playlist. Previous
     * and next go to the service only when it plays this playlist; otherwise they only move this
     * playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
            }
            else if (id == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode;
                mode = getRepeatMode();
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * The item id is the row position, and -1 is passed to super. Groups 1 to 3 check
     * write-settings access before the storage permission. Group 4 shares the row, 6 opens the
     * info progress dialog, 11 and 12 download, 13 cancels, 14 and 15 play, 16 and 17 pause or
     * stop the row when it is current, 18 rewinds, 19 deletes the cached file. Unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // Share text falls back to the app name when the item yields no text.
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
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
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the lookup.
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int requestCode;
                        PendingIntent autoPlayPendingIntent;
                        // Separate request codes from IdGenerator keep the load and play
                        // PendingIntents apart.
                        requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = item1.title;
                        Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio53352_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio53352_PlaylistManager.createLoadIntent(this,
                                                           "Radio53352_playlist.json");
                        // A PendingIntent for reloading the playlist travels inside the play
                        // intent along with the playlist id and manager prefix.
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        autoPlayPendingIntent = PendingIntent.getService(this,
                                                                       requestCode, intent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent starts it with the same autoplay
                                // PendingIntent.
                                audioCacheService.enqueueDownload(item1.uri, false, true,
                                                                  autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
                                                     item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT",
                                                     autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null) {
                    // Pause applies only when the service holds this playlist and the row is its
                    // current index; other rows are ignored.
                    boolean isThisPlaylist = false;
                    if (playlist != null) {
                        Playlist ssPlaylist = audioService.getPlaylist();
                        isThisPlaylist = playlist.isSamePlaylist(ssPlaylist);
                        if (isThisPlaylist) {
                            isThisPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (isThisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isThisPlaylist = false;
                    if (playlist != null) {
                        Playlist ssPlaylist = audioService.getPlaylist();
                        isThisPlaylist = playlist.isSamePlaylist(ssPlaylist);
                        if (isThisPlaylist) {
                            isThisPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (isThisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the playing row the player seeks to 0 and the cached progress is reset;
                    // for other rows only the cached progress is reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    boolean changed = false;
                    boolean isThisItem = false;
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist) {
                        isThisItem = playlist.isCurrentIndex(index);
                    }
                    if (isThisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item1.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The control stub is inflated before the buttons are looked up so the views from
        // radio_controls exist when findViewById runs. -1 is View.NO_ID, so the inflated root
        // keeps the id from its layout.
        super.onCreate(savedInstanceState);
        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53352_activity_title);
        ViewStub audioControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioControlStub != null) {
            audioControlStub.setLayoutResource(R.layout.radio_controls);
            audioControlStub.setInflatedId(-1);
            View audioControlView = audioControlStub.inflate();
            if (audioControlView == null) {
                audioControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the unset marker, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfoDialog = false;
        // Restores the track info fields, the title text and the spinner and refresh flags saved
        // by onSaveInstanceState. A saved pending item means progress dialog 3 was up, which also
        // counts as showing track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoDialog = true;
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // refresh action is enabled; otherwise the playlist is built from the resource arrays and
        // shown at once.
        if (!Radio53352_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager is not loading or expanding
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio53352_track_types, R.array.Radio53352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 60 * 1440 * 1000 is 86,400,000 ms, one day; while track info is being restored
                // the load uses 0 instead.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoDialog ? 60 * 1440 * 1000 : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio53352/radio_playlist_158042_130378_53352";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio53352_track_files, R.array.Radio53352_track_titles,
                        R.array.Radio53352_track_descriptions, R.array.Radio53352_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, the flags are recomputed only on a fresh start, since a
            // restore already brought them back.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio53352_track_types, R.array.Radio53352_track_files);
                needRefreshAction = playlistExpandable;
            }
            // PlaylistManager is loading or expanding
            if (Radio53352_PlaylistManager.isExpanding(this)) { // expanding in progress, show progress spinner
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColor(-1);
    }
    // Create dialogs
    //---------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Legacy managed dialogs: showDialog builds each id once here and calls onPrepareDialog on
        // every show, while removeDialog discards it so the next show rebuilds it. Id 2 is the
        // track info dialog and id 3 the indeterminate progress dialog.
        Dialog dialog = null;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog clears the flag so onSaveInstanceState does not ask
                        // for it to be shown again.
                        showingTrackInfo = false;
                    }
                }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                    )
            .create();
            break;
        case 3:
            ProgressDialog useProgressDialog = new ProgressDialog(this);
            useProgressDialog.setMessage(getString(R.string.getting_track_info));
            useProgressDialog.setIndeterminate(true);
            useProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog stops the running lookup and discards the dialog.
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(3);
                }
                }
            });
            dialog = useProgressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either forced into the action bar with its icon or removed. The
        // refresh item is kept only when needRefreshAction is set, and a spinner requested before
        // the menu existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the share item
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the pending item and service reference; unbinding
        // already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Repeat items need a playlist to count as handled. Refresh saves the list position and
     * expands the playlist again. Share builds text from the service's now-playing text and
     * shareable URI, or else from the playlist's current item, with the app name as the last
     * fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh: {
            saveListState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.share: {
            // Getting current track
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    // The no_track placeholder is not shared as a title.
                    if (!title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        }
        return true;
    }
    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section (artist, album, year, Shoutcast, description) is shown with
        // its heading and divider only when its text is non-empty, and hidden otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                       trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            }
            break;
        case 3:
            // Dialog 3 starts the lookup. A live stream uses StreamInfoTask unless its URL failed
            // last time, in which case empty info is shown at once. A file track uses
            // MetadataLoader for an asset or UrlInfoTask for a URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A non-null result clears the failure mark so a later request
                                // looks the stream up again.
                                if (info != null) lastBadHtml = null;
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(String url, int code) {
                                // Remember the stream so the next request skips the lookup
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo loadedItem) {
                            // A null result falls back to showTrackInfo, which uses the item's own
                            // title and description.
                            if (loadedItem == null) { showTrackInfo(item, null); return; }
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = loadedItem.title;
                            trackInfoAlbum = loadedItem.album;
                            trackInfoArtist = loadedItem.artist;
                            trackInfoYear = loadedItem.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(callbacks);
                        pendingTask = metadataLoader;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder; e.g. folder "radio" and uri
                            // "a.mp3" open "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            metadataLoader.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // A missing asset clears the pending state and, on the handler, closes
                            // the progress dialog with an error toast.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio53352.this,
                                                           R.string.error_could_not_get_selected_item,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    );
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
                        pendingTask = urlInfoTask;
                        urlInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio53352.this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                      String permissions[], int[] grantResults) {
        // The request code is the sound type from checkPermissionThenSet. A grant sets the sound
        // for the remembered row, and any result clears the pending pair.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed: an EXPANDED status expands again and SAVED
        // reloads with a one-day maximum age. Other statuses leave it as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio53352_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 1440 * 1000);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate. The dialog scroll position is read from the
        // live view only while track info is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        // Binds with the START action unless a bind is already done or in progress, then registers
        // each receiver once. updateNowPlayingUi does nothing until the service is known.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to Service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audioIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Setup the receiver for the service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Setup the receiver for setting ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Setup the receiver for the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache pass and unbinds. Receivers are unregistered so no broadcast reaches a stopped
        // screen, and cached view references are dropped so they are looked up again on return.
        super.onStop();
        if (playlistExpandable) {
            if (Radio53352_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        // A background of -1 leaves the control strip color unchanged; the body text color goes to
        // applyThemeColor, where -1 means take it from the theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyText);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //==============================================================================================
    private void applyThemeColor(int color) {
        // With -1 the tint comes from the toolbar theme's text color, or keeps its previous value
        // when the theme attribute does not resolve; otherwise the given color is used. The play,
        // pause and stop icons are tinted with SRC_IN and the title and time text are recolored.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            tintColor = color;
        }
        darkTintColor = tintColor;
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            darkTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), tintColor);
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Updates this playlist and the service's playlist, then stores the mode under PLAYLIST_MODE;
     * the toast appears only for a non-empty message, so menu changes passing null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String modeChangedString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist ssPlaylist = null;
        if (audioService != null) {
            ssPlaylist = audioService.getPlaylist();
        }
        if (ssPlaylist != null)  {
            ssPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        String message = modeChangedString;
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangedString) {
        // The service gets the mode through setRepeatMode, while this playlist's field is set
        // directly; the name is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        String message = modeChangedString;
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved listIndex. Pending auto-play starts only when the service is stopped or paused
     * on another playlist, so current playback is not interrupted; e.g. autoPlayTrack 2 with the
     * player paused elsewhere plays track 2.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, Radio53352.this, this,
                    playlist, R.layout.audio_list_row_radio53352);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Initialize playlist view position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            boolean isThisPlaylist;
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                isThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
                boolean pausedOther = audioService.isPaused() && isThisPlaylist == false;
                if (audioService.isStopped() || pausedOther) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it is tried only
                // once.
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending) {
                return;
            } else {
                Playlist currentPlaylist = audioService.getPlaylist();
                isThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
                boolean pausedOther = audioService.isPaused() && isThisPlaylist == false;
                if (audioService.isStopped() || pausedOther) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * One preferences file holds both the repeat and shuffle modes, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity",
                                     Context.MODE_PRIVATE);
    }
    //---------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
