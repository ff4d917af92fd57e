/*
 * Displays a radio playlist in a RecyclerView with play, pause and stop controls that drive a
 * bound AudioService. onCreate either builds the playlist directly from resource arrays or asks
 * the Radio14627_PlaylistManager service to load or expand it; that service's answer arrives later
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers
 * three local receivers, and onStop releases them again. The service's state, position and
 * now-playing broadcasts update the title, time text and buttons, and a BlinkTimer flashes the
 * time while paused. Row context menus share a track, fetch track info through async tasks and
 * dialogs 2 and 3, or hand a track to SetRingtoneService after settings and storage permission
 * checks.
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
 * The activity is the click listener for the control buttons and the item-click and context-menu
 * listener for the playlist rows. setupList passes this instance to PlaylistAdapter for all of
 * these roles.
 */
public class Radio14627
	extends MivorioActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
	           PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;
	/**
	 * Mirrors playlistExpandable when a playlist has to be produced by the manager service.
	 * onCreateOptionsMenu keeps the refresh item only while it is true, and it is saved and
	 * restored across recreation.
	 */
	private boolean needRefresh = false;
	private LocalBroadcastManager broadcastManager = null;	

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
		
	private TextView titleView = null;
	private SeekBar seekBar = null;
	private TextView timeView = null;
	
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;

    /**
     * These four flags gate the context-menu entries and their handlers. With the values set here,
     * only the share entry is added in onCreateItemContextMenu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
	
	private PlaylistManagerReceiver playlistReceiver = null;
	private AudioServiceReceiver audioReceiver = null;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when
	 * audioConnection reports the connection. onStart binds only when both are false. onStop
	 * unbinds when either is true, because a bind that is still in flight has already registered
	 * the connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * When true, whichever of setupList or audioConnection first runs with both a playlist and a
	 * service plays track 0 and then clears the flag. onCreate resets it on every creation.
	 */
	private boolean autoPlayPending = false;
	
	private AudioService audioService;

	private AudioCacheService cacheService = null;
	private boolean cacheBound = false;
	
	/**
	 * A running cache reconciliation; onStop cancels it so it cannot report into a stopped
	 * activity.
	 */
	private CacheSyncTask cacheTask = null;
	
	private MenuItem refreshItem = null;
	/**
	 * Records a request to show refresh progress that arrived before the options menu existed.
	 * onCreateOptionsMenu replays showRefreshing when this is set, and the flag is saved in
	 * instance state.
	 */
	private boolean progressWhenReady = false;
	private boolean playlistExpandable = false;
	
	private SetRingtoneReceiver ringtoneReceiver = null;
	
	private Toast toast = null;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance = false;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by setupList or by audioConnection, and reset to -1 there.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Contents of the track info dialog (id 2). They are filled by showTrackInfo or by the
	 * TrackInfoListener in onPrepareDialog, and written to the instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	boolean showingTrackInfo = false;
	private View infoView = null;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. A restored non-null
	 * value makes onCreate treat track info as on screen, and cancelling the dialog or finishing
	 * the fetch clears it.
	 */
	AudioItem trackInfoItem = null;
	TrackInfoTask infoTask = null;
	/**
	 * URL whose stream-info download last reported an error. isNewHtml compares against it, so
	 * that URL is not fetched again until another one fails. It is written from the StreamInfoTask
	 * listener and saved in instance state.
	 */
	volatile String lastBadHtml = null;

	/**
	 * Hold the menu group (1 ringtone, 2 notification, 3 alarm) and the row index while a settings
	 * or storage permission request is outstanding; -1 means none. pendingSoundType holds the row
	 * index, not a RingtoneManager type, and is passed as the order argument of setAsSound.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	
	private Playlist playlist = null;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * -1 means unset; onCreate fills it once, and the share text later passes it to
	 * AppInfo.getAppName.
	 */
	int accentColor = -1;

	private String statusText;

	/**
	 * Set from the toolbar swatch; onToolbarSwatchReady paints the controls bar with it.
	 */
	private int toolbarColor;
	/**
	 * applyThemeColor overwrites both colours during onCreate, so these starting values hold only
	 * until then.
	 */
	private int textColor = -536870913;
	private int darkColor = -536870913;

	/**
	 * Phase of the pause blink; the blinker flips it on every tick.
	 */
	private boolean titleBlinkVisible = false;

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio14627_activity_title);

		// Inflates radio_controls in place of the stub. With View.NO_ID the inflated root keeps
		// whatever id its own layout gives it. If inflation yields nothing, the stub is hidden
		// instead.
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			View controls =  musicStub.inflate();
			if(controls == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and cached. updatePlayPauseButtons uses the same lazy
		// lookup, so whichever runs first fills the fields.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the next calls dereference the view
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// avoid any unnecessary resizing
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// A local copy, so that a restored pending fetch (trackInfoItem non-null) counts as
		// showing info for the load below without setting the field itself.
		boolean showingTrackInfo = false;

		// Reads back the keys written by onSaveInstanceState. A missing TrackInfoScrollY defaults
		// to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text immediately, before any service broadcast arrives.
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only the AutoPlayTrack extra is kept; -1 when absent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already loading, the playlist is either requested from the manager
		// (expandable) or built synchronously here. Otherwise the activity waits for the manager's
		// broadcast.
		if (!Radio14627_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio14627_track_types,
					R.array.Radio14627_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// Requests the saved playlist file. A maximum age of 0 is passed when track info
				// was on screen; otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) is
				// passed. The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
				// PlaylistManagerReceiver.
				loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A non-expandable playlist is built from the four resource arrays with automatic
				// loading, the stored or derived shuffle mode and repeat OFF. It is shown at once
				// through setupList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio14627/radio_playlist_158042_130378_14627";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio14627_track_files,
						R.array.Radio14627_track_titles,
						R.array.Radio14627_track_descriptions,
						R.array.Radio14627_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				setupList();
			}
		} else {
			// After recreation the saved bundle already carries playlistExpandable and
			// needRefresh, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio14627_track_types,
						R.array.Radio14627_track_files);
			}

			// If an expansion is still running, the refresh indicator is shown, or deferred until
			// the menu exists.
			if (Radio14627_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	// -1 means "take the text color from the toolbar theme"
	private void applyThemeColor(int color) {
		// When no toolbar_theme attribute resolves (themeId 0), textColor keeps its previous
		// value.
		if(color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				Context themeStyle = ThemeUtils.getThemedContext(this, themeId);
				color = ThemeUtils.getTextColor(themeStyle);
				textColor = color;
			}
		} else {
			textColor = color;
		}

		// darkColor starts equal to textColor and is replaced by a tint derived from it when a
		// toolbar theme exists. Nothing in this method reads it.
		darkColor = textColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			Context themeStyle = ThemeUtils.getThemedContext(this, themeId);
			darkColor = ThemeUtils.getTintColor(themeStyle, textColor);
		}

		// Tints the play, pause and stop icons with SRC_IN and recolours the title and time text.
		// Views missing from the layout are skipped.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the same keys that onCreate reads. The scroll offset is captured from the live
		// dialog only while it is showing; otherwise TrackInfoScrollY is not written and the
		// restore falls back to 0.
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null) {
			View scroll = infoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				infoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
    }

    @SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
    	// Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown during a
    	// fetch. The managed-dialog API creates each once and calls onPrepareDialog before every
    	// showing.
    	switch (id) {
	    	case 2: {
	    		LayoutInflater inflater = LayoutInflater.from(this);
	    		// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
	    		// child views.
	    		infoView = inflater.inflate(R.layout.audio_track_info, null);
	
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
				    		// Closing by OK or by cancel clears the flag, so the dialog is no
				    		// longer saved as showing.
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
	    		ProgressDialog dialog = new ProgressDialog(this);

	    		dialog.setMessage(getString(R.string.getting_track_info));
	    		dialog.setIndeterminate(true);
	    		// Cancelling the progress dialog aborts the fetch and forgets the item, so a late
	    		// result has no trackInfoItem left to act on.
	    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			public void onCancel(DialogInterface dialog) {
	    				// cancel the task if still running
	    				if (infoTask != null) {
	    					infoTask.cancel(true);
	    					infoTask = null;
	    					trackInfoItem = null;

	    					// remove the progress dialog, in case the cancel() call didn't
	    					removeDialog(3);
	    				}
	    			}
	    		});

	    		return dialog;
	    	}
    	}
    	    	
    	return super.onCreateDialog(id);
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        switch (id) {
	        case 2: {
	        	// Only the title row is always shown, falling back to track_has_no_title. The
	        	// artist, album, year, shoutcast and description rows each show their heading,
	        	// divider line and text only when the value is non-empty; otherwise all three
	        	// views are GONE.
	        	if (showingTrackInfo && infoView != null) {
					TextView text = (TextView) infoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(infoArtist);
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
					
					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(infoAlbum);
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
					
					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(infoYear);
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
					
					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(infoShoutcast);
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
					
					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The restore is posted so that it runs after the new description text
							// has been laid out. Scrolling earlier could clamp the saved offset to
							// a shorter view.
							final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, infoScrollY);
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
	        break;
	        
	        case 3: {
		        // Showing the progress dialog is what starts the fetch for trackInfoItem. Live
		        // streams use StreamInfoTask unless isNewHtml rejects the URI. Asset tracks read
		        // tags with MetadataLoader. Other URIs use UrlInfoTask. Each path ends in
		        // showTrackInfo or in the TrackInfoListener, which remove this dialog.
		        if (trackInfoItem != null) {
		        	if (trackInfoItem.type.isLiveStream()) {
		        		if (isNewHtml(trackInfoItem.uri)) {
		        			final AudioItem item = trackInfoItem;
		        		
		        			StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
		        				public void onResult(ShoutcastInfo info) {
		        					// update the dialog
		        					showTrackInfo(item, info);
		        				}
		        				public void onError(String url, int code) {
		        					// Remembers the failing URL so the next isNewHtml check for it
		        					// returns false.
		        					lastBadHtml = url;
		        				}
		        			};
		        		
			    			// create and start the task to get the HTML
			    			StreamInfoTask task = new StreamInfoTask(listener);
			    			infoTask = task;
			    			task.execute(item.uri);
		        		} else {
		        			// The stream URI failed before, so the dialog is filled straight away
		        			// without listener statistics.
		        			showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
		        		}
		        	} else {
		        		final AudioItem item = trackInfoItem;
		        	
			        	// create the listener that gets the result
			    		TrackInfoListener listener = new TrackInfoListener()
						{
							// Clears the fetch state and closes the progress dialog. It then fills
							// the info fields, using artist, album and year from the result or
							// empty strings when the result is null, and opens dialog 2 scrolled
							// to the top.
							public void onTrackInfo(TrackInfo info)
							{
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
								infoTitle = item.title;
								infoShoutcast = "";
								infoArtist = info != null ? info.artist : "";
								infoAlbum = info != null ? info.album : "";
								infoYear = info != null ? info.year : "";
								infoDescription = item.description;
								infoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
			
			    		if (item.isAsset()) {
			    			MetadataLoader loader = new MetadataLoader(listener);
			    			infoTask = loader;
			    			
			    			try {
								String infoUrl = item.uri;
								// Assets are opened relative to the playlist folder; for example,
								// folder "radio" and uri "a.mp3" open the asset "radio/a.mp3". An
								// empty or missing folder leaves the uri unchanged.
								String path = (playlist != null) ? playlist.folder : null;
								if ((path != null) && !"".equals(path)) {
									infoUrl = path + "/" + infoUrl;
								}
			    				
								AssetFileDescriptor afd = getAssets().openFd(infoUrl);
									
				    			loader.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								
								infoTask = null;
				    			trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
			    		} else {
				    		// create and start the task to get the HTML
				    		UrlInfoTask task = new UrlInfoTask(listener);
				    		infoTask = task;
				    		task.execute(item.uri);
			    		}
		        	}
		        } else {
		        	// With no item to fetch, the progress dialog is removed on a later turn of the
		        	// handler, after this prepare call has returned.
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
	        break;
        }
    }

    /**
     * True only for a non-null URL that differs from the last URL whose stream-info fetch reported
     * an error.
     */
    private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing enabled, the share item is pinned as an always-visible action with the
		// share icon; otherwise it is removed from the menu.
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Always show the share item as an action button
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist needs refreshing. It is cached in
		// refreshItem so that showRefreshing and hideRefreshing can expand or collapse its action
		// view. A progress request made before the menu existed is replayed here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onToolbarSwatchReady(int primary, int text) {
		// A primary of -1 means no swatch colour, so the controls background is left as it is. The
		// text colour is always passed on, and -1 again falls back to the theme's text colour.
		if(primary != -1) {
			toolbarColor = primary;

			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if(llayout != null) {
				llayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Cases that leave handled false are passed on to the superclass below. This includes both
		// shuffle cases, which still change the mode here first.
		switch (item.getItemId()) {
			case R.id.stop:
		        if (audioService != null) {
		        	Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(stopAudio);
		        }
		        handled = true;
				break;

			case R.id.goto_current_track:
				// This item always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.share: {
				// The service's now-playing text is preferred, plus the current item's URI when it
				// is shareable. Without a current service track, the playlist's current item is
				// formatted by buildListeningText. A message that is still empty becomes
				// listening_to with the app name.
				String msg = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so only the URI (if any) is
					// used in that case.
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, trackName);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUrl()) {
							if (msg.length() > 0) {
								msg += " ";
							}

							msg += item2.uri;
						}
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildListeningText(playlist.getCurrentItem());
				}

				if(msg.length() == 0) {
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, msg);

				startActivity(share);

				handled = true;
				break;
			}

			case R.id.refresh: {
				// Stores the list position first, then rebuilds the playlist from the resource
				// arrays through the manager, which also shows the refresh indicator.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
		}

		if (!handled) {
			boolean handlerResult = super.onOptionsItemSelected(item);
			if (handlerResult) {
				return true;
			}

			handled = false;
		}

		return handled;
	}

	/**
	 * Builds the share text from the title plus any album, artist and year, in that order. For
	 * example, title T, artist R and year Y give "T (R, Y)". Without a title only the URL is used.
	 * A non-empty result is passed through the listening_to format string; otherwise "" is returned.
	 */
	private String buildListeningText(AudioItem item) {
		String msg = "";

		if(item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				// Album leads when present: title T, album A, artist R and year Y give "T (A, R,
				// Y)", and title T with only a year gives "T (Y)".
				if (hasAlbum || hasArtist || hasYear) {
					msg = title + " (";

					if (hasAlbum) {
						msg += album;

						if (hasArtist) {
							msg += ", " + artist;
						}

						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasArtist) {
						msg += artist;

						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}

					msg += ")";
				} else {
					msg = title;
				}

				// The URI is appended after a space only when the item reports a shareable URL. An
				// untitled item uses its URI without that check.
				if (item.hasShareableUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}

					msg += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					msg = item.uri;
				}
			}
		}

		// An item with neither a title nor a URI yields "", so callers substitute their own
		// fallback message.
		return (msg.length() > 0) ? getString(R.string.listening_to, msg) : "";
	}

    @Override
	protected void onUserLeaveHint() {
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

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void onPause() {
		// Saves the list position and playback state on every pause, so setupList can scroll back
		// to them later.
		super.onPause();
	
		savePlaybackState();
	
		retainingInstance = false;
	}
	
	@Override
	protected void onStop() {
		// Undoes what onStart set up. An expandable playlist is written to its file unless the
		// manager is already saving. Cache sync is cancelled and the blink is stopped with the
		// time left visible. The service is unbound and all three receivers are unregistered.
		// titleView and seekBar are cleared so that later lookups find the views again.
		super.onStop();
		
		if (playlistExpandable && !Radio14627_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (blinker != null && timeView != null) {
			blinker.stop();

			timeView.setVisibility(View.VISIBLE);
		}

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

		titleView = null;
		seekBar = null;
		
		hideRefreshing();
	}
	
	@Override
	protected void onStart() {
		// Binds to AudioService with the START action and player type 3 unless a binding already
		// exists or is pending. Each of the three receivers is registered only while its field is
		// null, which onStop resets. refreshPlaybackUi does nothing until a service reference and
		// a matching playlist exist.
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
				
			Intent audioIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
			
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}
	
	@Override
	protected void onRestart() {
		// On return from the background, an expandable playlist follows the manager's recorded
		// status: EXPANDED triggers a new expansion, and SAVED reloads the file with the one-day
		// age limit.
		super.onRestart();
		
        if (playlistExpandable) {
        	AdManager.refresh();

			PlaylistStatus status = Radio14627_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettings. If the
		// permission is now held, the stored group and row continue to the storage check;
		// otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu group that setSoundWithPermission passed as the
		// request code. They map to the ringtone, notification and alarm types, and
		// pendingSoundType supplies the row.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared whatever the outcome, including for codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch so its listener does not touch dialogs after the activity is
		// gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Asks the manager service to LOAD Radio14627_playlist.json with the given maximum age in
	 * milliseconds. The outcome comes back as a broadcast to PlaylistManagerReceiver.
	 */
	private final void loadPlaylist(long maxAgeMillis) {
		Intent intent = new android.content.Intent(
				"com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.LOAD",
				null,
				this,
				Radio14627_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio14627_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

    private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 (M) no runtime grant exists for system settings, so the method reports
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private void requestWriteSettings(final int requestCode, final int type) {
		// The group and row are stored before the dialog opens, so onActivityResult can resume
		// with them after the settings screen. Declining or cancelling resets both to -1.
		pendingRequestCode = requestCode;
		pendingSoundType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the write-settings page for this package with request code
								// 50, which onActivityResult checks for.
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder
				.create();

		dialog.show();
	}

	private void showToast(String message) {
		// Empty or null messages are ignored. A single Toast is created lazily and reused, so a
		// new message replaces the text of that shared toast.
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

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode is applied to the activity's playlist and to the service's playlist, which can
		// be a different object. It is then stored as PLAYLIST_MODE, where getShuffleMode reads it
		// first. commit writes synchronously.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist current;
		if (audioService != null) {
			current = audioService.getPlaylist();
		} else {
			current = null;
		}
		if (current != null) {
			current.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("PLAYLIST_MODE", mode.name());
				prefEdit.commit();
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
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter, and the local playlist and the REPEAT_MODE
		// preference read by getStoredRepeatMode are updated as well.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("REPEAT_MODE", mode.name());
				prefEdit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions; both branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// hands the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new playlist exist. If the service already
		// has a playlist, the new one takes over the service's playback state before being handed
		// to the service with player type 3.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();

				// When the service holds a different object for the same list, its selection
				// carries over. The service's index is used if that entry still matches the
				// service's current item; otherwise the current item is looked up in the new list,
				// first by identity and then by URI. A genuinely different list returns without
				// giving the playlist to the service.
				if (!current.equals(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					int saveIndex = current.getCurrentIndex();
					// An index of -1 or a mismatch means the stored index is stale. With no
					// current item in the service, the index becomes -1, which isValidIndex
					// rejects, leaving the new list's index untouched.
					if ((saveIndex == -1) || !AudioItem.areSame(current.getItem(saveIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							saveIndex = newPlaylist.indexOf(serviceItem);
							if (saveIndex == -1) {
								saveIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							saveIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(saveIndex)) {
						newPlaylist.setCurrentIndex(saveIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// atTopOfList is computed before playlist is replaced, so it compares the service's
			// list with the previous activity playlist. When true, the loaded list is forced onto
			// the service even if syncServicePlaylist returned early.
			if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// whether the service has no playlist or is using this activity's playlist
    	    	boolean atTopOfList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Both modes are read before playlist is replaced, because getShuffleMode falls
				// back to the current playlist's mode when no mode is stored.
				Playlist.RepeatMode rMode = getStoredRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();
				Playlist loaded = Radio14627_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Repeat is taken from the stored REPEAT_MODE on load, and shuffle from
					// getShuffleMode(), whatever the loaded file held.
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					syncServicePlaylist(playlist);

					setupList();
					
					savePlaylistFile();
					
					if (atTopOfList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					refreshPlaybackUi();

					// Restarts the pause blink when the freshly loaded list is the one the service
					// has paused.
					if ((audioService != null) && isPlaybackActive()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// have to expand for a new playlist
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// whether the service has no playlist or is using this activity's playlist
    	    	boolean atTopOfList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

    	    	Playlist.RepeatMode rMode = getStoredRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();
				Playlist expanded = Radio14627_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					syncServicePlaylist(playlist);

					setupList();
					
					if (atTopOfList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh indicator is cleared even when the manager supplied no playlist.
				hideRefreshing();
			} else if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws on a status name that PlaylistStatus does not declare. Only
					// ERROR_EXPANDING changes anything, by clearing the refresh indicator started
					// by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							hideRefreshing();
							break;
						}
					}
				}
			}
	    }
	}

	/**
	 * Reconciles the cache service's records for every playlist entry with the files on disk and
	 * with what the service is playing, off the main thread. It reports whether any record changed
	 * so that onPostExecute can redraw the list. doInBackground dereferences activity, so that
	 * field has to be assigned before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Boolean>
	{
		Radio14627 activity;

		@Override
		protected Boolean doInBackground(Object... objects) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// A file counts as found only when isStorageAvailable is true and the named cache
				// file exists. Otherwise found stays false, and entries marked downloaded are
				// reset.
				boolean wifi = NetworkState.isStorageAvailable();
				boolean connected = NetworkState.isConnected();

				if (activity.audioService != null) {
					// get the current item so that we'll know if this is the current track
					boolean matchPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, AudioItem.empty() is used, so
					// no row counts as current.
					AudioItem current = matchPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (activity.cacheService.isTracked(uri)) {
								// check if the file is still on the device
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// The downloaded flag is set but the file is missing, so the flag
								// is cleared.
								if (cacheItem.downloaded) {
									boolean found = false;
									if (wifi) {
										found = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
									}
									if (!found) {
										// mark that there was state change
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else {
									// The state says DOWNLOADED without the flag. The flag is
									// restored if the file exists; otherwise the entry goes back
									// to NONE. Either way the list needs redrawing.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean found = false;
										if (wifi) {
											found = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
										}

										if (found) {
											activity.cacheService.setItemDownloaded(uri, true);
										} else {
											// reset to not cached state
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										// mark that there was state change
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// While connected, queued entries start downloading, but only
								// downloadable items that are not live streams.
								if (connected && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING record for a row that is not the
									// service's current track is stale, so it is marked STOPPED.
									if (!matchPlaylist || !isCurrent) {
										// the cache says that the item is still playing, but it is not the current track
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// if playing, be sure to show the correct status for the current item
							if (matchPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run; play-state records are left
					// alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								// check if the file is still on the device
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									boolean found = false;
									if (wifi) {
										found = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
									}
									if (!found) {
										// mark that there was state change
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean found = false;
										if (wifi) {
											found = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
										}

										if (found) {
											activity.cacheService.setItemDownloaded(uri, true);
										} else {
											// reset to not cached state
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										// mark that there was state change
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task does not redraw, since the activity may already have stopped.
			if (!isCancelled()) {
				boolean refresh = result.booleanValue();
				if (refresh) {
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
		protected void onCancelled()
		{
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative positions, such as a row that no longer has a position, are ignored.
		if (index < 0) {
			// bad index, ignore
			return;
		}

		// play the item
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		Playlist playlist = this.playlist;
		
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the row index, which onContextItemSelected reads back as
		// order.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				// Track info is offered only when the row resolves to an item; otherwise a generic
				// header is used.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a device with telephony.
			if (ringtoneAllowed && hasTelephony()) {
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
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist row and the group id picks the action. Groups 11 to 19 cover
		// downloading with auto-play, downloading, cancelling a download, playing, pausing,
		// stopping, rewinding and deleting the cached file. Only the cases that break out of the
		// switch reach the analytics calls below.
		int order = menuItem.getItemId();
		if (order != -1) {
			int type = menuItem.getGroupId();
			switch (type) {
			    case 1: {
			        // Each sound group first checks whether system settings can be written, and
			        // otherwise asks for that. The event counts as consumed even when the entry is
			        // disallowed.
			        if (ringtoneAllowed) {
			        	if (canWriteSettings()) {
				        	setSoundWithPermission(1, order);
				        } else {
				        	requestWriteSettings(1, order);
				        }
			        }
			        return true;
			    }
			    
			    case 2: {
			        if (notificationAllowed) {
			        	if (canWriteSettings()) {
				        	setSoundWithPermission(2, order);
				        } else {
				        	requestWriteSettings(2, order);
				        }
			        }
			        return true;
			    }

			    case 3: {
			        if (alarmAllowed) {
			        	if (canWriteSettings()) {
				        	setSoundWithPermission(3, order);
				        } else {
				        	requestWriteSettings(3, order);
				        }
			        }
			        return true;
			    }
			    
			    case 4: {
			        if (shareAllowed) {
			        	// Shares the chosen row rather than the playing track, with the app-name
			        	// message as fallback.
			        	if (playlist != null) {
			        		AudioItem item = playlist.getItem(order);
			        		if (item != null) {
			        			String msg = buildListeningText(item);
			        			if (msg.length() == 0) {
			        				msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			        			}

			        			Intent share = new Intent(Intent.ACTION_SEND);
			        			share.setType("text/plain");
			        			share.putExtra(Intent.EXTRA_TEXT, msg);

			        			startActivity(share);
			        		} else {
			        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        		}
			        	} else {
			        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        	}
			        }
			        return true;
			    }
			    
			    case 6: {
			    	Playlist playlist = this.playlist;	
					AudioItem item = (playlist != null) ? playlist.getItem(order) : null;
					if (item != null) {
						item.type.isLiveStream();
						// Storing the item and opening progress dialog 3 is enough:
						// onPrepareDialog for id 3 starts the fetch.
						trackInfoItem = item;
						
						showDialog(3);
					}
					
			    	return true;
			    }
			    
				case 11: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem item = playlist.getItem(order);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator, so an
							// earlier pending PLAY or LOAD intent is not matched and reused.
							int playId = IdGenerator.next();
							String title = item.title;

							// Builds a PLAY request for this row, carrying the playlist id, the
							// manager's action prefix and a pending LOAD intent for the playlist
							// file. When the download finishes, the cache can start playback even
							// if the service has lost the playlist.
							Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", order);
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio14627_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
							}

							Intent loadIntent = Radio14627_PlaylistManager.createLoadIntent(this, "Radio14627_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, playId, playIntent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with auto-play starts AudioCacheService.
								if (cacheService != null) {
									cacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

									intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", autoPlayIntent);

									startService(intent);
								}
								break;
							}

							// Reached only when no pending PLAY intent could be created.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				}
				
				case 12: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem item = playlist.getItem(order);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					return true;
				}
				
				case 13:
					if ((playlist != null) && (cacheService!= null)) {
						AudioItem item = playlist.getItem(order);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					return true;
				
				case 14:
				case 15:
					playTrack(order);
					break;
				
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing. Auto-start is switched off before the request is
					// sent.
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order)) {
						audioService.playerType = 3;

						audioService.setAutoStart(false);
						
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				
				case 17:
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order)) {
						audioService.playerType = 3;

						audioService.setAutoStart(false);
						
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;

				case 18:
					// Rewinds the row: for the service's current track it seeks to 0 and resets
					// the stored progress; for any other row it only resets the stored progress in
					// the cache. The list is redrawn when something changed.
					if ((audioService != null) && (playlist != null)) {
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order)) {
				        	audioService.playerType = 3;

				        	audioService.setAutoStart(false);
				        	
				        	audioService.seekTo(0);
				        	if (cacheService != null) {
				        		cacheService.updateProgress(playlist.getUri(order), 0);
				        	}

				        	updated = true;
						} else if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(order), 0);

							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				
				case 19: {
					Playlist playlist2 = this.playlist;
					if (playlist2 != null) {
						AudioItem item = playlist2.getItem(order);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCacheFile(item.uri);
							} else {
								Intent intent = new Intent(
									"com.mivorio.dev130378.app158042.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", item.uri);
	    	        			
								startService(intent);
							}
						}
					}
					return true;
				}
				
				default:
					return super.onContextItemSelected(menuItem);
			}

			getEventName();
			getActivityTitleForAnalytics();

			return true;
		}
	
		// If the item is not handled here, the superclass implementation is called.
		return super.onContextItemSelected(menuItem);
	}
	
	private void setSoundWithPermission(int type, int order) {
		// type is the menu group (1 to 3) and order is the row; both are stored for the permission
		// callbacks. If storage write access is missing, the request code sent is the group, so
		// onRequestPermissionsResult can map it back. If access is already held, the sound is set
		// at once and the pending pair is cleared.
		pendingRequestCode = type;
		pendingSoundType = order;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted; explain first if needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses pendingRequestCode, which still holds the group at
										// this point unless it was cleared meanwhile.
										ActivityCompat.requestPermissions(Radio14627.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
									}

									default: {
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
				return;
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setAsSound(order, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(order, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(order, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	private void setAsSound(int order, int type)
	{
		String status = Environment.getExternalStorageState();
		// The request is refused, with a toast, when external storage is not mounted, there is no
		// playlist, the row is invalid, the track is a live stream, or a ringtone is requested on
		// a device without telephony. Otherwise SetRingtoneService gets the item, the playlist
		// folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem currTrack = null;
			if (playlist != null) {
				currTrack = (playlist.isValidIndex(order) ? playlist.getItem(order) : null);
			} else {
				Toast.makeText(Radio14627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (currTrack != null) {
				if (currTrack.type.isLiveStream()) {
					Toast.makeText(Radio14627.this, Radio14627.this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

					return;
				}

				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(Radio14627.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					return;
				}

				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", currTrack);

				ringtoneIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

				ringtoneIntent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);

				startService(ringtoneIntent);
			} else {
				Toast.makeText(Radio14627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio14627.this, Radio14627.this.getString(R.string.unable_to_set_no_external_storage, Radio14627.this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name. Callers pass only TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws.
		int resid = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resid);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service and starts from its
					// current index; 0 is used when there is no playlist. Nothing happens until
					// the service is connected.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service is playing this playlist, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (isPlaybackActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local index moves even when playback cannot start. The service is asked to play
			// only when the adapter has an item at that row and a service reference exists.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
			startService(playIntent);

			// refreshPlaybackUi sets the title only while titleView is null, so clearing it forces
			// the title to be rewritten for the new track.
			titleView = null;

			// If the binding was dropped, the PLAY intent is reused to bind again. audioConnection
			// then refreshes the UI, so this call returns early.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void savePlaybackState() {
		// Saves the first fully visible row, with -1 (none visible) stored as 0, and the
		// playlist's state and index into the activity's own preferences. setupList scrolls back
		// to listIndex.
		if(layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEdit = prefs.edit();
				if (prefEdit != null) {
					prefEdit.putInt("listIndex", pos);

					if (playlist != null) {
						prefEdit.putString("playerState", playlist.playbackState.name());
						prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefEdit.commit();
				}
			}
		}
	}

	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once with this activity as all three listeners. Later calls only
		// swap its playlist, which keeps the view's adapter instance.
		if (recyclerView.getAdapter() == null) {
			int itemLayoutId = R.layout.audio_list_row_radio14627;

			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					itemLayoutId);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
	
		// restore the scrolling offset
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	
		if ((playlist != null) && (audioService != null)) {
	        if (autoPlayTrack >= 0) {
	        	boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or is paused on a different
				// playlist. The requested track is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(autoPlayTrack);
				}

	        	autoPlayTrack = -1;
	        } else {
	        	// Without a requested track or pending auto-play there is nothing more to do.
	        	if (!autoPlayPending) {
	        		return;
	        	}

	            // Same rule as for a requested track: track 0 plays only when the service is
	            // stopped, or is paused on a different playlist.
	            boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(0);
				}
	        }

	        autoPlayPending = false;
        }
	}

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    	// Clears the fetch state at once, then does the dialog work through handler, which belongs
    	// to the thread that built the activity.
    	infoTask = null;
    	trackInfoItem = null;

        if (handler != null) {
        	handler.post(new Runnable() {
				@Override
				public void run() {
					// make sure the loading dialog is removed, before showing any other dialog
					removeDialog(3);

					String title;
					String shoutcast;
					
					// With stream statistics, the song title follows the station title after two
					// line separators; for example, station "R" and song "S" give R, a blank line,
					// then S. The shoutcast text lists on-air status, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String winEOL = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + winEOL + winEOL + info.getSongTitle();
						} else {
							title = item.title;
						}
						
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + winEOL +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + winEOL +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + winEOL +
							getString(R.string.metadata_max_listeners, info.maxListeners) + winEOL +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}
					
					infoTitle = title;
					infoShoutcast = shoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;

					infoScrollY = 0;

			    	showingTrackInfo = true;
			    	showDialog(2);

			    	isNewHtml(item.uri);
				}
			});
        }
    }
    
    private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
    	// none.
    	return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio14627_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Stores a playlist template (path, automatic loading, current shuffle mode, repeat OFF,
		// owner class) as the manager's current playlist. It then asks the manager to EXPAND it
		// from the four resource arrays and save the result to the playlist file. The answer
		// arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
		Intent expand = new Intent("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio14627_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio14627/radio_playlist_158042_130378_14627";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio14627_PlaylistManager.setCurrentPlaylist(expander.build());

		expand.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio14627_track_files);
		expand.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio14627_track_titles);
		expand.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio14627_track_descriptions);
		expand.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio14627_track_types);
		expand.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio14627_playlist.json");
		expand.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);

		showRefreshing();
	}

	private void savePlaylistFile() {
		Intent intent = new android.content.Intent(
				"com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.SAVE",
				null,
				this,
				Radio14627_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio14627_playlist.json");

		// The intent carries only the file name, so the playlist itself is passed through the
		// manager's static current playlist, which must be set before the service starts.
		Radio14627_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	void hideRefreshing() {
		// The refresh item's expanded action view is the progress indicator. Hiding it also drops
		// any deferred request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	private void showRefreshing() {
		// Before the menu exists the request is only remembered; onCreateOptionsMenu expands the
		// item later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private SharedPreferences getPrefs() {
		// A preferences file separate from getPreferences, holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of preference: the stored PLAYLIST_MODE, then the activity playlist's mode, then
		// the service's mode, then SEQUENTIAL.
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private boolean isPlaybackActive() {
		// True when a service reference exists and the service holds the same list as this
		// activity. Most UI updates and all service broadcasts are ignored otherwise.
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * Each tick flips the time text between visible and invisible. It is started while playback is
     * paused and stopped, with the text left visible, on preparing, playing, stopped and onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeView != null) {
				if (titleBlinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
    
    private ServiceConnection cacheConnection = new ServiceConnection(){
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder) {
			// On connection the cache switches to the shared audio_cache.dat file and merges this
			// activity's Radio14627_cache.dat into it.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
	    	cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio14627_cache.dat");
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
			metadataLoader = null;
	    }
    };
    
    private Callbacks metadataLoader = null;
    
    private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// After connecting, the UI is refreshed and a paused playback of this list restarts
			// the blink. An empty or missing service playlist is replaced by the activity's; for
			// the same list, the activity adopts the service's object, so both share index and
			// state. Auto-start is off in both cases, and a requested or pending auto-play runs
			// last.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

	        if (audioService != null) {
				if (isPlaybackActive()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist current = audioService.getPlaylist();

				// do not allow autoplay
				if ((current == null) || (current.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(current)) {
					playlist = current;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}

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

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
    
    private void refreshPlaybackUi() {
		// Runs only while the service plays this playlist. A position of -1 shows "0:00", and
		// while playing, progressUpdater is scheduled one second later.
		if ((audioService != null) && isPlaybackActive()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				
				int pos = audioService.getPosition();
				setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
				
				if (audioService.isPlaying()) {
	    			if (timeView != null) {
	    				timeView.postDelayed(progressUpdater, 1000);
	    			}
				}
			} else {
				setTimeText("0:00");
			}
			
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}	
    }
    
    private void updatePlayPauseButtons(boolean playing) {
    	// Exactly one of the two buttons is visible: pause only while the service is playing this
    	// playlist, play otherwise.
    	boolean playingThis = playing && isPlaybackActive();
    	
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			int visibility = View.VISIBLE;
			if (playingThis) {
				visibility = View.GONE;
			}
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = View.GONE;
			if (playingThis) {
				visibility = View.VISIBLE;
			}
			pauseButton.setVisibility(visibility);
		}
    }
	
    private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeView != null) {
			timeView.setText(time);
		}
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
		
	    	// Broadcasts about any other playlist are ignored.
	    	if (!isPlaybackActive()) {
	    		return;
	    	}

	    	if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
	    		String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
	    		intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);

				// valueOf throws if STATE is missing or is not a PlaybackState name. Every state
				// change ends with a redraw of the list so that row indicators follow.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
	    		switch (newState) {
	    			case Preparing:
    					if (audioService != null) {
    						setTitleText(audioService.getNowPlayingText());
    					}

    					updatePlayPauseButtons(true);
    	    			
    	    			if (blinker != null && timeView != null) {
    	    				blinker.stop();
    	    				
    	    				timeView.setVisibility(View.VISIBLE);
    	    			}

    					if (seekBar != null) {
    						seekBar.setProgress(0);
    					}
    	    			
    					setTimeText("0:00");
	    				break;

	    			case Playing:
	    				// refreshPlaybackUi also reschedules the one-second progress updates.
	    				refreshPlaybackUi();
	    				
    					updatePlayPauseButtons(true);

						if (blinker != null && timeView != null) {
    	    				blinker.stop();
    	    				
    	    				timeView.setVisibility(View.VISIBLE);
    	    			}
	    				
	    				break;

	    			case Paused:
    					updatePlayPauseButtons(false);
    					
						if (blinker != null) {
							blinker.start();
						}

	    				break;

    				case Stopped:
    					if (seekBar == null) {
    						seekBar = (SeekBar) findViewById(R.id.seekbar);
    					}

    					if (seekBar != null) {
    						seekBar.setProgress(0);
    					}

    					setTimeText("0:00");

    					updatePlayPauseButtons(false);
    					
    					if (blinker != null && timeView != null) {
    						blinker.stop();

    						timeView.setVisibility(View.VISIBLE);
    					}

    					// On stop, the title is cleared unless it already shows the no_track text.
    					String currentStatusText = statusText;
    					if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track))) {
							setTitleText("");
    					}
    					break;
	    				
					default:
						break;
	    		}

				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	} else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
	    			// The time text always follows the broadcast position; the seek bar does only
	    			// when it has been found.
	    			int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
	    	} else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		String text = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
	    		// Empty text becomes no_track. While the service is stopped, new text is blanked
	    		// unless the title currently shows no_track.
	    		if (text == null || text.length() == 0) {
	    			text = getString(R.string.no_track);
	    		} else if (audioService != null) {
	    			if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    					text = "";
	    				}
	    			}
	    		}

	    		setTitleText(text);
	    	} else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
	    		
	    	} else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
	    		String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
	    		if (message != null) {
	    			setTitleText(message);
	    		}
	    	}
	    }
	}

	private void setTitleText(String text) {
		// statusText is kept even when the view is missing; it is saved in instance state and
		// checked by the stop handling.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
    }
    
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Reschedules itself every 1000 ms on the seek bar or the time view while the service
			// keeps playing, and stops once it is not. A position of -1 shows "0:00".
			if (audioService != null) {
				int pos;
				
				if (seekBar != null) {
					pos = audioService.getPosition();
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
					pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
		    			timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Created during construction, so posted runnables run on the activity's thread.
	 */
	private final Handler handler = new Handler();
}
