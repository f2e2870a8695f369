// Stand-in for the host platform's API: the caches, kept in memory. Temp files are kept under
// http://localhost/tempfile/download.do?configKey=tempfile&id=<id> (a name only; nothing is served there).
// The page-cache region reads the pages' caches that the form stand-in keeps.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.mvc.cache.PageCache;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();
	private static final String URL_PREFIX = "http://localhost/tempfile/download.do?configKey=tempfile&id=";
	private static final String PAGE_CACHE_KEY = ".pagecache.";

	private final TempFiles tempFiles = new TempFiles();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFiles;
	}

	/** The "form-pagecache" region holds each page's cache under "<account>.pagecache.<pageId>". */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return key -> {
			int at = key.indexOf(PAGE_CACHE_KEY);
			if (!"form-pagecache".equals(region) || at < 0) {
				return null;
			}
			Map<String, String> values = new PageCache(key.substring(at + PAGE_CACHE_KEY.length())).getAll();
			return values.isEmpty() ? null : values;
		};
	}

	private static final class TempFile implements TempFileCacheDownloadable.Content {
		private final String fileName;
		private final byte[] bytes;
		private final long expiresAt;

		TempFile(String fileName, byte[] bytes, int timeout) {
			this.fileName = fileName;
			this.bytes = bytes;
			this.expiresAt = System.currentTimeMillis() + timeout * 1000L;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public InputStream getInputStream() {
			return new ByteArrayInputStream(bytes);
		}
	}

	private static final class TempFiles implements TempFileCacheDownloadable {
		private final Map<String, TempFile> files = new ConcurrentHashMap<>();

		@Override
		public String saveAsUrl(String fileName, InputStream in, int timeout) {
			try {
				return saveAsUrl(fileName, in.readAllBytes(), timeout);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public String saveAsUrl(String fileName, byte[] bytes, int timeout) {
			String id = UUID.randomUUID().toString().replace("-", "");
			files.put(id, new TempFile(fileName, bytes.clone(), timeout));
			return URL_PREFIX + id;
		}

		@Override
		public InputStream getInputStream(String url) {
			int at = url.lastIndexOf("id=");
			return get("tempfile", at < 0 ? url : url.substring(at + 3)).getInputStream();
		}

		@Override
		public Content get(String configKey, String id) {
			TempFile file = files.get(id);
			if (file == null || file.expiresAt < System.currentTimeMillis()) {
				files.remove(id);
				throw new IllegalStateException("Temp file " + id + " not found or expired");
			}
			return file;
		}
	}
}
