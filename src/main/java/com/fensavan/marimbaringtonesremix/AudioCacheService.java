/*
 * Keeps the audio cache for the current cache file and runs its downloads, saves and loads as a
 * started and bound Android service. The current AudioCacheMap is keyed by source URI, and a
 * static registry maps cache filenames to loaded maps. Start commands hand the work to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their results
 * come back as local broadcasts to four inner receivers registered in onCreate. Those receivers
 * update item states, the pending-download set and the activeDownloads counter, and re-broadcast
 * outcomes under this class's BROADCAST_* actions. Unsaved changes are tracked by comparing
 * lastChangedTime with lastSavedTime, and a save runs when the last active download ends and again
 * in onDestroy.
 */
package com.fensavan.marimbaringtonesremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
	/*
	Manages audio downloads into the cache and the registry of loaded AudioCacheMaps.
	 */

	public static final String ACTION_START = "com.fensavan.marimbaringtonesremix.AudioCache.action.START";
	/**
	 * Takes an optional EXTRA_FILENAME, which falls back to currentFile when missing or empty, and
	 * an optional EXTRA_ONLY_IF_CHANGED flag that skips the save unless isDirty() holds.
	 */
	public static final String ACTION_SAVE_CACHE = "com.fensavan.marimbaringtonesremix.AudioCache.action.SAVE_CACHE";
	/**
	 * Takes an optional EXTRA_FILENAME, which falls back to currentFile when missing or empty, and
	 * passes it to startLoader.
	 */
	public static final String ACTION_LOAD_CACHE = "com.fensavan.marimbaringtonesremix.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.fensavan.marimbaringtonesremix.AudioCache.action.SET_ITEM";
	/**
	 * Takes EXTRA_FROM_URI plus the optional EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
	 * EXTRA_AUTOPLAY_INTENT extras, which are passed straight to download().
	 */
	public static final String ACTION_DOWNLOAD = "com.fensavan.marimbaringtonesremix.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.fensavan.marimbaringtonesremix.AudioCache.action.DELETE";

	/**
	 * Sent for each status change reported by a map, with the state's enum name in EXTRA_STATUS
	 * and the item key in EXTRA_FILE.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.DELETED";
	/**
	 * The meaning of EXTRA_FILE varies by sender: it is empty from broadcastError(), the
	 * downloader's message for download errors, or the item key when EXTRA_ERROR_MESSAGE carries
	 * the text.
	 */
	public static final String BROADCAST_ERROR = "com.fensavan.marimbaringtonesremix.AudioCache.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.fensavan.marimbaringtonesremix.extra.STATUS";
	public static final String EXTRA_FILE = "com.fensavan.marimbaringtonesremix.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.fensavan.marimbaringtonesremix.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILENAME = "com.fensavan.marimbaringtonesremix.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.fensavan.marimbaringtonesremix.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_FROM_URI = "com.fensavan.marimbaringtonesremix.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.fensavan.marimbaringtonesremix.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.fensavan.marimbaringtonesremix.extra.OVERWRITE";

	public static final String EXTRA_AUTOPLAY = "com.fensavan.marimbaringtonesremix.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.fensavan.marimbaringtonesremix.extra.AUTOPLAY_INTENT";

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Source URIs whose downloads this service is waiting on; reset to null whenever it becomes
	 * empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per download queued by download() and lowered by each terminal result for a
	 * pending item; it is clamped at 0, and reaching 0 triggers saveIfChanged() and
	 * stopForeground().
	 */
	private int activeDownloads;

	/**
	 * With lastChangedTime this forms the dirty check: the cache needs saving only while the last
	 * change is newer than the last successful save.
	 */
	private long lastSavedTime;
	private long lastChangedTime;
	/**
	 * Cache filename of currentCache; it stays "" until setCurrentFile runs, and it is also
	 * compared against each download's cache filename to decide which downloads belong to this
	 * cache.
	 */
	String currentFile = "";

	/**
	 * Static, so maps stay reachable by filename across service instances; created lazily as a
	 * ConcurrentHashMap by registerCache.
	 */
	private static Map<String, AudioCacheMap>
		cacheRegistry; // registered AudioCacheMaps by cache filename

	/**
	 * Receives status changes after they have been broadcast, when it is set.
	 */
	private PlaylistLoader.StatusListener statusListener;

	/**
	 * Filename of the save in progress, or "" when none; it blocks a second save of the same file
	 * and filters saver broadcasts down to that save.
	 */
	private String savingFile;
	/**
	 * Filename of the load in progress, or "" when none; it blocks duplicate loads and filters
	 * loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
	 */
	private String loadingFile;

	/**
	 * A file to load once the current save finishes, cancels or fails; each saver receiver branch
	 * starts it and then clears it.
	 */
	private String pendingFile = "";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns a map's delete result into BROADCAST_DELETED on success or BROADCAST_ERROR with a
	 * formatted message on failure; it is attached to every map that becomes current.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The map all item queries and updates go through; it is replaced by setCurrentFile and by a
	 * merge on load, and set to null in onDestroy.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(mapListener);

	/**
	 * Attached as the status listener of each map that becomes current, so any item state change
	 * stamps lastChangedTime and makes the next saveIfChanged() write the map.
	 */
	private PlaylistLoader.StatusListener statusCallback = new PlaylistLoader.StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheState state) {
			// called when cache statuses change.
			// Broadcast the change, then send to our listener.
			lastChangedTime = System.currentTimeMillis();

			final Intent i = new Intent();
			i.setAction(BROADCAST_STATUS_CHANGE);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_STATUS, state.name());
			i.putExtra(EXTRA_FILE, filename);
			localBroadcastManager.sendBroadcast(i);

			if (statusListener != null)
				statusListener.onStatusChanged(filename, state);
		}
	};

	/**
	 * Handles FileDownloader results; each branch ignores downloads that belong neither to
	 * currentFile nor to a URI tracked by currentCache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.AUDIO_CACHE_FILENAME");
			// A download counts as belonging to this cache when the cache filename it was started
			// with (see download()) equals currentFile.
			boolean currentFileDownload = filename != null && filename.equals(currentFile);

			if ("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// An empty URI, or one from another cache file that currentCache does not track,
				// is ignored, so the state of other caches is left alone.
				if (fromUri == null || fromUri.length() <= 0 || (!currentFileDownload && !currentCache
						.isTracked(
								fromUri))) {
					return;
				}

				final String path = intent.getStringExtra(EXTRA_TO_PATH);
				currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

				// The URI is recorded as pending so that its later terminal broadcast, through
				// isPending, lowers activeDownloads.
				addPending(fromUri);

				Intent i = new Intent();
				i.setAction(BROADCAST_DOWNLOADING);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_TO_PATH, path);
				localBroadcastManager.sendBroadcast(i);
			}

			if ("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0) {
					// The item is marked cached and DOWNLOADED only for downloads of this cache;
					// other downloads skip to the hand-off below.
					if (currentFileDownload || currentCache.isTracked(fromUri)) {

						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setCached(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							// The PendingIntent supplied with download() travels with the download
							// and is fired only after the file has arrived; a cancelled one is
							// ignored.
							final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (autoplayIntent != null) try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}

						// Checked before the URI is removed from the pending set, since isPending
						// would be false afterwards.
						boolean removePending = (currentFileDownload || isPending(fromUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, path);

						if (removePending) {
							activeDownloads--;
							// Clamping to 0 keeps an extra terminal broadcast from driving the
							// counter negative; the last finished download saves the cache and
							// removes the progress notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download started for another cache filename is passed to the
					// AudioCacheUpdater service, which receives the original extras plus the cache
					// filename, key and path, so that file's record can be updated.
					if (!currentFileDownload) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);

						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent i = new Intent("com.fensavan.marimbaringtonesremix.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
								i.putExtras(intent.getExtras());

							// These three extras are put after the copied extras, so they override
							// any values of the same name.
							i.putExtra("com.fensavan.marimbaringtonesremix.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.fensavan.marimbaringtonesremix.extra.KEY", fromUri);
							i.putExtra("com.fensavan.marimbaringtonesremix.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}

			if ("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri == null || fromUri.length() <= 0 || (!currentFileDownload && !currentCache
						.isTracked(
								fromUri)))
					return;

				long progressBytes = intent.getLongExtra("com.fensavan.marimbaringtonesremix.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.fensavan.marimbaringtonesremix.extra.TOTAL_BYTES", 0);
				String filePath = intent.getStringExtra(EXTRA_TO_PATH);
				String toFilename = "";

				if (filePath != null) {
					// Keeps only the last path segment for the notification text: "/x/y/a.mp3"
					// gives "a.mp3", a path using backslashes is split on '\\' instead, and a path
					// with neither separator is shown whole.
					int p = filePath.lastIndexOf('/');
					if (p < 0)
						p = filePath.lastIndexOf('\\');
					toFilename = (p >= 0) ? filePath.substring(p + 1) : filePath;
				}

				// The shared builder is updated in place; with both byte counts defaulting to 0
				// the bar has max 0 and progress 0.
				Notification n = getNotificationBuilder().
						setContentText(toFilename).
						setProgress((int) totalBytes, (int) progressBytes, false).
						build();

				// Uses the same notification id as startForeground in download(), so this replaces
				// the foreground notification instead of adding a second one.
				notificationManager.notify(R.id.audio_download_notification, n);
			}

			if ("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri == null || fromUri.length() <= 0 || (!currentFileDownload && !currentCache
						.isTracked(
								fromUri)))
					return;

				// Cancelled downloads follow the same pending and counter bookkeeping as finished
				// ones, but nothing is broadcast apart from the status change.
				currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

				boolean removePending = (currentFileDownload || isPending(fromUri));

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				if (removePending) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri == null || fromUri.length() <= 0 || (!currentFileDownload && !currentCache
						.isTracked(
								fromUri)))
					return;

				// The item is set to ERROR before the broadcast, so listeners see the state change
				// first.
				currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

				final String errorString = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

				if (errorString != null && errorString.length() > 0) {
					Intent i = new Intent();
					i.setAction(BROADCAST_ERROR);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Here EXTRA_FILE carries the downloader's error text, not a filename.
					i.putExtra(EXTRA_FILE, errorString);
					localBroadcastManager.sendBroadcast(i);
				} else {
					broadcastError();
				}

				// Same pending and counter bookkeeping as the DOWNLOADED and CANCELLED branches,
				// so a failed download also lets the service leave the foreground.
				boolean removePending = (currentFileDownload || isPending(fromUri));

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				if (removePending) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file; only
	 * keys still pending here affect the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.fensavan.marimbaringtonesremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.KEY");

				if (key == null || key.length() <= 0)
					return;

				final String path = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.PATH");

				// The autoplay PendingIntent carried by the updater's broadcast is fired before
				// any bookkeeping.
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

					if (autoplayIntent != null) try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException e) {
					}
				}

				// A pending key is finished here exactly like a DOWNLOADED download; a key that is
				// not pending is still announced as downloaded, but the counter is left alone.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			} else if ("com.fensavan.marimbaringtonesremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.KEY");

				// Results for keys not pending here are dropped, so they never lower
				// activeDownloads.
				if (key == null || key.length() <= 0 || !isPending(key))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.fensavan.marimbaringtonesremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.KEY");

				if (key == null || key.length() <= 0 || !isPending(key))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results; only the save named in savingFile is acted on, and each of
	 * its outcomes clears savingFile and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.fensavan.marimbaringtonesremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile)) {
					// Recording the save time clears the dirty state: with lastChangedTime 1000
					// and a save at 1500, isDirty() is false until the next status change.
					lastSavedTime = System.currentTimeMillis();

					Intent i = new Intent();
					i.setAction(BROADCAST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);

					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.fensavan.marimbaringtonesremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.fensavan.marimbaringtonesremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results: either a normal load of currentFile, or a merge-and-delete
	 * load of another file into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);

				if (loadFilename == null || loadFilename.length() <= 0)
					return;

				// The map registered for loadFilename absorbs the current cache, becomes current
				// and is re-registered under currentFile; then its file is deleted, marked not
				// found and removed from the registry under its old name.
				if (intent.getBooleanExtra("com.fensavan.marimbaringtonesremix.extra.MERGE_AND_DELETE", false)) {
					// if the filename doesn't match our current filename, we merge the current cache into the
					// registered loaded cache, make it current, then delete the file.
					boolean merged = false;

					if (loadFilename != null && loadFilename.length() > 0 && !loadFilename.equals(currentFile)) {
						// The merge needs the loaded map to already be registered under
						// loadFilename; if no map is registered, nothing happens and no broadcast
						// is sent.
						AudioCacheMap map = getCache(loadFilename);

						if (map != null) {
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = statusCallback;

								// Merging into a different map folds the in-memory entries into
								// the loaded ones before the swap, so they are kept.
								if (map != currentCache && currentCache != null)
									map.merge(currentCache);

								currentCache = map;
							}

							// Putting the merged map under currentFile makes it the map the next
							// save of currentFile writes.
							registerCache(currentFile, currentCache);

							File file = getFileStreamPath(loadFilename);
							final String path = file.getAbsolutePath();

							if (file.exists()) {
								// The file's contents now live under currentFile, so the old file
								// is deleted in the background and the result is ignored.
								new FileDeleteTask(new FileDeleteTask.Callback() {
									@Override
									public final void onResult(boolean success) {
									}
								}).execute(path);
							}

							// Records in shared preferences that this file no longer exists, so
							// isMarkedNotFound reports it.
							markNotFound(AudioCacheService.this, loadFilename);

							if (loadFilename != null && loadFilename.length() > 0 && cacheRegistry != null)
								cacheRegistry.remove(loadFilename);

							merged = true;
						}
					}

					if (merged) {
						// Stamping the change makes isDirty() true, so the merged map gets written
						// to currentFile on the next saveIfChanged().
						lastChangedTime = System.currentTimeMillis();
						broadcastLoaded(loadFilename);
					}
				} else if (loadFilename.equals(currentFile)) {
					// A load result for anything but currentFile is ignored here; setCurrentFile
					// picks up the map registered under that name and merges the current in-memory
					// entries into it.
					setCurrentFile(loadFilename, true);

					if (loadFilename.equals(pendingFile))
						pendingFile = "";

					lastChangedTime = System.currentTimeMillis();
					broadcastLoaded(loadFilename);

					loadingFile = "";
				}
			} else if ("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// For a merge-and-delete load, a missing file is only recorded as not found and
				// nothing is broadcast.
				if (intent.getBooleanExtra("com.fensavan.marimbaringtonesremix.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Errors of merge-and-delete loads are not reported; only a failure of the load
				// named in loadingFile is broadcast.
				if (!intent.getBooleanExtra("com.fensavan.marimbaringtonesremix.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	public AudioCacheService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the channel used by getNotificationBuilder(), or
			// notifications posted on Android O and later have no channel.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is replaced by a fresh one, so updates never go to that shared
		// instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(mapListener);

		currentCache.statusListener = statusCallback;

		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.fensavan.marimbaringtonesremix.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.fensavan.marimbaringtonesremix.AudioCacheUpdater.broadcast.SAVED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("com.fensavan.marimbaringtonesremix.AudioCacheUpdater.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder that hands back this service, so they can call
		// download(), deleteCache() and the item accessors directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind for later binds instead of onBind.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is read without a null check, so every start intent must carry one of the
		// ACTION_* values; ACTION_START only starts the service.
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String save_filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((save_filename == null || save_filename.length() == 0) &&
					currentFile != null && currentFile.length() > 0) {
				save_filename = currentFile;
			}

			final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			// Without the flag the save always runs; with it the save runs only while changes are
			// newer than the last save.
			if (!onlyIfChanged || isDirty()) {
				saveCache(save_filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String load_filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((load_filename == null || load_filename.length() == 0) &&
					currentFile != null && currentFile.length() > 0) {
				load_filename = currentFile;
			}

			startLoader(load_filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			// The result of download() is dropped here; outcomes reach clients only through
			// broadcasts.
			download(fromUri, overwrite,  autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			deleteCache(fromUri);
		}

		// If the system kills the service, it is not recreated unless new start intents are
		// waiting.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	private boolean isDirty() {
		// Compares the two timestamps: lastChangedTime is set on each status change and each load,
		// lastSavedTime only when the saver reports success.
		return (lastChangedTime > lastSavedTime);
	}

	private void saveIfChanged() {
		if (!isDirty())
			return;

		// currentFile can be "", in which case startSaver returns without saving.
		if (currentFile != null && currentCache != null) {
			// start saving the current cache
			startSaver(currentFile, currentCache);
		}
	}

	final void saveCache(String filename) {
		// Saves currentCache under any filename, ignoring the dirty state; an empty filename or a
		// save of that file already running makes it do nothing.
		startSaver(filename, currentCache);
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// A request for the file already being saved is dropped instead of queued, so changes made
		// during that save need another save to be written.
		if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the filename, so the map is first made reachable through the
		// static registry under that name.
		registerCache(filename, map);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFile = filename;
		// The saver is started as a foreground service, whereas startLoader uses a plain
		// startService.
		ContextCompat.startForegroundService(this, intent);
	}

	final void startLoader(String filename) {
		// Only a request for the file already loading is dropped; a load of a different file
		// replaces loadingFile, so results of the earlier load are no longer matched by the error
		// and cancel branches.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFile = filename;
		startService(intent);

		if (filename.equals(pendingFile))
			pendingFile = "";
	}

	/**
	 * Entries are keyed by cache filename; an empty name is ignored and a null map removes the
	 * entry.
	 */
	public static void registerCache(String cache_filename, AudioCacheMap cache) {
		// registers an AudioCacheMap under its cache filename, or removes it when cache is null.
		if (cache_filename == null || cache_filename.length() <= 0)
			return;

		if (cacheRegistry == null)
			cacheRegistry = new ConcurrentHashMap<>();

		if (cacheRegistry != null) {
			if (cache != null)
				cacheRegistry.put(cache_filename, cache);
			else
				cacheRegistry.remove(cache_filename);
		}
	}

	/**
	 * Returns null for an empty name, before anything was registered, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCache(String cache_filename) {
		if (cache_filename == null || cache_filename.length() <= 0 || cacheRegistry == null)
			return null;

		return cacheRegistry.get(cache_filename);
	}

	/**
	 * If no map is registered under newFilename, a new empty map is registered and a load is
	 * started for it; otherwise the registered map gets this service's listeners, optionally
	 * absorbs the current map, and becomes current.
	 */
	final void setCurrentFile(String newFilename, boolean mergeCaches) {
		// If there's no cache registered for newFilename, an empty one is registered
		// and the loader is started for newFilename.
		AudioCacheMap map = getCache(newFilename);

		if (map == null) {
			// The fresh map replaces currentCache without a merge, so with mergeCaches true the
			// old entries are still not carried over on this path.
			currentCache = new AudioCacheMap(mapListener);
			currentCache.statusListener = statusCallback;
			registerCache(newFilename, currentCache);
			startLoader(newFilename);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = statusCallback;

			if (mergeCaches && currentCache != null && map != currentCache)
				map.merge(currentCache);
			currentCache = map;
		}

		// currentFile is updated last, after the loader has already been started with newFilename.
		currentFile = newFilename;
	}

	private void addPending(final String fromUri) {
		// ArraySet is created on first use and reset to null by callers when emptied, which keeps
		// the set small between download bursts.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(fromUri);
	}

	final boolean isPending(final String fromUri) {
		// Returns false for a null URI or when nothing is pending.
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	public final boolean downloadDefault(final String fromUri) {
		// Downloads without overwrite or autoplay; true means the URI was pending, found in the
		// cache or queued.
		return download(fromUri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; later calls only change the content text and progress, so title,
		// icon and ongoing flag stay fixed.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
		// downloads fromUri to the audio cache file
		// returns true if the file is already pending, already cached or was added to the download queue
		if (isPending(fromUri))
			return true;

		// The text is cleared so a new download does not show the previous file's name before its
		// first progress update.
		Notification notification = getNotificationBuilder().
				setContentText("").
				build();

		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry counts only if its file still exists; when the file is gone the code
			// falls through and downloads the URI again.
			if (!overwrite && currentCache.isCached(fromUri)) {
				String toPath = currentCache.getPath(fromUri);
				File f = new File(toPath);

				if (f.exists()) {
					currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					final Intent i = new Intent();
					i.setAction(BROADCAST_ALREADY_IN_CACHE);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FROM_URI, fromUri);
					i.putExtra(EXTRA_TO_PATH, toPath);
					localBroadcastManager.sendBroadcast(i);
					return true;
				}
			}

			// Without a connection nothing is queued and the method returns false, leaving the
			// item's status unchanged.
			if (NetworkChecker.isConnected()) {
				currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				File f = new File(currentCache.getDirectory());
				f.mkdirs();

				// The filename is stored before getPath is called below, so the path sent to the
				// downloader is built from this new name.
				final String newFilename = currentCache.generateFilename(fromUri);

				// store the generated filename in the cache
				currentCache.setFilename(fromUri, newFilename);

				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
				i.putExtra("com.fensavan.marimbaringtonesremix.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current cache filename goes with the download, so the receiver can later
				// tell this cache's downloads from those of another cache file.
				i.putExtra("com.fensavan.marimbaringtonesremix.extra.AUDIO_CACHE_FILENAME", currentFile);
				i.putExtra("com.fensavan.marimbaringtonesremix.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
					i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

				// The downloader is always told not to overwrite; the overwrite argument only
				// decides above whether an existing cached copy is reused.
				i.putExtra(EXTRA_OVERWRITE, false);

				// reject HTML responses
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				i.putStringArrayListExtra("com.fensavan.marimbaringtonesremix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The counter is raised and the service put in the foreground only for a queued
				// download. Each terminal broadcast for a pending download lowers it again.
				++activeDownloads;
				// startForeground reuses the download notification id that progress updates later
				// replace; it is called before the downloader is started.
				startForeground(R.id.audio_download_notification, notification);
				startService(i);
				// The URI is marked pending after the downloader is started, so a repeated call
				// for the same URI returns true early.
				addPending(fromUri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true once a delete has been accepted; when a file exists, the outcome arrives later
	 * as BROADCAST_DELETED or BROADCAST_ERROR from the background task.
	 */
	public final boolean deleteCache(final String fromUri) {
		// deletes the cache file if possible
		if (currentCache == null || fromUri == null || fromUri.length() <= 0 || !currentCache.isCached(fromUri))
			return false;

		// delete the file if it exists, then reset the item's cache state
		String path = currentCache.getPath(fromUri);

		if (path != null && path.length() > 0) {
			File f = new File(path);

			// When the file is already gone, the item is reset straight away and no broadcast is
			// sent.
			if (f.exists()) {
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public final void onResult(boolean success) {
						if (success) {
							// The callback uses whatever currentCache is set to when the task
							// finishes, not necessarily the map the delete started on.
							currentCache.setCached(fromUri, false);
							currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
							broadcastDeleted(fromUri, path);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				currentCache.setCached(fromUri, false);
				currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
			}
		}

		return true;
	}

	public final CacheItem getItem(final String fromUri) {
		if (currentCache != null) {
			// Delegates to the current map; CacheItem.empty() is returned only when there is no
			// current map.
			return currentCache.getItem(fromUri);
		}

		return CacheItem.empty();
	}

	public final boolean isTracked(final String fromUri) {
		return currentCache != null ? currentCache.isTracked(fromUri) : false;
	}

	public final boolean isCached(final String fromUri) {
		return currentCache != null ? currentCache.isCached(fromUri) : false;
	}

	public final void setCached(final String fromUri, boolean cached) {
		if (currentCache != null)
			currentCache.setCached(fromUri, cached);
	}

	public final void setProgress(final String fromUri, int progress) {
		if (currentCache != null)
			currentCache.setProgress(fromUri, progress);
	}

	public final void setStatus(final String fromUri, CacheItem.CacheState state) {
		if (currentCache != null)
			currentCache.setStatus(fromUri, state);
	}

	public final String getPath(final String fromUri) {
		// Returns "" rather than null when there is no current map.
		return currentCache != null ? currentCache.getPath(fromUri) : "";
	}

	final void broadcastDownloaded(final String fromUri, final String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(final String fromUri, final String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends BROADCAST_ERROR with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, for failures that
	 * have no item or message attached.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends the human-readable text in EXTRA_ERROR_MESSAGE and the item key in EXTRA_FILE.
	 */
	final void broadcastErrorMessage(final String filename, final String message) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		i.putExtra(EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Stores the flag under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences; apply() writes it asynchronously.
	 */
	private static void markNotFound(final Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	static boolean isMarkedNotFound(final Context context, String filename) {
		// filename must not be null, since length() is called on it directly; an empty name always
		// gives false.
		if (filename.length() <= 0)
			return false;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		return prefs != null ? prefs.getBoolean("notfound_" + filename, false) : false;
	}
}
