/*
 * Fetches one URI into a file for each queued intent and reports each stage through local
 * broadcasts. onHandleIntent reads the extras on the worker thread, then downloadFile resolves the
 * target, holds a Wi-Fi lock and hands the transfer to FileTransfer with a ProgressReporter. A
 * DOWNLOADED, CANCELLED or ERROR broadcast follows. Cancel requests arrive through onStartCommand
 * on the main thread; they set the cancelled flags, which the transfer polls through
 * shouldContinue. Broadcasts copy the request's extras when there is a request.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	ProgressReporter listener;
	LocalBroadcastManager broadcastManager;
	/**
	 * These fields describe the request now being handled. The worker thread writes them and
	 * onStartCommand reads them on the main thread to decide whether a cancel applies.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy, and never reset in this class.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev130378.app158042.extra.TIMESTAMP", 0);

		final String toPath = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ACCEPT_HEADER");

		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev130378.app158042.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an existing file is replaced unless the sender passes
		// false.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.OVERWRITE", true);

		// A missing source or target is reported as an error without touching the network.
		if ((fromUri == null) || (toPath == null)) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a cancelled run reports CANCELLED even when
			// downloadFile returned a file. A null file here means the IOException path has
			// already broadcast ERROR.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else {
				if (file != null) {
					//noinspection ConstantConditions
					broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
				}
			}
		}
	}

	private File downloadFile(
			final String fromUri,
			final String toPath,
			final String acceptHeader,
			final Collection<String> unacceptableMimeTypes,
			final boolean overwrite,
			final Intent originalIntent) {

		File file = null;

		if ((fromUri != null) && (toPath != null)) {
			file = new File(toPath);
			// A directory target gets the file name URLUtil guesses from the URI; for example, a
			// URI ending in /report.pdf yields dir/report.pdf.
			if (file.isDirectory()) {
				// We have been given a directory, derive filename from URL
				final String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, fileName);
			}

			// With overwrite false and an existing file, no transfer runs and that file is
			// returned, so onHandleIntent still broadcasts DOWNLOADED for it.
			if (overwrite || !file.exists()) {
				// Hold a Wi-Fi lock while the transfer runs
				final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
						Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
						"Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Without reference counting, one release frees the lock however often
						// acquire ran.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							// Continue without the lock if it cannot be acquired
							e.printStackTrace();
						}
					}

					final String absolutePath = file.getAbsolutePath();
					final Intent intent = new Intent();
					// DOWNLOADING goes out before the transfer starts and carries the resolved
					// absolute path.
					intent.setAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null) {
						intent.putExtras(originalIntent.getExtras());
					}
					intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev130378.app158042.extra.TO_PATH", absolutePath);
					broadcastManager.sendBroadcast(intent);

					// Kept in a field so that onStartCommand and onDestroy can mark it cancelled
					// while FileTransfer is running.
					listener = new ProgressReporter(fromUri, new Intent(originalIntent));
					FileTransfer.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), originalIntent);
					file = null;
				} finally {
					// Runs on every exit, including exceptions other than IOException, such as the
					// IllegalArgumentException above.
					if (wifiLock != null) {
						if (wifiLock.isHeld()) {
							wifiLock.release();
						}
					}
				}
			}
		}
		return file;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((action != null) && action.equals("com.mivorio.dev130378.app158042.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
				// A null FROM_URI indicates cancel all active downloads
				final long intentTimestamp = intent.getLongExtra("com.mivorio.dev130378.app158042.extra.TIMESTAMP", 0);
				// A non-zero TIMESTAMP indicates a specific cancel request
				final boolean isCurrent = (intentTimestamp == 0) || (timestamp == 0) || (intentTimestamp >= timestamp);
				// A null URI cancels whatever is running and an empty one cancels nothing.
				// Otherwise the URI must equal the current one and pass the timestamp test.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && isCurrent)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					broadcastCancelled(this.fromUri, intent);
					// stopSelf() without a start id stops the service even while intents are still
					// queued, and onDestroy then sets the same flags again.
					stopSelf();
				}
			}
		}
		// Every intent, cancel or not, is still passed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Marks both flags so that a transfer still running stops at its next shouldContinue
		// check.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

    private void broadcastCancelled(
            final String fromUri,
            final Intent originalIntent
    ) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
	        intent.putExtras(originalIntent);
		}
        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(
            final String fromUri,
            final String toPath,
			final Intent originalIntent
    ) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
	        intent.putExtras(originalIntent.getExtras());
		}
        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app158042.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error message may be null when the exception carried none.
     */
    private void broadcastError(
            final String fromUri,
            final String errorMessage,
			final Intent originalIntent
    ) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (originalIntent != null) {
		    intent.putExtras(originalIntent);
	    }
        intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * totalBytes stays 0 until setTotalBytes runs, which affects both the chunk size and the
	 * TOTAL_BYTES extra.
	 */
	private final class ProgressReporter implements FileTransfer.TransferListener {
		private long totalBytes;
		private String fromUri;
		private Intent request;
		boolean cancelled;

		ProgressReporter(
				final String fromUri,
				final Intent request
				) {
			this.fromUri = fromUri;
			this.request = request;
		}

		@Override
		public final int getChunkSize() {
			// The chunk is 5% of the total with a 2 MiB floor: 100 MiB gives 5 MiB, 10 MiB gives 2
			// MiB, and an unset total of 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(
				final long totalBytes
		) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean shouldContinue(
				final long progressBytes
		) {
			// No PROGRESS broadcast is sent once cancelled, and the return value tells
			// FileTransfer whether to go on.
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (request != null) {
					intent.putExtras(request.getExtras());
				}
				intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev130378.app158042.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.mivorio.dev130378.app158042.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			return !cancelled;
		}
	}
}
