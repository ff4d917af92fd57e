/*
 * Runs the radio playlist screen: it lists a Playlist's tracks in a RecyclerView, controls
 * playback by binding to AudioService and sending it intents, and mirrors the service's state from
 * local broadcasts. onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so UI updates arrive only while the screen is started. The
 * playlist is built straight from resource arrays, or it comes from Radio6027_PlaylistManager,
 * which loads, expands and saves it and reports back by broadcast. Context-menu actions open a
 * track-info dialog filled by background tasks, set a track as a system sound after permission
 * checks, share text, or manage downloads through AudioCacheService.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener that setupRecyclerAdapter hands to PlaylistAdapter.
 */
public class Radio6027 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	// States
	private int toolbarColor;
	/**
	 * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share fallbacks pass
	 * it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
	 */
	private boolean configRetained;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * honours it once the item is found, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * is expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerSourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Foreground color used to tint the controls. applyToolbarTheme replaces it with the theme's
	 * text color or with the swatch foreground.
	 */
	private int textColor = -536870913;
	private int toolbarTint = -536870913;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track string to decide whether the title should
	 * be blanked.
	 */
	private String statusText;
	/**
	 * When true, track 0 is started once both the service and the playlist are ready. onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * serviceBinding marks a bindService call that is still in flight, and serviceBound marks a
	 * live connection. onStart binds only when both are false, and onStop unbinds when either is
	 * true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Flipped on every blink tick so that the time view alternates between visible and invisible.
	 */
	private boolean titleVisible = false;

	// Context menu and share options.
	private boolean ringtoneEnabled = false;
	/**
	 * Together with ringtoneEnabled, these flags decide which context-menu entries are added, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
	 */
	private boolean shareMenuEnabled = true;

	// Flag indicates whether the playlist must be expanded from static resources, loaded from storage,
	// or "just" has fixed content.
	private boolean playlistExpandable;

	// Refresh item on the toolbar.
	private MenuItem refreshMenuItem;

	/**
	 * On connect it takes over the service's playlist when that is the same list as ours and hands
	 * ours over otherwise. It then starts any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the binder to be a ServiceBinder; any other binder throws
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// This updates the title, time and buttons only when the service already holds this
			// screen's playlist.
			refreshPlaybackUi();

			// If the player is paused, blink the current time.
			if (audioService != null && servicePlaylistMatches() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused player makes the current time blink so the pause is visible.
				startBlinking();
			}

			// Check for the playlist
			if (playlist != null && audioService != null) {
				// Check to see if the service has a playlist.
				Playlist started = audioService.getPlaylist();
				// A service playlist that is empty counts as none, so ours is handed over in the
				// else branch.
				if (started != null && started.size() != 0) {
					// Make sure the resumed playlist and the restored playlist are the same.
					if (playlist.isSamePlaylist(started)) {
						// Adopting the service's own instance means both sides share one current
						// index and state, and the adapter is pointed at that instance as well.
						playlist = started;
						// Every playlist hand-off in this class writes the same playerType value,
						// 3.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(started);
						}
					}
				} else {
					// The service doesn't have one yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit index from the launching intent takes precedence over
				// autoPlayPending. Both are cleared, so a later reconnect does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				// Without an explicit index, a pending autoplay begins at track 0.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Once connected it switches the cache service to the shared file audio_cache.dat and then
	 * loads and merges this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The active cache file is switched before this screen's file is loaded and merged.
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio6027_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheMonitor is dropped along with the binding.
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	// Blinks the current time while paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// The flag is read before it is flipped. Starting from titleVisible=false, the
				// first tick therefore hides the view and the second shows it again.
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	// Updates the seek bar and current time while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once a second and reschedules itself only while playing, so it
			// stops on its own after a pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 shows 0:00 instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The next poll is posted on the seek bar when there is one; otherwise it
						// is posted on the time view further down.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// Without a seek bar, only the time text is updated.
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private Callbacks cacheMonitor;

	// Screen rotation
	private int rotation = -1;

	// Dialog info
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog. fillTrackInfo and the metadata callback set them,
	 * onPrepareDialog copies them into the views, and they are saved and restored together with
	 * trackInfoScrollY.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, it is saved as a Parcelable, and it is cleared when a result arrives or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is kept so that cancelling the progress dialog, or onDestroy, can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * True while the track-info dialog is meant to be visible. OK and cancel clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last stream whose info fetch reported an error. isNewBadHtml compares against it,
	 * and it is saved with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * With Activity_Id "Radio" this yields "radio_event".
	 */
	private static String eventName() {
		return Activity_Id.toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Nothing is added for a missing playlist or an invalid index. Each entry's group id names
		// the action and its item id carries the track index, and onContextItemSelected decodes
		// both.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Group 6 is track info, offered only when the item exists; a null item gets the
				// generic header instead.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with phone service.
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds a share line from the item's title, with artist, album and year in parentheses and
	 * then the URL if shareable. Example: title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)". Without a title the bare URI is used. Any non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						// Without an artist the album leads. Album "B" and year "2001" give "Song
						// (B, 2001)".
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// When the item reports a shareable URL, its URI follows the title after one
				// space.
				text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// An untitled item falls back to its URI alone, with no parenthesized details. An
				// item with neither gives an empty string.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Formatted only when there is text, so an empty result falls back to the app name.
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}
		return text;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio6027_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return Activity_Id;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If writing is now allowed, the stored
		// request continues with the storage-permission step; otherwise it is dropped.
		if (requestCode == ActivityRequest_CanWriteSettings) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					ensureStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		// The superclass still sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		// Play hands our playlist to the service and starts it at the playlist's current index.
		// Prev and next go through the service only when it holds this playlist; otherwise they
		// move our own index and redraw the list.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The hand-off happens before the intent is sent, so the service plays this
					// screen's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev takes the service path only while the service holds this screen's playlist,
				// so the local list is never moved when the service is using it.
				if (servicePlaylistMatches()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (servicePlaylistMatches()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Advances with the MANUAL reason and then redraws every row so that the
					// current-track highlight moves.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, applies the mode to both
				// playlists and persists it.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
				// from the stored mode rather than the playlist's.
				switch (getStoredRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateItemContextMenu; -1 is left to the
		// superclass.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Track info only stores pendingItem and shows the progress dialog; onPrepareDialog then
		// starts the fetch.
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(DialogType_GettingTrackInfo);
				}
			}
			return true;
		}

		Intent intent;
		switch (groupId) {
			// Groups 1 to 3 first need write-settings access and then storage permission before
			// setAsSystemSound runs. Each step may detour through a system screen or a permission
			// prompt and resume from pendingRequestCode and pendingRequestType.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PermissionRequest_SetRingtone, index);
					} else {
						requestWriteSettings(PermissionRequest_SetRingtone, index);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PermissionRequest_SetNotification, index);
					} else {
						requestWriteSettings(PermissionRequest_SetNotification, index);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PermissionRequest_SetAlarm, index);
					} else {
						requestWriteSettings(PermissionRequest_SetAlarm, index);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String text = describeItem(item);
							// An empty description falls back to listening_to with the app name.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Download-then-play. A play intent carrying the index, playlist id, manager prefix,
			// title and a pending load intent is wrapped in a PendingIntent that the cache service
			// receives with the download. Live streams and items that are not downloadable are
			// skipped.
			case 11:
				// Download, then play.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent built here gets its own request code from
						// IdGenerator.
						int requestCode = IdGenerator.next();
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio6027_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
						}

						Intent loadIntent = Radio6027_PlaylistManager.createLoadIntent(this, "Radio6027_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the same download is
						// requested through a start intent with AUTOPLAY set.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}

						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Download only. The same item checks as above apply, and AUTOPLAY is false.
			case 12:
				// Download only.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one this does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when the service holds this playlist and the chosen row is
			// its current track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Restart. For the current track it seeks to 0 and resets the cached progress; for any
			// other track only the cached progress is reset, which needs the cache service. The
			// list is redrawn only after a change.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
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

			// Deletes the cached file directly or through a DELETE start intent, depending on
			// whether the cache service is bound.
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(item.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be created before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio6027_activity_title);

		// Make the controls visible
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. setInflatedId(NO_ID) keeps the inflated
		// layout's own id, and a failed inflate hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the transport controls.
		if (playButton == null) {
			// Buttons already found are reused, and each button that is found routes its clicks to
			// onClick.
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
		// Sizing rows is left to the adapter; setHasFixedSize only fixes the RecyclerView's own
		// size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only on the first run, while accentColor still holds -1.
		if(accentColor == -1) accentColor = AppInfo.getAppNameResId(this);

		boolean trackInfoPending;
		// Restores the track-info dialog state. A saved pendingItem means the fetch must be
		// redone, so it also counts as pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(TrackInfoShowing);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LastBad7Html);
			pendingItem = savedInstanceState.getParcelable(GettingTrackInfo);
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

			statusText = savedInstanceState.getString(StatusText);
			if (statusText != null) {
				// A restored title is shown at once, before the service reconnects.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady, false);
			needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction, false);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable, false);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay. A value of 0 or more is played once the service connects or
			// the adapter is set up.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the expander isn't active, things are simple.
		if (!Radio6027_PlaylistManager.isLoadingOrExpanding(this)) {
			// With no manager busy, an expandable playlist is loaded from its saved file, and a
			// fixed one is built straight from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6027_track_types, R.array.Radio6027_track_files);
			if (playlistExpandable) {
				// Load the saved expanded playlist.
				needRefreshAction = true;
				// A max age of 86400000 ms is one day. 0 is passed while track info is showing or
				// pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = STORAGE_KEY;
				expander = expander.fromResources(this, R.array.Radio6027_track_files, R.array.Radio6027_track_titles, R.array.Radio6027_track_descriptions, R.array.Radio6027_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				// A fixed playlist is ready immediately, so the adapter is set up now instead of
				// waiting for a broadcast.
				playlist = expander.build();
				setupRecyclerAdapter();
			}
		} else {
			// Expander is active. On a new start, work out whether the list is expandable.
			if (savedInstanceState == null) {
				// On a fresh start both flags are worked out here; after recreation the saved
				// values are kept.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio6027_track_types, R.array.Radio6027_track_files);
			}

			// While the manager is still expanding, the spinner shows, or is queued until the menu
			// exists.
			if (Radio6027_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Set the system volume to the app
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// A content ad is loaded into its layout here and again in onDelayedAdLoad.
		AdManager.loadContentAd(this, contentAdLayout);

		// Remember the current rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once per creation.
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int type) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (type) {
			// The dialog's view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState. OK and cancel both clear showingTrackInfo.
			case DialogType_TrackInfo:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				return dialog;

			case DialogType_GettingTrackInfo:
				// Indeterminate progress dialog. Cancelling it cancels pendingTask, drops
				// pendingItem and removes the dialog so it is built fresh next time, but only when
				// a task exists.
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DialogType_GettingTrackInfo);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(type);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, the share item is pinned to the toolbar with its icon.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested earlier is
		// shown now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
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

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for items this switch does not consume, so those go to the
		// superclass.
		boolean handled = false;

		Intent intent;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;

			case R.id.share:
				handled = true;

				String shareText = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder,
				// followed by the current item's URL if it can be shared. Otherwise the playlist's
				// current entry is described.
				if (audioService != null && audioService.hasCurrentTrack()) {
					// Use the actual track and info.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUrl()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Use the current playlist entry.
					AudioItem item0 = playlist.getCurrentItem();
					shareText = describeItem(item0);
				}

				// With nothing else to say, listening_to with the app name is shared.
				if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio6027.this, accentColor));
                }

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items still pass on to the superclass after the mode changes.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.refresh:
				handled = true;

				// The scroll position is saved before the playlist is expanded again from
				// resources.
				savePrefs();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are saved on every pause.
		savePrefs();

		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		ScrollView scrollView;
		TextView textView;
		View heading, line;

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DialogType_GettingTrackInfo:
				AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried with StreamInfoTask unless their URI failed last
					// time. Other items read metadata from an asset file or through UrlInfoTask.
					// Every path ends by swapping the progress dialog for the track-info dialog.
					if (item.type.isLiveStream()) {
						// Check for shoutcast info.
						if (isNewBadHtml(item.uri)) {
							// Kick off the streaminfo task.
							pendingItem = item;

							// A null result still opens the dialog with empty stream info. An
							// error only records the URI, so the next request for that stream
							// skips the fetch.
							StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener() {
								@Override
								public void onResult(ShoutcastInfo info) {
									if (info != null) {
										showTrackInfo(item, info);
									} else {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								}
								public void onError(String url, int code) {
									lastBadHtml = item.uri;
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							// A stream that failed last time goes straight to the dialog with
							// empty info.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						// Results are posted to the handler, so the dialog swap runs on the main
						// thread. Item fields are filled first and metadata then overrides them.
						TrackInfoListener callbacks = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo metadata) {
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DialogType_GettingTrackInfo);
											fillTrackInfo(item, ShoutcastInfo.empty());
											if (metadata != null) {
												// The metadata title replaces the item title only
												// when it is not empty. Artist, album and year are
												// taken as given, even when null.
												if (metadata.title != null && metadata.title.length() > 0) {
													trackInfoTitle = metadata.title;
												}
												trackInfoArtist = metadata.artist;
												trackInfoAlbum = metadata.album;
												trackInfoYear = metadata.year;
											}
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DialogType_TrackInfo);
										}
									});
								}
							}
						};

						// See if it's an asset.
						if (item.isAsset()) {
							MetadataLoader loader = new MetadataLoader(callbacks);
							pendingTask = loader;

							try {
								String assetName = item.uri;
								// Assets live under playlist.folder when one is set. For
								// example, folder "audio" and url "a.mp3" give "audio/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									assetName = audioFolder + "/" + assetName;
								}

								// If the asset cannot be opened, the catch still shows the dialog
								// with the item's own fields.
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								loader.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ex) {
								ex.printStackTrace();

								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DialogType_GettingTrackInfo);
											fillTrackInfo(item, ShoutcastInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DialogType_TrackInfo);
										}
									});
								}
							}
						} else {
							UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
							pendingTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, the progress dialog is removed and an error toast is
					// shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DialogType_GettingTrackInfo);
								Toast.makeText(Radio6027.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;

			case DialogType_TrackInfo:
				// Each section below is shown only when its text is non-empty; otherwise its
				// heading, divider line and text are all hidden.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the track_has_no_title string.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll restore is posted so that it runs after the description
							// has been laid out.
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override 
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Maps each storage request code back to its sound type and uses the track index kept in
		// pendingRequestType. A denial simply drops the request.
		switch (requestCode) {
			case PermissionRequest_SetNotification:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PermissionRequest_SetAlarm:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			case PermissionRequest_SetRingtone:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's status is read again. An EXPANDED status triggers
		// a new expansion, and a SAVED status reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio6027_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is stored so that onCreate can treat the info fetch as pending after
		// recreation.
		if (pendingItem != null) {
			outState.putParcelable(GettingTrackInfo, pendingItem);
		}

		outState.putString(LastBad7Html, lastBadHtml);
		outState.putBoolean(TrackInfoShowing, showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}

		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);

		outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
		outState.putBoolean(NeedRefreshAction, needRefreshAction);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(StatusText, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed on every start so that a changed preference is picked up.
		playerSourceType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBinding) {
			// Binding is skipped while already bound or binding, so repeated onStart calls make
			// only one connection.
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the intent filter and receiver for the audio service.
		if (audioReceiver == null) {
			IntentFilter audioFilter;

			// Playback broadcasts cover state, now-playing text, position, track change and
			// errors, all delivered through the local broadcast manager.
			audioFilter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Set up the intent filter and receiver for the ringtone service.
		if (ringtoneReceiver == null) {
			// Results from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Results from the playlist manager: loaded, not loaded, saved, expanded and error.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date if the service is already connected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio6027_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled so it does not finish after the screen has stopped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while binding is still in flight, and resets both flags so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again. A missing trackTitleView also lets
		// refreshPlaybackUi set the title.
		trackTitleView = null;
		seekBar = null;

		// The spinner and blinking stop along with the screen.
		hideRefreshSpinner();
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// -1 means there is no background swatch; the controls bar is recolored only for a real
		// color.
		if (background != -1) {
			toolbarColor = background;

			LinearLayout monitor = (LinearLayout) findViewById(R.id.music_controls);
			if (monitor != null) {
				monitor.setBackgroundColor(toolbarColor);
			}
		}

		// The swatch foreground is passed on, and -1 falls back to the theme color.
		applyToolbarTheme(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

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
	 * Loaded and expanded lists replace ours with the stored repeat and shuffle modes and are
	 * synced with the service. Not-loaded triggers an expansion. An expand error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced. The service gets the new list when it had
				// none or held the old one.
				boolean playService = audioService != null
								&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Shuffle and repeat from the stored modes (repeat defaults to off).
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Acquire what the manager just loaded.
				Playlist newList = Radio6027_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up with the audio service.
					syncPlaylist(playlist);

					// A loaded list is saved back straight away.
					setupRecyclerAdapter();
					savePlaylist();

					// If we need to make the service's list the same thing, do it.
					if (playService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// If the media player is paused, blink the current time.
					if (audioService != null && servicePlaylistMatches()
									&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Couldn't find the playlist in the repository. Expand it and save the result.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as in the loaded case, decided against the list being replaced.
				boolean playService = audioService != null
								&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Shuffle and repeat from the stored modes (repeat defaults to off).
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Acquire what the manager just expanded.
				Playlist newList = Radio6027_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up with the audio service.
					syncPlaylist(playlist);

					setupRecyclerAdapter();

					// If we need to make the service's list the same thing, do it.
					if (playService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every playback broadcast is ignored unless the service holds this screen's playlist.
			if (!servicePlaylistMatches()) {
				return;
			}

			if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
				// A null state throws NullPointerException, and an unknown name throws
				// IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, puts the bar and time at zero and shows the
					// pause button.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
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

				// Each state change redraws all rows so they reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is missing.
				int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				setTimeText(TimeFormatter.format(position));
			} else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. New text is blanked while playback is
				// stopped, unless the title already shows no_track.
				if (text != null && text.length() != 0) {
					// Don't show stale text once playback has stopped.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
				// Errors are shown in place of the track title.
				String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Picks the foreground color and tints the play, pause and stop buttons, the title and the
	 * time with it. With -1 the color comes from the toolbar theme attribute; if that attribute is
	 * missing, textColor keeps its previous value.
	 */
	private void applyToolbarTheme(int foreground) {
		if (foreground == -1) {
			int listTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (listTheme != 0) {
				foreground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, listTheme));
				textColor = foreground;
			}
		} else {
			textColor = foreground;
		}

		// Tint foreground colors
		toolbarTint = textColor;
		// toolbarTint starts from textColor and is replaced by the theme's tint when the attribute
		// resolves.
		int listTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (listTheme != 0) {
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, listTheme), textColor);
		}

		// Tint the controls.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, unlike the per-activity getPreferences used by savePrefs. It
		// holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", 0);
	}

	/**
	 * Applies the mode to our playlist and to the service's, persists it synchronously with
	 * commit, and shows the message when there is one.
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

		SharedPreferences preferences = getPrefs();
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
	 * The repeat mode stored by setRepeatMode (OFF when none is stored).
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		// A stored name that RepeatMode does not know makes valueOf throw.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Unlike shuffle, the service receives the mode through its own setter rather than by changing
	 * its playlist's field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPrefs();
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
	 * Asks the manager service to load the saved JSON playlist, no older than maxAgeMilliseconds.
	 * The playlistReceiver registered in onStart handles its answer.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Load the saved playlist.
		final Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.action.LOAD", null, this, Radio6027_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6027_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built from path, modes and owner only, and then asks it to
	 * expand the resource arrays and save the result. The spinner stays up until the expanded or
	 * error broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6027_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = STORAGE_KEY;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio6027_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6027_track_files);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6027_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6027_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6027_track_types);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6027_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime check, so writing settings is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		boolean result = true;

		// When TelephonyManager is unavailable, the device is assumed to have phone service.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Needs mounted external storage, a valid index and a non-stream item, and refuses ringtones
	 * without phone service. SetRingtoneService then does the work, given the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsSystemSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		boolean ready = Environment.MEDIA_MOUNTED.equals(state);

		if (ready) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService()) {
							if (soundType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}

						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int name;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(name);
	}

	/**
	 * Clears the pending state at once and posts the dialog swap to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DialogType_GettingTrackInfo);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DialogType_TrackInfo);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gains the current song after a blank line and a status
	 * block lists online state, listeners, peak, maximum and bitrate. Artist, album and year are
	 * cleared, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String br = System.getProperty("line.separator");
			// Example: item title "Jazz" and song "Blue" give "Jazz", two line separators, then
			// "Blue". An empty song title leaves only "Jazz".
			trackInfoTitle = info.getSongTitle().length() > 0
							? item.title + br + br + info.getSongTitle()
							: item.title;
			// status 0 reads as offline and any other value as online.
			trackInfoShoutcast = "" + getString(info.status != 0
											? R.string.metadata_status_online
											: R.string.metadata_status_offline) + br
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + br
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + br
							+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Stores the request so the permission result can resume it. If storage writing is already
	 * granted it acts at once and clears the request; otherwise it asks, after a rationale dialog
	 * when the system wants one.
	 */
	private void ensureStoragePermission(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		// The storage permission gates every system-sound action.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case Dialog.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Radio6027.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
												break;

											default:
												pendingRequestCode = -1;
												pendingRequestType = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingRequestCode = -1;
										pendingRequestType = -1;
									}
								});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case PermissionRequest_SetNotification:
					setAsSystemSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PermissionRequest_SetAlarm:
					setAsSystemSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;

				case PermissionRequest_SetRingtone:
					setAsSystemSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value; cancelling runs
	 * the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True for any non-null URI other than the last failed one, and false for null.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = false;

		if (html != null && !html.equals(lastBadHtml)) {
			result = true;
		}

		return result;
	}

	/**
	 * Opens the system write-settings screen for this package. onActivityResult resumes the
	 * request when it returns with ActivityRequest_CanWriteSettings.
	 */
	private void requestWriteSettings(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// Send an intent to open the settings
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI makes the settings screen open for this app directly.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
						startActivityForResult(intent, ActivityRequest_CanWriteSettings);
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Reuses a single Toast and updates its text before each show; null or empty text shows
	 * nothing.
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
	 * Pause is visible only when playing and the service holds our playlist; otherwise play is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThis = playing && servicePlaylistMatches();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index
	 * when there is a playlist.
	 */
	private void savePrefs() {
		if (layoutManager != null) {
			// Find the first *completely* visible entry so we don't have to
			// try to save the partial scroll position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, position 0 is saved.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Per-activity preferences; setupRecyclerAdapter reads listIndex back from them.
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Save player state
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
	 * The playlist travels to the manager through its static current-playlist slot rather than the
	 * intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.action.SAVE", null, this, Radio6027_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6027_playlist.json");
		// The slot is filled before the service is started.
		Radio6027_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The stored PLAYLIST_MODE wins, then the playlist's mode, then the service's, and otherwise
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Use the configured mode, or else the playlist's or the service's.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// A stored name that ShuffleMode does not know makes valueOf throw.
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Creates the adapter once and only swaps the playlist afterwards. Autoplay starts only when
	 * the service is stopped, or is paused on another list. autoPlayTrack is cleared either way.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6027));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the row saved by savePrefs, or to row 0.
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Prefer the autoplay index.
			if (autoPlayTrack >= 0) {
				// Start immediately, if
				//  They're stopped
				//  They're paused and use another playlist
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without an autoplay index nothing more happens unless autoPlayPending is set,
				// and in that case the flag is cleared below.
				if (!autoPlayPending) {
					return;
				}

				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText so it can be saved and compared later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets our current index. If the adapter has an item at that index and the service is
	 * connected, it hands the playlist over and sends a play intent for the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the title view lets refreshPlaybackUi set the title again.
				trackTitleView = null;

				// If not bound yet, it binds with the same intent; otherwise the controls are
				// refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the time view so that it can be made visible again.
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if needed, then puts the bar and time back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void syncPlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// When the service holds a different object that is the same playlist, the new
				// list takes over the service's current track: by index if that still matches the
				// service's current item, else by searching for the item or its URI. A different
				// playlist leaves the service untouched.
				if (!current.equals(playlist)) {
					if (!current.isSamePlaylist(newList)) {
						return;
					}

					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newList.indexOf(item);
							if (index == -1) {
								index = newList.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied into the new list whenever the service
				// had a playlist.
				newList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and a file present at the service's
	 * path for it.
	 */
	private static boolean fileExists(Radio6027 activity, String path) {
		return activity.audioCacheService != null && path != null && path.length() > 0
				&& new File(activity.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Background pass over the cache records. It clears downloaded flags whose files are gone,
	 * wakes queued downloads and marks the player's item as playing, streaming or paused. Its
	 * activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio6027 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// connected holds NetworkState.isStorageAvailable and mobile holds
				// NetworkState.isDownloadAllowed.
				boolean connected = NetworkState.isStorageAvailable();
				boolean mobile = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// Compare player playlist to our playlist.
					boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Empty item won't match anything.
					AudioItem playerItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int i, n = activity.playlist.size();
					// The loop ends early once the task is cancelled.
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUri = item.uri;

							boolean playerMatch = item.isSameAs(playerItem);

							if (activity.audioCacheService.isTracked(cacheUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);

								// If there's a recorded file associated with this cache, but there isn't
								// actually one, fix it.
								if (cacheItem.downloaded) {
									// A downloaded flag is cleared when storage is unavailable or
									// the file is missing.
									if (!connected || !Radio6027.fileExists(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(cacheUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is reset to NONE or gets
									// its flag set, depending on whether the file exists.
									if (!connected || !Radio6027.fileExists(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemDownloaded(cacheUri, true);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Only when downloads are allowed, queued entries that can be
								// downloaded are started again.
								if (mobile && state == CacheItem.CacheState.QUEUED) {
									// Queued, re-awaken.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
												|| state == CacheItem.CacheState.STREAMING)
												&& (!matches || !playerMatch)) {
									// A PLAYING or STREAMING state on an item the player is not on
									// becomes STOPPED.
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The player's current item gets STREAMING, PLAYING or PAUSED from the
							// service's state.
							if (matches && playerMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int i, n = activity.playlist.size();
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUri = item.uri;
							if (activity.audioCacheService.isTracked(cacheUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);

								// If there's a recorded file associated with this cache, but there isn't
								// actually one, fix it.
								if (cacheItem.downloaded) {
									if (!connected || !Radio6027.fileExists(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(cacheUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!connected || !Radio6027.fileExists(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemDownloaded(cacheUri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// changed tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object args) {
			Boolean changed = (Boolean) args;

			// A cancelled task does not touch the list.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Acts only when the service holds our playlist, and starts the one-second progress updater
	 * while playing.
	 */
	private void refreshPlaybackUi() {
		// Update the controls and info for the current playlist.
		if (audioService != null && servicePlaylistMatches()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set only when no title view is cached, as after playTrack or
				// onStop.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				String currentString = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";

				setTimeText(currentString);

				// The updater is posted on the time view, so it does not start while that view has
				// not been looked up.
				if (audioService.isPlaying()) {
					// Kick off the progress updater
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * False when either side is missing, so callers can use it as a null guard too.
	 */
	private boolean servicePlaylistMatches() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Without the menu item it only records the request, and onCreateOptionsMenu shows the spinner
	 * later.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The request flag is cleared even when there is no menu item.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	// Broadcast receivers.
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only between onStart and onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// List data.
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * The list that the adapter shows and that is handed to the service; broadcasts from the
	 * playlist manager may replace it.
	 */
	private Playlist playlist;

	// Intent metadata.
	private int autoPlayTrack = -1;

	// Transport controls & status.
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	// Views for track info.
	private View trackInfoView;

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	static private final int ActivityRequest_CanWriteSettings = 50;

	/**
	 * Used by eventName and as the analytics activity type.
	 */
	static private final String Activity_Id = "Radio";

	static private final String GettingTrackInfo = "GettingTrackInfo";

	static public final String NeedRefreshAction = "NeedRefreshAction";

	static public final String PlaylistIsExpandable = "PlaylistIsExpandable";

	static public final String StartProgressWhenActionReady = "StartProgressWhenActionReady";

	static private final String StatusText = "StatusText";
	static private final String TrackInfoAlbum = "TrackInfoAlbum";
	static private final String TrackInfoArtist = "TrackInfoArtist";
	static private final String TrackInfoDescription = "TrackInfoDescription";
	static private final String TrackInfoShoutcast = "TrackInfoShoutcast";
	static private final String TrackInfoTitle = "TrackInfoTitle";
	static private final String TrackInfoYear = "TrackInfoYear";
	static private final String TrackInfoScrollY = "TrackInfoScrollY";
	static public final String LastBad7Html = "LastBad7Html";
	static public final String TrackInfoShowing = "ShowingTrackInfo";

	/**
	 * Managed-dialog ids used with showDialog and removeDialog.
	 */
	static final int DialogType_GettingTrackInfo = 3;
	static final int DialogType_TrackInfo = 2;

	/**
	 * Storage permission request codes. Each maps to a RingtoneManager type in
	 * onRequestPermissionsResult and ensureStoragePermission.
	 */
	static final int PermissionRequest_SetNotification = 2;
	static final int PermissionRequest_SetAlarm = 3;
	static final int PermissionRequest_SetRingtone = 1;

	/**
	 * The request code and track index of a system-sound action waiting for permission; -1 means
	 * none.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Path given to every PlaylistExpander built here.
	 */
	static final String STORAGE_KEY = "Radio6027/radio_playlist_158042_130378_6027";
	
}
