/*
 * Robolectric tests of the Audio421950 screen. Setup hands the screen a real AudioCacheService
 * binder and starts the screen. It then runs Audio421950_PlaylistManager by hand twice, once to
 * find no saved file and once to expand the tracks from the arrays and save them. The tests check
 * the track list, the download and delete intents that taps and context items start, and the track
 * info dialog for a track fetched from a local HTTP server.
 */
package com.fensavan.marimbaringtonesremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio421950Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio421950> controller;
	private Audio421950 activity;
	private ListView list;
	private HttpServer server;

	@Before
	public void openFromTheLauncher()
	{
		// The background half of each AsyncTask runs at once on the calling thread. Its result is
		// still posted to the main looper, which is why the helpers idle that looper afterwards.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The current playlist is static, so it has to be cleared here or the previous test's
		// playlist would carry over.
		Audio421950_PlaylistManager.setCurrentPlaylist(null);
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// When the screen binds to AudioCacheService, it receives the binder of the service
		// created just above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		controller = Robolectric.buildActivity(Audio421950.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.audioList);
		shadowOf(Looper.getMainLooper()).idle();
		runPlaylistManager(); // LOAD: not found
		runPlaylistManager(); // EXPAND from the arrays, then save
	}

	@After
	public void close()
	{
		controller.destroy();
		cache.destroy();
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Plays Android's part: runs the next intent that the screen gave the playlist service. */
	private void runPlaylistManager()
	{
		Intent intent;
		// Skips the other queued service starts, such as those for the cache service, until it
		// reaches the manager's intent. A manager intent must be waiting in the queue.
		do
		{
			intent = shadowOf(app).getNextStartedService();
		}
		while (!intent.getComponent().getClassName().equals(Audio421950_PlaylistManager.class.getName()));
		IntentService manager = Robolectric.buildService(Audio421950_PlaylistManager.class, intent).create().get();
		// onHandleIntent is protected, so it is called by reflection. The manager's work then runs
		// on the test thread.
		ReflectionHelpers.callInstanceMethod(IntentService.class, manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastStartedService()
	{
		Intent intent = null;
		// Drains the queue of started services and keeps the last intent. It returns null if
		// nothing was started.
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService())
		{
			intent = next;
		}
		return intent;
	}

	private void selectContextItem(int itemId, int position)
	{
		activity.onContextItemSelected(new RoboMenuItem(itemId)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				// The menu info carries the row position, with the id equal to the position.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	/** Shows the track info of a track served by the test's own server. */
	private void showTrackInfo(int status, String type, byte[] body) throws Exception
	{
		server = LocalServer.serve(status, type, body);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio421950", "Marimba");
		String[] one = {"Remix 1"};
		// Sets a one-track playlist whose location is the local server's /1.mp3. The track's
		// title, description and type are all "Remix 1".
		Audio421950_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {LocalServer.url(server, "/1.mp3")}, one, one, one).build());
		sendPlaylistLoaded();
		// Item 1 asks for the track info of row 0, and item 2 deletes a row's file, as the first
		// test shows.
		selectContextItem(1, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sendPlaylistLoaded()
	{
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(Audio421950_PlaylistManager.ACTION_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String trackInfoDialogMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void listsTheExpandedTracksAndATapDownloadsOne()
	{
		// The three arrays expand into three rows, and row 1 shows the second title.
		assertEquals(3, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
		assertEquals("Marimba Remix 2", row.getText());
		assertEquals(PlaylistStatus.SAVED, Audio421950_PlaylistManager.getStatus(app));

		// A tap on row 1 should start ACTION_DOWNLOAD for that track's location.
		list.performItemClick(null, 1, 1);
		Intent download = lastStartedService();
		assertEquals(AudioCacheService.ACTION_DOWNLOAD, download.getAction());
		assertEquals("http://ringtones.example.com/marimba/marimba_remix_2.mp3", download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

		selectContextItem(2, 0);
		Intent delete = lastStartedService();
		assertEquals(AudioCacheService.ACTION_DELETE, delete.getAction());
		assertEquals("http://ringtones.example.com/marimba/marimba_remix_1.mp3", delete.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void trackInfoShowsTheTagsArtistAlbumAndYear() throws Exception
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (String[] frame : new String[][] {{"TPE1", "Fensavan"}, {"TALB", "Marimba Remixes"}, {"TYER", "2019"}})
		{
			byte[] text = frame[1].getBytes(StandardCharsets.ISO_8859_1);
			frames.write(frame[0].getBytes(StandardCharsets.ISO_8859_1));
			// Builds a version 3 frame header: a 4-byte size, 2 flag bytes, then the encoding byte
			// 0 (ISO-8859-1). The size covers the text plus that encoding byte, so "2019" gives 5.
			frames.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
			frames.write(text);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The header is "ID3", version 3, revision 0, flags 0, then a 4-byte syncsafe size. Only
		// the last byte of the size is set, so the frames must stay under 128 bytes; here they
		// total 60.
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
		frames.writeTo(file);
		// These zero bytes come after the tag, and the parser does not read them.
		file.write(new byte[64]);
		showTrackInfo(200, "audio/mpeg", file.toByteArray());

		// The message is the artist, album and year lines, a blank line, then the track's text.
		assertEquals("Artist: Fensavan\nAlbum: Marimba Remixes\nYear: 2019\n\nRemix 1", trackInfoDialogMessage());
		assertTrue(activity.showingTrackInfo);
	}

	@Test
	public void trackInfoWithoutATagIsBlank() throws Exception
	{
		// Zero bytes lack the "ID3" marker, so no tag is found and every field shows empty.
		showTrackInfo(200, "audio/mpeg", new byte[64]);
		assertEquals("Artist: \nAlbum: \nYear: \n\nRemix 1", trackInfoDialogMessage());
	}

	@Test
	public void anHtmlAnswerIsKeptAndTheTimeoutShowsTheToast() throws Exception
	{
		// A text/html answer is a failure. The screen keeps the page body in lastHtml and shows no
		// toast yet.
		showTrackInfo(200, "text/html", "<html>sign in</html>".getBytes(StandardCharsets.UTF_8));
		assertEquals("<html>sign in</html>", activity.lastHtml);
		assertNull(ShadowToast.getTextOfLatestToast());

		// The toast appears only once TRACK_INFO_TIMEOUT_MS of main-looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio421950.TRACK_INFO_TIMEOUT_MS));
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}
}
