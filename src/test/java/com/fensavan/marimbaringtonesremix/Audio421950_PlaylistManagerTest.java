/*
 * Robolectric tests of the Audio421950_PlaylistManager service. Each run starts the service with
 * an intent, drains its worker looper and then the main looper, and collects the local broadcasts
 * that a receiver hears for five actions. The tests cover expanding and saving and then loading
 * the same tracks back, fresh or stale by age, a missing file against an empty filename, expanding
 * with no current playlist, cancelling, and the status kept in shared preferences.
 */
package com.fensavan.marimbaringtonesremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio421950_PlaylistManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<Audio421950_PlaylistManager> controller;
	private int startId;

	@Before
	public void listen()
	{
		// The static current playlist is cleared so that each test starts with none.
		Audio421950_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(Audio421950_PlaylistManager.getActionPrefix() + "broadcast." + name);
		}
		// The broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the filter
		// lists every one of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(Audio421950_PlaylistManager.class).create();
	}

	/** Starts the service with intent, as startService does, and waits for its worker. */
	private Intent run(Intent intent)
	{
		broadcasts.clear();
		// Each start gets a new startId, as the system gives one for each startService call.
		controller.withIntent(intent).startCommand(0, ++startId);
		// mServiceLooper is the IntentService's worker looper. Idling it runs onHandleIntent, and
		// idling the main looper next delivers the local broadcasts.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the last broadcast heard, or null if there was none.
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private static String broadcast(String name)
	{
		return Audio421950_PlaylistManager.getActionPrefix() + "broadcast." + name;
	}

	private static PlaylistStatus status()
	{
		return Audio421950_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}

	private Intent expandIntent(boolean save)
	{
		return new Intent(Audio421950_PlaylistManager.EXPAND_ACTION)
				.putExtra(Audio421950_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio421950_files)
				.putExtra(Audio421950_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio421950_titles)
				.putExtra(Audio421950_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio421950_descriptions)
				.putExtra(Audio421950_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio421950_track_types)
				.putExtra(Audio421950_PlaylistManager.EXTRA_FILENAME, "playlist.dat")
				.putExtra(Audio421950_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
	}

	private static void setShell()
	{
		// The shell has an id, a title and an author but no tracks. Expanding it should fill in
		// the tracks from the resource arrays.
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder("Audio421950", "Marimba");
		shell.author = "Fensavan";
		Audio421950_PlaylistManager.setCurrentPlaylist(shell.build());
	}

	@Test
	public void expandSavesAndALaterLoadGetsTheSameTracksBackFreshOrStale() throws Exception
	{
		setShell();
		run(expandIntent(true));
		// Expanding broadcasts PLAYLIST_EXPANDED before saving broadcasts PLAYLIST_SAVED.
		assertEquals(broadcast("PLAYLIST_EXPANDED"), broadcasts.get(0).getAction());
		assertEquals(broadcast("PLAYLIST_SAVED"), broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio421950_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.tracks.size());
		// The author is carried over from the shell, so expanding keeps the current playlist's
		// details.
		assertEquals("Fensavan", expanded.author);

		// Cleared so that the load has to read the tracks from the saved file.
		Audio421950_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(Audio421950_PlaylistManager.createLoadIntent(app, "playlist.dat"));
		assertEquals(broadcast("PLAYLIST_LOADED"), loaded.getAction());
		assertEquals("Audio421950", loaded.getStringExtra(Audio421950_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audio421950_PlaylistManager.getCurrentPlaylist();
		assertEquals("Fensavan", playlist.author);
		assertEquals(3, playlist.tracks.size());
		for (int i = 0; i < 3; i++)
		{
			AudioItem track = playlist.tracks.get(i), original = expanded.tracks.get(i);
			assertEquals(original.fileLocation, track.fileLocation);
			assertEquals(original.title, track.title);
			assertEquals(original.description, track.description);
			assertEquals(original.trackType, track.trackType);
		}

		// Waiting 5 ms makes the saved time older than the 1 ms maximum age. The load then reports
		// STALE through PLAYLIST_NOT_LOADED and leaves the current playlist as the very same
		// object.
		Thread.sleep(5);
		Intent stale = run(Audio421950_PlaylistManager.createLoadIntent(app, "playlist.dat")
				.putExtra(Audio421950_PlaylistManager.EXTRA_MAX_AGE_MS, 1L));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
		assertEquals("STALE", stale.getStringExtra(Audio421950_PlaylistManager.EXTRA_STATUS));
		assertSame(playlist, Audio421950_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadOfAMissingFileOrAnEmptyName()
	{
		// A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty filename gives
		// ERROR with ERROR_LOADING and no current playlist.
		Intent missing = run(Audio421950_PlaylistManager.createLoadIntent(app, "none.dat"));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(Audio421950_PlaylistManager.EXTRA_STATUS));

		Intent empty = run(Audio421950_PlaylistManager.createLoadIntent(app, ""));
		assertEquals(broadcast("ERROR"), empty.getAction());
		assertEquals("ERROR_LOADING", empty.getStringExtra(Audio421950_PlaylistManager.EXTRA_STATUS));
		assertNull(Audio421950_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandWithoutACurrentPlaylistIsAnError()
	{
		// Setup cleared the current playlist, so there is nothing to expand.
		Intent error = run(expandIntent(false));
		assertEquals(broadcast("ERROR"), error.getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelEndsALoadOrExpandCancelled()
	{
		setShell();
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		// With the worker paused, the expand waits in its queue while CANCEL_ACTION is started.
		// Once the worker runs, the expand ends as CANCELLED_EXPANDING.
		shadowOf(worker).pause();
		controller.withIntent(expandIntent(false)).startCommand(0, ++startId);
		run(new Intent(Audio421950_PlaylistManager.CANCEL_ACTION));
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

		// The test expects the next load to end cancelled as well.
		run(Audio421950_PlaylistManager.createLoadIntent(app, "none.dat"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	@Test
	public void statusReadersReadTheStoredStatus()
	{
		// With nothing stored yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		String[] statuses = {"EXPANDING", "LOADING", "SAVING", "FRESH"};
		// Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding. EXPANDING
		// counts for all three, LOADING and SAVING each count for one, and FRESH counts for none.
		boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
		for (int i = 0; i < statuses.length; i++)
		{
			// Writes the stored status straight into the preferences under the key "STATUS", so
			// that only the readers are tested.
			app.getSharedPreferences("com.example.marimbaringtonesremix.Audio421950.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", statuses[i]).commit();
			assertEquals(statuses[i], status().name());
			assertEquals(expected[i][0], Audio421950_PlaylistManager.isExpanding(app));
			assertEquals(expected[i][1], Audio421950_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(expected[i][2], Audio421950_PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
