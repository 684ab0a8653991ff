/*
 * The screen lists the playlist's tracks and drives two services through start intents, hearing
 * back from them through local broadcasts. onCreate starts and binds the audio cache service and
 * asks the playlist manager to load the saved playlist file. When the manager reports that nothing
 * was loaded, the screen makes a playlist shell and asks the manager to expand it from string
 * arrays and save it. Loaded or expanded broadcasts refill the adapter, and other broadcasts only
 * redraw rows, whose second line is the track's cache state once the service is bound. Track info
 * runs a RemoteInfoTask under a progress dialog and a timeout, and whichever callback finishes
 * fills the trackInfo fields before the info dialog is shown.
 */
package com.fensavan.marimbaringtonesremix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The audio screen: the playlist's tracks, each of which can be downloaded into the audio cache,
 * its download deleted, or its info shown.
 */
public class Audio421950 extends AndromoActivity
{
	/**
	 * Id of the shell playlist built in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio421950";
	/**
	 * One file name serves both the load request in onCreate and the save after expanding, so a
	 * saved expansion is what the next load finds.
	 */
	private static final String PLAYLIST_FILENAME = "Audio421950_playlist.dat";
	/**
	 * Made the service's current file as soon as the service connects.
	 */
	private static final String CACHE_FILENAME = "Audio421950_cache.dat";
	/**
	 * Ids of the two context menu items; onContextItemSelected switches on them.
	 */
	private static final int TRACK_INFO_ITEM = 1;
	private static final int DELETE_DOWNLOAD_ITEM = 2;
	/** How long the track info may take before the screen gives up on it. */
	static final long TRACK_INFO_TIMEOUT_MS = 15000;

	/**
	 * Shared by every instance of the screen; it keeps no fields of its own.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Failure text that RemoteInfoCallback.onFailure keeps for status codes -3 and -1.
	 */
	String lastHtml;
	/**
	 * The trackInfo fields are read only when onCreateDialog builds dialog 2, so they must be set
	 * before showDialog(2). They start empty so that formatting never receives null before any
	 * track has been shown.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Set to true on both paths that show dialog 2.
	 */
	boolean showingTrackInfo;

