package com.elratec.djlilyalanwalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.elratec.djlilyalanwalker.Playlist.PlaylistExpander;
import com.elratec.djlilyalanwalker.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.elratec.djlilyalanwalker.Playlist.PlaylistStore;
import com.elratec.djlilyalanwalker.Playlist.PlaylistStore.PlaylistStoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class PlaylistManager extends IntentService {
    // Action constants
    /**
     * Intended to load a Playlist
     */
    private static final String ACTION_LOAD = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.action.LOAD";
    /**
     * Intended to expand a Playlist to fit the available tracks. This expands the currently loaded Playlist.
     */
    private static final String ACTION_EXPAND = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.action.EXPAND";
    /**
     * Intended to save the currently loaded Playlist
     */
    private static final String ACTION_SAVE = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.action.SAVE";
    /**
     * Intended to cancel loading or expanding a Playlist
     */
    private static final String ACTION_CANCEL = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.action.CANCEL";
    // Broadcast action constants
    /**
     * Intended to signal a Playlist was loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Intended to signal a Playlist load request failed
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Intended to signal a Playlist save request was completed
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Intended to signal a Playlist expand request was completed
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Intended to signal an error in performing an intended task: loading, saving, or expanding a Playlist
     */
    public static final String BROADCAST_ERROR = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.broadcast.ERROR";
    // Extra constants
    /**
     * Extra intended to provide the intent with the xml file name of the playlist
     */
    public static final String EXTRA_FILENAME = "com.elratec.djlilyalanwalker.PlaylistManager.extra.FILENAME";
    /**
     * Extra intended to provide the intent with the max age of the playlist file to load
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elratec.djlilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra intended to hold the id of the playlist loaded/loading
     */
    public static final String EXTRA_PLAYLIST_ID = "com.elratec.djlilyalanwalker.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra intended to hold the status of the playlist loading/saving/expanding
     */
    public static final String EXTRA_STATUS = "com.elratec.djlilyalanwalker.PlaylistManager.extra.STATUS";
    /**
     * Extra intended to provide the intent with the main playtrack audio files array resource id
     */
    public static final String EXTRA_FILES_RES_ID = "com.elratec.djlilyalanwalker.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra intended to provide the intent with the main playtrack titles array resource id
     */
    public static final String EXTRA_TITLES_RES_ID = "com.elratec.djlilyalanwalker.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra intended to provide the intent with the main playtrack descriptions array resource id
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elratec.djlilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra intended to provide the intent with the main playtrack types array resource id
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elratec.djlilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra intended to provide the intent with whether the playlist should be saved after expanding or not
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elratec.djlilyalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Class Constants
    /**
     * The key prefix returned by {@link #getKeyPrefix()}
     */
    private static final String PREFS_KEY_PREFIX = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager.";
    /**
     * The name of the service's {@link android.content.SharedPreferences}
     */
    private static final String PREFS_NAME = "com.elratec.djlilyalanwalker.Audioplayer_1597749975_c348efbbc8.PlaylistManager";
    /**
     * The key for the status value in the service's {@link android.content.SharedPreferences}
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // statics
    /**
     * The playlist currently loaded
     */
    private static Playlist currentPlaylist;

    // vars
    /**
     * The status of loading/saving/expanding a playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The #PlaylistStore to load a playlist from or save one to
     */
    private volatile PlaylistStore store;
    /**
     * The #PlaylistExpander to expand a #Playlist as requested
     */
    private volatile PlaylistExpander expander;
    /**
     * Flag indicating user request to cancel processing
     */
    private volatile boolean cancelled;
    /**
     * Local broadcast Manager
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * IntentService runs queued intents one at a time in onHandleIntent on a single worker thread.
     * The name passed to super names that thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }


    /**
     * Create an intent used to start the Intent with {@link Context#startService(Intent)} to load the playlist
     * represented by the xml file named by the supplied filename.
     * 
     * @param filename
     *            The xml filename of the playlist to load
     * @return the intent to use to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent is explicit for this service class, so ACTION_LOAD is delivered only here.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        
        // The max age is set to 0, which means no age check. An intent built without this extra
        // gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_FILENAME, filename);
        // no age requirement
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * <p>
     * Loads a Playlist stored in an xml file. Loading is done on the current thread.
     * </p>
     * <p>
     * If <code>maxAgeInMilliSecs</code> is positive, the saved playlist must be no older than the value specified;
     * otherwise the status is set to STALE and no playlist is returned.
     * </p>
     * 
     * @param filename
     *            The name of the xml file in which the playlist is saved
     * @param maxAgeInMilliSecs
     *            The maximum age in milliseconds of the saved playlist; zero or less means no requirement
     * @return the playlist, or <code>null</code> if load wasn't successful
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        // This stays null on every path except a fresh load. Callers treat null as "not loaded"
        // and read status for the reason.
        Playlist playlist = null;
        
        //initialize store
        store = new PlaylistStore();
        if (null != store) {
            // loads the playlist now
            try {
                // The time is taken before loading, so time spent reading the file is not counted
                // in the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                
                // A cancelled store sets no status here, so status stays as the caller left it. A
                // FAILED one is ERROR_LOADING.
                if (!store.isCancelled() && PlaylistStoreState.FAILED != store.state) {
                    long playlistAgeMilliSecs = now - store.timestamp;
                    // Take a max age of 86400000 (one day). A playlist stamped 90000000 ms before
                    // now is STALE. One stamped in the future has a negative age and is also
                    // STALE. With a max age of 0 or less, any age is accepted, even a negative
                    // one.
                    if (maxAgeInMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeInMilliSecs)) {
                        // playlist too old, or invalid age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //playlist is still fresh
                        playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent replaces
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (PlaylistStoreState.FAILED == store.state) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // Otherwise a missing file would be reported as ERROR_LOADING instead of
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Unable to read or parse the file
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Retrieve the status stored in the {@link android.content.SharedPreferences} of the service
     * @param context
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // This reads the persisted value, not the instance field, so other components can check
        // status without a service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // check status in shared prefs
        SharedPreferences sPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no stored status key, the result is UNKNOWN.
        if (null != sPrefs && sPrefs.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name. putStatus always stores name().
            status = PlaylistStatus.valueOf(sPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * @return the key prefix string value of this service
     */
    public static String getKeyPrefix() {
        return PREFS_KEY_PREFIX;
    }

    /**
     * Sets the currently loaded playlist
     * @param playlist set as current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it is shared by every service instance in the process. A
        // playlist loaded by an earlier run is still there for later EXPAND or SAVE intents.
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to the xml file of name filename
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // create a playlist store copy of the playlist, then save it
            store = new PlaylistStore(playlist);
            if (null == store) {
                return;
            }
            // saves the playlist now
            try {
                // On success this returns before the error path below. An IOException falls
                // through to ERROR_SAVING.
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // if we get to here, it is due to an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here. broadcastError then leaves out EXTRA_FILENAME.
        broadcastError(filename, null);
    }

    /**
     * Sets the status to the specified value and stores it in the service's preferences
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting. broadcastError and the not-loaded broadcast read
        // the field, so they report the latest status.
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Broadcast that the playlist was successfully saved 
     * @param filename
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcast to local receivers
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a status value in the service's preferences
     * 
     * @param key
     *            the preferences key
     * @param status
     *            the {@link PlaylistStatus} to be saved
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != sPrefs) {
            SharedPreferences.Editor editor = sPrefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously. A broadcast sent afterwards lets receivers read
                // the new value through getStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS comes from the field, so callers must call setStatus before broadcasting an
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcast to local receivers
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Checks if state is EXPANDING
     * 
     * @param context
     * @return if state is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }
    
    /**
     * Checks if state is LOADING or EXPANDING
     * 
     * @param context
     * @return if state is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Checks if state is SAVING or EXPANDING
     * 
     * @param context
     * @return if state is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the store holds the playlist being written and its state is left alone.
        // Only a pending or running load is marked CANCELLED.
        if (PlaylistStatus.SAVING != status ) {
            // if we got here and loading wasn't completed, set loading cancelled
            if (null != store
                    && (PlaylistStoreState.PENDING == store.state || PlaylistStoreState.RUNNING == store.state)) {
                store.state = PlaylistStoreState.CANCELLED;
            }
        }
        
        // if we got here and expansion wasn't completed, cancel expansion
        if (null != expander && (PlaylistExpanderState.PENDING == expander.state || PlaylistExpanderState.RUNNING == expander.state)) {
            // An unfinished expansion is cancelled whatever the status is.
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * <p>
     * In the presence of {@link #ACTION_EXPAND} intents, the currently loaded playlist is expanded; if no playlist is
     * loaded, an error is broadcast.
     * </p>
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING without creating a store.
                if (null != filename && !"".equals(filename)) {
                    Playlist tempPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // This check runs after loadPlaylist returns, so a cancel that arrived
                    // mid-load wins even when a playlist was read. Listeners then get
                    // BROADCAST_ERROR with CANCELLED_LOADING, not PLAYLIST_LOADED.
                    if (cancelled || (null != store && store.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        // loading was cancelled, so inform listeners
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (tempPlaylist != null) {
                        // broadcast to local receivers, notifying successful load
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // replace currently loaded playlist
                        setCurrentPlaylist(tempPlaylist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    } else {
                        // broadcast to local receivers, notifying failed load
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other checks report it
                // throughout.
                setStatus(PlaylistStatus.EXPANDING);
                // expand the currently loaded Playlist
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    String playlistId = currentPlaylist.id;
                    // A missing resource-id extra defaults to 0. getStringArray throws
                    // Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename disables saving. A null filename still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    Playlist tempPlaylist = null;
                    if (cancelled) {
                        // playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        // current playlist exists, so expand it
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            
                            if (null != expander) {
                                final String[] tracksArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] typesArray = resources.getStringArray(trackTypesResId);
                                
                                // The descriptive fields are copied so the expanded playlist keeps
                                // them. Id and title are passed through the constructor.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.image = currentPlaylist.image;
                                expander.category = currentPlaylist.category;
                                tempPlaylist = expander.addTracks(tracksArray, titlesArray, descriptionsArray,
                                        typesArray).build();
                            }
                        }
                    }
                    // Cancellation is checked after build(), so a cancel during expansion discards
                    // the built result.
                    if (null != expander && expander.isCancelled()) {
                        // playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (null != tempPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(tempPlaylist);
                        
                        // broadcast to local receivers, notifying successful expansion
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the currently loaded playlist to the expanded result
                        setCurrentPlaylist(tempPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save happens after the expanded broadcast. Listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            // if option to save after expansion is set, save playlist
                            savePlaylist(tempPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast that we encountered an error
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
            
        }
    }
    
    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent works through the
     * queue on the worker thread. Handling cancel here lets it reach a load or expansion already
     * in progress. The flags are volatile so the worker sees the change.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancelling before getting messages queued behind onHandleIntent 
        if (null != intent && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            
            if (null != store) {
                store.state = PlaylistStoreState.CANCELLED;
            }
            
            if (null != expander) {
                expander.cancel();
            }
            
            // stopSelf() with no start id stops the service whatever else was queued. Intents
            // still waiting behind the current one are dropped when IntentService is destroyed.
            stopSelf();
        }

        // The cancel intent is still queued like any other and later reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
