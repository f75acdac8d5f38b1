/*
 * Callback told when a download starts and, through DownloadProgressWrapperStream, after each
 * write.
 */
package ca.pelvirex.java.util;

import java.net.URL;
import java.util.Date;

public interface DownloadListener {

	void onStart(URL url, long length, Date lastModified);

	void onProgress(long bytesDone, long length);
}
