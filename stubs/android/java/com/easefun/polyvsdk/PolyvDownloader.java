// Stand-in for the Polyv video SDK's downloader: fetches one video from the video service into the download dir on a background thread.
package com.easefun.polyvsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PolyvDownloader {
	private final String vid;
	private volatile PolyvDownloadProgressListener listener;
	// The thread fetching now; null when stopped. A stopped thread sees it is no longer this one and quits quietly.
	private Thread worker;

	PolyvDownloader(String vid) {
		this.vid = vid;
	}

	/** The latest listener gets the callbacks, on the main thread. */
	public void setPolyvDownloadProressListener(PolyvDownloadProgressListener listener) {
		this.listener = listener;
	}

	/** Starts the download again from the beginning unless it is running already. */
	public synchronized void start() {
		if (worker != null) {
			return;
		}
		worker = new Thread(new Runnable() {
			public void run() {
				download();
			}
		});
		worker.start();
	}

	/** Pauses: the running fetch quits without a callback. */
	public synchronized void stop() {
		worker = null;
	}

	/** The form used before deleting; the file itself is removed by deleteVideo. */
	public void stop(boolean beforeDelete) {
		stop();
	}

	public synchronized boolean isDownloading() {
		return worker != null;
	}

	public void deleteVideo(String vid, int bitrate) {
		PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(vid, bitrate);
		synchronized (downloader) {
			downloader.stop();
			File dir = PolyvSDKClient.getInstance().getDownloadDir();
			new File(dir, vid + ".mp4").delete();
			new File(dir, vid + ".mp4.part").delete();
		}
	}

	private void download() {
		Thread me = Thread.currentThread();
		File dir = PolyvSDKClient.getInstance().getDownloadDir();
		File part = new File(dir, vid + ".mp4.part");
		try {
			dir.mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(PolyvSDKClient.videoServiceUrl + vid).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			long total = connection.getContentLengthLong();
			long done = 0;
			int percent = -1;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					synchronized (this) {
						if (worker != me) {
							return;
						}
						out.write(buffer, 0, n);
					}
					done += n;
					// Reported at each whole percent; with no length given, only the end is reported.
					if (total > 0 && (int) (100 * done / total) != percent) {
						percent = (int) (100 * done / total);
						report(done, total);
					}
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
			if (done == 0) {
				throw new IOException("empty video " + vid);
			}
			boolean kept;
			synchronized (this) {
				if (worker != me) {
					return;
				}
				worker = null;
				kept = part.renameTo(new File(dir, vid + ".mp4"));
			}
			if (!kept) {
				fail();
				return;
			}
			if (total <= 0) {
				report(done, done);
			}
			post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onDownloadSuccess();
					}
				}
			});
		} catch (Exception e) {
			synchronized (this) {
				if (worker != me) {
					return;
				}
				worker = null;
			}
			fail();
		}
	}

	private void fail() {
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onDownloadFail(new PolyvDownloaderErrorReason());
				}
			}
		});
	}

	private void report(final long done, final long total) {
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onDownload(done, total);
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
