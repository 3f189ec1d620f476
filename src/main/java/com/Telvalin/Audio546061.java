/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar for play, pause, previous,
 * next, shuffle and repeat, and drives playback through a bound AudioService and downloads through
 * a bound AudioCacheService. The playlist is either built at once from resource arrays or loaded
 * and expanded by the Audio546061_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Player state, position and title changes come back the
 * same way to AudioServiceReceiver. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, cancels the cache task, unbinds and unregisters. The playlist,
 * audioService and audioCacheService fields are shared by every path, and CacheSyncTask runs only
 * once all three are set. A per-track context menu offers ringtone, notification and alarm sounds
 * behind a two-step permission flow, downloads, cache resets and a track info dialog that is
 * filled asynchronously.
 */
package com.Telvalin;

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
import android.view.SubMenu;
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
 * The activity is its own click listener for the control bar buttons and is passed to
 * PlaylistAdapter as both the item click and the context menu listener, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio546061 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean initialized = true;
	/**
	 * A single checker is shared by every instance of this activity, through the static field.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable()
	{
		// The answer comes from the shared checker, given this activity and the key "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names of the activities that may act as parent come from a string array
		// resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same string resource serves as the toolbar title in onCreate and as the analytics
		// title here.
		return getString(R.string.Audio546061_activity_title);
	}
		
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * -1 marks the accent color as not yet known; onCreate fills it from ColorUtils once, and the
	 * share actions use its name as fallback text.
	 */
	int accentColor = -1;
	/**
	 * Holds the last toolbar color from a swatch, which also becomes the background of the control
	 * bar.
	 */
	private int toolbarColor;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A toolbarColor of -1 means the swatch gave no color, so the control bar keeps its layout
	 * background; textColor is passed on as is, and -1 there makes applyColorTheme fall back to
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if(container != null)
				container.setBackgroundColor(this.toolbarColor);
		}
		
		applyColorTheme(textColor);
	}
	
	/**
	 * Works out textColor and iconColor and then tints every control bar view: play, pause,
	 * previous, next, title and both time labels take the text color, while the shuffle and repeat
	 * indicators take iconColor, so updateShuffleIcon and updateRepeatIcon can later switch them
	 * between the two to show on and off.
	 */
	private void applyColorTheme(int textColor)
	{	
		// With -1 the text color comes from the toolbar theme attribute; if that attribute does
		// not resolve (id 0), textColor keeps whatever it held before, first the field default.
		if(textColor == -1)
		{
			int textColorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(textColorResId != 0)
			{
				this.textColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, textColorResId));
			}
		}
		else
		{
			this.textColor = textColor;
		}
		
		// iconColor starts equal to the text color so that, when the theme attribute is missing,
		// the indicators look like the other controls.
		iconColor = this.textColor;
		int iconColorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(iconColorResId != 0)
		{
			// The indicator color blends the theme color with the text color, so inactive shuffle
			// and repeat icons stand apart from the fully tinted ones.
			iconColor = ThemeUtils.blendColor(ThemeUtils.getTheme(this, iconColorResId), this.textColor);
		}
		
		// Every lookup is checked for null because the controls come from an inflated stub and may
		// be absent from the layout.
		ImageView image = (ImageView) findViewById(R.id.play);
		if(image != null)
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView) findViewById(R.id.pause);
		if(image != null)
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(this.textColor);
		
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(this.textColor);
		
		image = (ImageView) findViewById(R.id.prev);
		if(image != null)
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView) findViewById(R.id.next);
		if(image != null)
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if(image != null)
			image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null)
			image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(this.textColor);
	}
	
	/**
	 * Builds the lower-cased type name followed by "_event", which gives "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}
	
	/**
	 * Starting colors used by the control bar and indicators until applyColorTheme replaces them.
	 */
	private int textColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	
	/**
	 * Local broadcasts only reach receivers inside this app process; the manager is fetched in
	 * onCreate, before onStart registers the three receivers through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only between onStart and onStop; onStart registers a
	 * receiver only while its field is null, and onStop unregisters it and sets the field back to
	 * null, so registrations stay paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Non-null while a cache check is running; syncCache starts a new task only when this is null,
	 * so at most one runs at a time.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The list this screen shows; it may be swapped for the manager's loaded or expanded list, or
	 * for the service's own instance when the two match, so later code must read the field again
	 * rather than keep a copy.
	 */
	private Playlist playlist;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; it is
	 * cleared as soon as that check runs.
	 */
	private boolean autoPlayPending;
	/**
	 * The last text sent to the title view; it is kept even when the view is missing and is saved
	 * across recreation.
	 */
	private String statusText;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class must run first, as it sets the content view that every following
		// findViewById call depends on.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio546061_activity_title);

		// ensure the media controls are shown
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if(vs != null)
		{
			// Inflates the control bar into the stub's place; NO_ID keeps the id set inside the
			// inflated layout instead of overriding it with one from the stub.
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			View view = vs.inflate();
			if(view == null)
				vs.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
		// often; the other buttons only need their listener.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton) findViewById(R.id.next);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size, so
		// notifyDataSetChanged calls need no full relayout of the parent.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		// The accent color is resolved once and kept, since the field survives until the activity
		// is destroyed.
		if(accentColor == -1)
			accentColor = ColorUtils.getAccentColor(this);

		boolean showingNewTrackInfo = false;
		// Restores the state written by onSaveInstanceState; the keys must match those there
		// exactly, including "LastBad7Html".
		if(null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info fetch was under way, which forces the
			// playlist load below to ask for a fresh file with age 0.
			showingNewTrackInfo = (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view so the control bar does not
			// flash the default title.
			if(statusText != null)
				setTrackTitle(statusText);
			
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
			
		Intent intent = getIntent();
		if(intent != null)
		{
			// An AutoPlayTrack extra names a track index to start once the service and playlist
			// are ready; -1 means none.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track is off unless something sets it later.
		autoPlayPending = false;
		
		// While the manager is already loading or expanding, no second request is sent; the
		// playlist stays null until its broadcast arrives. On a fresh start the resource check
		// still runs to learn whether the list is expandable, while on recreation the flags came
		// from the bundle.
		if(Audio546061_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546061_track_types, R.array.Audio546061_track_files);
			
			if(Audio546061_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			// The return value of loadFromResources decides the path: true means the playlist is
			// loaded asynchronously from its saved file, false means it is built right here from
			// the resource arrays.
			playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546061_track_types, R.array.Audio546061_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed as the maximum age of
				// the saved playlist; with a track info dialog open or loading, 0 is passed
				// instead.
				long maxAgeMillis = (24 * 60 * 60 * 1000L);
				if(showingTrackInfo || showingNewTrackInfo)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Builds the non-expandable list synchronously from the files, titles,
				// descriptions and types arrays, with the stored shuffle and repeat modes and this
				// class name as the playlist id.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.fileName = "Audio546061/playlist_0";
				expander = expander.setResources(this, R.array.Audio546061_track_files, R.array.Audio546061_track_titles, R.array.Audio546061_track_descriptions, R.array.Audio546061_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				
				// refreshPlaylistAdapter installs the adapter and calls syncCache, but the cache
				// check cannot run yet because the services are bound only in onStart.
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Records the current display rotation in the rotation field.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(null != display)
			rotation = display.getRotation();
		
		// Applies theme colors right away; onToolbarSwatchReady may apply swatch colors later.
		applyColorTheme(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The player type preference is read on every start, so a change made elsewhere takes
		// effect when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding marks a bind still in flight so a quick second start does not bind twice;
		// serviceBound is set only when onServiceConnected runs.
		if(!serviceBound && !serviceBinding)
		{
			// bind to player service
			serviceBinding = true;
			Intent intent = new Intent("com.exampleapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.exampleapp.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// For the cache service the flag takes bindService's return value at once, so onStop
		// unbinds even if the connection never completed.
		if(!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("com.example.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// The filter lists every player broadcast that AudioServiceReceiver handles; a broadcast
		// action missing here never reaches it.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.exampleapp.broadcast.STATE_CHANGED");
			filter.addAction("com.exampleapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.exampleapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.exampleapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.exampleapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.exampleapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.exampleapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if(playlistReceiver == null)
		{
			// These five actions are the playlist manager results handled in
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Telvalin.Audio546061.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// audioService is cleared only in onDestroy, so after a restart this call may use the
		// reference from the previous binding until onServiceConnected replaces it; before the
		// first connection it finds no service and shows the no-track state.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists are reloaded when returning from the background; the manager's
		// stored status decides whether to expand again or to reload the saved file with a one-day
		// maximum age.
		if(playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = Audio546061_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = (24 * 60 * 60 * 1000L);
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The list position is written on every pause, so it is saved even when the activity is
		// later killed without onStop.
		saveListState();
		
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Tears down in reverse of onStart: save the playlist, stop the cache task, unbind both
	 * services, unregister the receivers and drop cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if(playlistExpandable)
		{
			// No save is requested while the manager is still saving or expanding; an expansion
			// already asks for a save when it finishes.
			if(!Audio546061_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if(cacheTask != null)
		{
			// Cancelling and nulling the task lets syncCache start a new one after the next start.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// detach our existing connection
		if(serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing titleView makes updatePlayerUi fetch the title from the service again after a
		// restart, and seekBar is looked up afresh there.
		titleView = null;
		seekBar = null;
		
		// Collapses the refresh progress view so it is not left expanded on a menu that is no
		// longer shown.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A running track info fetch is cancelled so its callback does not post to a destroyed
		// activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		// Drops the service reference, which onStop leaves in place.
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Set to true when the framework asks for a retained instance across a configuration change,
	 * and back to false on every pause.
	 */
	private boolean retainingInstance;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset of the track info dialog; it is saved while the dialog shows, reset to 0
	 * for newly fetched info and applied after the description is laid out.
	 */
	int trackInfoScrollY;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is pending, so on restore a non-null value means
		// that fetch must be started again.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise no key is written
		// and onCreate reads the default 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it afterwards; the
	 * answer comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
	 * animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Telvalin.Audio546061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546061_PlaylistManager.class);
		
		// The current playlist handed to the manager carries only the file name, modes and id,
		// with no tracks, and is set before startService sends the intent.
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.fileName = "Audio546061/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
			
		Audio546061_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.Telvalin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546061_track_files);
		intent.putExtra("com.Telvalin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546061_track_titles);
		intent.putExtra("com.Telvalin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546061_track_descriptions);
		intent.putExtra("com.Telvalin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546061_track_types);
		// This is the same file name used by loadPlaylist and savePlaylist, which differs from the
		// expander's fileName above.
		intent.putExtra("com.Telvalin.PlaylistManager.extra.FILENAME", "Audio546061_playlist.json");
		
		intent.putExtra("com.Telvalin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		startRefreshAnimation();
	}
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The first call creates the adapter with this activity as both listeners and the row layout;
	 * later calls only swap its playlist. The call then restores the scroll position, starts a
	 * cache check and carries out any pending autoplay.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recycler == null)
			return;
		
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if(adapter == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546061));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
			if(playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		
		restoreScrollPosition();
		syncCache();
		
		// Autoplay needs both the list and the service; if either is missing the index is kept and
		// onServiceConnected tries again.
		if(playlist != null && audioService != null)
		{
			if(autoPlayIndex >= 0)
			{
				// A track starts only if the service is ready, or paused on a different playlist,
				// so a paused track of this same list is not restarted. Example: AutoPlayTrack 3
				// with the service paused on this list plays nothing, yet autoPlayIndex is still
				// reset to -1 so the request fires at most once.
				boolean isCurrentPlaylistLoaded = playlist.matches(audioService.getPlaylist());
				if(audioService.isReady() || (audioService.isPaused() && !isCurrentPlaylistLoaded))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean isCurrentPlaylistLoaded = playlist.matches(audioService.getPlaylist());
				if(audioService.isReady() || (audioService.isPaused() && !isCurrentPlaylistLoaded))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as a row with no adapter position, are ignored.
		if(index < 0)
			return;
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
		
	/**
	 * Moves the playlist to the chosen index, hands the whole list to the service and asks it to
	 * play that index. The service must be bound; without it only the list index changes.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		// An index the adapter cannot resolve stops here, after the playlist index was already
		// moved.
		if(item == null)
			return;

		if(audioService != null)
		{
			// startIndex 0 and setAutoStart(false) keep the service from starting a track by
			// itself, so only the explicit play intent below starts playback.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.exampleapp.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing the cached title view makes updatePlayerUi load the new track title from
			// the service.
			titleView = null;
			
			// If the binding was lost, the play intent doubles as the bind intent and the UI is
			// updated from onServiceConnected instead.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat preferences live in this named file, shared by name, while the list
		// position goes to the activity's own preferences through getPreferences.
		return getSharedPreferences("com.exampleapp.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences prefs = getPrefs();
		// Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
		// stored text is not a RepeatMode constant name. A null preferences object returns null so
		// getRepeatMode falls back.
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}
	
	/**
	 * Applies the repeat mode to the service and the local list, updates the icon and stores the
	 * mode with a synchronous commit; the toast appears only for non-empty text, which the menu
	 * callers do not pass.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}
	
	/**
	 * Sets the mode on the local list and the service's list, shuffling each on SHUFFLE. The
	 * service list is reshuffled only when it does not share items with the local list according
	 * to sharesItems, so a shared list is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist other = (audioService != null ? audioService.getPlaylist() : null);
		if(other != null)
		{
			other.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !other.sharesItems(playlist)))
				other.shuffle();
		}
		
		updateShuffleIcon(shuffleMode);
			
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Lookup order: stored preference, then the local playlist, then the service, then OFF; the
	 * stored preference wins whenever it can be read.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
		
	/**
	 * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState()
	{
		if(layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition gives -1 for an empty list or when no row is
			// fully visible; that becomes 0 so restoreScrollPosition always gets a valid start.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						// Along with the scroll row, the playlist's player state name and current
						// index are written to the same preferences.
						editor.putString("playerState", playlist.playerState.name()); 
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Shows share as an action when enabled, and keeps the refresh item only for expandable lists.
	 * A refresh animation asked for before the menu existed, recorded in startProgressOnReady, is
	 * started here once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressOnReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The result comes from the base class's three-argument variant, given the inflater and
		// false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so changes
	 * made from the control bar show up here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem subitem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(subitem != null)
					subitem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subItemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					default:
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subitem = submenu.findItem(subItemId);
				if(subitem != null)
					subitem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items handled here return true; the shuffle entries return false, so the base class also
	 * sees them, and unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before expanding so the refreshed list can scroll back to
			// it.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat changes from the menu need a loaded playlist; without one the item is
				// left to the base class.
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			// Builds the share text from the service's current track, or else from the list's
			// current item, falling back to the accent color's name. Example: a service title
			// "Song" and an item whose showUri is true with uri "a.mp3" give the listening_to
			// string for "Song", a space, then "a.mp3".
			case R.id.share:
			{
				String text = "";
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTitle();
					// The no_track placeholder is not shared as if it were a title.
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.showUri())
					{
						if(text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.currentIndex() != -1)
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				
				if(text.length() == 0)
					text = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle changes apply even without a playlist, unlike the repeat entries, because
			// applyShuffleMode checks for null itself.
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the service is bound and playing a list that matches this one; prev, next,
	 * seeking, the UI updates and AudioServiceReceiver all depend on it.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Context menu group ids say which action was picked, while the item id carries the track
	 * index; onContextItemSelected depends on both.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;
	
	/**
	 * Adds entries for one track by its capabilities: ringtone only on a phone, download entries
	 * only for streamable non-live tracks, cancel only while the cache service is bound, reset
	 * with a bound player, and pause and stop only while the service plays this list and the track
	 * is playable.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// A null item still gets a menu, just without the track info entry and with a
				// generic header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(ringtoneEnabled && isPhone())
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			
			if(item != null && item.isStreamable() && !item.sourceType.isLive())
			{
				menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play_after_download);
				menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				if(audioCacheService != null)
					menu.add(MENU_GROUP_CANCEL, index, 0, R.string.audio_context_menu_cancel);
				menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
			}
			if(audioService != null)
				menu.add(MENU_GROUP_RESET, index, 0, R.string.audio_context_menu_reset);
			if(audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
			{
				menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
				menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
			}
		}
	}
	
	/**
	 * The item id is the track index; -1 means the item came from elsewhere and goes to the base
	 * class. Every known group returns true even when its checks do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{ 
		int index = menuItem.getItemId();
		if(index == -1)
			return super.onContextItemSelected(menuItem);
		
		boolean handled = false;
		AudioItem item;
		
		switch(menuItem.getGroupId())
		{
			// Setting a sound needs two grants in order: the system write-settings permission
			// first, then storage; without the first, the settings screen is opened and
			// onActivityResult resumes the flow.
			case MENU_GROUP_RINGTONE:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						requestStoragePermission(SETTING_RINGTONE, index);
					else
						requestSettingsPermission(SETTING_RINGTONE, index); 
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if(notificationEnabled)
				{
					if(canWriteSettings())
						requestStoragePermission(SETTING_NOTIFICATION, index);
					else
						requestSettingsPermission(SETTING_NOTIFICATION, index); 
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if(alarmEnabled)
				{
					if(canWriteSettings())
						requestStoragePermission(SETTING_ALARM, index);
					else
						requestSettingsPermission(SETTING_ALARM, index); 
				}
				break;
			case MENU_GROUP_SHARE:
				if(shareEnabled)
				{
					Intent intent = null;
					
					if(playlist != null)
					{
						item = playlist.getItem(index);
						if(item != null)
						{
							String text = buildTrackLabel(item);
							if(text.length() == 0)
								text = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
						startActivity(intent);
				}
				break;
			// Starts a download whose completion fires a play intent, so the track plays from the
			// cache once it is there.
			case MENU_GROUP_PLAY:
				if(playlist != null)
				{
					item = playlist.getItem(index);
					if(item != null && item.isStreamable() && !item.sourceType.isLive())
					{
						// download the item, then autoplay it
						int autoPlayRequestCode = RequestCodes.next();
						Playlist autoPlaylist = playlist;
						String title = item.title;
						
						Intent autoPlayIntent = new Intent("com.exampleapp.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.exampleapp.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.exampleapp.extra.PLAYER_TYPE", 0);
						if(autoPlaylist != null)
							autoPlayIntent.putExtra("com.exampleapp.extra.PLAYLIST_ID", autoPlaylist.playlistId);
						// The play intent carries the manager's action prefix and a pending load
						// intent for the saved playlist file, along with the track index, player
						// type, playlist id and title.
						autoPlayIntent.putExtra("com.exampleapp.extra.PLAYLIST_MANAGER_PREFIX", Audio546061_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
							autoPlayIntent.putExtra("com.exampleapp.extra.TITLE", title);
						
						Intent loadIntent = Audio546061_PlaylistManager.createLoadIntent(this, "Audio546061_playlist.json");
						autoPlayIntent.putExtra("com.exampleapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent autoPlayAction = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
						if(autoPlayAction != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// the same request goes out as a DOWNLOAD intent that starts the
							// service.
							if(audioCacheService != null)
								audioCacheService.startDownload(item.uri, false, true, autoPlayAction);
							else
							{
								Intent intent = new Intent("com.example.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.extra.FROM_URI", item.uri);
								intent.putExtra("com.example.extra.AUTOPLAY", true);
								intent.putExtra("com.example.extra.AUTOPLAY_INTENT", autoPlayAction);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}					
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if(playlist != null)
				{
					item = playlist.getItem(index);
					if(item != null && item.isStreamable() && !item.sourceType.isLive())
					{
						// Downloads without autoplay, through the bound service or through a start
						// intent.
						if(audioCacheService != null)
							audioCacheService.download(item.uri); // don't autoplay
						else
						{
							Intent intent = new Intent("com.example.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.extra.FROM_URI", item.uri);
							intent.putExtra("com.example.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL:
				// Cancelling needs the bound cache service; there is no intent fallback as for
				// download.
				if(playlist != null && audioCacheService != null)
				{
					item = playlist.getItem(index);
					if(item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				break;
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_STREAM:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP:
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the track's progress: if the service is playing it from this list it seeks to
			// 0, and the cached size goes to 0; rows are refreshed only when something changed.
			case MENU_GROUP_RESET:
				if(audioService != null && playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if(audioCacheService != null)
							audioCacheService.setSize(playlist.getUri(index), 0);
						
						handled = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setSize(playlist.getUri(index), 0);
						
						handled = true;
					}
					
					if(handled)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE start intent
			// when it is not bound.
			case MENU_GROUP_DELETE:
				if(playlist != null)
				{
					item = playlist.getItem(index);
					if(item != null)
					{
						if(audioCacheService != null)
							audioCacheService.deleteCache(item.uri);
						else
						{
							Intent intent = new Intent("com.example.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case MENU_GROUP_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem itemToInfo = playlist.getItem(index);
					if(itemToInfo != null)
					{
						pendingItem = itemToInfo;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}
	
	/**
	 * The sound request waiting on a permission: one of the SETTING_* codes and a track index, or
	 * -1 for none. Every path that ends the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Stores the request, then either explains why storage access is needed, asks for it, or, if
	 * already granted, sets the sound at once. The request code passed to the system is the
	 * SETTING_* value, so onRequestPermissionsResult can tell which sound to set.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		boolean needsPermission = false;
		boolean showRequestReason = false;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			needsPermission = true;
			// The explanation is shown only when the system says the user declined before.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showRequestReason = true;
		}
		
		if(needsPermission)
		{
			if(showRequestReason)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode, which still holds the code stored above
								// unless another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio546061.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			
			ActivityCompat.requestPermissions(Audio546061.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			switch(requestCode)
			{
				case SETTING_RINGTONE:
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SETTING_NOTIFICATION:
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SETTING_ALARM:
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * The same listener serves OK and Cancel, telling them apart by the button id; dismissing by
	 * back or outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(text)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);
		
		builder.create().show();
	}
	
	/**
	 * The track index comes from pendingTrackIndex, which is not saved across recreation; if the
	 * activity was recreated meanwhile it is -1, and setSoundForTrack then reports that the item
	 * could not be found.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case SETTING_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SETTING_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SETTING_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Explains the need and, on OK, opens the system screen where the user can allow this package
	 * to change settings; the outcome returns in onActivityResult with
	 * REQUESTCODE_MANAGE_WRITE_SETTINGS.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUESTCODE_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Before API 23 the write-settings permission is granted at install time, so no runtime check
	 * is needed.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Texts shown in the track info dialog; they are saved and restored so the dialog shows the
	 * same content after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * The inflated body of the track info dialog; null until onCreateDialog first builds it.
	 */
	private View trackInfoView;
	
	/**
	 * The track whose info is being fetched, and the task doing it; both are cleared when the
	 * result, an error or a cancel arrives.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	
	/**
	 * Called by fetch callbacks, which may run off the main thread, so the dialog work is posted
	 * to the handler. It closes the progress dialog, fills the fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult fetchResult)
	{
		trackInfoTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// A null result or the empty result passed when no fetch was needed shows only
					// the track title and blanks the status block.
					if(fetchResult == null || fetchResult == FetchResult.empty())
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else
					{
						// With a description the title becomes title, two line breaks and the
						// description; the status block is five lines: online or offline, current
						// and total listeners, peak, maximum and bitrate.
						String NEW_LINE = System.getProperty("line.separator");
						if(fetchResult.getDescription().length() > 0)
							trackTitle = item.title + NEW_LINE + NEW_LINE + fetchResult.getDescription();
						else
							trackTitle = item.title;
						trackShoutcast = getString(fetchResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEW_LINE +
								getString(R.string.metadata_current_listeners, fetchResult.currentListeners, fetchResult.totalListeners) + NEW_LINE +
								getString(R.string.metadata_peak_listeners, fetchResult.peakListeners) + NEW_LINE +
								getString(R.string.metadata_max_listeners, fetchResult.maxListeners) + NEW_LINE +
								getString(R.string.metadata_bitrate, fetchResult.bitrate);
					}
					
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					
					// A new result starts scrolled to the top; only restored dialogs keep a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					populateTrackViews();
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}
	
	/**
	 * Volatile because the error callback writes it from the fetch thread and the main thread
	 * reads it in isNewTrackInfo.
	 */
	volatile String lastBadHtml;
	/**
	 * Records a request to start the refresh animation made before the menu item existed;
	 * onCreateOptionsMenu acts on it, and it is saved across recreation.
	 */
	private boolean startProgressOnReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	
	private MenuItem refreshMenuItem; 
	
	/**
	 * False for a null uri or one equal to lastBadHtml, in which case onPrepareDialog shows the
	 * empty result instead of fetching again.
	 */
	private boolean isNewTrackInfo(String uri)
	{
		if(uri == null || uri.equals(lastBadHtml))
			return false;
		return true;
	}
	
	/**
	 * Ids for the managed dialogs opened with showDialog and removed with removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the info dialog is open; OK and cancel clear it, and populateTrackViews fills
	 * views only while it is true.
	 */
	boolean showingTrackInfo;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog builds and prepares it again.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so populateTrackViews and onSaveInstanceState can
				// reach its children later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				
				dialog = builder.create();
				
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	// clears the track info dialog's views
	static void resetTrackViews(Audio546061 This)
	{
		// Each id must exist in the inflated layout, since the lookup result is cast and used
		// without a check.
		if(This.trackInfoView != null)
			for(int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
				((TextView) This.trackInfoView.findViewById(id)).setText("");
	}
	
	/**
	 * Static entry points take the activity as This and forward to instance members.
	 */
	static void populateTrackViews(Audio546061 This)
	{
		This.populateTrackViews();
	}
	
	// ends the loading of track info
	static void hideLoadingIndicator(Audio546061 This)
	{
		This.trackInfoTask = null;
		This.pendingItem = null;
	}
	
	/**
	 * Fills the info dialog; the title always shows, with a placeholder when empty, while artist,
	 * album, year, the trackShoutcast text and description each show heading, divider line and
	 * text only when non-empty, and hide all three otherwise.
	 */
	private void populateTrackViews()
	{
		if(showingTrackInfo && trackInfoView != null)
		{	
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(textView != null)
			{
				if(trackTitle == null || trackTitle.length() == 0)
					textView.setText(getString(R.string.track_has_no_title));
				else
					textView.setText(trackTitle);
			}
			View lastHeaderView = trackInfoView.findViewById(R.id.artist_heading);
			View lastHeaderLine = trackInfoView.findViewById(R.id.artist_line);
			TextView headerTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if(trackArtist != null && trackArtist.length() > 0)
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.VISIBLE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.VISIBLE);
				if(headerTextView != null)
				{
					headerTextView.setText(trackArtist);
					headerTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.GONE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.GONE);
				if(headerTextView != null)
					headerTextView.setVisibility(View.GONE);
			}
			lastHeaderView = trackInfoView.findViewById(R.id.album_heading);
			lastHeaderLine = trackInfoView.findViewById(R.id.album_line);
			headerTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackAlbum != null && trackAlbum.length() > 0)
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.VISIBLE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.VISIBLE);
				if(headerTextView != null)
				{
					headerTextView.setText(trackAlbum);
					headerTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.GONE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.GONE);
				if(headerTextView != null)
					headerTextView.setVisibility(View.GONE);
			}
			lastHeaderView = trackInfoView.findViewById(R.id.year_heading);
			lastHeaderLine = trackInfoView.findViewById(R.id.year_line);
			headerTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackYear != null && trackYear.length() > 0)
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.VISIBLE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.VISIBLE);
				if(headerTextView != null)
				{
					headerTextView.setText(trackYear);
					headerTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.GONE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.GONE);
				if(headerTextView != null)
					headerTextView.setVisibility(View.GONE);
			}
			lastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
			headerTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.VISIBLE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.VISIBLE);
				if(headerTextView != null)
				{
					headerTextView.setText(trackShoutcast);
					headerTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.GONE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.GONE);
				if(headerTextView != null)
					headerTextView.setVisibility(View.GONE);
			}
			lastHeaderView = trackInfoView.findViewById(R.id.description_heading);
			lastHeaderLine = trackInfoView.findViewById(R.id.description_line);
			headerTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if(trackDescription != null && trackDescription.length() > 0)
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.VISIBLE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.VISIBLE);
				if(headerTextView != null)
				{
					headerTextView.setText(trackDescription);
					headerTextView.setVisibility(View.VISIBLE);
					
					// restore the scroll position once the description is laid out
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// ScrollView clamps scrollTo to its content size, so before the description is
					// laid out the offset would be cut to 0; posting delays it until after layout.
					if(scrollView != null)
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else
			{
				if(lastHeaderView != null)
					lastHeaderView.setVisibility(View.GONE);
				if(lastHeaderLine != null)
					lastHeaderLine.setVisibility(View.GONE);
				if(headerTextView != null)
					headerTextView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The info dialog instance is reused, so its views are refilled on every show. For the
	 * progress dialog this is where the fetch starts: live streams use Fetcher, assets use
	 * AssetTrackTask on a file descriptor, other tracks use StreamTrackTask on the uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(DIALOG_TRACK_INFO == id)
		{
			populateTrackViews();
		}
		else if(DIALOG_GETTING_TRACK_INFO == id)
		{
			final AudioItem item = pendingItem;
			if(item != null)
			{
				if(item.sourceType.isLive())
				{
					// Live tracks whose uri matches the last error value skip the network and show
					// the empty result.
					if(isNewTrackInfo(item.uri))
					{
						pendingItem = item;
						
						Fetcher.Callback listener = new Fetcher.Callback()
						{
							@Override
							public void onResult(FetchResult fetchResult)
							{
								showTrackInfo(item, fetchResult);
							}

							@Override
							public void onError(String html, int status)
							{
								// The error text is kept so a later request can skip the fetch;
								// the toast and dialog removal are posted to the main thread.
								lastBadHtml = html;
								trackInfoTask = null;
								pendingItem = null;
								
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(Audio546061.this, R.string.unable_to_get_show_info, Toast.LENGTH_LONG).show();
											
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						};
						
						Fetcher fetcher = new Fetcher(listener);
						// The task is stored before it starts so the progress dialog's cancel
						// listener can reach it.
						trackInfoTask = fetcher;
						fetcher.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, FetchResult.empty());
					}
				}
				else
				{
					pendingItem = item;
					
					if(item.isAsset())
					{
						AssetTrackTask task = new AssetTrackTask(new AudioInfoCallback(this, item), new AudioResetRunnable(this, item));
						trackInfoTask = task;
						try
						{
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "music" and uri "a.mp3" open "music/a.mp3".
							String targetPath = item.uri;
							String folder = playlist.folderPath;
							if(folder != null && !"".equals(folder))
								targetPath = folder + "/" + targetPath;
							
							AssetFileDescriptor afd = getAssets().openFd(targetPath);
							task.execute(afd);
						}
						catch(IOException e)
						{
							// A missing asset clears the pending state and posts the error
							// runnable, which reports the failure on the main thread.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingItem = null;
							
							// could not fetch stream
							if(handler != null)
								handler.post(new AudioTrackErrorRunnable(this));
						}
					}
					else
					{
						StreamTrackTask streamFetchTask = new StreamTrackTask(new AudioInfoCallback(this, item), new AudioResetRunnable(this, item));
						trackInfoTask = streamFetchTask;
						streamFetchTask.execute(item.uri);
					}
				}
			}
			else
			{
				// No pending item means nothing to fetch, for example after it was cleared, so the
				// error is shown and the dialog removed.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// could not fetch stream
							Toast.makeText(Audio546061.this, R.string.unable_to_get_show_info, Toast.LENGTH_LONG).show();
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if the grant is now in place and a request is
		// pending, the storage step follows; otherwise the request is dropped.
		if(requestCode == REQUESTCODE_MANAGE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUESTCODE_MANAGE_WRITE_SETTINGS = 50;
	
	/**
	 * Devices whose phone type is PHONE_TYPE_NONE have no telephony and cannot take a ringtone; a
	 * missing manager counts as a phone.
	 */
	private boolean isPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);   
	}
	
	/**
	 * Used both as permission request codes and as pendingRequestCode values, and mapped to the
	 * RingtoneManager types when the sound is set.
	 */
	private static final int SETTING_RINGTONE = 1;
	private static final int SETTING_NOTIFICATION = 2;
	private static final int SETTING_ALARM = 3;
	
	/**
	 * Index from the AutoPlayTrack extra, -1 when none; consumed once by refreshPlaylistAdapter or
	 * onServiceConnected.
	 */
	private int autoPlayIndex = -1;
	
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the track is not live and that a ringtone is only set on a phone, then hands the
	 * item, folder and type to SetRingtoneService.
	 */
	private void setSoundForTrack(final int index, final int type)
	{
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null)
		{
			final AudioItem itemToSet = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
			if(itemToSet != null)
			{
				if(itemToSet.sourceType.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				
				if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
					
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.exampleapp.SetRingtoneService.AUDIO_ITEM", itemToSet);
				intent.putExtra("com.exampleapp.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
				intent.putExtra("com.exampleapp.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int type)
	{
		// Only the three RingtoneManager types used by this class are accepted; any other value
		// throws IllegalArgumentException.
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Builds "title (album, artist, year)" with missing parts left out, adds the uri when the item
	 * shows it, and uses the uri alone when there is no title. Example: title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". A non-empty label is wrapped in
	 * listening_to; an empty one comes back empty so callers can choose their own fallback.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				label = title;
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if(hasAlbum || hasArtist || hasYear)
				{
					label = label + " (";
					
					if(hasAlbum)
					{
						label = label + album;
						if(hasArtist)
							label = label + ", " + artist;
						if(hasYear)
							label = label + ", " + year;
					}
					else if(hasArtist)
					{
						label = label + artist;
						if(hasYear)
							label = label + ", " + year;
					}
					else if(hasYear)
					{
						label = label + year;
					}
					label = label + ")";
				}
				
				if(item.showUri())
				{
					if(label.length() > 0)
						label = label + " ";
					label = label + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					label = item.uri;
				}
			}
		}
		
		return (label.length() > 0 ? getString(R.string.listening_to, label) : label);
	}
	
	private int rotation = -1;
	
	/**
	 * Control bar taps: play, pause and stop go to the service as intents; previous and next go to
	 * the service only while it plays this list, otherwise they just move the local current index
	 * and refresh the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			final int viewId = view.getId();
			if(viewId == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The list's current index is sent as is, which may be -1 when nothing is
					// selected; 0 is used only without a playlist.
					intent.putExtra("com.exampleapp.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.exampleapp.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.prev)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.next)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{	
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(viewId == R.id.indicator_repeat)
			{			
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Obtained from the LocalBinder in onServiceConnected; the onServiceDisconnected callback
	 * leaves it in place.
	 */
	private AudioService audioService;

	/**
	 * serviceBound is true once connected; serviceBinding is set when bindService is called and
	 * reset in onStop.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The activity and the service share one process, so the binder exposes the service
			// object itself.
			audioService = (AudioService) ((LocalBinder) service).service.get();
			serviceBound = true;

			updatePlayerUi();
			
			// A service already paused on this list stops the time blinker.
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				if(audioService.getState() == AudioService.PlayState.Paused)
				{
					if(blinker != null)
						blinker.stop();
				}
			}
							
			if(playlist != null && audioService != null)
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				// If the service's list matches this one, the screen adopts the service's instance
				// so both share current index and state; if the service has no list or an empty
				// one, it gets ours; a non-matching non-empty list is left alone.
				if(otherPlaylist != null && otherPlaylist.size() != 0)
				{
					if(playlist.matches(otherPlaylist))
					{
						playlist = otherPlaylist;
						
						audioService.startIndex = 0; // prevent from automatically playing
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(otherPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // prevent from automatically playing
					audioService.setAutoStart(false);
				}
				
				// A pending autoplay runs here, since this is the first point where the service is
				// known to be bound.
				if(autoPlayIndex >= 0) 
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) 
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// With the service now bound, the cache check can run if the cache service and
			// playlist are also there.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The service reference is kept, so the next onStart can bind again.
			serviceBound = false;
		}
	};
	
	/**
	 * View references are found lazily and cached; seekBar and titleView are cleared in onStop and
	 * found again later.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Default until onStart reads the preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused so rapid mode changes replace its text instead of queueing many toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Flags that gate both the context menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.exampleapp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.exampleapp.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Applies manager results: a loaded or expanded list replaces the current one and is handed to
	 * the service; a list that could not be loaded triggers an expansion; errors stop the refresh
	 * animation when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced; it must compare the service's
				// list with the old list, not with the new one.
				boolean isCurrentPlaylistLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Modes are read before the swap because getRepeatMode and getShuffleMode fall
				// back to the current playlist's own values.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio546061_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
	
					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// save the loaded playlist
					savePlaylist();
					
					// audioService is non-null here, as the flag requires it.
					if(isCurrentPlaylistLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0; // prevent from automatically playing
					}
					
					updatePlayerUi();
					
					if(audioService != null && isCurrentPlaylistPlaying())
					{
						if(audioService.getState() == AudioService.PlayState.Paused)
						{
							if(blinker != null)
								blinker.stop();
						}
					}
				}
			}
			else if("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand the full list
				expandPlaylist();
			}
			else if("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylistLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist expandedPlaylist = Audio546061_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
	
					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if(isCurrentPlaylistLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0; // prevent from automatically playing 
					}
				}
				
				stopRefreshAnimation();
			}
			else if("com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.Telvalin.Audio546061.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.Telvalin.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf throws IllegalArgumentException for a status text that is not a
					// PlaylistStatus name.
					switch(PlaylistStatus.valueOf(status))
					{
						case ERROR_LOADING:
							// loading the saved playlist failed
							break;
						case ERROR_EXPANDING:
							// expanding and saving the full playlist failed
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							// couldn't save the full playlist
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	// hands the freshly loaded playlist to the service, keeping its current track if possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist other = audioService.getPlaylist();
			if(other != null)
			{
				Playlist.ensureLoaded();
				if(!other.isSameAs(playlist))
				{
					// A service list that does not match is left as it is and the new list is not
					// handed over.
					if(!other.matches(newPlaylist))
						return;
					
					// see if just the current track needs to be replaced
					int otherPlaylistIndex = other.currentIndex();
					// The service list's own index is reused only when it still points at the item
					// the service is playing; otherwise the item is searched in the new list,
					// first as an item and then by uri.
					if(otherPlaylistIndex == -1 || !AudioItem.isSameTrack(other.getItem(otherPlaylistIndex), audioService.getCurrentItem()))
					{
						// look for the currently-playing item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							otherPlaylistIndex = newPlaylist.indexOf(item);
							if(otherPlaylistIndex == -1)
								otherPlaylistIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							otherPlaylistIndex = -1;
						}
					}
					// resume with the same track in the new list
					if(newPlaylist.isValidIndex(otherPlaylistIndex))
						newPlaylist.setCurrentIndex(otherPlaylistIndex);
				}
				// The new list takes over the service's play state so the rows show it right away.
				newPlaylist.playerState = audioService.getState();
			}
			
			// replace the other list with the new one
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0; // prevent from automatically playing
		}
	}
	
	/**
	 * Expands the refresh item's action view as a progress indicator if the menu exists; otherwise
	 * the request is kept in startProgressOnReady until onCreateOptionsMenu runs.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}
	
	/**
	 * The pending flag is cleared in both cases so a menu built later does not start a stale
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service plays this list, so events from another list
	 * never touch this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isCurrentPlaylistPlaying())
				return;
			
			if("com.exampleapp.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.exampleapp.extra.STATE");
				
				intent.getIntExtra("com.exampleapp.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or not a PlayState name.
				AudioService.PlayState playState = AudioService.PlayState.valueOf(state);
				switch(playState)
				{
					case Playing:
					{
						updatePlayerUi();
						
						setPlayPauseVisible(true);
						resetTimeBlink();
						break;
					}
					case Paused:
						setPlayPauseVisible(false);
						if(blinker != null)
							blinker.stop();
						break;
					case Stopped:
						// The seek bar is looked up here because onStop cleared the cached field.
						if(seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						resetTimeBlink();
						// The title is cleared only when it shows a real track, so the no_track
						// placeholder is kept.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getTitle());
						setPlayPauseVisible(true);
						resetTimeBlink();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				
				// Rows are refreshed for every state change so the playing row's indicator
				// follows.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.exampleapp.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while no seek bar is cached.
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.exampleapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeUtils.format(seekPosition));
				}
			}
			else if("com.exampleapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.exampleapp.extra.NOW_PLAYING_TEXT");
				if(title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
				{
					// if we're stopped, clear the title
					if(audioService != null && audioService.getState() == AudioService.PlayState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);
			}
			else if("com.exampleapp.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.exampleapp.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.exampleapp.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	/**
	 * On connection the cache service is pointed at its shared cache file, asked to start
	 * merge-and-delete with this screen's own cache file, and a cache check is started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) service).service.get();
			cacheServiceBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.startMergeAndDelete("Audio546061_cache.dat");	
			syncCache();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The cache service reference is kept; only itemCache and the bound flag are reset.
			itemCache = null;
		}
	};
	
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	
	// checks the cache against the playlist once both services and the playlist are there
	private void syncCache()
	{
		// A cache check runs only when a list, the player and the cache service are all present
		// and none is running; cacheTask is cleared in onPostExecute or onStop.
		if(cacheTask == null && playlist != null && audioService != null && audioCacheService != null)
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	private AudioCacheCallback itemCache;
	
	/**
	 * A cached file counts only while the cache service is bound and the path names an existing
	 * file.
	 */
	private boolean isCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}
	 
	/**
	 * Refreshes the seek bar and current time, rescheduling itself every 1000 ms only while the
	 * service is playing; it stops once the service is gone, the seek bar is not cached or
	 * playback ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null)
				return;
			if(seekBar != null)
			{
				int position = audioService.getPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeUtils.format(position));
				}
				else
				{
					// A position of -1 is passed to the seek bar, which clamps progress to its
					// range, and the time shows 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Syncs the control bar with the service: with the service playing this list it sets range,
	 * position, times and title, starts the updater and lets the user seek; otherwise it disables
	 * the seek bar and shows the no-track state.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is set yet or it shows
					// no_track, so an error message or cleared title is not overwritten.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());
					
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeUtils.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
						setTotalTimeText(TimeUtils.format(duration));
					else
						setTotalTimeText("0:00");
					
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// ensure seeking works
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; the updater's setProgress calls have fromUser
						// false, so they never send a seek back to the service.
						if(fromUser && audioService != null)
						{
							if(isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeUtils.format(progress));
						}
					}
				});
				
				// audioService is non-null here, as the enclosing condition requires it.
				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.Telvalin.Audio546061.PlaylistManager.action.LOAD", null, this, Audio546061_PlaylistManager.class);
		intent.putExtra("com.Telvalin.PlaylistManager.extra.FILENAME", "Audio546061_playlist.json");
		intent.putExtra("com.Telvalin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Telvalin.Audio546061.PlaylistManager.action.SAVE", null, this, Audio546061_PlaylistManager.class);
		intent.putExtra("com.Telvalin.PlaylistManager.extra.FILENAME", "Audio546061_playlist.json");
		// The intent carries only the file name, so the list to save is handed over through the
		// manager's static current playlist before the service starts.
		Audio546061_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			// SEQUENTIAL uses the dimmer icon color and SHUFFLE the full text color, which is how
			// the button shows that shuffle is on.
			switch(shuffleMode)
			{
				case SEQUENTIAL:		
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			// OFF gets the plain icon in the dim color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon in text color, so the icon and the color together tell the
			// three modes apart.
			switch(repeatMode)
			{
				case OFF:		
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(final String label)
	{
		// Empty labels are skipped, which lets callers pass null to change a mode silently.
		if(label == null || label.length() <= 0)
			return;
		
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null)
		{
			toast.setText(label);
			toast.show();
		}
	}
	
	private void setPlayPauseVisible(boolean isPlaying)
	{
		// The requested state is combined with isCurrentPlaylistPlaying, so while the service
		// plays another list this screen shows the play button.
		isPlaying = (isPlaying && isCurrentPlaylistPlaying());
		
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText changes even if the view is missing, so saved state and the no_track
		// comparisons see the new title.
		statusText = title;
		
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}

	/**
	 * Checks every playlist track against the cache service off the main thread and reports
	 * whether any cache entry changed. The activity field must be set before execute, and the task
	 * reads the activity's playlist and services directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio546061 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean isAnyChanged = false; 
			
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// Network rules are read once per run, so all tracks in one pass see the same
				// answer.
				boolean isCacheAllowed = NetworkUtils.isCacheAllowed();
				boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();
			
				if(activity.audioService != null)
				{
					// look for tracks requiring attention
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the default item stands in as current
					// track, so no row of this list counts as current.
					AudioItem currentTrack = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.getDefault());
					
					int count = activity.playlist.size();
					// isCancelled is checked on each pass so cancel(true) from onStop ends the
					// loop early.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track == null)
							continue;
						
						String uri = track.uri;
						boolean isCurrent = track.matches(currentTrack); 
						
						if(activity.audioCacheService.isTracked(uri))
						{
							// clear invalid cache items
							CacheItem item = activity.audioCacheService.getItem(uri);
							// Valid entries whose file is gone or that caching no longer allows
							// become invalid; invalid DOWNLOADED entries are revalidated if their
							// file exists, or reset to NONE.
							if(item.valid)
							{
								if(!(isCacheAllowed && activity.isCachedFile(item.path)))
								{
									activity.audioCacheService.setValid(uri, false);
									isAnyChanged = true;
								}
							}
							else if(item.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if(isCacheAllowed && activity.isCachedFile(item.path))
									activity.audioCacheService.setValid(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								isAnyChanged = true;
							}
							
							// The status comes from the item read before the changes above, so an
							// entry just reset to NONE still counts as DOWNLOADED for the checks
							// below.
							CacheItem.CacheStatus status = item.status;
							if(isDownloadAllowed && status == CacheItem.CacheStatus.QUEUED)
							{
								if(track.isStreamable() && !track.sourceType.isLive()) 
									activity.audioCacheService.download(track.uri);
							}
							// did the item stop playing?
							else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !isCurrent))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								isAnyChanged = true;
							}
						}
						
						// The current track's status follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused; this runs whether or not the cache
						// tracks the uri.
						if(isPlaying && isCurrent)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								isAnyChanged = true;
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								isAnyChanged = true;
							}
						}
					}
				}
				else
				{
					// look for tracks requiring attention
					int count = activity.playlist.size();
					// Without a player, only the validity pass runs and play states are left
					// alone.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track == null)
							continue;

						String uri = track.uri;
						
						// clear invalid cache items
						if(activity.audioCacheService.isTracked(uri))
						{
							CacheItem item = activity.audioCacheService.getItem(uri);
							if(item.valid)
							{
								if(!(isCacheAllowed && activity.isCachedFile(item.path)))
								{
									activity.audioCacheService.setValid(uri, false);
									isAnyChanged = true;
								}
							}
							else if(item.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if(isCacheAllowed && activity.isCachedFile(item.path))
									activity.audioCacheService.setValid(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								isAnyChanged = true;
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(isAnyChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean isAnyChanged = (Boolean) result;
			// A cancelled run returns without touching the activity; onStop already cleared
			// cacheTask in that case.
			if(isCancelled())
				return;
			// Clearing the field lets the next syncCache call start a new check.
			activity.cacheTask = null;
			if(isAnyChanged && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {}
	}
	
	/**
	 * Starts the blinker and makes the time visible; it does nothing until both the blinker and
	 * the time view exist.
	 */
	private void resetTimeBlink()
	{
		if(blinker == null || currentTimeView == null)
			return;
			
		// start the blinker
		blinker.start();
		
		currentTimeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Flipped on each blinker tick, so the current time alternates between visible and invisible
	 * while the blinker runs.
	 */
	private boolean timeBlinkVisible = false;
	
	// a blinker for the time
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView == null)
				return;

			if(timeBlinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);

			timeBlinkVisible = !timeBlinkVisible;
		}
	});
	
	/**
	 * Created with the activity on the main thread, so posted runnables from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
}
