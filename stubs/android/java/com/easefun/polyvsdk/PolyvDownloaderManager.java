// Stand-in for the Polyv video SDK's downloader registry: one downloader per video and bitrate.
package com.easefun.polyvsdk;

import java.util.HashMap;

public class PolyvDownloaderManager {
	private static final HashMap<String, PolyvDownloader> downloaders = new HashMap<String, PolyvDownloader>();

	public static synchronized PolyvDownloader getPolyvDownloader(String vid, int bitrate) {
		String key = vid + "_" + bitrate;
		PolyvDownloader downloader = downloaders.get(key);
		if (downloader == null) {
			downloader = new PolyvDownloader(vid);
			downloaders.put(key, downloader);
		}
		return downloader;
	}
}
