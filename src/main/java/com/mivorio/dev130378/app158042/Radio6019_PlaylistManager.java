/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent chooses the work by action,
 * calls loadPlaylist or savePlaylist, and passes loaded or expanded playlists to AudioService.
 * Every step writes its status to a private SharedPreferences file through setStatus, so
 * readStatus and the is… helpers can query the last status from any context. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which a later EXPAND or SAVE request
 * works on. A CANCEL intent is handled in onStartCommand on the main thread, which flags the
 * worker objects that onHandleIntent may still be using.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio6019_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy set its
     * state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Builder for the current expansion, kept in a field so a CANCEL arriving on the main thread
     * can call cancel on it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance and later requests report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist callers;
     * EXPAND and SAVE requests work on whatever it holds.
     */
    private static Playlist currentPlaylist;


    public Radio6019_PlaylistManager() {
        super("Radio6019_PlaylistManager");
    }


    /**
     * Builds a LOAD intent for this service with the given file name.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Radio6019_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename );
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is used
        // however old it is.
        intent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough; on every
     * other outcome it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if ( fileLoader != null ) {
            try {
                // The time is taken before the load starts, so the file age excludes the time the
                // load takes.
                long currentTimeMillis = System.currentTimeMillis();
                fileLoader.load( this, filename );
                if ( !fileLoader.isCancelled()  &&  !fileLoader.isFailed() ) {
                    long fileAge = currentTimeMillis - fileLoader.timestamp;
                    // A negative age means the file timestamp lies in the future. With a limit of
                    // 86400000 and a file written 25 hours ago, the age is 90000000, more than the
                    // limit, so the status becomes STALE and null is returned.
                    if ( maxAgeMillis > 0  &&  ( fileAge < 0  ||  fileAge > maxAgeMillis ) ) {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        // AudioService is told only after the status is FRESH, so a status check
                        // made from that callback sees the load as finished.
                        result = fileLoader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( result );
                    }
                }
                else if ( fileLoader.isFailed() ) {
                    // A loader that was cancelled but did not fail gets no status here, so status
                    // stays LOADING.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e ) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // general IOException catch to report NOT_FOUND.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when no STATUS key is stored.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name is the action prefix without its trailing dot; setStatus uses
        // the same name, so both read and write one file.
        SharedPreferences sharedPreferences = context.getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ), MODE_PRIVATE );
        if ( sharedPreferences != null  &&  sharedPreferences.contains( "STATUS" ) ) {
            // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * Prefix for all action and broadcast names, ending in a dot so that suffixes such as
     * action.LOAD can be appended directly.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.";
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader and broadcasts PLAYLIST_SAVED with the file name, or
     * ERROR_SAVING with an error broadcast when the input is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist == null  ||  filename == null  ||  "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        // SAVING is set before the write so that onDestroy skips cancelling this loader while it
        // writes.
        setStatus( PlaylistStatus.SAVING );
        fileLoader = new Playlist.PlaylistLoader( playlist );
        if ( fileLoader != null ) {
            try {
                fileLoader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                Intent intent = new Intent();
                intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename );
                broadcastManager.sendBroadcast( intent );
            }
            catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    /**
     * Keeps the field and the persisted value equal; commit writes synchronously, so a readStatus
     * made after this returns sees the new value.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ), MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", newStatus.name() );
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast that carries the current status, so callers must call setStatus
     * before this to report the right reason.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( getActionPrefix() + "broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name() );
        // Null file names or ids are left out, so receivers must handle missing extras.
        if ( filename != null ) {
            intent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks read the persisted status, so they report the last status written even when the
     * service is not running.
     */
    static boolean isExpanding( ContextWrapper context ) {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Cancels any pending or running loader unless a save is in progress, and always cancels a
     * pending or running expander.
     */
    @Override
    public void onDestroy() {
        if ( status != PlaylistStatus.SAVING ) {
            if ( fileLoader != null ) {
                if ( fileLoader.isPending()  ||  fileLoader.isRunning() ) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if ( expander != null ) {
            if ( expander.isPending()  ||  expander.isRunning() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Chooses the work by action; an intent with no action or an unknown one does nothing.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME" );
                // When the extra is missing the limit defaults to 86400000 ms, one day;
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if ( filename == null  ||  "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                    // Cancellation is tested after the load, so a CANCEL that arrives during
                    // loading is reported as CANCELLED_LOADING even if a playlist was read.
                    if ( cancelled  ||  ( fileLoader != null  &&  fileLoader.isCancelled() )  ||  ( expander != null  &&  expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename );
                                broadcastIntent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                                broadcastManager.sendBroadcast( broadcastIntent );
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // STATUS tells receivers why nothing was loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name() );
                            broadcastIntent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename );
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                    }
                }
            }
            else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) {
                // EXPAND rebuilds currentPlaylist from four string-array resources whose ids
                // arrive as intent extras, each defaulting to 0.
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent.getIntExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String filename = intent.getStringExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME" );
                    // A null file name passes the empty check, so with SAVE_AFTER_EXPANDING true
                    // the save runs and ends in ERROR_SAVING; an empty name skips the save.
                    boolean save = !"".equals( filename )  &&  intent.getBooleanExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    Playlist expanded;
                    // A service already cancelled returns early, before any resource is read.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        expanded = null;
                        return;
                    }
                    else {
                        Resources resources = playlist != null ? getResources() : null;
                        if ( resources == null ) {
                            expanded = null;
                        }
                        else {
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                            if ( expander == null ) {
                                expanded = null;
                            }
                            else {
                                // The four arrays are read by resource id; an id of 0 or one
                                // naming no string array makes getStringArray throw.
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                // The new playlist keeps the source's id, title, description, author,
                                // imageUrl and link, with the tracks built from the four
                                // resource arrays.
                                expanded = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    // A CANCEL that arrives while the tracks are being built is caught here, after
                    // the build and before any result is published.
                    if ( expander != null  &&  expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else {
                        if ( expanded != null ) {
                            setStatus( PlaylistStatus.EXPANDED );
                            // AudioService gets the expanded playlist before currentPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded( expanded );
                            if ( expanded != null ) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
                                broadcastManager.sendBroadcast( broadcastIntent );
                            }
                            // Saving happens only after the expanded playlist has been published
                            // and broadcast, and it takes the status through SAVING to SAVED or
                            // ERROR_SAVING.
                            if ( save ) {
                                savePlaylist( expanded, filename );
                            }
                        }
                        else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlistId );
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) {
                // SAVE writes whatever currentPlaylist holds under the given file name; a null
                // playlist or missing name ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME" ) );
            }
            else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while onHandleIntent may still be working on the worker thread.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null  &&  ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) ) {
            cancelled = true;
            if ( fileLoader != null ) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }
            // Tell the service to stop
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand( intent, flags, startId );
    }

}
