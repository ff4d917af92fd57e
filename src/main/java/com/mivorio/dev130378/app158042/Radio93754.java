/*
 * Runs a radio playlist screen: a list of tracks with play, pause and stop controls that drive
 * AudioService, plus a per-track context menu for track info, sharing, ringtone, notification and
 * alarm sounds, and downloads through AudioCacheService. onStart binds to the audio service and
 * registers three local-broadcast receivers, and onStop undoes both and saves the playlist, so the
 * binding and receiver fields are only live between those calls. The playlist is either built from
 * resource arrays in onCreate or loaded or expanded by Radio93754_PlaylistManager, which answers
 * through broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat choices are kept in a
 * shared preferences file and applied to both this activity's playlist and the service's, and
 * AudioServiceReceiver mirrors playback state, position and title into the controls only while the
 * service plays a playlist that matches this one.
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

public class Radio93754 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker navigationHelper = new MivorioActivity.ParentReachabilityChecker();

    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, stored even when the title view is not yet found. It is
     * saved under "StatusText" and re-applied in onCreate, and the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Set from the binder's serviceReference in onServiceConnected, so it can still be null after
     * binding; every use checks for null. It is not cleared on disconnect, only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. When it is null, the download and delete menu actions fall back
     * to starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass over the cache entries; onStop cancels it and drops the reference so a
     * stopped activity never gets its onPostExecute refresh.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Root view of the track-info dialog (id 2), kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views and scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description; saved only while that dialog is showing and
     * re-applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is up. A non-null
     * value in the saved state makes onPrepareDialog start the fetch again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared as soon as a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * URL whose stream-info fetch last reported an error; isDifferentHtml compares against it so
     * that URL is not fetched again. Declared volatile so a write from the listener callback is
     * visible to other threads.
     */
    volatile String lastBadHtml;
    
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and it is passed
     * to AppInfo.getAppName for the fallback share text.
     */
    int themeId = -1;
    
    /**
     * True when the resource arrays need expanding through the playlist manager; only then do
     * onRestart reload or re-expand and onStop save the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate sets
     * it false, and every code path that acts on it resets it.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only when needRefreshAction held at menu creation; the refresh indicator is drawn by
     * expanding and collapsing this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was requested before the options menu existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling it, and
     * saved so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm, matching the context-menu group ids)
     * waiting for a permission answer; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Track index paired with pendingType; both are reset to -1 together whenever the request is
     * answered, refused or dismissed.
     */
    private int pendingPosition = -1;

    /**
     * The list shown by the adapter. It can be replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when the two are the same playlist.
     */
    private Playlist playlist;
    private Callbacks loader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Colour used to tint the play, pause and stop icons and the title and time text; the default
     * is replaced by applyThemeColors during onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and not reset on connection, so onStop unbinds when either
     * flag is set and onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu: the sound entries start disabled and sharing enabled;
     * the ringtone entry also needs a device with a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share entry instead of pinning it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blinker tick applies to the elapsed-time text; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, which is where the dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or setupList first has both a service and a playlist consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity records the service, refreshes the controls, then reconciles
     * playlists: a service without tracks receives this playlist, while a service already holding
     * the same playlist is kept and its instance adopted here, so both sides share one current
     * index and one state.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is a ServiceBinder; its referenced object may be null,
            // which later null checks tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused track makes its elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // The playlist reconciliation and auto-play below need both the list and the service;
            // with either missing, only the display refresh above happens.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none, so the service is given this
                // list without auto-start and plays only when asked.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's instance keeps the service's current index and
                    // playback state; the adapter is pointed at the same object so its rows track
                    // the service.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }
                // An explicit track from the launch intent takes precedence over autoPlayFirst;
                // both flags are cleared so a later reconnect does not play again.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is stored and its files set up; on disconnection both the
     * cache flag and loader are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and the entries from the radio screen's own
            // file are merged after it.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio93754_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loader = null;
        }
    };

    // Toggles the visibility of the current time text to make it blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not be looked up yet; the tick is skipped and blinkVisible stays
            // as it is until the view exists.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                // Flipped after applying, so with blinkVisible false the first tick hides the
                // text, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a sound action is still
     * pending, it continues to the storage-permission step; otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(this.pendingType, this.pendingPosition);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent to the service as start-service intents. Previous and next go
     * through the service only while it plays this playlist; otherwise they only move this
     * playlist's current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the TRACK_INDEX
                // extra refers to this list's positions; without a playlist the index falls back
                // to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                // With no service playing this list, previous only changes the highlighted row;
                // the next play click starts from the new index.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so one click always leads to the
            // opposite state and a toast naming it.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each click moves one step through the cycle: OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS, ALL_TRACKS back to OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with its action as the group id and the track position as the item id,
     * which onContextItemSelected decodes. The info entry appears only for a real item, and the
     * ringtone entry also needs a device that reports a phone type.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (isPhoneCellular()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu item id carries the track position and the group id carries the action, both
        // set in onCreateItemContextMenu. -1 means the item is not one of ours.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids select the action: 6 info, 4 share, 14 and 15 play, 16 pause, 17 stop, 18
        // restart from zero, 1 to 3 sound settings, 12 download, 11 download then play, 13 cancel
        // download, 19 delete the cached file.
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            // Only records the item and opens the progress dialog; onPrepareDialog for id 3 starts
            // the actual fetch from trackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // An item with no title and no URI gives an empty description, so the
                            // share text falls back to listening_to with the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this,this.themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                // Breaking out of the switch still reaches the final return true, so the menu
                // event is consumed even when nothing was shared.
                break;
            }

            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track; otherwise the event is consumed with no effect.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // Restart from zero: for the current track of this playlist the service seeks to 0 and
            // the cached progress is reset; for any other track only the cached progress is reset,
            // which needs the cache service. The rows are redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updatedAdapter = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        updatedAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        updatedAdapter = true;
                    }
                    if (updatedAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Sound actions need the write-settings permission first; without it the request is
            // parked in pendingType and pendingPosition and resumed in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            // Live streams and items that are not downloadable are skipped and fall through to the
            // final return. With no bound cache service the download is requested by intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Download then play: the cache service is handed a PendingIntent that starts
            // AudioService on this track once the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {            
                        // Each PendingIntent gets its own request code from IdGenerator, so a
                        // second download-and-play does not match and reuse the first one's
                        // PendingIntent.
                        int playIntentId = IdGenerator.next();

                        // Intent the cache service starts once the download has completed.
                        Playlist currentPlaylist = playlist;
                        String itemTitle = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio93754_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", itemTitle);
                        }

                        // A PendingIntent that reloads Radio93754_playlist.json is packed into the
                        // play intent, with the playlist id and manager prefix, for use when the
                        // play intent runs later.
                        Intent playlistLoaderIntent = Radio93754_PlaylistManager.createLoadIntent(this, "Radio93754_playlist.json");
                        PendingIntent playlistLoader = PendingIntent.getService(this, IdGenerator.next(), playlistLoaderIntent, 0);

                        playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", playlistLoader);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);

                        // If no PendingIntent is produced, the user sees an error toast and the
                        // menu event is still consumed.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback as there
                // is for download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
                
            // The event is consumed even when there is no playlist or no item at the position.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }

        return true;
    }
    
    /**
     * Setup order matters: the control stub is inflated before the buttons are looked up, the
     * recycler exists before any playlist reaches setupList, and the saved state is read before
     * the playlist source is chosen, since the track-info flags change the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93754_activity_title);

        // Find the view stub for our custom controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With -1 as the inflated id the stub does not override the id of the inflated
            // layout's root view.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                // inflation failed!
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are still null here; each is looked up once and given this activity as
        // its click listener, and a missing button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the recycler itself, so fixed size is declared.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the info dialog was open or when an info fetch
            // was pending at save time.
            restoringTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put straight back into the title view so the control bar
            // is not blank until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {

            // It may have an index that indicates the track to be played
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Forced false here, so auto-play of the first track happens only if something sets it
        // later.
        this.autoPlayFirst = false;

        // While the manager is idle the playlist source is chosen now: expandable lists go through
        // the manager, others are built from resources at once. While it is busy, only the flags
        // and indicator are prepared and its broadcast delivers the list.
        if (!Radio93754_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93754_track_types, R.array.Radio93754_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 h × 60 min × 60 s × 1000 ms; when the track-info dialog is
                // showing or being restored the load passes an age of 0 instead.
                long maxPlaylistAge = 86400000L; // 24 hours
                if (showingTrackInfo || restoringTrackInfo) {
                    maxPlaylistAge = 0;
                }

                loadPlaylist(maxPlaylistAge);
            }
            else {
                // A fixed playlist from the files, titles, descriptions and types arrays, with the
                // stored shuffle mode and repeat OFF; it is shown immediately with no manager
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93754/radio_playlist_158042_130378_93754";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio93754_track_files,
                        R.array.Radio93754_track_titles, R.array.Radio93754_track_descriptions,
                        R.array.Radio93754_track_types);

                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                setupList();
            }
        }
        else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93754_track_types, R.array.Radio93754_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio93754_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys on this screen adjust music volume instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the text colour from the toolbar theme, since no
        // toolbar swatch exists yet.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2: {
                // Inflated with a null parent because AlertDialog supplies the container; the view
                // is kept for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case 3: {
                ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets its item, so a saved
                // state does not restart it; with no running task nothing is removed.
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return gettingDialog;
            }
        }
    }

    /**
     * The share entry is pinned to the toolbar or removed according to shareMenuVisible; the
     * refresh entry is kept only when needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed is started now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled so its listener does not try to show dialogs on a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        switch (item.getItemId()) {
            default:
                wasHandled = false;
                break;

            case R.id.share: {
                String shareText = "";

                // Share text is built from the service's now-playing text plus the current item's
                // shareable URI; without a current track it comes from this playlist's current
                // item; if both give nothing, listening_to with the app name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so "listening to" is never paired with
                    // it.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    // A current index of -1 means no track is selected and the share text stays
                    // empty.
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,this.themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.refresh: {
                // The scroll position is stored first so setupList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Both shuffle entries store the mode and then leave wasHandled false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_on: {
                wasHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                wasHandled = false;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // Without a playlist the repeat entries change nothing and fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    wasHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    wasHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    wasHandled = false;
                }
                break;
            }
        }

        // The superclass is asked only when this switch did not handle the item.
        if (!wasHandled && super.onOptionsItemSelected(item))
            wasHandled = true;
        return wasHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so setupList restores the same first row when the list is rebuilt.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For id 2 each info section (artist, album, year, stream info, description) shows its
     * heading, divider and text only when its value is non-empty. For id 3 the fetch starts: live
     * streams use StreamInfoTask, assets MetadataLoader, other URIs UrlInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while the dialog is flagged as showing and its view has been inflated;
            // otherwise the fields are left as they are.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank line.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the current layout pass; before
                        // that the description has no height and scrollTo has no effect.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream whose URL is not the last one that failed gets a fresh stream-info
                // request; the failing URL shows only the item's own title and description.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembers the failing URL so the next info request for it skips
                                // the network and shows empty stream info.
                                lastBadHtml = url;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo i) {
                            // A null result is allowed; every field then stays null and the title
                            // falls back to the playlist item's title.
                            String title = i == null ? null : i.title, album = i == null ? null : i.album, artist = i == null ? null : i.artist, year = i == null ? null : i.year;
                            // Order: remove the progress dialog, clear the fetch state, fill the
                            // fields, then show dialog 2 so onPrepareDialog reads the new values.
                            removeDialog(3);
                            metadataTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        MetadataLoader assetLoader = new MetadataLoader(listener);
                        metadataTask = assetLoader;
                        try {
                            String assetName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and asset "song.mp3" open "radio/song.mp3";
                            // a null or empty folder opens "song.mp3".
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + assetName : assetName;
                            assetLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlInfoTask metadataLoader = new UrlInfoTask(listener);
                        metadataTask = metadataLoader;
                        metadataLoader.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission passes to
     * requestPermissions; a grant resumes the saved track with the matching RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every answer, including other request codes, so a stale pending action
        // cannot be replayed.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus result = Radio93754_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is open; otherwise the key is missing
        // and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a change made on another screen applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is written back unless the manager is already saving, so two
        // saves do not overlap.
        if (playlistExpandable && !Radio93754_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An established or still pending binding is released.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing the title view makes updateNowPlaying rewrite the title after restart, since it
        // writes the title only when this field is null.
        this.trackTitleView = null;
        this.seekBar = null;
        // Blinking starts again on reconnect while paused.
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // The indicator is collapsed because the broadcast that would end it is no longer received
        // once the receivers are gone.
        hideRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title is reported as the analytics screen name.
        return getString(R.string.Radio93754_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed analytics type for this screen.
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that count as parents of this screen, read from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int newColor, int newTextColor) {
        if (newColor != -1) {
            this.toolbarColor = newColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(newTextColor);
    }

    /**
     * Asks the manager to load Radio93754_playlist.json if it is younger than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.action.LOAD", null, this, Radio93754_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio93754_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The fetch state is cleared at once, and the dialog swap is posted to the handler, so it runs
     * on the handler's thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. With stream data present, the title is the item
     * title, two line separators and the current song: "Station" and "Tune" give "Station", a
     * blank line, then "Tune". The stream lines list status, listeners, peak, maximum and bitrate.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The check is by reference against the object that ShoutcastInfo.empty() returns.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty so onPrepareDialog hides those sections for
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is not bound or the name is null or empty, so callers treat
     * such entries as missing files.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Makes the audio service use the given playlist, keeping its current track when it
    // was playing an equivalent playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                // Playlist.checkState is called before the comparison; its effect is not relied on
                // by the code here.
                Playlist.checkState();
                // When the service's list equals this activity's current list, nothing is
                // transferred and only the state is copied. When it is a different list that is
                // not the same playlist as newPlaylist, the service is left untouched.
                if (!playlistFromService.equals((Object) playlist)) {
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = playlistFromService.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: found at position 2, the new list's
                    // index becomes 2.
                    if (currentTrack == -1 || !AudioItem.areSame(playlistFromService.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves newPlaylist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the service is playing, returning whether any entry changed so onPostExecute redraws
     * the rows.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean didSomething = false;

            if (playlist != null && audioCacheService != null) {
                // Both network checks are read once per run: mayDownload holds
                // NetworkState.isStorageAvailable() and forcePlay holds
                // NetworkState.isDownloadAllowed().
                boolean mayDownload = NetworkState.isStorageAvailable();
                boolean forcePlay = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, items are compared against the empty
                    // item instead of its current one.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int howMany = playlist.size();
                    // The loop checks isCancelled on every item so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < howMany && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // An entry marked downloaded whose file is gone, or when
                                    // storage is unavailable, is unmarked.
                                    if (!(mayDownload && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(url, false);
                                        didSomething = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mayDownload && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when forcePlay holds, but never
                                // for live streams or items that are not downloadable.
                                if (forcePlay && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !matchesCurrentItem)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused, and left unchanged when neither.
                            if (sameList && matchesCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, newState);
                                didSomething = true;
                            }
                        }
                    }
                } else {
                    // With no service attached only the disk check runs; no playback states are
                    // changed.
                    int howMany = playlist.size();
                    for (int i = 0; i < howMany && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (mayDownload && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mayDownload && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(didSomething);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Rows are redrawn only if the task was not cancelled and changed at least one entry.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces this playlist, a failed
     * load starts an expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before this playlist is replaced, because after replacement the
                // comparison would check the new list. A service with no playlist counts as
                // playing this one.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager keeps the loaded list. Repeat is taken from getRepeatMode and shuffle
                // from getPlaylistMode before the service sees it.
                Playlist loadedPlaylist = Radio93754_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle come from preferences, so the file's stored modes do not
                    // override the user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupList();
                    // A freshly loaded list is saved again, which the expanded branch does not do
                    // since the expand request already asked the manager to save.
                    savePlaylist();

                    // When the service was on this list it receives the new instance even if
                    // syncPlaylistWithService returned early.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A paused track that belongs to the new list resumes blinking its time.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio93754_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupList();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIndicator();
            }
            else if ("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            }
            else if ("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must match a PlaylistStatus constant; an unknown name makes
                    // Enum.valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Kill the wait indicator.
                            hideRefreshIndicator();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls; every action is ignored unless the
     * service is on a playlist that matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)){
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the seek bar and time to zero and stops the time display
                    // blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Pausing shows the play button and starts the blinking elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again here because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only if it does not already show no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position feeds the seek bar and the formatted time; without a seek
                    // bar only the time text changes.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while the service is stopped
                // blanks the title, unless it already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, and runs any pending auto-play once the service is attached.
     */
    private void setupList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93754));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The index written by saveListPosition; the first run scrolls to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list;
            // the && binds before ||. Example: paused on this same list, nothing restarts, but
            // autoPlayTrack is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only while the service is stopped, or is paused on a different
                // list. Playback of this list already in progress is not restarted.
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingSamePlaylist) {
                    this.playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play requested it returns before the reset below; that reset is
                // reached only after one of the auto-play checks ran.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * A fixed preferences file, separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: stored preference, then this playlist's mode, then the service's, then SEQUENTIAL. A
     * stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode defaultPlaylistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (defaultPlaylistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            defaultPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defaultPlaylistMode;
    }

    /**
     * Unlike shuffle, repeat uses only the stored preference, defaulting to OFF without consulting
     * the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String storedMode = getAppPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * A playlist from the expander, with this screen's path and modes, is set as the manager's
     * current playlist before the expand intent is sent with the four resource array ids and the
     * JSON file name. The indicator stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93754_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93754/radio_playlist_158042_130378_93754";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93754_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93754_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93754_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93754_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93754_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio93754_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show indicator
        showRefreshIndicator();
    }

    /**
     * The save intent carries only the file name; the playlist itself is handed over through the
     * manager's current-playlist slot before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.action.SAVE", null, this, Radio93754_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio93754_playlist.json");
        Radio93754_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, with the playlist's playback state and current track, in
     * this activity's own preferences. A -1 index, when no row is fully visible, is stored as 0,
     * and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { index = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and this playlist both exist and the service's list counts as the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * While the service plays this list, the title is set only if trackTitleView is null, the time
     * shows the service position with -1 shown as "0:00", a one-second progress tick is scheduled
     * while playing, and the buttons are matched to the play state.
     */
    private void updateNowPlaying() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) :  "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The index is set on the playlist, but the item check goes through the adapter, so nothing
     * plays before setupList has installed one. The service receives this playlist and a play
     * intent for the position.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Cleared so the following updateNowPlaying rewrites the title for the new track.
                trackTitleView = null;
                // Without a binding the play intent also binds; updateNowPlaying then runs from
                // onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a track that is not a live
     * stream; a ringtone also requires a device with a phone type. The chosen item, the playlist
     * folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSoundType(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", audioItem);
                    startIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(startIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the action, then checks the storage permission. If it is missing, it shows a
     * rationale dialog or asks directly, with the sound type as request code. If it is granted, it
     * applies the sound at once and clears the pending state.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        this.pendingType = soundType;
        this.pendingPosition = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener fileSavePermissionCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when OK is pressed and used as the request
                                // code, so onRequestPermissionsResult maps the answer back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Radio93754.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener fileSaveCancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), fileSavePermissionCallback, fileSaveCancelCallback);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Permission has already been granted
            switch (soundType) {
                // Any other sound type does nothing, but the pending state is still cleared.
                default:
                    break;

                case 1:
                    setAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * With the refresh item available its action view is expanded at once; otherwise
     * startProgressWhenReady is left true so onCreateOptionsMenu starts it later.
     */
    private void showRefreshIndicator() {
        boolean startProgressNow = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressNow = false;
        }
        startProgressWhenReady = startProgressNow;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show a stale indicator.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Picks the text colour from the toolbar theme when given -1, derives accentColor as the
     * theme's tint for it, then tints the play, pause and stop icons with SRC_IN and colours the
     * title and time text.
     */
    private void applyThemeColors(int newToolbarTextColor) {

        if (newToolbarTextColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            primaryColor = newToolbarTextColor;
        }

        accentColor = primaryColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTitleText = (TextView) findViewById(R.id.track_title);
        if (currentTitleText != null) {
            currentTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is found once and cached; until it exists, calls are dropped silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even if the title view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Example: title "Song", album "A", no artist, genre "Rock" gives "Song (A, Rock)". A remote
     * item then appends a space and its URI. With no title the URI alone is used. A non-empty
     * result is wrapped in listening_to; otherwise an empty string is returned.
     */
    private String describeItem(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String genreText = audioItem.genre;
                boolean hasAlbumText = albumText != null && albumText.length() > 0;
                boolean hasArtistText = artistText != null && artistText.length() > 0;
                boolean hasGenreText = genreText != null && genreText.length() > 0;
                if (hasAlbumText || hasArtistText || hasGenreText) {
                    shareText = titleText + " (";
                    if (hasAlbumText) {
                        shareText += albumText;
                        // Parts are joined with ", " in album, artist, genre order. Example: album
                        // "A" and artist "B" give "Song (A, B)".
                        if (hasArtistText) shareText += ", " + artistText;
                        if (hasGenreText) shareText += ", " + genreText;
                    } else if (hasArtistText) {
                        shareText += artistText;
                        if (hasGenreText) shareText += ", " + genreText;
                    } else if (hasGenreText) {
                        shareText += genreText;
                    }
                    shareText += ")";
                } else {
                    shareText = titleText;
                }
                if (audioItem.hasShareableUrl()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {
                titleText = audioItem.uri;
                if (titleText != null && titleText.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
        return shareText;
    }

    /**
     * Each run reads the service position, shows it, and reposts itself one second later while the
     * service is playing, through the seek bar if one is known and through the time view
     * otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        // A position of -1 shows "0:00".
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only while playing a track from this playlist; in every other case
     * the play button shows, and a missing button is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so writing is
     * treated as allowed.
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
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int strId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(strId);
    }

    /**
     * Parks the action, then asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, handled in onActivityResult; Cancel or dismissing the
     * dialog drops the action.
     */
    private void requestWriteSettingsPermission(final int typeOfSound, int position) {
        // Show dialog to user describing purpose, then call passed in callback
        this.pendingType = typeOfSound;
        this.pendingPosition = position;
        DialogInterface.OnClickListener writeSettingsRequestCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener writeSettingsCancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), writeSettingsRequestCallback, writeSettingsCancelCallback);
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as non-cellular; a missing TelephonyManager is
     * treated as cellular.
     */
    private boolean isPhoneCellular() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) return true;
        if ((telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }
        return true;
    }

    /**
     * The same callback serves OK and Cancel, which tell their buttons apart by the which
     * argument; cancelCallback covers back presses and outside taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }

    /**
     * Empty or null messages are ignored; a single Toast is reused and its text replaced, so
     * consecutive messages update one toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and this playlist, then stores it; the toast appears only
     * when a message is given, so the options-menu entries pass null and stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String successMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * The mode is written directly on this playlist and on the service's playlist object, which
     * can be two different instances, and is then stored in preferences.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String successMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    private boolean isDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
}
