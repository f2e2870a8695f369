// Stand-in for the host platform's API: temporary files kept under a download URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

	/** Keeps the stream's bytes for timeout seconds and returns their download URL. */
	String saveAsUrl(String fileName, InputStream in, int timeout);

	String saveAsUrl(String fileName, byte[] bytes, int timeout);

	/** The bytes saved under the URL. */
	InputStream getInputStream(String url);
}
