// Stand-in for the Polyv video SDK's download failure reason, handed to onDownloadFail.
package com.easefun.polyvsdk;

public class PolyvDownloaderErrorReason {
}
