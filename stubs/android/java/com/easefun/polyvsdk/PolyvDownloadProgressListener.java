// Stand-in for the Polyv video SDK's download progress callback.
package com.easefun.polyvsdk;

public interface PolyvDownloadProgressListener {
	void onDownload(long downloaded, long total);

	void onDownloadSuccess();

	void onDownloadFail(PolyvDownloaderErrorReason reason);
}