	/**
	 * Created with the activity on the main thread, so the timeout runnable runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in showTrackInfo and reset to null by dropRemoteInfoTask once a result arrives.
	 */
	private RemoteInfoTask remoteInfoTask;
	/**
	 * The pending timeout, or null when none is pending; removeTrackInfoTimeout depends on this.
	 */
	private Runnable trackInfoTimeout;
	/**
	 * Null until the service connects and again after it disconnects; getView checks it before
	 * reading any state.
	 */
	private AudioCacheService cacheService;
	private ArrayAdapter<AudioItem> adapter;

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cast is unchecked because the binder's generic type is erased at run time.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(CACHE_FILENAME, false);
			// Rows drawn before the connection showed an empty state, so they are redrawn now that
			// states can be read.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// No saved playlist was found, so one is built from the app's resources.
			if (Audio421950_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				expandPlaylist();
			}
			else if (Audio421950_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
					|| Audio421950_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Clearing first keeps the tracks from doubling when both LOADED and EXPANDED
				// arrive.
				adapter.clear();
				adapter.addAll(Audio421950_PlaylistManager.getCurrentPlaylist().tracks);
			}
			else
			{
				// Any other broadcast in the filter, namely a cache status change, only redraws
				// rows so that their states are read again.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		// The Up arrow shows only when one of the parent class names resolves to a screen of this
		// app.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parents; the first name that resolves becomes the Up target.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio421950_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate calls setContentView(), so the list view exists before findViewById
		// below.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio421950_activity_title);

		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A recycled row is reused and only inflated when there is none.
				View row = (convertView != null) ? convertView : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
				AudioItem track = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(track.title);
				((TextView) row.findViewById(android.R.id.text2)).setText(
						(cacheService != null) ? cacheService.getItem(track.fileLocation).state.name() : "");
				return row;
			}
		};
		ListView list = findViewById(R.id.audioList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap asks the service to download the track's URI.
				startCacheService(AudioCacheService.ACTION_DOWNLOAD, adapter.getItem(position));
			}
		});
		// A long press opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		// Covers both playlist manager events and cache status changes.
		IntentFilter filter = new IntentFilter(Audio421950_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Audio421950_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio421950_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the services are started, so no reply to the requests
		// below can arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// No track is passed, so the intent carries no FROM_URI extra.
		startCacheService(AudioCacheService.ACTION_START, null);
		// BIND_AUTO_CREATE creates the service if it is not running.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(Audio421950_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering first stops broadcasts from reaching the adapter while the screen is torn
		// down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		// Without this, a pending timeout could still post its toast after the screen is gone.
		removeTrackInfoTimeout(this);
		// A cancel is sent only when the screen is really finishing, not when it is recreated, and
		// only while a load or expand is still running.
		if (isFinishing() && Audio421950_PlaylistManager.isLoadingOrExpanding(this))
		{
			startService(new Intent(Audio421950_PlaylistManager.CANCEL_ACTION, null, this, Audio421950_PlaylistManager.class));
		}
		super.onDestroy();
	}

	/** Makes the current playlist a shell of this screen's and expands it from the string arrays. */
	private void expandPlaylist()
	{
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.Audio421950_activity_title));
		shell.author = getString(R.string.Audio421950_author);
		shell.artwork = getString(R.string.Audio421950_artwork);
		shell.description = getString(R.string.Audio421950_description);
		shell.category = getString(R.string.Audio421950_category);
		// The shell becomes the current playlist before the expand request is sent.
		Audio421950_PlaylistManager.setCurrentPlaylist(shell.build());

		// The four extras are resource ids of the string arrays of files, titles, descriptions and
		// track types.
		startService(new Intent(Audio421950_PlaylistManager.EXPAND_ACTION, null, this, Audio421950_PlaylistManager.class)
				.putExtra(Audio421950_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio421950_files)
				.putExtra(Audio421950_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio421950_titles)
				.putExtra(Audio421950_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio421950_descriptions)
				.putExtra(Audio421950_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio421950_track_types)
				.putExtra(Audio421950_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
				.putExtra(Audio421950_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private void startCacheService(String action, AudioItem track)
	{
		Intent intent = new Intent(action, null, this, AudioCacheService.class);
		if (track != null)
		{
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI, track.fileLocation);
		}
		startService(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// Both items share group 0 and order 0, so they appear in the order they are added.
		menu.add(0, TRACK_INFO_ITEM, 0, R.string.track_info);
		menu.add(0, DELETE_DOWNLOAD_ITEM, 0, R.string.delete_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The track of the row that was long-pressed.
		AudioItem track = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId())
		{
			case TRACK_INFO_ITEM:
				showTrackInfo(track);
				return true;
			case DELETE_DOWNLOAD_ITEM:
				startCacheService(AudioCacheService.ACTION_DELETE, track);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/** Shows the progress dialog while the track's info is fetched, for at most the timeout. */
	private void showTrackInfo(AudioItem track)
	{
		// Dialog 3 is the progress dialog built by onCreateDialog.
		showDialog(3);
		// The task is not cancelled when the timeout fires, so a late result can still show dialog
		// 2 after the toast.
		remoteInfoTask = new RemoteInfoTask(new RemoteInfoCallback(this, track));
		remoteInfoTask.execute(track.fileLocation);
		trackInfoTimeout = new TrackInfoTimeout(this);
		// The timeout runs after 15000 ms, 15 seconds, unless a result removes it first.
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MS);
	}

	void loadTrackInfo(AudioItem item, TrackMetadata trackMetadata)
	{
		// Without metadata, the display is posted to the UI thread. With metadata, the listener
		// below runs on the calling thread.
		if (trackMetadata == null)
		{
			runOnUiThread(new ShowTrackInfoWithoutMetadata(this, item));
			return;
		}
		TrackInfoListener listener = new ShowTrackInfoListener(this, item);
		listener.onTrackInfo(new TrackInfo(trackMetadata.artist, trackMetadata.album, trackMetadata.year));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info and dialog 3 the progress dialog. The activity keeps each
		// dialog after it is first created, until removeDialog is called.
		switch (id)
		{
			case 2:
				// The message fills the track_info_details format with artist, album, year and
				// description, in that order.
				return new AlertDialog.Builder(this)
						.setTitle(trackInfoTitle)
						.setMessage(getString(R.string.track_info_details, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription))
						.setPositiveButton(android.R.string.ok, null)
						.create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.loading_track_info));
				// Indeterminate because the fetch reports no progress.
				progress.setIndeterminate(true);
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	/** Has dialog 2 built anew from the track info fields when it is next shown. */
	static void removeTrackInfoDialog(Audio421950 activity)
	{
		// Without this call, showDialog(2) would reuse the dialog built for an earlier track.
		activity.removeDialog(2);
	}

	/** Drops the finished track info task. */
	static void dropRemoteInfoTask(Audio421950 activity)
	{
		activity.remoteInfoTask = null;
	}

	/** Removes the pending track info timeout. */
	static void removeTrackInfoTimeout(Audio421950 activity)
	{
		// Calling this with nothing pending, or more than once, does nothing.
		if (activity.trackInfoTimeout != null)
		{
			activity.handler.removeCallbacks(activity.trackInfoTimeout);
			activity.trackInfoTimeout = null;
		}
	}

	static final class RemoteInfoCallback implements RemoteInfoTask.Callback
	{
		final Audio421950 outer;
		final AudioItem item;

		RemoteInfoCallback(Audio421950 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		@Override
	    public final void onResult(TrackMetadata trackMetadata)
		{
			// A null result is forwarded too, and loadTrackInfo takes the no-metadata path for it.
			outer.loadTrackInfo(item, trackMetadata);
		}

		@Override
	    public final void onFailure(String result, int statusCode)
		{
			// Only status codes -3 and -1 keep the failure text. Every other failure is dropped
			// without any effect.
			if (statusCode == -3 || statusCode == -1)
			{
				// Kept in the activity's lastHtml field.
				outer.lastHtml = result;
			}
		}
	}

	static final class ShowTrackInfoListener implements TrackInfoListener
	{
		final Audio421950 outer;
		final AudioItem item;

		ShowTrackInfoListener(Audio421950 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo track)
		{
			// Dismisses and forgets the progress dialog.
			outer.removeDialog(3);
			dropRemoteInfoTask(outer);
			outer.trackInfoTitle = item.title;
			// Without metadata, artist, album and year are blanked so values from an earlier track are
			// not shown.
			if (track != null)
			{
				outer.trackInfoArtist = track.artist;
				outer.trackInfoAlbum = track.album;
				outer.trackInfoYear = track.year;
			}
			else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// This is cleared every time, whatever metadata arrived.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			removeTrackInfoDialog(outer);
			// The flag is set before dialog 2 is shown.
			outer.showingTrackInfo = true;
			// The timeout is removed before dialog 2 appears, so the toast cannot follow it.
			removeTrackInfoTimeout(outer);
			outer.showDialog(2);
		}
	}

	static final class ShowTrackInfoWithoutMetadata implements Runnable
	{
		final Audio421950 outer;
		final AudioItem item;

		ShowTrackInfoWithoutMetadata(Audio421950 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		@Override
	    public final void run()
		{
			// Does the same work as ShowTrackInfoListener.onTrackInfo with no track info, but
			// removes the timeout before setting the fields.
			outer.removeDialog(3);
			dropRemoteInfoTask(outer);
			removeTrackInfoTimeout(outer);
			// This is the no-metadata path: only the title and description come from the item.
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			removeTrackInfoDialog(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoTimeout implements Runnable
	{
		final Audio421950 outer;

		TrackInfoTimeout(Audio421950 activity)
		{
			outer = activity;
		}

		@Override
	    public final void run()
		{
			// Only the progress dialog is removed; the task and the trackInfoTimeout field are
			// left as they are.
			outer.removeDialog(3);
			// Dialog 3 is dismissed before the toast appears.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
