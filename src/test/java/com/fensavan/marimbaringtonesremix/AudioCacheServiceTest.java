/*
 * Robolectric tests of the audio cache service, each starting from a bound service whose current
 * cache file "cache.dat" has already been loaded. A test drives the service through onStartCommand
 * or direct calls, then checks three things: the local broadcasts it sent, the cache entries it
 * reports, and the files left on disk. Android does not run the worker services here, so runWorker
 * takes each queued start intent, checks which worker it targets, runs that worker's handler on
 * the test thread and then idles the main looper. Teardown stops the HTTP servers, destroys every
 * service built and clears the cache registered under each file name the tests use.
 */
package com.fensavan.marimbaringtonesremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Served as the download body and compared byte for byte with the saved file; the HTML test
	 * serves the same bytes and fails, so the content type decides the outcome between those two
	 * tests.
	 */
	private static final byte[] AUDIO = "ID3 not quite an mp3".getBytes(StandardCharsets.UTF_8);
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Keeps only the text after the last dot, so "...broadcast.DOWNLOADED" is recorded as
			// "DOWNLOADED" and tests compare short names in arrival order.
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};
	private AudioCacheService service;

	@Before
	public void startService()
	{
		// AsyncTasks run synchronously on the calling thread, so their results exist before the
		// looper is idled and the assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// Only these seven actions are recorded; a broadcast with any other action never reaches
		// the list.
		for (String name : new String[] {"SAVED", "LOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR"})
		{
			filter.addAction("com.fensavan.marimbaringtonesremix.AudioCache.broadcast." + name);
		}
		// A filter matches only when it holds every category of the intent, so this lets
		// broadcasts carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = newService();
	}

	@After
	public void stop()
	{
		servers.forEach(server -> server.stop(0));
		// Destroys every controller, including the second service that
		// savedEntriesComeBackInANewService builds.
		services.forEach(ServiceController::destroy);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Passing null for each file name drops whatever a test registered under it, so the next
		// test loads its cache afresh.
		for (String name : new String[] {"cache.dat", "other.dat", "old.dat"})
		{
			AudioCacheService.registerCache(name, null);
		}
	}

	/** A service as the audio screen binds it, with its current cache file loaded. */
	@SuppressWarnings("unchecked")
	private AudioCacheService newService()
	{
		// The controller is kept so that teardown can destroy it.
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		AudioCacheService created = ((ServiceBinder<AudioCacheService>) services.get(services.size() - 1).get().onBind(new Intent())).getService();
		// Selecting the file queues an AudioCacheLoader, which runWorker then runs so the service
		// starts loaded.
		created.setCurrentFile("cache.dat", false);
		runWorker(AudioCacheLoader.class);
		// Clears the LOADED broadcast from this set-up, so each test sees only the broadcasts its
		// own steps cause.
		broadcasts.clear();
		return created;
	}

	private String serve(int status, String type) throws Exception
	{
		HttpServer server = LocalServer.serve(status, type, AUDIO);
		servers.add(server);
		// The path ends in ".mp3", which is where the downloaded file's extension comes from in
		// the first test.
		return LocalServer.url(server, "/ringtones/track.mp3");
	}

	private void start(String action, String fromUri)
	{
		// Calls onStartCommand directly with flags 0 and start id 1; idling the main looper
		// afterwards delivers broadcasts the service posted.
		service.onStartCommand(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays Android's part: runs the worker that the code started last. */
	private void runWorker(Class<? extends IntentService> type)
	{
		// Start intents are taken in the order they were queued, so a test runs its workers in
		// that order and each one only once.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		IntentService worker = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is protected and would normally run on the IntentService's own thread;
		// calling it reflectively runs it here, synchronously.
		ReflectionHelpers.callInstanceMethod(IntentService.class, worker, "onHandleIntent", ClassParameter.from(Intent.class, intent));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadThenAlreadyInCacheThenDelete() throws Exception
	{
		String uri = serve(200, "audio/mpeg");
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		// One download yields exactly DOWNLOADING then DOWNLOADED, and the file under getPath
		// holds the served bytes.
		runWorker(FileDownloader.class);
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
		File file = new File(service.getPath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(uri));
		assertTrue(file.getName().endsWith(".mp3"));

		// A second request for a cached URI is answered at once with ALREADY_IN_CACHE and without
		// attaching a foreground notification.
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		assertEquals("ALREADY_IN_CACHE", broadcasts.get(2));
		assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

		start(AudioCacheService.ACTION_DELETE, uri);
		assertEquals("DELETED", broadcasts.get(3));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void offlineNothingIsQueued()
	{
		// With no active network the service reports offline: download returns false, and no
		// worker or foreground notification is started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download("http://ringtones.example.com/a.mp3", false, false, null));
		assertEquals(null, shadowOf(app).getNextStartedService());
		assertEquals(null, shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void anHtmlAnswerEndsInError() throws Exception
	{
		// A text/html answer, even one carrying a charset, produces only ERROR, with no
		// DOWNLOADING before it, and leaves the item in state ERROR.
		String uri = serve(200, "text/html; charset=utf-8");
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		runWorker(FileDownloader.class);
		assertEquals(List.of("ERROR"), broadcasts);
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
	}

	@Test
	public void savedEntriesComeBackInANewService()
	{
		String uri = "http://ringtones.example.com/a.mp3";
		service.setCached(uri, true);
		start(AudioCacheService.ACTION_SAVE_CACHE, null);
		runWorker(AudioCacheSaver.class);
		assertEquals(List.of("SAVED"), broadcasts);

		// Dropping the registered cache forces the new service to read cache.dat from disk, so the
		// entry can only come from the saver's file.
		AudioCacheService.registerCache("cache.dat", null);
		service = newService();
		assertTrue(service.isCached(uri));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		String uri = serve(200, "audio/mpeg");
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		// The current file changes after the download is queued but before it runs, so the result
		// must still reach cache.dat, which is then checked on disk.
		service.setCurrentFile("other.dat", false);
		runWorker(FileDownloader.class);
		runWorker(AudioCacheLoader.class);
		runWorker(AudioCacheUpdater.class);

		assertTrue(broadcasts.contains("DOWNLOADED"));
		assertFalse(service.isCached(uri));
		assertTrue(AudioCacheMap.load(app, "cache.dat").isCached(uri));
	}

	@Test
	public void mergeAndDeleteAbsorbsAnOldCacheFile() throws Exception
	{
		String uri = "http://ringtones.example.com/old.mp3";
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached(uri, true);
		old.save(app, "old.dat");
		// MERGE_AND_DELETE makes the loader merge old.dat into the current cache, mark the name as
		// not found and delete the file, announcing only LOADED.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old.dat")
				.putExtra("com.fensavan.marimbaringtonesremix.extra.MERGE_AND_DELETE", true));
		runWorker(AudioCacheLoader.class);

		assertEquals(List.of("LOADED"), broadcasts);
		assertTrue(service.isCached(uri));
		assertTrue(AudioCacheService.isMarkedNotFound(app, "old.dat"));
		assertFalse(app.getFileStreamPath("old.dat").exists());
	}
}
