// Stand-in for the Polyv video SDK's client: keeps its settings (download dir, video service address) and starts/stops the given service.
package com.easefun.polyvsdk;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class PolyvSDKClient {
	/** Address of the video service: a video's bytes are fetched from videoServiceUrl + vid. Set by the start and by tests. */
	public static String videoServiceUrl;

	private static final PolyvSDKClient instance = new PolyvSDKClient();
	private String config;
	private File downloadDir;

	public static PolyvSDKClient getInstance() {
		return instance;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setDownloadDir(File dir) {
		downloadDir = dir;
	}

	/** Where downloaded videos are kept, each as a file named vid + ".mp4". */
	public File getDownloadDir() {
		return downloadDir;
	}

	public void initDatabaseService(Context context) {
		// The downloads are plain files in the download dir, so there is no database to open.
	}

	public void initCrashReport(Context context) {
		// Nothing is reported anywhere by this stand-in.
	}

	public void startService(Context context, Class<?> service) {
		context.startService(new Intent(context, service));
	}

	public void stopService(Context context, Class<?> service) {
		context.stopService(new Intent(context, service));
	}
}
