/*
 * Keeps an in-memory map of cached audio items keyed by source URI and drives separate downloader,
 * loader and saver services through intents. Their result broadcasts come back to three inner
 * receivers, which update item state and re-broadcast matching AudioCache events. The saving,
 * loading, loaded and pending filename fields are shared by all paths: they keep requests from
 * being repeated and match each result to the request that is in progress. Switching caches is
 * ordered: requestCache saves the loaded cache first, and only when the saver reports back is the
 * pending file loaded. Status changes in the map are sent both as a STATUS_CHANGE broadcast and to
 * an optional listener.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheServiceHolder {

	/**
	 * Handles the saver's outcome for the save started by saveCache. Success, cancellation and
	 * error all clear the saving state and then start any pending load, so a cache switch still
	 * goes ahead after a failed save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

				// Results for any file other than the one being saved are ignored, so a late
				// broadcast from an earlier save cannot clear the current state.
				if (filename != null && filename.equals(savingFilename)) {

					Intent i = new Intent();

					i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.SAVED");

					i.addCategory(Intent.CATEGORY_DEFAULT);

					i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME", filename);

					sendBroadcast(i);

					saving = false;
					savingFilename = "";

					// a cache file requested while saving is loaded now
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";

					}

				}

			} else if ("com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {

					// A cancelled save is relayed under this service's CANCELLED action, but with
					// no SAVED broadcast.
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}

				}

			} else if ("com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}

			}

		}

	}

	/**
	 * Mirrors the downloader's progress into the item map. Broadcasts for URIs the map does not
	 * contain are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& cache.contains(fromUri)) {

					String toPath = intent
							.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					broadcastDownloading(fromUri, toPath);

				}

			}

			if ("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& cache.contains(fromUri)) {

					String toPath = intent
							.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH");

					// Availability is set before the status changes to DOWNLOADED. The autoplay
					// flag is passed from the downloader's broadcast on to this service's
					// DOWNLOADED broadcast.
					cache.setAvailable(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra(
							"com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);

					broadcastDownloaded(fromUri, toPath, autoplay);

				}

			} else if ("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& cache.contains(fromUri)) {
					// A cancelled download only changes the item's status; nothing is
					// re-broadcast.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}

			} else if ("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& cache.contains(fromUri)) {

					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					String errorMessage = intent
							.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");

					// The downloader's error text is forwarded when present; otherwise an error
					// with an empty string is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(errorMessage);
					} else {
						broadcastError();
					}
				}

			}

		}

	}

	/**
	 * Takes in a cache map that was read from a file by the loader. Only the result for the
	 * filename in loadingFilename is accepted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// The loaded map replaces the current one entirely. It then becomes the loaded
					// file, which a later requestCache or onDestroy saves back.
					cache = (AudioCacheMap) intent
							.getParcelableExtra("com.ralneto.laguqosidahmodernoffline.extra.AUDIO_CACHE");
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}

					// The new map needs its own listener so that status changes keep reaching the
					// STATUS_CHANGE broadcast and the outside listener, just as the onCreate
					// listener does for the first map.
					cache.setListener(new CacheServiceHolder.StatusListener() {

						@Override
						public void onStatusChanged(String fromUri,
								CacheItem.CacheState newStatus) {

							broadcastStatusChange(fromUri, newStatus);

							if (listener != null) {
								listener.onStatusChanged(fromUri, newStatus);
							}

						}

					});

					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";

				}

			} else if ("com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

				// On cancel or error the previous map and loadedFilename stay as they were, and
				// only the loading state is cleared.
				if (filename != null && filename.equals(loadingFilename)) {

					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";

				}

			} else if ("com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename)) {

					broadcastError();
					loading = false;
					loadingFilename = "";

				}

			}

		}

	}

	/**
	 * These flags and filenames are set when a save or load is started and cleared when its result
	 * broadcast arrives. saveCache and loadCache compare against them to skip a second request for
	 * the same file.
	 */
	private boolean saving;
	private String savingFilename;
	private boolean loading;
	private String loadingFilename;

	/**
	 * Null after onDestroy. That is why every delegating method below checks it and returns a
	 * neutral default instead.
	 */
	private CacheServiceHolder cache;
	private String loadedFilename = "";
	/**
	 * The file to load once the current save finishes. An empty string means nothing is waiting.
	 */
	private String pendingFilename = "";

	/**
	 * The outside listener, such as a bound client, that is notified alongside each STATUS_CHANGE
	 * broadcast.
	 */
	private CacheServiceHolder.StatusListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();

	public AudioCacheService() {
		// A map exists from construction on, so the delegating methods work even before onCreate.
		cache = new AudioCacheMap();
	}

	/**
	 * This and the following overrides forward to the current map. When the map is null they
	 * return an empty item or path, false, or NONE, or do nothing at all.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(CacheServiceHolder.StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String fromUri, int progress,
			CacheItem.CacheState newStatus) {
		if (cache != null) {
			cache.setProgressAndStatus(fromUri, progress, newStatus);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState newStatus) {
		if (cache != null) {
			cache.setStatus(fromUri, newStatus);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}

	@Override
	public final void setAvailable(String fromUri, boolean available) {
		if (cache != null) {
			cache.setAvailable(fromUri, available);
		}
	}

	/**
	 * Returns true when the file is either already cached or has been queued for download. It
	 * returns false for a null or empty URI, when there is no map, or when storage is not ready.
	 */
	public final boolean download(String fromUri, boolean overwrite,
			boolean autoplay) {

		if (cache != null && fromUri != null && fromUri.length() > 0) {

			// an existing cached file is reused unless overwriting
			if (!overwrite && cache.isDownloaded(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath, autoplay);
					return true;
				}
			}

			if (CachePolicy.isStorageReady()) {
				// The order matters: the cache directory must exist and the item's file path must
				// be stored before startDownload, because startDownload reads TO_PATH back from
				// the map.
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				new File(cache.getCacheDirPath()).mkdirs();
				String filePath = cache.createFilePath(fromUri);
				cache.setFilePath(fromUri, filePath);
				startDownload(fromUri, autoplay);
				return true;
			}

		}

		return false;

	}

	protected final void broadcastAlreadyInCache(String fromUri, String toPath,
			boolean autoplay) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", fromUri);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH", toPath);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);

	}

	protected final void broadcastDownloaded(String fromUri,
			String filename, boolean autoplay) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", fromUri);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH", filename);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);

	}

	protected final void broadcastDownloading(String fromUri,
			String filename) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", fromUri);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH", filename);
		sendBroadcast(i);

	}

	/**
	 * The message travels in the FILE extra, not in ERROR_MESSAGE as the delete-failure broadcast
	 * uses. The no-argument form below puts an empty string there.
	 */
	final void broadcastError(String message) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILE", message);
		sendBroadcast(i);

	}

	final void broadcastError() {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILE", "");
		sendBroadcast(i);

	}

	final void broadcastStatusChange(String fromUri, CacheItem.CacheState newStatus) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name and the URI as FILE, so receivers must
		// parse the name back into the enum.
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.STATUS", newStatus.name());
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILE", fromUri);
		sendBroadcast(i);

	}

	@Override
	public final boolean contains(String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final boolean isDownloaded(String fromUri) {
		return cache != null ? cache.isDownloaded(fromUri) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String createFilePath(String fromUri) {
		return cache != null ? cache.createFilePath(fromUri) : "";
	}

	/**
	 * Starts the loader service for a cache file unless it is empty or already being loaded. It
	 * marks the load in progress before starting the service, so a result that comes back quickly
	 * can still be matched. The result arrives in AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {

		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(loadingFilename)) {

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(intent);

			// Once the pending file's load has started, it no longer needs to wait.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}

		}

	}

	/**
	 * Expects a non-null filename; an empty one is ignored. Example: if a.dat is loaded and b.dat
	 * is requested, pendingFilename becomes b.dat and a.dat is saved. When SAVED arrives for
	 * a.dat, the saver receiver calls loadCache(b.dat). Then LOADED for b.dat replaces the map and
	 * makes b.dat the loaded file. Asking for the file that is already loaded only drops any
	 * pending request.
	 */
	public final void requestCache(String filename) {

		if (filename.length() > 0) {

			if (loadedFilename == null || loadedFilename.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFilename)) {
				// the current cache is saved first, the requested one is loaded afterwards
				pendingFilename = filename;
				saveCache(loadedFilename);
			} else {
				pendingFilename = "";
			}

		}

	}

	final void broadcastLoaded(String filename) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME", filename);

		sendBroadcast(i);

	}

	/**
	 * Sends the whole current map to the saver service as a parcelable extra. The cast requires
	 * the map to be an AudioCacheMap. A second save of the file already being saved is skipped.
	 */
	private void saveCache(String filename) {

		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(savingFilename)) {

			Intent i = new Intent(this, AudioCacheSaver.class);
			i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;

			startService(i);

		}

	}

	private void startDownload(String fromUri, boolean autoplay) {

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH", cache.getFilePath(fromUri));
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.OVERWRITE", false);

		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");

		intent.putStringArrayListExtra(
				"com.ralneto.laguqosidahmodernoffline.extra.UNACCEPTABLE_MIME_TYPES",
				mimeTypes);

		startService(intent);

	}

	/**
	 * Sends a cancel intent only while the item is DOWNLOADING; a queued item or one in any other
	 * state is left alone. The CANCELLED status is set later, when the downloader's broadcast
	 * arrives.
	 */
	public final void cancelDownload(String fromUri) {

		if (cache != null && fromUri != null && fromUri.length() > 0) {

			CacheItem.CacheState status = cache.getStatus(fromUri);

			if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {

				Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", fromUri);
				startService(intent);

			}

		}

	}

	/**
	 * Returns true whenever the URI is valid, storage is ready and the item is marked downloaded,
	 * without regard to whether the delete succeeds. The outcome is reported later as a DELETED or
	 * ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {

		if (cache != null && fromUri != null && fromUri.length() > 0
				&& CachePolicy.isStorageReady() && cache.isDownloaded(fromUri)) {

			final String filePath = cache
					.getFilePath(fromUri);

			if (filePath != null && filePath.length() > 0) {

				File f = new File(filePath);

				if (f.exists()) {

					FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback() {

								@Override
								public final void onDeleteResult(
										boolean success) {

									if (success) {

										// After a successful delete the item is kept in the cache,
										// marked unavailable and READY. After onDestroy there is no
										// cache left to mark.
										if (cache != null) {
											cache.setAvailable(fromUri, false);
											cache.setStatus(fromUri,
													CacheItem.CacheState.READY);
										}
										broadcastDeleted(fromUri, filePath);

									} else {

										// The failure message includes the file path, while the
										// FILE extra carries the URI, so a receiver can tell which
										// item failed.
										String message = getString(
												R.string.unable_to_delete_file,
												filePath);
										Intent i = new Intent();
										i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.ERROR");
										i.addCategory(Intent.CATEGORY_DEFAULT);
										i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE", message);
										i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILE", fromUri);
										sendBroadcast(i);

									}

								}

							});
					task.execute(filePath);

				} else {

					// A file that is already missing is treated as deleted: the item is marked
					// unavailable and READY right away, and no DELETED broadcast is sent.
					cache.setAvailable(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

				}

			}

			return true;

		}

		return false;

	}

	/**
	 * Both the saver and loader receivers call this with a cache filename rather than a URI. That
	 * value goes out as FILENAME.
	 */
	final void broadcastCancelled(final String fromUri) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME", fromUri);

		sendBroadcast(i);

	}

	final void broadcastDeleted(final String fromUri, String filePath) {

		Intent i = new Intent();
		i.setAction("com.ralneto.laguqosidahmodernoffline.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", fromUri);
		i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH", filePath);
		sendBroadcast(i);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a fresh binder that wraps this instance, so clients call the public
		// methods directly.
		ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(
				this);
		return binder;
	}

	@Override
	public void onCreate() {

		// Makes sure a usable map exists and attaches the listener that turns map status changes
		// into broadcasts and outside callbacks.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		cache.setListener(new CacheServiceHolder.StatusListener() {

			@Override
			public void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {
				broadcastStatusChange(fromUri, newStatus);

				if (listener != null) {
					listener.onStatusChanged(fromUri, newStatus);
				}

			}

		});

		// Each receiver is created and registered only if it is absent, so a receiver is not
		// registered twice. Registering resets the matching saving or loading state.
		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}

		}

		if (saverReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}

		}

		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}

		}

	}

	@Override
	public void onDestroy() {

		// The receivers are unregistered before the final save. That save's result is therefore
		// not relayed by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		// Saves the loaded cache under its own filename. If nothing was ever loaded, the name is
		// empty and saveCache does nothing.
		saveCache(loadedFilename);

		if (cache != null) {
			cache.setListener((CacheServiceHolder.StatusListener) null);
		}

		// Clearing the map makes every later call take the null-guarded default path, including a
		// late delete callback.
		cache = null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each start intent is expected to carry an action; one action runs per intent.
		String action = intent.getAction();

		if (action.equals("com.ralneto.laguqosidahmodernoffline.AudioCache.action.START")) {

			// starting the service is all this action does

		} else if (action.equals("com.ralneto.laguqosidahmodernoffline.AudioCache.action.SAVE_CACHE")) {

			String filename = intent
					.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				// If no filename is given, saving and loading fall back to one fixed default cache
				// file.
				filename = "com.ralneto.laguqosidahmodernoffline_cache.dat";
			}

			saveCache(filename);

		} else if (action.equals("com.ralneto.laguqosidahmodernoffline.AudioCache.action.LOAD_CACHE")) {

			String filename = intent
					.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				filename = "com.ralneto.laguqosidahmodernoffline_cache.dat";
			}

			loadCache(filename);

		} else if (action.equals("com.ralneto.laguqosidahmodernoffline.AudioCache.action.SET_ITEM")) {

			// not handled

		} else if (action.equals("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD")) {

			download(
					intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI"),
					intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false));

		} else if (action.equals("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE")) {

			deleteCachedFile(intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI"));

		}

		// If the process is killed, the system does not recreate the service on its own.
		return START_NOT_STICKY;

	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On Android 13 and later the receivers are registered as not exported, so they do not
		// receive broadcasts from other apps. Older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

}
