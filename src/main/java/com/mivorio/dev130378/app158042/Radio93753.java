/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps that list
 * in step with the bound AudioService and AudioCacheService. The playlist is either built straight
 * from resource arrays in onCreate or obtained through Radio93753_PlaylistManager, which is
 * started with LOAD, EXPAND and SAVE intents and answers with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the playback service and registers the receivers,
 * and onStop unbinds and unregisters them, so broadcasts only reach the screen between those two
 * calls. Most playback commands go to the service as started intents, and AudioServiceReceiver
 * turns the service's state, position and title broadcasts back into the control views. Context
 * menu entries fetch track info into dialogs, share a track's text, or set a track as a system
 * sound once the write settings and storage permissions are in place.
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

/**
 * Acts as click listener for the control buttons and as both item click and context menu listener
 * for PlaylistAdapter, which is why updateTrackList passes this activity to the adapter three
 * times.
 */
public class Radio93753 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about the key
     * "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    // Background color of the music controls, set in onToolbarSwatchReady().
    private int toolbarColor;

    // AudioItem text display
    private String statusText;

    /**
     * Taken from the binder in playbackConnection and set to null in onDestroy; playback methods
     * check it for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Tracks the cache service connection; set and cleared only by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Set true when a configuration change retains the instance and reset to false in onPause.
     */
    private boolean retainedInstance;

    /**
     * The activity's current playlist. It is replaced when the manager broadcasts a loaded or
     * expanded list, and swapped for the service's own instance in onServiceConnected when both
     * describe the same playlist, so both sides then work on one object.
     */
    private Playlist playlist;

    /**
     * Used by savePlaybackState to record the first visible row and by updateTrackList to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when
     * needRefreshAction is false, in which case updateRefreshMenuItem only records the request in
     * progressStarted.
     */
    private MenuItem refreshMenuItem;

    private ImageButton playButton;

    /**
     * All three receivers are registered with this manager, so they only get broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Maps a RingtoneManager type to the label used in the storage and live stream error toasts.
     * Any other type throws IllegalArgumentException, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Builds the lowercase event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The values 1 to 3 serve three roles at once: context menu group ids, the requestCode passed
     * to setAsSoundWithPermission, and the Android permission request code, which lets
     * onRequestPermissionsResult tell which sound type a grant belongs to.
     */
    private static final int RINGTONE   =  1;
    private static final int NOTIFY     =  2;
    private static final int ALARM      =  3;
    /**
     * Request code for the system write settings screen, matched in onActivityResult; it lies
     * outside 1 to 3 so it cannot be confused with a sound request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * While a permission request is in flight, holds the track index (the context menu item id),
     * not a type; -1 means nothing is pending. It is reset to -1 together with pendingRequestCode
     * once the request is granted, refused or cancelled.
     */
    private int pendingPermissionType = -1;
    /**
     * Answers whether the app may write system settings; onContextItemSelected uses it to choose
     * between going on to setAsSoundWithPermission and asking through
     * requestWriteSettingsPermission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Prior to Android M, the permission was granted when the user declared it in his/her manifest.
            return true;
        }
    }

    /**
     * Second permission stage for setting a sound, reached once write settings access exists.
     * Without WRITE_EXTERNAL_STORAGE it asks for it, after a rationale dialog when Android wants
     * one, and onRequestPermissionsResult finishes the job. With the permission already granted,
     * requestCode 1, 2 or 3 picks the RingtoneManager type and setAsSound runs at once. Example:
     * requestCode 2 with id 5 sets track 5 as the notification sound.
     */
    private void setAsSoundWithPermission(int requestCode, int id) {
        // Stored first because the dialog listeners, onRequestPermissionsResult and
        // onActivityResult all run later and read the request and track from these fields.
        pendingRequestCode = requestCode;
        pendingPermissionType = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android asks for a rationale after the user has refused once; the dialog explains
            // the request and only its positive button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the storage permission
                                        ActivityCompat.requestPermissions(Radio93753.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing clears the pending request so a stray later
                                        // result does not act on an old track index.
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: the system prompt shows directly and its answer arrives in
                // onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            int ringtoneType;
            // A code other than 1 to 3 sets nothing, but the pending fields are still cleared
            // below.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingPermissionType, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingPermissionType, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingPermissionType, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Shows a dialog asking the user for a permission.
     * @param dialogMessage The text message of dialog.
     * @param listener The OnClickListener object.
     * @param cancelListener The OnCancelListener object.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; back or a
        // touch outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Finishes a storage request from setAsSoundWithPermission: the codes RINGTONE, NOTIFY and
     * ALARM select the RingtoneManager type and pendingPermissionType supplies the track index. An
     * empty grantResults array, which Android delivers when the request is interrupted, counts as
     * refused, and any other request code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including those handed to the superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }


    /**
     * Runs when the user returns from the system write settings screen. If access is now granted
     * and a request is still pending, it restarts at setAsSoundWithPermission, which moves on to
     * the storage permission; otherwise the pending request is dropped. Every request code also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Either value being -1 means the request was already answered or cancelled,
                    // so nothing is resumed.
                    if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 1, 2 or 3 while a sound request waits on a permission, -1 otherwise; always set and cleared
     * together with pendingPermissionType.
     */
    private int pendingRequestCode = -1;

    /**
     * Hands one track to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. It refuses with a toast when external storage is not mounted, the
     * playlist or item is missing, the item is a live stream, or a ringtone is requested while
     * isNoCellularPhone() returns false; notification and alarm sounds skip that last check.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // The storage check comes first, so even an invalid index shows the storage toast while no
        // medium is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // no storage medium available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            // isValidIndex guards getItem; an index out of range leaves item null and ends at the
            // could_not_get_selected_item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream can't be set as a sound
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (isNoCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // Extras are keyed by the service's class name; the item must be Parcelable or
                    // Serializable for putExtra to accept it.
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    // Ringtones can't be set on devices without phone capability.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; later passed to AppInfo.getAppName
     * when a share message needs the fallback text.
     */
    int accentColor = -1;
    /**
     * Ids for the managed dialog mechanism: showDialog creates a dialog once through
     * onCreateDialog and calls onPrepareDialog before every show, and that is where the track info
     * work happens.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private TextView trackTitleView;
    /**
     * Default tint for the controls until applyThemeColor resolves a color: an ARGB white with
     * alpha 0xDF.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Tints the play, pause and stop icons and colors the title and elapsed time text. A color of
     * -1 asks for the text color of the toolbar_theme style; if that attribute does not resolve,
     * textColor keeps its earlier value. secondaryColor is derived from textColor with
     * ThemeUtils.getTintColor and equals it when the theme does not resolve. onCreate calls this
     * with -1 and onToolbarSwatchReady with the swatch foreground.
     */
    private void applyThemeColor(int color) {
        TextView trackTitleView;
        // -1 means: use the toolbar style's primary color
        if (color == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        secondaryColor = textColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the given color.
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        trackTitleView = (TextView)findViewById(R.id.time_current);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Connection for AudioService, bound in onStart and, when not yet bound, in playTrack;
     * released in onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    // A paused track makes the time display blink.
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // playerType 3 is the same value sent as the PLAYER_TYPE extra in onStart and
                    // onClick; autostart is switched off here and in playTrack whenever the
                    // playlist is handed over.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps its current index and state, and the
                    // adapter is pointed at it so rows show the service's view of the list.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes precedence over autoPlayPending, and each is cleared once
                // used so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };
    /**
     * True from bindService until onStop unbinds; it keeps onStart from binding again while a
     * connection is pending, and onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * The three sound flags gate both the entries added in onCreateItemContextMenu and the actions
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Set when the playlist is expandable; decides whether onCreateOptionsMenu keeps the refresh
     * item. Saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean progressStarted;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Stores, in the activity's own preferences, the first fully visible row (0 when no row is
     * fully visible) plus the playlist's playback state name and current index. updateTrackList
     * reads listIndex back to restore the scroll. commit() writes synchronously, so the values
     * reach storage before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // AudioItem download caching support
    private CacheSyncTask loadTask;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and with the service's current track, then asks the list to redraw when anything changed. It
     * reads the activity through its activity field and returns a Boolean change flag to
     * onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93753 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean playlistChanged = false;

            // Without a playlist or a bound cache service nothing is checked and the result stays
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // When storage is unavailable, haveFile stays false in the checks below, so
                // downloaded records are treated as missing files.
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {

                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int len = activity.playlist.size();
                    // isCancelled is checked per item, so cancelling in onStop stops the loop at
                    // the next item.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean songMatches = item.isSameAs(current);

                        // First see if we need to handle this as an item we manage
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // A record flagged downloaded whose file is gone, or cannot be
                            // checked, is flagged not downloaded.
                            if (cacheItem.downloaded) {
                                // If we don't have the file we should mark it as not downloaded
                                boolean haveFile = false;
                                if (cacheAllowed) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        haveFile = file.exists();
                                    }
                                }
                                if (!haveFile) {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    playlistChanged = true;
                                }
                            } else {
                                // We're not supposed to keep the file -- we may already have it downloaded
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if (cacheAllowed) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            haveFile = file.exists();
                                        }
                                    }
                                    if (haveFile) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }

                            // Queued items are downloaded once downloading is allowed; stale playing states are stopped
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading once downloads are allowed, but only
                            // items that are downloadable and not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!currentPlaylist || !songMatches) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // Next see if we need to update our status, if we match the current track
                        if (currentPlaylist && songMatches) {
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null) {
                                activity.audioCacheService.setItemStatus(key, state);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; queued and playing
                    // states are left as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        // First see if we need to handle this as an item we manage
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                // If we don't have the file we should mark it as not downloaded
                                boolean haveFile = false;
                                if (cacheAllowed) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        haveFile = file.exists();
                                    }
                                }
                                if (!haveFile) {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    playlistChanged = true;
                                }
                            } else {
                                // We're not supposed to keep the file -- we may already have it downloaded
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if (cacheAllowed) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            haveFile = file.exists();
                                        }
                                    }
                                    if (haveFile) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes an Object to onPostExecute, which casts it
            // back.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean)result;
            // Runs on the UI thread, so the adapter may be notified here; a cancelled task or a
            // missing list view leaves the rows as they are.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set by cacheConnection; context menu actions fall back to starting AudioCacheService with an
     * intent while it is null.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;

    /**
     * When true, onCreate loads the list through the playlist manager instead of building it from
     * resources, and onStop and onRestart save or reload it. Saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Requests playback of track 0 once both playlist and service are ready; cleared wherever it
     * is consumed.
     */
    private boolean autoPlayPending;

    /**
     * Looked up on a Stopped broadcast and cleared in onStop; progressUpdater and POSITION_CHANGED
     * only update the time text while it is null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Shows exactly one of play and pause. playing needs both the status argument and the service
     * being on this playlist, so status true while the service plays another playlist still shows
     * play. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean status) {
        boolean playing = (status ? isPlayingThisPlaylist() : false);
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Resolves the shuffle mode in this order: the saved PLAYLIST_MODE preference, the activity's
     * playlist, the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = (preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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
     * Repeat comes only from the REPEAT_MODE preference and is OFF when unset; unlike shuffle,
     * neither the playlist nor the service is consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = (preferences != null ? preferences.getString("REPEAT_MODE", null) : null);
        return (storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF);
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be one
     * instance, then persists it so getShuffleMode returns it for later loads and expands. A null
     * or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat, except the service gets the mode through setRepeatMode rather than
     * through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat settings, separate from the
     * activity-private file used by savePlaybackState and updateTrackList.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * statusText keeps the text even when no view exists yet, so onSaveInstanceState can save it
     * and onCreate reapply it. The view is found again after playTrack or onStop set
     * trackTitleView to null.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Consumed by onServiceConnected
     * or updateTrackList, whichever finds both the playlist and the service first.
     */
    int autoPlayTrack = -1;

    /**
     * On connect, the cache service is switched to audio_cache.dat and then Radio93753_cache.dat
     * is merged into it; on disconnect the status listener is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio93753_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };
    /**
     * Each tick flips the elapsed time view between visible and invisible while a track is paused.
     * Stopping the timer leaves the view in whichever state it had, so every caller sets it
     * VISIBLE again after stop().
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;

    /**
     * Starts a track on the service: marks it current in the playlist, hands the playlist to the
     * service and sends the play action with TRACK_INDEX. The item is read from the adapter only
     * to confirm the index exists; with no item or no service nothing is sent. When not yet bound,
     * the same intent is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view lets refreshPlaybackUi, which sets the title only when
            // trackTitleView is null, write the new track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Receives the stream info fetched for a live item, or ShoutcastInfo.empty() when that URL
     * failed before, fills the track info fields and swaps the progress dialog for the track info
     * dialog. The work is posted to handler, created with the activity, so the dialogs are touched
     * on that thread even when the callback comes from a task.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    String newLine = System.getProperty("line.separator");
                    // With empty info only the item title is shown. Otherwise the stream's song
                    // title goes below the item title after a blank line, and status, listener,
                    // peak, maximum and bitrate lines fill the stream section. Example: item "Jazz
                    // FM" and song "Blue" give "Jazz FM", two line separators, then "Blue".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }
                        // Any nonzero status value counts as online.
                        shoutcastText += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate) + "";
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Created during construction, so it posts to the thread the activity was built on.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, kept in fields so onSaveInstanceState can save them and
     * onPrepareDialog can refill the view after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the description, restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null when its result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info request failed; written by the stream task's error
     * callback, read by isNewHtml and saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * An empty or null message shows nothing; otherwise the one reused Toast gets the new text.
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
     * True for a non-null URI other than the last failed one. Example: after a failure on URI X, X
     * returns false and every other URI returns true, so X goes straight to empty info without a
     * new request.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Builds the listening_to text for an item: the title, then whichever of album, artist and
     * year are set in parentheses, then the URL when hasShareableUrl(). For example, title "Song",
     * album "Live" and year "1999" with no artist give "Song (Live, 1999)". Without a title only
     * the URL is used, and a null item or one without title and URL yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    // Album comes first, then artist, then year. Example: title "Song", artist
                    // "Band", year "2001" and no album give "Song (Band, 2001)".
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Wrapping in listening_to only for non-empty text lets callers test length() == 0 and
        // choose their own fallback.
        String nowPlaying = (text.length() > 0 ? getString(R.string.listening_to, text) : "");
        return nowPlaying;
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. Before the options
     * menu exists it only sets progressStarted, and onCreateOptionsMenu calls back here once the
     * item is found.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Redraws the controls from the service, but only while the service is on this playlist;
     * otherwise the views keep their state. A position of -1 shows "0:00", and while playing
     * progressUpdater is scheduled one second out and keeps rescheduling itself.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ticks once per second while the service plays: updates the seek bar and time text, then
     * reposts itself on the seek bar, or on currentTimeView when there is no seek bar. Once
     * playback stops it is not reposted, so refreshPlaybackUi, also reached from a Playing
     * broadcast, must start it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Decided by Playlist.isSamePlaylist; false when the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True when no TelephonyManager is available or it reports any phone type other than
     * PHONE_TYPE_NONE; false only on a device reporting PHONE_TYPE_NONE.
     */
    private boolean isNoCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private int displayRotation = -1;

    /**
     * Finds the view on first use after onCreate or onStop; while the layout has no time_current
     * view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it.
     * Example: index 3 of the service's list holds track X and X is current, so the new list gets
     * index 3; if that index is -1 and X sits at 5 in the new list, it gets 5. A service without a
     * playlist simply receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign newPlaylist to playlist first, so this compares against the new
                // list; when they are equal the index mapping is skipped.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service playing some other playlist is left untouched, and the method
                    // returns without handing newPlaylist over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list, first
                    // as an item and then by URI.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state as
                // the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the ringtone set and error actions, unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager's results; registered only between onStart and onStop, so
     * results sent while stopped are not seen here, and onRestart asks the manager for its stored
     * status instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service takes the new list only when
                // it has none or holds the list being replaced.
                boolean applyToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat comes from getRepeatMode() when a playlist arrives; shuffle comes from
                // getShuffleMode().
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static current playlist, not through the
                // intent.
                Playlist newPlaylist = Radio93753_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    // Writes the list back through the manager, now carrying the modes from the
                    // preferences.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Same check as onServiceConnected: a paused track on the new list starts the
                    // time blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays through
                // EXPAND.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving here, because the expand request already
                // carries SAVE_AFTER_EXPANDING; the refresh spinner stops whether or not a list
                // arrived.
                boolean applyToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio93753_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; PLAYLIST_SAVED matches no branch. An
                // ERROR_EXPANDING status stops the spinner, the other statuses change nothing, and
                // a status that is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
                    switch (listStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private Callbacks cacheStatusListener;
    /**
     * True while the track info dialog is meant to be up; cleared by its OK and cancel handlers,
     * saved across recreation, and read by onCreate to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns the service's local broadcasts into control updates; broadcasts arriving while the
     * service is on another playlist are ignored outright.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
                // The PLAYER_TYPE extra is read but its value is not used.
                String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a null or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets seek bar and time, shows play and stops the blinking with the
                    // time left visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows no_track, so that
                        // placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the title from the service and the pause button, since
                    // updatePlayPauseButtons(true) only needs the service on this playlist, and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing goes through refreshPlaybackUi, which also schedules
                    // progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking; the position is left as it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so the list follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text while the service is
                // stopped is blanked unless the title currently shows no_track. Example: stopped,
                // title "Song A", broadcast "Song B" gives ""; with no_track shown, "Song B" is
                // displayed.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);

            } else if (!"com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; TRACK_CHANGED is registered but changes nothing here,
                // and a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Item whose info the progress dialog is fetching; saved as a Parcelable across recreation,
     * and its presence makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackItem;

    /**
     * Asks the manager to read Radio93753_playlist.json with maxAge passed through unchanged;
     * callers pass 86400000 ms, one day, or 0. Results arrive at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.action.LOAD", null, this, Radio93753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio93753_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts playlist into the list, creating the adapter on the first call, scrolls to the saved
     * row, and runs a pending autoplay once the service is bound. The adapter is created even when
     * playlist is null.
     */
    private void updateTrackList() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93753);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex comes from savePlaybackState; 0 when nothing was saved yet.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 4 with the service stopped plays track 4; with the service
            // paused on this same list nothing plays, but autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. So this plays when the service is stopped, or when it
                // is paused on a different playlist; a service paused on this same playlist is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing requested: return early and leave autoPlayPending as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * Rebuilds the list from the resource arrays through the manager's EXPAND action. A playlist
     * built from the path and modes alone is set as the manager's current list first; the intent
     * carries the resource ids for files, titles, descriptions and types and asks for a save
     * afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio93753_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93753/radio_playlist_158042_130378_93753";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts OFF here; the receiver later applies getRepeatMode to the expanded list.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio93753_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93753_track_files);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93753_track_titles);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93753_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93753_track_types);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio93753_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * The manager saves whatever it holds as current, so the activity's list is set there before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.action.SAVE", null, this, Radio93753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio93753_playlist.json");
        Radio93753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts at the
     * playlist's current index, 0 without a playlist; pause and stop send the service's matching
     * actions. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast. Every branch that sends an intent needs a
     * bound service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it is on this playlist; otherwise
            // they move the playlist's own index and redraw the rows without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A tap plays that row's index; a negative id from the adapter is ignored.
     */
    @Override
    public void onItemClick(int id) {
        if (id >= 0) {
            playTrack(id);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * row index, which is how onContextItemSelected recovers both. Track info, group 6, is added
     * only for a real item; ringtone, notification, alarm and share depend on their allow flags,
     * and ringtone also on isNoCellularPhone().
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isNoCellularPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
     * index. Groups 1 to 3 check write settings access and go on to setAsSoundWithPermission or
     * the permission dialog, 4 shares, 6 fetches track info, and 11 to 19 cover download, caching,
     * playback and cache removal. Each listed group returns true even when its guard fails; other
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                // Shares the row's text with ACTION_SEND; an item with neither title nor URL falls
                // back to listening_to with the app name.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(index);
                            if (selection != null) {
                                String message = buildNowPlayingText(selection);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Download and play: the PLAY intent meant to run after the download is wrapped in
                // a PendingIntent, along with a nested PendingIntent that reloads
                // Radio93753_playlist.json. Each PendingIntent gets a fresh IdGenerator request
                // code, so it does not match an existing one with the same intent.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            if (selection.isDownloadable() && !selection.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                String key = selection.uri;
                                boolean useWakeLock = true;
                                PendingIntent selectionIntent;
                                Playlist playlistCopy = playlist;
                                String title = selection.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
                                if (playlistCopy != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", playlistCopy.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio93753_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
                                }

                                Intent itemIntent = Radio93753_PlaylistManager.createLoadIntent(this, "Radio93753_playlist.json");
                                selectionIntent = PendingIntent.getService(this, IdGenerator.next(), itemIntent, 0);
                                playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", selectionIntent);

                                selectionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (selectionIntent != null) {
                                    // A bound cache service queues the download directly with a
                                    // wake lock; otherwise AudioCacheService is started with
                                    // DOWNLOAD and AUTOPLAY true and the same PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(key, false, useWakeLock, selectionIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", key);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", selectionIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Download without playing; live streams and items that are not downloadable fall
                // through to the final return true with nothing done.
                case 12:
                    // Cache only context menu item selected

                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            if (selection.isDownloadable() && !selection.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selection.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selection.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // downloads.
                case 13:
                    // Cancel download menu item selected

                    if (playlist != null && audioCacheService != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            audioCacheService.cancelDownload(selection.uri);
                            return true;
                        }
                    }
                    break;
                // Both play groups start the row through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause acts only when the row is the service's current track on this same
                // playlist.
                case 16:
                    // Pause playback context menu item selected
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop playback context menu item selected
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Reset puts the row's saved progress back to 0; for the service's current track
                // it also seeks the player to 0. The rows redraw only when something was reset.
                case 18:
                    // Reset playback context menu item selected
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly or, without a bound cache service, by starting
                // it with DELETE.
                case 19:
                    // Remove from cache menu item selected
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(selection.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selection.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    // Track info menu item selected
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            boolean live = selection.type.isLiveStream();
                            pendingTrackItem = selection;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and picks how the playlist arrives. The controls stub is inflated with
     * radio_controls and wired to this listener, saved dialog and title state is restored, and
     * AutoPlayTrack is read from the intent. With the playlist manager idle, an expandable list is
     * loaded through it and any other list is built from resources at once; with the manager busy,
     * its broadcast delivers the list and only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93753_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        // True when the track info dialog is showing or being fetched
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Track info counts as pending when the dialog was showing or a fetch was under way.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio93753_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93753_track_types, R.array.Radio93753_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 86400000 ms, one day, normally and 0 while track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93753/radio_playlist_158042_130378_93753";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio93753_track_files,
                        R.array.Radio93753_track_titles, R.array.Radio93753_track_descriptions,
                        R.array.Radio93753_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93753_track_types,
                        R.array.Radio93753_track_files);
            }
            // An expand already in progress gets its spinner back.
            if (Radio93753_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog each time they
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing either way clears the flag, so a recreated activity
                                // does not show the dialog again.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch; when no task is running the
                // dialog is just dismissed by the system.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, each of artist, album,
     * year, stream and description shows its heading, rule and text only when its text is
     * non-empty. For the progress dialog it starts the fetch matching pendingTrackItem: stream
     * info for live items, asset metadata for bundled files, URL metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows track_has_no_title.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, once the ScrollView
                                // knows its content height.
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that failed last time skips the request and shows the dialog with
                    // empty stream info.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.DownloadListener infoListener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Records the failure so the next request for this URI is skipped
                                // by isNewHtml.
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Missing fields come from the retrieved info where present; a null result
                    // keeps the item title and leaves artist, album and year empty.
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo retrievedInfo) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = (retrievedInfo != null && retrievedInfo.title != null && retrievedInfo.title.length() > 0)
                                    ? retrievedInfo.title : item.title;
                            trackInfoArtist = (retrievedInfo != null ? retrievedInfo.artist : "");
                            trackInfoAlbum = (retrievedInfo != null ? retrievedInfo.album : "");
                            trackInfoYear = (retrievedInfo != null ? retrievedInfo.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets open at folder/uri when the playlist has a non-empty folder,
                    // otherwise at uri alone. Example: folder "radio" and uri "a.mp3" open
                    // "radio/a.mp3".
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(infoListener);
                        pendingTask = metadataLoader;
                        try {
                            String trackFilename = item.uri;
                            String prefix = (playlist != null ? playlist.folder : null);
                            String trackPath = (prefix != null && !"".equals(prefix) ? prefix + "/" + trackFilename : trackFilename);
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio93753.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio93753.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
                        pendingTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No item to fetch, for example after recreation without a saved item, so the
                // progress dialog is removed with an error toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio93753.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio93753.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service if neither bound nor binding, registers the three local receivers
     * once each, and refreshes the controls from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service when needed; the START action and player type 3
            // go with the bind, and the playlist is handed over in onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable list, cancels the cache task, unbinds, unregisters the
     * receivers and stops the blinking and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, since an expand
        // saves on its own.
        if (playlistExpandable) {
            if (!Radio93753_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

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

        // Cleared so the views are looked up again after the activity comes back.
        trackTitleView = null;
        seekBar = null;
        // Blinking starts again on reconnect while paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    /**
     * Coming back from the background, an expandable list follows the manager's stored status:
     * EXPANDED runs a new expand and SAVED reloads the file with a one-day age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93753_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDayMs = 86400000L;
                loadPlaylist(oneDayMs);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not reach this destroyed activity's
        // fields through a running task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll row, playback state and current index each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and title state that onCreate restores. The scroll offset is read from the
     * live ScrollView only while the track info dialog is showing; otherwise the key is left out
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    int y = v.getScrollY();
                    trackInfoScrollY = y;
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the
     * foreground always goes to applyThemeColor, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93753_activity_title);
    }

    /**
     * The share item is pinned as an action with its icon when shareMenuVisible, and removed
     * otherwise. Refresh is kept only when needRefreshAction, and a spinner requested before the
     * menu existed starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            if (progressStarted) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; the rest, including both shuffle items and the repeat
     * items while there is no playlist, go to the superclass, whose false result is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();
        // The scroll position is saved first so updateTrackList can return to it once the expanded
        // list arrives.
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            String message = "";
            // The share text is listening_to with the service's title (unless it is no_track),
            // plus the URL when hasShareableUrl(). With no service track it uses the playlist's
            // current item, and the app name is the last resort.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = buildNowPlayingText(currentItem);
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * First permission stage for a sound: stores the request code and track index, then shows a
     * dialog whose positive button opens the system write settings screen for this app's package.
     * The answer returns through onActivityResult with PERMISSION_REQUEST_WRITE_SETTINGS, while
     * refusing or cancelling the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingPermissionType = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }
}
