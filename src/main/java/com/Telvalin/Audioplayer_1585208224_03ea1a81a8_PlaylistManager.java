package com.Telvalin;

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
 * A Service that loads, expands and saves playlists in the background, keeps the current playlist
 * in memory and reports the results with local broadcasts. The last status is also stored in the
 * shared preferences.
 */
public class Audioplayer_1585208224_03ea1a81a8_PlaylistManager extends IntentService {

	/** Loads a playlist from the file given in {@link #EXTRA_FILENAME}. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Expands the current playlist with the string arrays whose resource ids are given in
	 * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}
	 * and {@link #EXTRA_TRACK_TYPES_RES_ID}. The expanded playlist becomes the current one and is saved
	 * to {@link #EXTRA_FILENAME} when {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Saves the current playlist to the file given in {@link #EXTRA_FILENAME}. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Cancels a running load or expand operation and stops the service. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so receivers must register there. Receivers
	 * registered with the global broadcast system do not get them.
	 */
	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.Telvalin.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Telvalin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.Telvalin.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Telvalin.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Telvalin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Telvalin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Telvalin.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.Telvalin.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Telvalin.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist() by other components in the same process. It is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist().
	 */
	private static volatile Playlist currentPlaylist;
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1585208224_03ea1a81a8_PlaylistManager() {
		super(Audioplayer_1585208224_03ea1a81a8_PlaylistManager.class.getSimpleName());
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	/** Cancels unfinished loaders and expanders when this service is stopped */
	public void onDestroy() {
		// A loader that is saving is left alone, so the service can be stopped without cutting off
		// a save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.Loader.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancelling is done here rather than in onHandleIntent() because this runs on the
			// main thread. It can therefore reach a loader or expander that the worker thread is
			// still running. A queued cancel would only be handled after that work had finished.
			if (ACTION_CANCEL.equals(action)) {
				// Flags the cancel and stops the running loader and expander
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Loader.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads, expands or saves a playlist and broadcasts the result.
	 * Loading sends PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, expanding sends PLAYLIST_EXPANDED,
	 * saving sends PLAYLIST_SAVED; errors and cancellations send ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Gets and passes parameters to loadPlaylist()
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Sends broadcast if intent was not cancelled
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					sendLoadedBroadcast(filename, playlist);
				} else {
					sendNotLoadedBroadcast(filename);
				}	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This copies the volatile field once, so the null check and the expansion use the
				// same playlist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlist.playlistId;
				// Gets parameters for expanding
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Gets parameters for broadcasting
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Auto-save also requires a non-empty filename. Otherwise the expanded playlist is
				// not saved and no save error is sent.
				boolean autoSave = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Initializes a new Playlist.Expander
				Playlist expandedPlaylist = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.Expander(playlist.playlistId, playlist.fileName);
						if (playlistExpander != null) {
							// Each of the four resource ids must be given. The default of 0 is not
							// a valid resource id, and getStringArray() throws
							// Resources.NotFoundException for it.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's lists, so expand()
							// works on top of them.
							playlistExpander.files = playlist.files;
							playlistExpander.titles = playlist.titles;
							playlistExpander.descriptions = playlist.descriptions;
							playlistExpander.trackTypes = playlist.trackTypes;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Sends broadcast if intent was not cancelled
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first. sendExpandedBroadcast() then makes the
					// expanded playlist the current one before receivers hear of it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcasts the result
					sendExpandedBroadcast(expandedPlaylist);
					// The save runs after the expand broadcast. It sets SAVING and then SAVED or
					// ERROR_SAVING, and it sends its own broadcast.
					if (autoSave)
					savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Gets and passes parameters to savePlaylist()
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If there is no current playlist or the filename is empty, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads a playlist from a file and returns it.
	 * @param filename     The playlist file
	 * @param maxAgeMillis The age above which the file is stale; 0 or less disables the check
	 * @return The playlist, or null if it is stale, cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Initializes a new Playlist.Loader
		playlistLoader = new Playlist.Loader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean canceled = playlistLoader.isCancelled();
				if (canceled || playlistLoader.isFailed()) {
					// do nothing
				} else {
					long age = now - playlistLoader.savedTime;
					// With the default maximum, a file saved two hours ago has an age of
					// 7,200,000, which is within 86,400,000, so it is fresh. A negative age means
					// savedTime is in the future, and the file counts as stale unless the check is
					// disabled.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Too old or dated in the future
						setStatus(PlaylistStatus.STALE);
					}		
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, so a cancel or onDestroy() acts on it rather
			// than on an earlier load.
			playlistLoader = new Playlist.Loader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);	
					sendSavedBroadcast(filename);
					return;
				} catch (IOException e) { // FileNotFound is subclass of IO
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The status is stored in shared preferences so that the static isXxx() helpers can read it
	 * from any context without reaching this service. commit() writes synchronously, so the stored
	 * value is current before the next broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.Telvalin.Audioplayer_1585208224_03ea1a81a8.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Telvalin.Audioplayer_1585208224_03ea1a81a8.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an Intent that loads a playlist file regardless of its age
	 * @param context    Where to start the Intent
	 * @param filename   The playlist file
	 * @return The load Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1585208224_03ea1a81a8_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return i;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The field is set before the broadcast so that receivers calling getCurrentPlaylist() get
		// the new playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status that was set just before, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	/**
	 * This is called from static field initializers, so it must not read any static field of this
	 * class, which may still be null at that point.
	 */
	public static String getActionPrefix() {
		return "com.Telvalin.Audioplayer_1585208224_03ea1a81a8.PlaylistManager.";
	}
}
