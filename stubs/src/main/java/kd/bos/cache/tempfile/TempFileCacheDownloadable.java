// Stand-in for the host platform's API: a temp file cache read by the configKey and id of a download URL.
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {

	Content get(String configKey, String id);

	interface Content {

		String getFileName();

		InputStream getInputStream();
	}
}
