/*
 * Shows a list of audio tracks built from this activity's resource arrays and controls their
 * playback through a bound AudioService. The list is loaded or rebuilt by the
 * Radio6022_PlaylistManager service, which hands it back through its static current-playlist slot
 * and a local broadcast that PlaylistManagerReceiver handles. The activity keeps its own working
 * Playlist in the playlist field and, when the service holds the same list, adopts or updates it
 * so both sides agree on the current track. onStart binds the service and registers the receivers,
 * and onStop saves the list, unbinds and unregisters. Shuffle and repeat modes are kept in a named
 * preferences file, while scroll position and playback state go to the activity's own preferences.
 */
package com.mivorio.dev130378.app158042;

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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so every user action on the list arrives in this class.
 */
public class Radio6022 extends MivorioActivity implements View.OnClickListener,
                                                          PlaylistAdapter.ItemClickListener,
                                                          PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the value as not yet set; onCreate fills it once, and both share paths pass it to
     * AppInfo.getAppName when they build the fallback share text.
     */
    int accentColor = -1;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    /**
     * These three values serve both as the ringtone kind stored in permissionRequestType and as
     * the request code of the storage permission request, so onRequestPermissionsResult can switch
     * on the request code to learn which sound to set.
     */
    private static final int GET_WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int GET_WRITE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int GET_WRITE_PERMISSION_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult matches it to continue the pending ringtone request.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog runs while track info is fetched, then is replaced by the info dialog.
     */
    private static final int DIALOG_TRACKINFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Context menu groups; the menu item id carries the row index (menu.add(group, index, ...)),
     * so onContextItemSelected switches on the group to pick the action and reads getItemId as the
     * track.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_SAVE_AND_PLAY = 11;
    private static final int MENU_GROUP_SAVE = 12;
    private static final int MENU_GROUP_RESTART = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int MENU_GROUP_PLAY_PAUSE = 16;
    private static final int MENU_GROUP_PLAY_STOP = 17;
    private static final int MENU_GROUP_PLAY_RESUME = 18;
    private static final int MENU_GROUP_UNSAVE = 19;

    /**
     * Remember which sound kind and which row a ringtone request is for while permission dialogs
     * and the settings screen are open; -1 in either means no request is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    /**
     * Root of the track info dialog content, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private int toolbarColor;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the visible one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the player icons and texts; applyToolbarColor replaces this start value with the
     * theme or swatch color.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int toolbarDerivedColor = 0xDFFFFFFF;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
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
     * Handles the replies to LOAD and EXPAND requests; the manager does not put the list in the
     * intent, so each branch reads it from Radio6022_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list being replaced: the service gets the new list only if it had
                // none or was playing this activity's list. Doing this after the assignment would
                // compare against the new list instead.
                boolean serviceUpdateRequired = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list starts with the stored repeat mode (default off).
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before the field is replaced, because getShuffleMode falls back to the
                // current playlist's mode when no mode is stored.
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist loadedList = Radio6022_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // The loaded list takes over the service's position and state first, then the
                    // rows are redrawn and the list is written back through the manager.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (serviceUpdateRequired) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type value this activity gives the service everywhere it
                        // hands over its list.
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // A reloaded list can belong to a paused session; the blinking elapsed time is
                    // the paused cue, so it is restarted here.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources; the manager
                // answers with PLAYLIST_EXPANDED, handled in the next branch.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, except there is no savePlaylist call here,
                // since expandPlaylist asks the manager to save after expanding.
                boolean serviceUpdateRequired = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist expandedList = Radio6022_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (serviceUpdateRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list arrived, so the spinner started by expandPlaylist is
                // collapsed either way.
                stopRefreshAction();
            } else if ("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh spinner; saving and loading
                            // errors leave the screen as it is.
                            stopRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Mirrors the service's playback events in the controls; events are ignored unless the service
     * is playing a list that isSamePlaylist reports as this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This early return also means every branch below can assume audioService and playlist
            // are non-null.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; a missing extra makes
                // valueOf throw.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);

                switch (audioState) {
                    // While preparing, the pause button shows, the blink stops, and position and
                    // time restart from zero, with the title taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows pause only when this list is playing, which the early
                        // return above already ensures.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped rewinds the seek bar and clears the title, except when the title
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows show per-track state, so all are redrawn after any state change;
                // recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text follow the position the service sends; without a seek
                // bar only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text while stopped blanks the title unless
                // it already shows no_track; for example, stopped with title "Song" and new text
                // "Station" clears the title, while a no_track title is replaced by "Station".
                String text = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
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

    private int displayRotation = -1;

    /**
     * Stores the first fully visible row under listIndex, with -1 (no row fully visible) stored as
     * 0, plus the playlist's state name and current index. refreshPlaylistView reads listIndex
     * back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Sets a track as a sound once WRITE_EXTERNAL_STORAGE is granted. Without it, either a
     * rationale dialog asks first or the permission is requested at once, with type as the request
     * code, and onRequestPermissionsResult finishes the job using the stored track. With the
     * permission already granted, the type maps to a RingtoneManager kind; any other type sets
     * nothing.
     */
    private void checkStoragePermissionAndSet(final int type, final int trackNumber) {
        permissionRequestType = type;
        permissionRequestTrack = trackNumber;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user; the permission is requested again
                // once the user confirms.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        // showConfirmDialog puts this listener on both buttons, so which tells OK
                        // from Cancel; only OK keeps the stored request and asks for the
                        // permission.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio6022.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionRequestType);
                                    break;
                                default:
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Radio6022.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // permission already granted, set the track for the requested type
            switch (type) {
                case GET_WRITE_PERMISSION_FOR_RINGTONE:
                    setTrackAsRingtoneType(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GET_WRITE_PERMISSION_FOR_NOTIFICATION:
                    setTrackAsRingtoneType(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GET_WRITE_PERMISSION_FOR_ALARM:
                    setTrackAsRingtoneType(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The immediate path needs no callback, so the pending request is cleared right away.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * From Android 6.0 writing system settings needs the user's consent on a system screen. OK
     * opens that screen for this package with PERMISSIONS_REQUEST_WRITE_SETTINGS; onActivityResult
     * then checks canWriteSettings and goes on to the storage check with the stored type and
     * track.
     */
    private void requestWriteSettingsPermission(final int type, final int trackNumber) {
        permissionRequestType = type;
        permissionRequestTrack = trackNumber;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Asks the manager service to read the saved JSON list; the age limit is passed through as is
     * and the manager decides how it applies. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.action.LOAD", null, Radio6022.this, Radio6022_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6022_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists on disk.
     */
    private boolean isCachedFile(String partialPath) {
        if ((audioCacheService != null) && (partialPath != null) && (partialPath.length() > 0)) {
            String path = audioCacheService.getFilePath(partialPath);
            File file = new File(path);

            return file.exists();
        }

        return false;
    }

    /**
     * Text for the track info dialog; onSaveInstanceState and onCreate carry these fields across
     * recreation so a showing dialog keeps its content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the uri is non-null and differs from lastBadHtml, the last stream uri whose info
     * fetch failed. For example, after a failed fetch of uri U, isNewHtml(U) is false and
     * onPrepareDialog shows the empty result without fetching again.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Fills the fields that onPrepareDialog shows. Only null, or the object ShoutcastInfo.empty()
     * returns, counts as no metadata, since the result is compared by reference. Artist, album and
     * year are always blank here, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, final ShoutcastInfo result) {
        if ((result == null) || (result == ShoutcastInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Lines are joined with the platform line separator.
            String eol = System.getProperty("line.separator");

            // The current song is put under the item title after a blank line; for example
            // "Station" and song "Tune" give "Station", an empty line, then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline; any other value reads as online.
            String shoutcastText = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol;

            // Each statistic goes on its own line through a formatted string resource; the bitrate
            // line has no trailing separator.
            shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
            shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
            shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
            shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoShoutcast = shoutcastText;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item and may be null, in which case onPrepareDialog hides
        // that section.
        trackInfoDescription = item.description;
    }

    /**
     * volatile, so a value written by the fetch's error callback on any thread is visible to later
     * reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to the title view; kept so it survives recreation and so playback events can
     * check for the no_track text.
     */
    private String statusText;

    /**
     * Called by the info fetch callbacks. Clearing pendingTask and pendingItem first means the
     * progress dialog's cancel listener and onSaveInstanceState no longer see a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was built with the activity, so this runs on the main thread, where
            // dialogs must be changed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the progress dialog and show the collected track info
                    removeDialog(DIALOG_PROGRESS_ID);
                    fillTrackInfo(item, result);
                    // A fresh result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share the click listener; Back or touching outside goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio6022.this);

        builder.setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be a separate
     * object, then stores it under PLAYLIST_MODE for getShuffleMode. A toast appears only for
     * non-empty text; the menu items pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist listCopy = audioService.getPlaylist();
            if (listCopy != null) {
                listCopy.shuffleMode = mode;
            }
        }

        // store the current settings
        SharedPreferences prefs = getPrefs();
        // Stored in the named file from getPrefs, not the per-activity file, so getShuffleMode
        // finds it there.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * The repeat mode stored by setRepeatMode (OFF when none is stored).
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the service through its own setter, then to the local list, and stores
     * it under REPEAT_MODE for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // store the current settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when forceReset is true and the service
     * is playing this list. Both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean forceReset) {
        boolean playing = forceReset && isPlayingThisPlaylist();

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
     * Before the service gets a new list, carries the playing position over to it. A service list
     * that is a different object but the same list has its current item looked up in the new list,
     * by item and then by uri, when its own index is -1 or points at a different item; a service
     * list that is not the same list ends the call with the service unchanged.
     */
    private void syncPlaylistToService(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist backgroundList = audioService.getPlaylist();

            if (backgroundList != null) {
                int currentIndex = -1;
                AudioItem oldItem;

                Playlist.checkState();

                // When the service already holds the activity's own object, there is no index to
                // carry over; only the state below is copied.
                if (!backgroundList.equals((Object) playlist)) {
                    if (!backgroundList.isSamePlaylist(newList)) return;

                    // find the current item index by comparing it to items in the new playlist...
                    currentIndex = backgroundList.getCurrentIndex();

                    // if item numbers don't match...
                    if ((currentIndex == -1) || !AudioItem.areSame(backgroundList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // .. go find an item that matches the one that's currently playing
                        oldItem = audioService.getCurrentItem();
                        // Example: the service plays item B, which sits at index 1 in the old list
                        // and at index 2 in the new one; indexOf returns 2 and that becomes the
                        // new list's current index.
                        if (oldItem != null) {
                            currentIndex = newList.indexOf(oldItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(oldItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range is not applied, so the new list keeps its
                    // own current index.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The service's state is copied, so a list loaded mid-playback shows as playing or
                // paused.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list or the lists match; the service then works on
            // newList.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Rewinds the seek bar, looked up on first use, and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String messageText) {
        if ((messageText != null) && (messageText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio6022.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was given: the color comes from the toolbar theme if the theme attribute
     * resolves, otherwise defaultColor keeps its last value. The result tints the play, pause and
     * stop icons and colors the title and time texts.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int bgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio6022.this, toolbarTheme));

                newColor = bgColor;
                defaultColor = newColor;
            }
        } else {
            defaultColor = newColor;
        }

        // toolbarDerivedColor starts as defaultColor and becomes the theme's tint of it when the
        // toolbar theme resolves.
        toolbarDerivedColor = defaultColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarDerivedColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    defaultColor);
        }
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colors with defaultColor.
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Sets a row as ringtone, notification or alarm sound through SetRingtoneService. External
     * storage must be mounted, the index valid and the item not a live stream, and a ringtone also
     * needs telephony. Each failed check shows a long toast; the service's result comes back as a
     * local broadcast.
     */
    private void setTrackAsRingtoneType(int trackNumber, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Radio6022.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone radio cannot set a ringtone, so only that kind
                        // is refused here; notification and alarm sounds go on.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Radio6022.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The service gets the item, the playlist folder and the sound kind.
                        Intent intent = new Intent(Radio6022.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio6022.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio6022.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio6022.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for the three RingtoneManager kinds used here; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String text;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return text;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event": "Radio" lower-cased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6022_activity_title);
    }

    // ItemClickListener implementation
    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 (NO_POSITION) for a row without a position, so negative
        // positions are ignored.
        if (position < 0) return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ContextMenuListener implementation
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the row's menu with the row index as every item id. With the field defaults only
        // the info and share entries appear; ringtone also needs hasTelephony.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records with disk and playback for each tracked row and
     * returns whether any record changed, so onPostExecute can redraw the rows. It reads the
     * activity field, which must be assigned before execute; onStop cancels it, and each loop
     * checks isCancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio6022 activity;

        @Override
        protected final Object doInBackground(Object[] ignored) {
            Playlist listCopy = activity.playlist;
            boolean changed = false;

            if ((listCopy != null) && (activity.audioCacheService != null)) {
                // networkReady, taken from NetworkState.isStorageAvailable, gates every disk check
                // below; when false, downloaded records count as missing files.
                boolean networkReady = NetworkState.isStorageAvailable();
                boolean networkOk = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared with the empty item instead
                    // of the service's track.
                    AudioItem currentItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String resource = item.uri;
                            // Only the row holding the service's current item gets the playing,
                            // streaming or paused state below.
                            boolean currentItemMatchesPosition = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(resource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(resource);

                                // A record marked downloaded whose file is gone is marked not
                                // downloaded, so the row no longer shows it as saved.
                                if (cacheItem.downloaded) {
                                    // download is complete, check disk file
                                    boolean isFileReallyThere = networkReady && activity.isCachedFile(cacheItem.fileName);

                                    if (!isFileReallyThere) {
                                        activity.audioCacheService.setItemDownloaded(resource, false);
                                        changed = true;
                                    }
                                } else {
                                    // not complete, check for cleaned-up cache space
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A record in DOWNLOADED state without the downloaded flag
                                        // is flagged if its file exists, or reset to NONE if not.
                                        boolean downloadExists = networkReady && activity.isCachedFile(cacheItem.fileName);

                                        if (downloadExists) {
                                            activity.audioCacheService.setItemDownloaded(resource, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(resource, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state read here is from the record fetched above, before any
                                // change made earlier in this pass.
                                CacheItem.CacheState currentState = cacheItem.state;

                                // check incomplete states
                                if (networkOk && (currentState == CacheItem.CacheState.QUEUED)) {
                                    // Queued records start downloading once connected, but only
                                    // for downloadable items that are not live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming whose item is no
                                    // longer current is set to STOPPED.
                                    if (!isPlayingThisList || !currentItemMatchesPosition) {
                                        // item is not running anymore
                                        activity.audioCacheService.setItemStatus(resource, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when stopped.
                            if (isPlayingThisList && currentItemMatchesPosition) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(resource, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(resource, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(resource, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service running
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        // Without a bound player, only the disk checks run; playback states are
                        // left as they are.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String resource = item.uri;

                            if (activity.audioCacheService.isTracked(resource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(resource);

                                if (cacheItem.downloaded) {
                                    // download is complete, check disk file
                                    boolean isFileReallyThere = networkReady && activity.isCachedFile(cacheItem.fileName);

                                    if (!isFileReallyThere) {
                                        activity.audioCacheService.setItemDownloaded(resource, false);
                                        changed = true;
                                    }
                                } else {
                                    // not complete, check for cleaned-up cache space
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadExists = networkReady && activity.isCachedFile(cacheItem.fileName);

                                        if (downloadExists) {
                                            activity.audioCacheService.setItemDownloaded(resource, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(resource, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // The result is boxed so onPostExecute can receive it through the untyped AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedBool = (Boolean)result;

            // A cancelled task does not touch the views, and rows are redrawn only when a record
            // changed.
            if (!isCancelled() && changedBool && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    /** Service binding */
    private AudioService audioService;
    /**
     * serviceBindRequested blocks a second bindService between the call and onServiceConnected;
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the context menu entries and actions; only share is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * On connection the controls are refreshed and the lists reconciled: a non-empty service list
     * that is the same list is adopted, so both sides share one object; an empty or missing one is
     * replaced by the activity's list; a different non-empty list is left playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service object comes from the binder's serviceReference.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Run first so the controls reflect any playback already under way before the lists
            // are compared.
            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // if list is in service and it's the SAME list, then adopt it
                    if (playlist.isSamePlaylist(serviceList)) {
                        // After adoption the activity and the service change the same object, so
                        // current index and modes stay in step without copying.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // tell the adapter about the adopted playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // set up the playlist that we've created as a working copy
                    audioService.setPlaylist(playlist);
                    // Autostart is turned off here too, as in the adopt branch.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launch intent plays once and is cleared; this runs only
                // when a playlist exists, otherwise refreshPlaylistView does it after the list
                // arrives.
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private Callbacks cacheInfo;

    /**
     * On connection the cache service first switches to the shared cache file, then merges this
     * activity's own cache file into it.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio6022_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Plays a row through the service. The local list gets the index first; nothing is sent when
     * the adapter has no item there or no service is bound.
     */
    private void playTrack(final int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play intent goes to the service's own class with the row index in TRACK_INDEX.
            Intent service = new Intent(audioService.getPlayAction(), null, Radio6022.this, audioService.getClass());
            service.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackNumber);
            startService(service);

            // Clearing the cached view makes the next refreshPlayerUi reset the title from the
            // service.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent; the connection
            // callback then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // refresh in case we have to rebuild the view
                refreshPlayerUi();
            }
        }
    }

    private TextView timeCurrentView;
    private SeekBar seekBar;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChangeRetained;
    private TextView trackTitleView;
    /**
     * Item whose track info is being fetched; it survives recreation through onSaveInstanceState
     * and is cleared when the result arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up; saved and restored, and cleared by its OK and
     * cancel listeners.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Row to play on launch, read from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Uses isSamePlaylist, so a separate object holding the same list also counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Before Android 6.0 the write-settings permission is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)", and a web uri
     * is added after a space. With no title the uri alone is used. A non-empty name is wrapped in
     * listening_to; with no title and no uri the result is empty.
     */
    private String listeningText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                trackName = title;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                // Extras go in brackets separated by commas: no artist with album "Live" and year
                // "2001" gives "Song (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += trackArtist;
                        if (hasAlbum) {
                            trackName += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackName += trackAlbum;
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }

                // A shareable uri follows the name after one space.
                if (item.hasShareableUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // With no title, the uri alone is the name, whether or not it is shareable.
                String itemName = item.uri;

                if ((itemName != null) && (itemName.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }

        // The empty result lets callers fall back to the app name.
        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Also forces the time visible, so stopping mid-blink never leaves it hidden; nothing happens
     * until the time view exists.
     */
    private void stopBlinking() {
        if ((blinkRunner != null) && (timeCurrentView != null)) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Flips on each tick; stopBlinking leaves the view visible.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible and then flips it; since it starts false, the first tick
     * hides the time.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // alternate the elapsed time between visible and invisible
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Named preferences file for shuffle and repeat modes; savePlaybackState and
     * refreshPlaylistView use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins; otherwise the local list's mode, then the service's, then SEQUENTIAL. A
     * stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (playMode == null) {
            playMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown in the toolbar with its icon when share is on, and
        // removed from the menu when off.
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
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable list; if an expansion started before the
        // menu existed, its spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu((menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // Refresh stores the scroll position, then rebuilds the list from resources; the
            // spinner runs until PLAYLIST_EXPANDED or an expansion error.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service's now-playing text plus the current item's shareable
            // uri, then the local list's current item, then the app name; for example, title T and
            // shareable uri U give listening_to(T) then a space then U.
            case R.id.share:
                String messageText = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.hasShareableUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += item2.uri;
                    }
                } else if (playlist != null) {
                    // Index -1 means the list has no current item, so the fallback text is used.
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        messageText = listeningText(playlist.getCurrentItem());
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(Radio6022.this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);

                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items leave handled false, so the base class also sees the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The toolbar stop sends the service's stop action, just like the stop button.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio6022.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This item only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the type constants; on a grant the stored row is set as that kind, and
        // a denial or empty result (a cancelled request) sets nothing.
        switch (requestCode) {
            case GET_WRITE_PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneType(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GET_WRITE_PERMISSION_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneType(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GET_WRITE_PERMISSION_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneType(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including ones passed to the base
        // class.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Shows the refresh spinner by expanding its action view, or remembers to do so once
     * onCreateOptionsMenu finds the item.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a spinner still waiting for the menu.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the list to the JSON file through the manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.action.SAVE", null, Radio6022.this, Radio6022_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6022_playlist.json");

        // The list goes into the manager's static slot before the service starts, since the SAVE
        // action reads it from there.
        Radio6022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continues only when a request is still pending; denying the settings screen
                    // clears it.
                    if ((permissionRequestType != -1) && (permissionRequestTrack != -1)) {
                        checkStoragePermissionAndSet(permissionRequestType, permissionRequestTrack);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another screen, the list is refreshed according to the manager's status:
        // EXPANDED rebuilds from resources, SAVED reloads with a one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Radio6022_PlaylistManager.readStatus(Radio6022.this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    /**
     * Shows the current list, creating the adapter the first time and swapping its list later, and
     * returns to the saved scroll row. Then, with both list and service present, a pending launch
     * track is played only if the service is stopped, or paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio6022.this, Radio6022.this, Radio6022.this, playlist, R.layout.audio_list_row_radio6022));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to the saved position in the prefs
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex comes from savePlaybackState; with nothing stored the list starts at row 0.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);

                if ((audioService.isStopped() || (audioService.isPaused() && !isCurrentList))) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is cleared whether or not it played, so it does not play again
                // on later refreshes.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);

                if ((audioService.isStopped() || (audioService.isPaused() && !isCurrentList))) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flags are left alone.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Rebuilds the list from the four resource arrays through the manager service, which saves it
     * to the JSON file and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6022_PlaylistManager.class);
        // The expander builds an empty shell with path, modes and owner; the manager fills it from
        // the arrays found in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio6022.this);

        expander.path = "Radio6022/radio_playlist_158042_130378_6022";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here; the EXPANDED handler replaces it with the stored repeat mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The shell goes into the manager's static slot before the service starts.
        Radio6022_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio6022_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio6022_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6022_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio6022_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME",            "Radio6022_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts or queues the refresh spinner.
        updateRefreshAction();
    }

    /**
     * Saves the dialog, fetch and menu state so a recreated activity shows the same track info and
     * spinner; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstance) {
        super.onSaveInstanceState(saveInstance);

        // A fetch still running is saved as its item, so the recreated progress dialog can start
        // it again.
        if (pendingItem != null) {
            saveInstance.putParcelable("GettingTrackInfo", pendingItem);
        }

        saveInstance.putString("LastBad7Html", lastBadHtml);

        saveInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                int scrollY = view.getScrollY();

                // The live scroll offset of the info dialog is saved and kept in trackInfoScrollY.
                saveInstance.putInt("TrackInfoScrollY", trackInfoScrollY = scrollY);
            }
        }
        saveInstance.putString("TrackInfoTitle", trackInfoTitle);
        saveInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstance.putString("TrackInfoArtist", trackInfoArtist);
        saveInstance.putString("TrackInfoYear", trackInfoYear);
        saveInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstance.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a spinner that is waiting for the menu across recreation.
        saveInstance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveInstance.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveInstance.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();

        configChangeRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, and gets a playlist. When the
     * manager is idle, an expandable list is loaded from its saved file and any other list is
     * built straight from resources; when the manager is busy, its pending broadcast delivers the
     * list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Radio6022.this);

        setToolbarTitle(R.string.Radio6022_activity_title);

        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);

        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            audioControls.setInflatedId(View.NO_ID);
            if (audioControls.inflate() == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean restoredInstance = false;
        // A restored instance that was showing track info or fetching it counts as restored, which
        // removes the age limit from the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredInstance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title line from the saved status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent can name a row to play once the list and service are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The manager is idle, so this activity starts the load or builds the list itself.
        if (!Radio6022_PlaylistManager.isLoadingOrExpanding(Radio6022.this)) {
            playlistExpandable = Playlist.isExpandable(Radio6022.this, R.array.Radio6022_track_types, R.array.Radio6022_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to one day (86,400,000 ms) old is accepted; after
                // restoring track-info state the age limit is 0.
                loadPlaylist(!showingTrackInfo && !restoredInstance ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A list that cannot be expanded is built from the resource arrays right here,
                // with no service round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio6022.this);

                expander.path = "Radio6022/radio_playlist_158042_130378_6022";
                expander = expander.fromResources(Radio6022.this, R.array.Radio6022_track_files,
                                               R.array.Radio6022_track_titles,
                                               R.array.Radio6022_track_descriptions,
                                               R.array.Radio6022_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are worked out only on a fresh start, since a
            // restored instance already has them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio6022.this, R.array.Radio6022_track_types, R.array.Radio6022_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the spinner.
            if (Radio6022_PlaylistManager.isExpanding(Radio6022.this)) {
                updateRefreshAction();
            }
        }

        // make sure we receive volume control events
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up the ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display's rotation is recorded for this instance.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the player type preference, binds AudioService once with its START action, and
     * registers the three local receivers; each is registered only when its field is null, and
     * onStop clears the fields so the next onStart registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(Radio6022.this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding uses the START action with player type 3, the same value used when handing
            // lists to the service.
            Intent startIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, Radio6022.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // sync the display
        refreshPlayerUi();
    }

    /**
     * Fills the controls from the service, but only while it plays this list. The title is reset
     * only when the cached title view was cleared (by playTrack or onStop); a position of -1 shows
     * 0:00.
     */
    private void refreshPlayerUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getPosition();

                setTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                // While playing, the position is polled again one second later.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The time view is looked up once; nothing happens if the layout has none.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    // called whenever a previously created dialog is about to be shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Starts the track info fetch when the progress dialog appears, choosing by item kind: a
        // live stream gets stream info unless its uri last failed, an asset gets its tags from the
        // asset file, and any other item gets tags from its uri. Each branch returns, so only one
        // task runs.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS_ID: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri that failed before skips the network and shows the item with an
                        // empty stream result.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener shoutcastCallbacks = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = item.uri;
                                }
                            };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastCallbacks);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            // The result callback replaces the progress dialog through
                            // showTrackInfo; an error records the uri in lastBadHtml.
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoListener tagCallbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            new Radio6022TrackInfoListener(Radio6022.this, item).onTrackInfo(result);
                        }
                    };
                    // Assets open from the playlist folder: folder "Radio6022" and file "a.mp3"
                    // give "Radio6022/a.mp3", and a null or empty folder leaves the name alone.
                    if (item.isAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(tagCallbacks);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_ID);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlInfoTask remoteTask = new UrlInfoTask(tagCallbacks);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // closed; the removal is posted rather than done while the dialog is being shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    });
                }
                break;
            }
            // Fills the info dialog: each section's heading, divider and text appear only for
            // non-empty text, and an empty title shows track_has_no_title.
            case DIALOG_TRACKINFO_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        View heading;
                        View line;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                                    getString(R.string.track_has_no_title));
                        }
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null)    { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null)    { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null)    { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null)    { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null)    { line.setVisibility(View.VISIBLE); }
                            if (textView != null) { textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE); }
                        } else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null)    { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null)    { line.setVisibility(View.VISIBLE); }
                            if (textView != null) { textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE); }
                        } else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null)    { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null)    { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // The saved scroll offset is applied after layout by posting
                                    // to the scroll view; this happens only when a description is
                                    // shown.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null)    { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color; otherwise the controls bar gets the swatch as background.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // An accent of -1 makes applyToolbarColor fall back to the toolbar theme.
        applyToolbarColor(accentColor);
    }

    /**
     * Polls the service's position once a second while it plays and reschedules itself; when
     * playback stops the chain ends until refreshPlayerUi starts it again. -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and timeCurrentView must
                    // exist for the next poll to be scheduled.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text in statusText before showing it, so saved state and the playback checks see
     * the last title even when no view is found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int track = menuItem.getItemId();

        // Items not added with a row index have id -1 and go to the base class.
        if (track == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Each sound kind first needs the write-settings permission from Android 6.0
                    // on, then storage permission, and then the row is set; a disabled kind falls
                    // through to return true.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(GET_WRITE_PERMISSION_FOR_RINGTONE, track);
                    } else {
                        requestWriteSettingsPermission(
                                GET_WRITE_PERMISSION_FOR_RINGTONE, track);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(GET_WRITE_PERMISSION_FOR_NOTIFICATION, track);
                    } else {
                        requestWriteSettingsPermission(
                                GET_WRITE_PERMISSION_FOR_NOTIFICATION, track);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(GET_WRITE_PERMISSION_FOR_ALARM, track);
                    } else {
                        requestWriteSettingsPermission(
                                GET_WRITE_PERMISSION_FOR_ALARM, track);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                // Share builds the row's text with listeningText and falls back to the app name
                // when that is empty.
                if (shareEnabled) {
                    String messageText = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            messageText = listeningText(item);

                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(Radio6022.this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(Radio6022.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio6022.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        boolean hasInternet = item.type.isLiveStream();

                        pendingItem = item; // kept so the fetch can resume after recreation
                        // onPrepareDialog sees pendingItem and starts the fetch when this progress
                        // dialog appears.
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                return true;
            // Save downloads the row through the bound cache service, or starts the cache service
            // with a DOWNLOAD intent when it is not bound; live streams and non-downloadable items
            // are skipped.
            case MENU_GROUP_SAVE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Save-and-play queues a download together with a PendingIntent that plays the row
            // through AudioService with this list's id, the manager prefix and the title.
            case MENU_GROUP_SAVE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntents with equal intents and request code are the same object,
                        // so each gets a fresh code from IdGenerator to keep separate requests
                        // apart.
                        int autoplayInt = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;

                        Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, Radio6022.this, AudioService.class);

                        intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", track);
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio6022_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", itemTitle);
                        }
                        // A second PendingIntent for reloading the saved list goes along inside
                        // the play intent.
                        Intent reloadIntent = Radio6022_PlaylistManager.createLoadIntent(Radio6022.this, "Radio6022_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio6022.this,
                                                                                                          IdGenerator.next(), reloadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(Radio6022.this, autoplayInt, intent, 0);

                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is queued directly
                                // with the play intent; otherwise the service starts with the
                                // intent as an extra.
                                audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent preIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                preIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
                                preIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                preIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(preIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when no play PendingIntent could be made.
                        Toast.makeText(Radio6022.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Unsave deletes the row's cached file through the bound service, or through a DELETE
            // intent when it is not bound.
            case MENU_GROUP_UNSAVE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Restart cancels the row's download, and only when the cache service is bound.
            case MENU_GROUP_RESTART:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_FROM_CACHE:
                playTrack(track);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case MENU_GROUP_PLAY_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio6022.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            case MENU_GROUP_PLAY_STOP:
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio6022.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            // Resume rewinds the row to the start: for the playing list's current track the
            // service seeks to 0, and the cache progress resets to 0 for the playing list or any
            // list while the cache is bound. Rows are redrawn only if something was reset.
            case MENU_GROUP_PLAY_RESUME: {
                boolean performResume = false;

                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(track)) {
                        performResume = true;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(track), 0);
                        }
                    } else {
                        // for a different list, still reset the download (if any)
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(track), 0);
                            performResume = true;
                        }
                    }

                    if (performResume) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Enabled-check misses fall through here and still count as handled.
        return true;
    }

    /**
     * Handles the player buttons. Play sends the list's current index, or 0 with no list; previous
     * and next go through the service when it plays this list, and otherwise only move the local
     * current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio6022.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.play:
                if (audioService != null) {
                    // The service gets the activity's list before the play action, so it plays
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio6022.this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio6022.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio6022.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio6022.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio6022.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio6022.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles from the stored mode and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();

                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // starting from the stored mode.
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
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                          getString(R.string.repeat_is_off));
                            break;
                    }
                break;
        }
    }

    /**
     * Builds the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_PROGRESS_ID: {
                ProgressDialog progressDialogReally = new ProgressDialog(this);
                progressDialogReally.setMessage(getString(R.string.getting_track_info));
                progressDialogReally.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and drops the dialog,
                // so the next request builds a fresh one.
                progressDialogReally.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });

                dialog = progressDialogReally;
                break;
            }
            case DIALOG_TRACKINFO_ID: {
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio6022.this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Closing by OK or cancel clears showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return(dialog);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio6022_PlaylistManager.isSavingOrExpanding(Radio6022.this)) {
            savePlaylist();
        }
        // The cache task is cancelled, so its onPostExecute does not touch the views.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // An established or requested binding is released. The flags are cleared so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is unregistered and its field cleared, so onStart registers a fresh one.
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

        // Cached views are dropped and looked up again later; clearing trackTitleView also makes
        // refreshPlayerUi reset the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
        // Stops the blink timer and shows the time.
        stopBlinking();
    }

    /**
     * The base class calls this to set the layout that the lookups in onCreate depend on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Whether the parent screen is reachable is answered by the shared checker with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Radio6022.this, "material");
    }

    /**
     * The parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
