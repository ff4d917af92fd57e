/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat commands to a bound AudioService as
 * start-service intents. Loading, expanding and saving the playlist happen in a separate playlist
 * manager service, which reports back by local broadcast; PlaylistManagerReceiver installs the
 * result and re-syncs it with the audio service. AudioServiceReceiver copies playback state into
 * the title, time text, seek bar and play/pause buttons, and a blink timer runs while playback is
 * paused. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * service fields can be null between those points.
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
 * The activity is the click listener for the control buttons and also the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Radio6020 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;

    private Toast toast = null;

    /**
     * Reuses a single Toast instance, so a new message replaces the one on screen instead of
     * queuing behind it. A null or empty message shows nothing.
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

    /**
     * onStop cancels this task and clears the field, so a reconciliation pass never outlives the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records with the playlist on a background thread. For each
     * tracked item it corrects the downloaded flag against the file on disk, starts queued
     * downloads when downloading is allowed, and moves stale PLAYING or STREAMING records to
     * STOPPED. When the audio service is playing this playlist, it also writes the current item's
     * live status. It returns a Boolean saying whether anything changed, and onPostExecute uses
     * that to decide whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(): doInBackground dereferences it without a null check.
         */
        Radio6020 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set to true by any record update, so that onPostExecute redraws the list only when a
            // row's state may have moved.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The first flag decides whether queued items may start downloading. The second
                // decides whether a downloaded file is still counted as present; with no active
                // network, every downloaded flag below gets cleared.
                boolean onWifi = NetworkState.isDownloadAllowed();
                boolean networkActive = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // isActive means the service holds this same playlist. Without that,
                    // activeItem is AudioItem.empty(), so the per-item comparison is made against
                    // an empty item rather than a track from some other playlist.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop also checks isCancelled(), so cancelling from onStop ends the pass
                    // at the next item instead of walking the whole playlist.
                    for (int i = 0; i < trackCount && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isNowPlaying = item.isSameAs(activeItem);
                        // Only records the cache service already tracks are reconciled. Untracked
                        // items can still get the now-playing status further down, because that
                        // block sits outside this test.
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // A record stays downloaded only if the network is active, its
                                // file name is non-empty and that file exists under getFilePath.
                                // Example: with the network off, the flag is cleared even when the
                                // file is on disk, and changed becomes true.
                                if (networkActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    // All conditions hold, so the record is left as it is.
                                    ;
                                } else {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                // The record is not flagged as downloaded but its state says
                                // DOWNLOADED. The same file check then either sets the flag or
                                // resets the state to NONE, and both outcomes count as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is handed to download() only when downloading is
                            // allowed and the item is downloadable and not a live stream.
                            // Otherwise it stays queued for a later pass.
                            if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // item in this playlist is set to STOPPED, so rows left over from
                                // earlier playback stop showing as active.
                                if (!isActive || !isNowPlaying) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's record follows the service. It becomes STREAMING or
                        // PLAYING depending on isStreaming(), or PAUSED when paused. A stopped
                        // service leaves the record unchanged.
                        if (isActive && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the downloaded-flag reconciliation runs.
                    // No downloads are started and no playing statuses are changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (networkActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    ;
                                } else {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null && activity.audioCacheService == null) {
                }
            }
            // The task is declared with raw AsyncTask types, so the result travels as an Object
            // and onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // A cancelled task never touches the views. The adapter is refreshed only when a
            // record changed and the recycler still exists.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Both fields start with the same value. applyToolbarColors overwrites currentColor with the
     * swatch or theme text color, and tintColor with ThemeUtils.getTintColor of that color.
     */
    private int currentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * A swatchColor of -1 means none was supplied, and the toolbar theme's text color is used
     * instead. If R.attr.toolbar_theme does not resolve (0), currentColor keeps its previous
     * value. The result is applied as an SRC_IN filter on the play, pause and stop icons and as
     * the text color of the title and time views. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with its second argument.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // Not specified, so take the color from the toolbar theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                currentColor = swatchColor;
            }
        } else {
            currentColor = swatchColor;
        }

        // Without a resolvable toolbar theme, tintColor simply equals currentColor.
        tintColor = currentColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), currentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(currentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(currentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts at -1. onCreate replaces it with AppInfo.getAppNameResId, and the share paths pass it
     * to AppInfo.getAppName to build the fallback text.
     */
    int themeColor = -1;
    /**
     * Builds the share text for an item. With a title the text is "Title (Album, Year, Genre)":
     * missing parts are dropped, commas go only between parts that are present, and the
     * parentheses are left out when there are no parts. The URI is appended after a space when
     * hasShareableUrl() is true. Without a title the URI is used. Example: title "Song", no album,
     * year "1999", genre "Jazz" gives "Song (1999, Jazz)".
     */
    private String listeningToText(AudioItem item) {
        String artist = "";
        String url = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = title;

                // Build details - if we have any
                String album = item.album;
                String year = item.year;
                String genre = item.genre;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                // The parentheses are added only when at least one of album, year or genre is
                // non-empty, so a bare title stays bare.
                if (hasAlbum || hasYear || hasGenre) {
                    artist += " (";
                    if (hasAlbum) {
                        artist += album;
                        if (hasYear) {
                            artist += (", " + year);
                        }
                        if (hasGenre) {
                            artist += (", " + genre);
                        }
                    } else if (hasYear) {
                        artist += year;
                        if (hasGenre) {
                            artist += (", " + genre);
                        }
                    } else if (hasGenre) {
                        artist += genre;
                    }

                    artist += ")";
                }

                // The URI is appended only for items whose URL is shareable. The length test is
                // always true at this point, because the non-empty title is already in artist.
                if (item.hasShareableUrl()) {
                    if (artist.length() > 0) {
                        artist += " ";
                    }
                    artist += item.uri;
                }
            } else {
                String str = item.uri;
                if (str != null && str.length() > 0) {
                    url = item.uri;
                }
            }
        }
        // Whichever text is chosen is wrapped in the listening_to string; with neither, an empty
        // string is returned so the caller falls back to the app name.
        String text = (artist.length() == 0) ? url : artist;
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * audioService is set in onServiceConnected and cleared in onDestroy. serviceBindRequested is
     * set before each bindService call, so onStart does not bind a second time while a bind is
     * pending. onStop unbinds when either flag is set.
     */
    private AudioService audioService;
    private boolean serviceBindRequested;
    private boolean serviceBound;

    /**
     * Filled by cacheConnection. Download, delete and rewind code falls back to intents sent to
     * AudioCacheService when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Callbacks cacheObserver;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the thread that constructs the activity. It posts dialog changes from task
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time text between visible and invisible while playback is paused.
     * stopBlinking halts it and forces the text back to visible, so it never stays hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and in the time text. A position of -1 means none
     * is available and shows "0:00". The runnable re-posts itself every 1000 ms only while the
     * service reports playing, so pausing or stopping ends the loop after the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Looked up lazily in resetProgress and cleared in onStop. Code that updates progress treats a
     * null seek bar as "time text only".
     */
    private SeekBar seekBar;
    /**
     * Holds the first argument of onToolbarSwatchReady when that argument is not -1. It is used as
     * the controls' background.
     */
    private int toolbarColor;

    /**
     * The inflated body of dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track info dialog's contents, kept in fields so onPrepareDialog can refill the reused
     * dialog and the activity can save and restore them when it is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the item whose info is being fetched while progress dialog 3 shows.
     * pendingTask is that fetch, cancelled from the dialog's cancel listener or in onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the URI of a live stream whose info lookup reported an error. isNewTrack returns false
     * for it. It is volatile, so a write made on any thread is visible where it is later read.
     */
    volatile String lastBadHtml;
    /**
     * Decides how the playlist is obtained. When true, the playlist is loaded from or expanded by
     * the playlist manager and saved in onStop; when false, it is built directly from resources in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the adapter is refreshed. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * True while dialog 2 is meant to be open. The OK button and the cancel listener reset it, and
     * onPrepareDialog skips filling when it is false.
     */
    boolean showingTrackInfo;

    /**
     * Holds a tone request in flight across the permission dialog and the settings screen: the
     * request code (1 ringtone, 2 notification, 3 alarm) and the row. -1 means none. Both are
     * reset on completion, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The mode stored under "PLAYLIST_MODE" wins. Without one, the playlist's mode is used, then
     * the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Looks the time view up lazily and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Sets the playlist's current index first, so the adapter and the service see the same
     * selection. It then looks the item up through the adapter and, if the service exists, hands
     * over the playlist and sends a play intent carrying TRACK_INDEX. Nothing is sent when the
     * adapter has no item at the index or no service is bound. Only the index moves in that case.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Make sure the service has our playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Start the service with the play command
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
                Radio6020.this.startService(intent);

                // Force refresh of the title view
                trackTitleView = null;

                // When not yet bound, this binds with the same intent, and onServiceConnected
                // later runs syncPlaybackUi. When already bound, the UI is synced right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    private String statusText;

    /**
     * Stores the text in statusText as well as showing it. statusText is saved to instance state
     * and compared against the no_track placeholder by the receivers.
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
     * Clears the pending fetch state, then on the handler closes progress dialog 3 and fills the
     * dialog fields. When real stream info is present, the title becomes the item title, a blank
     * line and the stream's song title, and a status block lists online or offline, listeners,
     * peak, max and bitrate. Artist, album and year are cleared and the scroll position reset
     * before dialog 2 opens.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String tmpShoutcast = "";
                    // Info counts as present when it is non-null and is not the
                    // ShoutcastInfo.empty() value. Otherwise only the item title and description
                    // are shown.
                    if (finalInfo != null && finalInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (finalInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newLine + newLine + finalInfo.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Any non-zero status selects the online string, and 0 selects offline.
                        // Each string is followed by the system line separator.
                        tmpShoutcast = getString(finalInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                    }
                    trackInfoShoutcast = tmpShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrack(finalItem.uri);
                }
            });
        }
    }


    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. On a grant, the row saved
     * in pendingItemIndex is applied. The pending state is reset afterwards whatever the outcome,
     * including codes passed on to super. Example: requestCode 2 granted gives setAsSound(row,
     * TYPE_NOTIFICATION).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * with request code 50, and onActivityResult resumes from there. Any other button, or
     * cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI picks which app's entry the write-settings screen
                        // opens.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                        Radio6020.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, the tone is applied at once for the request
     * code and the pending state cleared. Otherwise, when a rationale should be shown, a confirm
     * dialog asks first; if not, the permission is requested straight away. Either way the grant
     * arrives in onRequestPermissionsResult, which uses the pending fields.
     */
    private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads pendingRequestCode. That
                                // field was set to requestCode at the top of this method.
                                ActivityCompat.requestPermissions(Radio6020.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    private static String eventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences(), which savePreferences and refreshPlaylistAdapter use for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis
     * through as the age limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; NOT_LOADED falls back to requestPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.action.LOAD", null, this, Radio6020_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6020_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row for refreshPlaylistAdapter to scroll back to, using 0
     * when the layout manager reports -1. It also stores the playlist's playback state and current
     * index. Nothing is written while layoutManager is null. commit() writes synchronously.
     */
    private void savePreferences() {
        int pos;

        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * The playlist is not put in the intent. It is handed over through the static
     * setCurrentPlaylist before the service starts.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.action.SAVE", null, this, Radio6020_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6020_playlist.json");
        Radio6020_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell carrying the path, modes and owner, then sends EXPAND with
     * the four track resource arrays and SAVE_AFTER_EXPANDING. It shows the refresh spinner, which
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast later hides.
     */
    private void requestPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
        expander.path = "Radio6020/radio_playlist_158042_130378_6020";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio6020_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6020_track_files);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6020_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6020_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6020_track_types);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6020_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Updates the activity's playlist and the service's playlist, which may be the same object,
     * and persists the mode name for getPlaylistMode. It shows a toast only for a non-empty
     * message; the menu handlers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The repeat mode stored by setRepeatMode (OFF when none is stored).
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the service, then the activity's playlist, and persists it under
     * "REPEAT_MODE" for getStoredRepeatMode. Stored after the two in-memory updates, it stays in
     * force for playlists loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * From API 23 (M), writing system settings needs Settings.System.canWrite. On earlier versions
     * the permission comes with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Here requestCode is a RingtoneManager TYPE_* value, not the 1–3 request code. The checks run
     * in order: external storage mounted, a playlist present, a valid index, not a live stream,
     * and a telephony-capable device (ringtone only). The first check that fails shows a long
     * toast and returns. If all pass, SetRingtoneService starts with the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int itemId, int requestCode) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, typeName(requestCode));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!isPhoneCapable()) && requestCode == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", requestCode);
                    startService(intent);
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName(requestCode));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String typeName(int type) {
        String str = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }

    /**
     * When the menu item exists, its action view expands now. Otherwise startProgressWhenReady is
     * set, and onCreateOptionsMenu calls back here once the menu is built. Example:
     * requestPlaylist in onCreate runs before the menu exists.
     */
    private void showRefresh() {
        boolean start = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Collapses the spinner and also clears startProgressWhenReady, so a menu built later does not
     * restart it.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * refreshMenuItem is non-null only when needRefreshAction kept the refresh item in the menu.
     * startProgressWhenReady and needRefreshAction are both saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The activity's copy of the playlist. It is replaced by the service's object in
     * onServiceConnected when the two match, and by the manager's result in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * True only with a bound service whose playlist isSamePlaylist as ours. The receivers and
     * button updates use it to ignore playback of other playlists.
     */
    private boolean isPlaybackActive() {
        boolean isActive = false;
        if (audioService != null && playlist != null) {
            isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isActive;
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is rewritten
     * only when the cached title view was cleared, as after playTrack or onStop. The time text is
     * then set from the position, the progress runnable starts while playing, and the play/pause
     * buttons are updated.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the service's current track over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The playlist field has already been set to newPlaylist by the broadcast handlers, so the
        // equals test asks whether the service holds a different object. If that object is a
        // different playlist, the method returns without handing anything over. Otherwise the
        // service's current track is found: first by the service playlist's own index, then by
        // item, then by URI in the new list. Example: a track at index 4 in the old list that sits
        // at index 2 by URI in the new one gives current index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied before the handover, so the new playlist reports
                // the same playing or paused state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only acts when the time view exists. The text is forced back to visible because the timer
     * may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on Stopped. It zeroes the seek bar and shows "0:00", looking the seek bar up again if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The pause button shows, and play hides, only when playing and the service holds this
     * playlist. Example: the service playing another screen's playlist still shows play here. The
     * stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Negative positions are ignored, so only real rows start playback.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the command (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id encodes the row; onContextItemSelected decodes both. The tone flags
     * are false and nothing here sets them, so only track info and share appear. Invalid positions
     * produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (Radio6020.this.isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * getItemId() carries the row position set in onCreateItemContextMenu. Cases that return true
     * consume the selection directly. Cases that break fall through to the analytics calls and
     * return true. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            // Command selected for a particular item
            final int position = item.getItemId();
            Intent intent;

            switch (item.getGroupId()) {
                case 1: { // Ringtone
                    if (ringtoneEnabled) {
                        // When system settings are already writable, the flow goes straight to the
                        // storage permission step. Otherwise it passes through the write-settings
                        // screen first and continues in onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(1, item.getItemId());
                        }
                        return true;
                    }
                    break;
                }
                case 2: { // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(2, item.getItemId());
                        }
                        return true;
                    }
                    break;
                }
                case 3: { // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(3, item.getItemId());
                        }
                        return true;
                    }
                    break;
                }
                case 4: { // Share
                    // Share info for selected item
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(item.getItemId());
                            if (selectedItem != null) {
                                // An empty result, meaning a null item or no title and no URI,
                                // falls back to the app name wrapped in listening_to.
                                String artist = listeningToText(selectedItem);
                                if (artist.length() == 0) {
                                    artist = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, artist);
                            } else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;                                // consume
                        }
                    }
                    break;
                }
                case 6: { // Track info
                    // Stores the item and opens progress dialog 3. onPrepareDialog for id 3 then
                    // starts the fetch from pendingTrackItem. The selection is consumed even when
                    // no playlist exists.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 19: {
                    // Delete selected item
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(selectedItem.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selectedItem.uri);
                                startService(intent2);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 14: // pass through
                case 15: {
                    // Both groups play the row and then fall through to the analytics calls below.
                    playTrack(position);
                    break;
                }
                case 16: { // Pause
                    // Pause selected item
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isActive && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    // Stop selected item
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isActive && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }
                        break;
                    }
                    break;
                }
                case 18: { // Rewind
                    // Reset the selected item to the beginning
                    if (audioService != null && playlist != null) {
                        // For the playing row, the service seeks to 0 and the cached progress is
                        // reset. Any other row only has its cached progress reset, which needs a
                        // bound cache service. The list is redrawn whenever something changed.
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refresh = false;
                        if (isActive && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                refresh = true;
                            } else {
                                refresh = false;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    // Download the selected item and play it when done
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio6020_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio6020_PlaylistManager.createLoadIntent(this, "Radio6020_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). With flags 0, a matching existing PendingIntent
                            // would be reused with its old extras, so shared codes could replay a
                            // stale track index or playlist.
                            playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The requestCode drawn at the top of this case keeps this
                            // PendingIntent separate from the load PendingIntent's code.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                break;
                            }
                            // Reached only when getService returned null. The selection is still
                            // consumed so the menu closes.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // Make download request for the selected item
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                    return true;
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel Download
                    // Cancel download for the selected item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String url = selectedItem.uri;
                            audioCacheService.cancelDownload(url);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            eventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6020_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so all instances share one checker.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. If settings are now writable
        // and a tone request is pending, the storage permission step follows; otherwise the
        // request is dropped. Every result still goes on to super.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fill in the track info dialog
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A null or empty title shows the track_has_no_title string instead.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Restore the scroll position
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Progress dialog 3 starts the fetch for pendingTrackItem. For non-live items, an
            // asset is read through MetadataLoader and any other URI through UrlInfoTask, both
            // reporting through Radio6020TrackInfoListener. Live streams get a network lookup
            // unless their URI is lastBadHtml. With no pending item the dialog is closed.
            final AudioItem pending = pendingTrackItem;
            if (pending != null) {
                if (!pending.type.isLiveStream()) {
                    pendingTrackItem = pending;
                    TrackInfoListener infoTaskCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            new Radio6020TrackInfoListener(Radio6020.this, pending).onTrackInfo(info);
                        }
                    };
                    if (pending.isAsset()) {
                        MetadataLoader asyncTask = new MetadataLoader(infoTaskCallback);
                        pendingTask = asyncTask;
                        try {
                            String src = pending.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "a" and URI "b.mp3" open "a/b.mp3".
                                src = folder + "/" + src;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(src);
                            asyncTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Close dialog
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_track_info));
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask asyncTask = new UrlInfoTask(infoTaskCallback);
                        pendingTask = asyncTask;
                        asyncTask.execute(pending.uri);
                    }
                    return;
                }

                // Live stream: look up the shoutcast info over the network
                if (isNewTrack(pending.uri)) {
                    pendingTrackItem = pending;
                    StreamInfoTask.DownloadListener infoTaskCallback = new StreamInfoTask.DownloadListener() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(pending, info);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Recording the URI makes isNewTrack false for it, so the next request
                            // for this stream skips the lookup.
                            lastBadHtml = pending.uri;
                        }
                    };
                    StreamInfoTask asyncTask = new StreamInfoTask(infoTaskCallback);
                    pendingTask = asyncTask;
                    asyncTask.execute(pending.uri);
                } else {
                    showTrackInfo(pending, ShoutcastInfo.empty());
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Close dialog
                            removeDialog(3);
                        }
                    });
                }
            }
        }
        return;
    }

    /**
     * False for a null URL and for the URI stored in lastBadHtml; true for any other URL.
     */
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates the track info layout and keeps it in trackInfoView for
        // onPrepareDialog and onSaveInstanceState. OK or cancel clears showingTrackInfo. Dialog 3
        // is an indeterminate progress dialog; cancelling it aborts the running task and removes
        // the dialog, so the next showDialog(3) builds a fresh one.
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            final int id = button.getId();
            if (id == R.id.play) { // Play
                // Start with current track
                if (audioService != null) {
                    // Make sure the service has our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start the service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) { // Pause / Resume
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) { // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) { // Back
                boolean requestNotify = false;
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        requestNotify = true;
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (requestNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.next) { // Next
                boolean requestNotify = false;
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        requestNotify = true;
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (requestNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle mode
                Playlist.ShuffleMode state = getPlaylistMode();
                if (state == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The stored mode cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Example: a stored OFF
                // becomes ONE_TRACK with the repeating_current_song toast.
                Playlist.RepeatMode state = getStoredRepeatMode();
                switch (state) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6020_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from the radio_controls layout instead of
            // taking the stub's id.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Restore activity
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending.
            // Either forces a fresh playlist load below by passing an age limit of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Recreate status from previous state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check incoming intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. The index is consumed once, by onServiceConnected
            // or refreshPlaylistAdapter, whichever has both a playlist and a service first.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load playlist
        if (Radio6020_PlaylistManager.isLoadingOrExpanding(this)) {
            // With no saved state on a fresh launch, expandability is worked out here. The chained
            // assignment sets needRefreshAction and playlistExpandable to the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio6020_track_types, R.array.Radio6020_track_files);
            }

            boolean busy = Radio6020_PlaylistManager.isExpanding(this);
            if (busy) {
                // Provide user feedback until the process completes
                showRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6020_track_types, R.array.Radio6020_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is being restored
                long cacheExpiration = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylistFromFile(cacheExpiration);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio6020/radio_playlist_158042_130378_6020";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio6020_track_files, R.array.Radio6020_track_titles, R.array.Radio6020_track_descriptions, R.array.Radio6020_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertising
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        int swatchColor = -1;
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onToolbarSwatchReady(int r, int g) {
        if (r != -1) {
            toolbarColor = r;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(g);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.refresh: {
                savePreferences();
                requestPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
				break;
			}
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // The service's now-playing text is preferred unless it is the no_track
                // placeholder, with the shareable URI appended. Without a current service track,
                // the playlist's current item goes through listeningToText. Empty text falls back
                // to the app name.
                String artist = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        artist = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (artist.length() > 0) {
                            artist += " ";
                        }
                        artist += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    artist = listeningToText(currentItem);
                }
                if (artist.length() == 0) {
                    artist = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, artist);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service, if needed

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup receivers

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio6020_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
	protected void onStop() {
	    super.onStop();

        if (playlistExpandable) {
            if (!Radio6020_PlaylistManager.isSavingOrExpanding(this)) {
                saveCurrentPlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called in both cases, so there is a binding to release even when the
        // connection has not arrived yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefresh();
        stopBlinking();
	}

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Save track info dialog state
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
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

        // Save the status text shown in the player controls
        outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, syncs the UI, and starts blinking if it is paused. If
        // the service already holds a non-empty copy of this playlist, the activity and adapter
        // adopt the service's object so both share one current index. If its playlist is empty,
        // ours is handed over; a different non-empty playlist is left in place. Any pending
        // autoplay then runs once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get service and bind to it
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update UI
            syncPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Synchronize the service with the current playlist
            if (playlist != null && audioService != null) {

                // Determine whether the service already has a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceHasOurPlaylist = (servicePlaylist != null && servicePlaylist.size() != 0);
                if (serviceHasOurPlaylist) {
                    // Check that it's our playlist
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // Synchronize our copy with the currently playing one
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Preparing for first start
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // If a track was chosen on start, play it now
                if (autoPlayTrackIndex >= 0) {
                    // The index is cleared right after use, so a later reconnect does not replay
                    // the same track.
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
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, switches the cache service to the shared audio_cache.dat and merges this
        // screen's Radio6020_cache.dat into it. On disconnect, the bound flag and observer are
        // cleared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Use the audio cache files
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio6020_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Custom receiver for handling audio player notifications
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing: {
                        // Buffering started
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The no_track placeholder is left in place; any other title is blanked
                        // when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                   default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and
                // the title is not the placeholder, incoming text is replaced by "", so a stopped
                // player keeps a blank title.
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    info = "";
                }
                setTrackTitle(info);

            } else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update

            } else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                // Playback error
                String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Custom receiver for handling ringtone set notifications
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

    /**
     * Custom receiver for handling PlaylistManager notifications
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status = null;

            if ("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced. It is true when the
                // service holds no playlist or holds the same one, and it can only be true when
                // audioService is non-null.
                boolean needService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        needService = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        needService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before the playlist is replaced, so with no stored shuffle preference it
                // falls back to the old playlist's mode. Example: the old list in SHUFFLE passes
                // SHUFFLE on.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio6020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A freshly loaded playlist always starts with the stored repeat mode (default
                    // OFF) and the activity's current shuffle mode, whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Saves the adjusted playlist back through the manager, so the stored file
                    // carries the modes just applied.
                    saveCurrentPlaylist();

                    // needService implies a non-null audioService, so this dereference is guarded
                    // by how needService was set.
                    if (needService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylist();

            } else if ("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist file was saved

            } else if ("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        needService = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        needService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio6020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (needService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();

            } else if ("com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so an error status never changes the
                // title text saved in the field.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Both are set in onCreate. Several methods call recyclerView.getAdapter() without a null
     * check and so depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The first call creates the PlaylistAdapter; later calls swap in the current playlist. Then
     * the row saved by savePreferences is scrolled to. A pending autoplay plays only when the
     * service is stopped, or paused on another playlist, and the request is cleared either way.
     * Example: a service paused on this same playlist keeps its state and the requested index is
     * dropped.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6020));
        } else {
            PlaylistAdapter adapter = (recyclerView.getAdapter() != null) ? (PlaylistAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean inPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean inPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * -1 means no track was requested through the AutoPlayTrack extra.
     */
    private int autoPlayTrackIndex = -1;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private boolean blinkState = false;

    /**
     * Fixed feature switches. The three tone options are off, so their context menu entries are
     * never added; sharing from the context menu and the options menu is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int displayRotation = -1;

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            capable = false;
        }
        return capable;
    }

}
