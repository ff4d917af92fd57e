/*
 * Plays one playlist's tracks through a single MediaPlayer and reports playback to screens through
 * local broadcasts. onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS intents into calls
 * to play and stop. play builds a fresh player for each track, which prepares asynchronously; the
 * MediaPlayer callbacks then start it, move to another track or fail. Every state change goes
 * through setState, which mirrors the state into the playlist and broadcasts it. A PLAY for a
 * playlist the service does not hold parks the request in the waiting fields until a manager hands
 * the list to the static onPlaylistLoaded hook, which posts it back to the main thread.
 */
package com.mivorio.dev130378.app158042;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (START) and send it
 * PLAY/PAUSE/STOP/NEXT/PREVIOUS; it reports through local broadcasts (category DEFAULT):
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState mirrors this into playlist.playbackState and sends it by name in the STATE extra of
     * STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev130378.app158042.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /**
     * This is the default player type; a PLAY intent's PLAYER_TYPE extra replaces it, and the
     * value is echoed in every STATE_CHANGED.
     */
    public int playerType = 3;

    /**
     * Work that onPlaylistLoaded posts from a worker thread runs here on the main thread, where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * A new player replaces this on every new track. The callbacks compare their MediaPlayer with
     * this field to ignore one that has been released.
     */
    private MediaPlayer player;
    /**
     * Set when a track's player is created and cleared by stop and fail; play compares against it
     * to decide whether to resume a paused track.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;

    /** A PLAY for a playlist the service does not hold waits for the manager to load it. */
    private String waitingPlaylistId;
    /**
     * The track to play once the awaited playlist arrives; -1 means that playlist's current track.
     */
    private int waitingTrackIndex;
    /**
     * Names the playlist in the error shown if loading fails; waitForPlaylist never leaves it
     * null.
     */
    private String waitingTitle;
    /**
     * Registered only while waiting, and unregistered by stopWaiting.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static playlist hooks can reach the running service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The extra defaults to the current value, so an intent without it keeps the previous
            // player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The service waits only when the intent names a playlist, carries a way to load it,
            // and that playlist is not the one already held. Otherwise the index plays in the
            // current playlist; for example, a PLAY for id X while holding X plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            // Pause is ignored unless playing, so a pause during Preparing lets the player start
            // once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            // With no playlist, or an empty one, NEXT and PREVIOUS do nothing.
            if (playlist != null && playlist.size() > 0) {
                if (getNextAction().equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    playlist.previous();
                }
                // While stopped, only the current index moves and screens are told through
                // TRACK_CHANGED; no playback starts.
                if (state == PlaybackState.Stopped) {
                    broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
                }
                else {
                    // Otherwise the new current track plays. If the step lands on the same track
                    // while paused, play resumes that track instead.
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // Not sticky: if the process dies, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopWaiting();
        // A newer instance may already have replaced this one, and it is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager's worker thread when it has loaded a fresh playlist. A running
     * service waiting for that playlist takes it and plays the requested track; with auto start
     * on, a stopped service takes a loaded copy of its own list and starts it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the null check and the posted runnable use the same instance.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // By the time this runs, the service may have been destroyed or replaced, and then
                // it does nothing.
                if (instance != service) {
                    return;
                }
                // An awaited playlist comes first. The stored index is read before stopWaiting
                // clears waitingPlaylistId, then the loaded list replaces the held one and plays.
                if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    int index = service.waitingTrackIndex;
                    service.stopWaiting();
                    service.setPlaylist(loaded);
                    service.play(index);
                }
                else if (service.autoStart && service.state == PlaybackState.Stopped
                        && (service.playlist == null || service.playlist.isSamePlaylist(loaded))) {
                    // Auto start takes a list only while stopped, and only when no list is held or
                    // the loaded one is the same playlist, so an unrelated load never interrupts
                    // playback.
                    service.setPlaylist(loaded);
                    service.play(loaded.getCurrentIndex());
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread after expanding, with the expanded playlist,
     * which is taken like a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference changes: a track that is playing goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track comes from the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * Playback position in ms, or -1 when no track is loaded in the player.
     */
    public int getPosition() {
        // The player is read only in Playing or Paused. Preparing and Stopped return -1, and
        // seekTo likewise does nothing in those states.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the URI when the title is empty, so an untitled stream shows its URL.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void seekTo(int position) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Changes the held playlist's mode in place; onCompletion reads it when the current
            // track ends. Without a playlist the call is dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings that onStartCommand matches; callers build their intents with these.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * Plays the track at index (the playlist's current track when index is -1). A paused player
     * on that same track resumes instead.
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // -1 picks the playlist's current track, as for a PLAY with no TRACK_INDEX extra.
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // When getItem gives no item, the current index and the player stay as they are.
        if (item == null) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // The index is stored before playback, so NEXT, PREVIOUS and onCompletion step from this
        // track even if it fails to open.
        playlist.setCurrentIndex(index);
        // Only a paused player on the same uri and title resumes. Every other case, including a
        // track already playing, rebuilds the player from the start.
        if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released first, so any late callbacks from it fail the mp == player
        // checks.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Assets are resolved inside the playlist's folder; for example, folder radio and
                // uri a.mp3 open radio/a.mp3.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally {
                    // The descriptor may be closed as soon as setDataSource returns.
                    descriptor.close();
                }
            }
            else {
                player.setDataSource(item.uri);
            }
            // Preparing, TRACK_CHANGED and the new text go out before prepareAsync, so screens
            // update while the source loads; onPrepared starts playback later.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        // Stop also drops the current track and any pending playlist wait, then ends the service
        // itself.
        currentItem = null;
        stopWaiting();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * The track could not be played: the player is released and an error is reported.
     */
    private void fail() {
        // The name is taken before currentItem is cleared so the error message can include it.
        String name = currentItem != null ? getNowPlayingText() : "";
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play, name));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is also kept in the playlist object, so it goes wherever that playlist is
            // shared.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers' filters must list that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the playlist's manager to load it (the load intent) and listens to the manager's
     * failure broadcasts, so that a list that cannot be loaded ends the wait with an error.
     */
    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        // A new request first cancels any earlier wait and its receiver.
        stopWaiting();
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        waitingTitle = title != null ? title : "";
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
                    // PLAYLIST_NOT_LOADED always ends the wait; an ERROR ends it only when its
                    // STATUS extra ends in _LOADING.
                    if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED") || (status != null && status.endsWith("_LOADING"))) {
                        stopWaiting();
                        broadcastError(getString(R.string.unable_to_play, waitingTitle));
                    }
                }
            };
            // Without a manager prefix no receiver is registered, and only a canceled load intent
            // can end the wait with an error.
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A canceled PendingIntent can never load the list, so the wait ends at once with the
            // error.
            stopWaiting();
            broadcastError(getString(R.string.unable_to_play, waitingTitle));
        }
    }

    private void stopWaiting() {
        // Clearing the id stops onPlaylistLoaded from taking a later load of that list; the index
        // and title are left as they are.
        waitingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that has been replaced since prepareAsync.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * A finished track is played again when repeating one track; otherwise the next one plays,
     * and after the last one playback stops unless all tracks repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // Repeating one track restarts the same player, with no new TRACK_CHANGED or Preparing
        // state.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
            return;
        }
        int index = playlist.getCurrentIndex();
        // With repeat off, playback stops for a list of at most one track, or in sequential order
        // at the last index. For example, a 5-track sequential list stops after index 4, while
        // shuffle goes on.
        if (playlist.repeatMode == Playlist.RepeatMode.OFF
                && (playlist.size() <= 1 || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL && index >= playlist.size() - 1)) {
            stop();
            return;
        }
        // Otherwise the playlist picks the next index, and that track plays in a new player.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            // Reports the player's position once the seek has settled.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
        }
    }
}
