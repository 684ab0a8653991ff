/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. The working playlist lives in a static
 * field shared with other code through its getter and setter: a successful load or expand replaces
 * it, and save writes it to a private app file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * the static helpers. A cancel request is handled on the main thread in onStartCommand, which
 * flags the active serializer and builder so the worker reports the job as cancelled.
 */
package com.fensavan.marimbaringtonesremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio421950_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Serializer for the most recent load or save, kept in a field so that cancel and onDestroy
	 * can mark it cancelled.
	 */
	private volatile Playlist.Serializer playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives a single service instance, which is destroyed once its queue
	 * of intents is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio421950_PlaylistManager()
	{
		super("Audio421950_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio421950_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio421950_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast in onHandleIntent and the helpers relies on this field, and onCreate
		// runs before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the serializer is left alone, so destruction does not
		// interrupt a write; a load or save that is still in progress otherwise gets marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
				&& (this.playlistLoader.state == Playlist.Serializer.State.LOADING ||
					this.playlistLoader.state == Playlist.Serializer.State.SAVING))
		{
			this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistBuilder.State.PENDING ||
				this.playlistExpander.state == Playlist.PlaylistBuilder.State.RUNNING))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is intercepted here on the main thread, because onHandleIntent would only see
			// it after the current job finishes. The intent is still passed to super and queued,
			// but onHandleIntent matches none of its actions.
			if (Audio421950_PlaylistManager.CANCEL_ACTION.equals(action))
			{
				// This flag is never reset on this instance, so any load or expand that finishes
				// on it afterwards is reported as cancelled.
				this.cancelled = true;
				if (this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio421950_PlaylistManager.LOAD_ACTION.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio421950_PlaylistManager.EXTRA_FILENAME);
				// Without this extra, a saved playlist older than one day counts as stale;
				// createLoadIntent passes 0, which turns the age check off.
				final long age = intent.getLongExtra(Audio421950_PlaylistManager.EXTRA_MAX_AGE_MS, android.text.format.DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, age);
					
					// Cancellation is checked before the result, so a playlist that did load is
					// not made current and no loaded broadcast is sent.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// A null playlist without cancellation carries the reason loadPlaylist
						// recorded, such as STALE, NOT_FOUND or ERROR_LOADING, in the status
						// extra.
						final Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(Audio421950_PlaylistManager.EXTRA_STATUS, this.status.name());
						msg.putExtra(Audio421950_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(msg);
					}
					else // successfully loaded a playlist
					{
						if (playlist != null)
						{
							final Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers can fetch it through getCurrentPlaylist.
							Audio421950_PlaylistManager.currentPlaylist = playlist;
							msg.putExtra(Audio421950_PlaylistManager.EXTRA_FILENAME, filename);
							msg.putExtra(Audio421950_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(msg);
						}
					}
				}
			}
			else if (Audio421950_PlaylistManager.EXPAND_ACTION.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist existingPlaylist = Audio421950_PlaylistManager.currentPlaylist;
				
				if (existingPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					Playlist expandedPlaylist = null;
					final String existingPlaylistId = existingPlaylist.id;
					final int filesResId = intent.getIntExtra(Audio421950_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio421950_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio421950_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio421950_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio421950_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a missing filename
					// is null, passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio421950_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (this.cancelled)
					{
						// Reported as cancelled below, once.
					}
					else
					{
						final Resources res = this.getResources();
						if (res == null)
						{
							// Error creating playlist
						}
						else
						{
							// All required variables OK, start expanding the playlist
							this.playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
							if (this.playlistExpander != null)
							{
								final String[] s_fileLocations = res.getStringArray(filesResId);
								final String[] s_titles = res.getStringArray(titlesResId);
								final String[] s_descriptions = res.getStringArray(descriptionsResId);
								final String[] s_trackTypes = res.getStringArray(trackTypesResId);
								// The builder starts from the existing id and title and copies
								// author, artwork, description and category. addTracks then takes
								// four parallel string arrays loaded from the resource ids in the
								// intent.
								this.playlistExpander.author = existingPlaylist.author;
								this.playlistExpander.artwork = existingPlaylist.artwork;
								this.playlistExpander.description = existingPlaylist.description;
								this.playlistExpander.category = existingPlaylist.category;
								
								expandedPlaylist = this.playlistExpander.addTracks(s_fileLocations, s_titles, s_descriptions, s_trackTypes).build();
							}
						}
					}
					
					// Checked after the build, so a cancel that arrives while tracks are being
					// added outweighs a finished result.
					if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					}
					else if (expandedPlaylist == null)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					}
					else
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.removePlaylist(existingPlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							Audio421950_PlaylistManager.currentPlaylist = expandedPlaylist;
							msg.putExtra(Audio421950_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(msg);
						}
						
						if (saveAfterExpanding)
						{
							// The save runs inside the same job, so its SAVED or error broadcast
							// comes after the EXPANDED broadcast.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (Audio421950_PlaylistManager.SAVE_ACTION.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current when the job runs, not when the intent was
				// sent.
				this.savePlaylist(
						Audio421950_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Audio421950_PlaylistManager.EXTRA_FILENAME));
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long age)
	{
		Playlist playlist = null;
		
		// A new serializer is created for each load and stored in the field, so cancel and
		// onDestroy can reach it.
		this.playlistLoader = new Playlist.Serializer();
		
		if (this.playlistLoader != null)
		{
			try
			{
				final long currentTime = System.currentTimeMillis();
				
				this.playlistLoader.load(this, filename);
				
				// A FAILED state that raised no exception leaves the status at LOADING, and the
				// not-loaded broadcast then carries that value.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.Serializer.State.FAILED)
				{
					// Either loading was cancelled or an error occurred
				}
				else
				{
					final long timeSinceLastSaved = currentTime - this.playlistLoader.lastSavedTime;
					// An age of 0 or less accepts any save time. Otherwise the playlist is fresh
					// only if it was saved between now and age ms ago. With a one-day age, a save
					// two hours ago gives 7,200,000 ms and is fresh; a save time in the future
					// gives a negative difference and is stale.
					if (age <= 0 || (timeSinceLastSaved >= 0 && timeSinceLastSaved <= age))
					{
						// Only a fresh playlist is built and registered with AudioService; a stale
						// one leaves the result null.
						playlist = new Playlist(this.playlistLoader, this);
						this.setStatus(PlaylistStatus.FRESH);
						// Add the loaded playlist to AudioService
						AudioService.addPlaylist(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets its own NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Null or empty input is reported as ERROR_SAVING before any file is opened.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Error creating playlist
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.playlistLoader = new Playlist.Serializer(playlist);
			
			if (this.playlistLoader == null)
			{
				// Error creating playlist
			}
			else // successfully created a playlist
			{
				try
				{
					this.playlistLoader.state = Playlist.Serializer.State.SAVING;
					
					DataOutputStream out = null;
					
					try
					{
						// MODE_PRIVATE replaces any existing file of that name in the app's
						// private storage, and the buffer groups the serializer's small writes.
						out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
						
						// Save the playlist
						this.playlistLoader.save(out);
						
						this.playlistLoader.state = Playlist.Serializer.State.SAVED;
					}
					catch (final IOException ioe)
					{
						// Check for a write failure
						this.playlistLoader.state = Playlist.Serializer.State.FAILED;
						// FAILED is recorded before the exception is rethrown, so the outer catch
						// reports ERROR_SAVING with the serializer state already final.
						throw ioe;
					}
					finally
					{
						if (out != null)
						{
							try
							{
								// The inner finally closes the stream even when flush throws.
								// Either failure reaches the outer catch, so SAVED is set and
								// broadcast only when the write, flush and close all succeed.
								try
								{
									out.flush();
								}
								finally
								{
									out.close();
								}
							}
							catch (final IOException ioe2)
							{
								throw ioe2;
							}
						}
					}
					
					this.setStatus(PlaylistStatus.SAVED);
					
					final Intent msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(Audio421950_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(msg);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Persist the managed Playlist status
	 * @param newStatus	the new status to set for the Playlist
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;

		// commit writes synchronously, so a getStatus call made right after this one sees the new
		// value.
		final SharedPreferences prefs = this.getSharedPreferences(Audio421950_PlaylistManager.AUDIO421950_PLAYLIST_PRIVATE_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Retrieve the most recent status of the managed Playlist
	 * @param contextWrapper pass a ContextWrapper from the caller to access
	 * SharedPreferences
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio421950_PlaylistManager.AUDIO421950_PLAYLIST_PRIVATE_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(Audio421950_PlaylistManager.LOAD_ACTION, null,
				context, Audio421950_PlaylistManager.class);
		intent.putExtra(Audio421950_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the freshness check, so a saved playlist of any age is
		// accepted.
		intent.putExtra(Audio421950_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);
		
		return intent;
	}
	
	/**
	 * Each error broadcast carries the current status name, so receivers can tell which step
	 * failed; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(Audio421950_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			msg.putExtra(Audio421950_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			msg.putExtra(Audio421950_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(msg);
	}
	
	public static String getActionPrefix()
	{
		// Every command and broadcast action starts with this prefix, while extras use a separate
		// prefix.
		return Audio421950_PlaylistManager.MAIN_ACTION;
	}

	public static final String EXTRA_STATUS;
	
	public static final String EXTRA_FILENAME;
	public static final String EXTRA_MAX_AGE_MS;
	public static final String EXTRA_PLAYLIST_ID;
	public static final String EXTRA_FILES_RES_ID;
	public static final String EXTRA_TITLES_RES_ID;
	public static final String EXTRA_DESCRIPTIONS_RES_ID;
	public static final String EXTRA_TRACK_TYPES_RES_ID;
	public static final String EXTRA_SAVE_AFTER_EXPANDING;
	
	static final String ACTION_PLAYLIST_LOADED;
	static final String ACTION_PLAYLIST_NOT_LOADED;
	static final String ACTION_PLAYLIST_SAVED;
	static final String ACTION_PLAYLIST_EXPANDED;
	static final String ACTION_ERROR;
	
	public static final String LOAD_ACTION;
	public static final String EXPAND_ACTION;
	public static final String SAVE_ACTION;
	public static final String CANCEL_ACTION;
	
	private static final String AUDIO421950_PLAYLIST_PRIVATE_PREFS;
	
	private static final String MAIN_ACTION;
	
	private static final String EXTRA_PREFIX;

	/**
	 * Each action and extra name is a fixed suffix appended to one of the two prefixes, so names
	 * from this class do not clash with other actions.
	 */
	static
	{
		MAIN_ACTION = "com.example.marimbaringtonesremix.Audio421950.PlaylistManager.";
		EXTRA_PREFIX = "com.example.marimbaringtonesremix.PlaylistManager.";
		
		EXTRA_STATUS = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
		
		EXTRA_FILENAME = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
		EXTRA_MAX_AGE_MS = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		EXTRA_PLAYLIST_ID = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
		EXTRA_FILES_RES_ID = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
	    EXTRA_TITLES_RES_ID = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
	    EXTRA_DESCRIPTIONS_RES_ID = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	    EXTRA_TRACK_TYPES_RES_ID = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	    EXTRA_SAVE_AFTER_EXPANDING = Audio421950_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	    
	    ACTION_PLAYLIST_LOADED = Audio421950_PlaylistManager.MAIN_ACTION + "broadcast.PLAYLIST_LOADED";
	    ACTION_PLAYLIST_NOT_LOADED = Audio421950_PlaylistManager.MAIN_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	    ACTION_PLAYLIST_SAVED = Audio421950_PlaylistManager.MAIN_ACTION + "broadcast.PLAYLIST_SAVED";
	    ACTION_PLAYLIST_EXPANDED = Audio421950_PlaylistManager.MAIN_ACTION + "broadcast.PLAYLIST_EXPANDED";
	    ACTION_ERROR = Audio421950_PlaylistManager.MAIN_ACTION + "broadcast.ERROR";
		
		LOAD_ACTION = Audio421950_PlaylistManager.MAIN_ACTION + "action.LOAD";
		EXPAND_ACTION = Audio421950_PlaylistManager.MAIN_ACTION + "action.EXPAND";
		SAVE_ACTION = Audio421950_PlaylistManager.MAIN_ACTION + "action.SAVE";
		CANCEL_ACTION = Audio421950_PlaylistManager.MAIN_ACTION + "action.CANCEL";
		
		AUDIO421950_PLAYLIST_PRIVATE_PREFS = "com.example.marimbaringtonesremix.Audio421950.PlaylistManager";
	}
}
