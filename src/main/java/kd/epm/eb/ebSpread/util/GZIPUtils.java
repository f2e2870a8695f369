/*
 * Compresses text as UTF-8 bytes into GZIP form and expands GZIP bytes back to raw bytes. Null
 * passes through both directions, and uncompress also returns an empty array unchanged.
 */
package kd.epm.eb.ebSpread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of spread JSON (UTF-8 text) to bytes and back.
 */
public class GZIPUtils {

    public static byte[] compress(String text) throws IOException {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream at the end of this block writes its trailer, so the bytes are
        // read from out only after the block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * The unzipped bytes; input that is not GZIP data raises an IllegalArgumentException.
     */
    public static byte[] uncompress(byte[] bytes) {
        // Empty input is returned as it is rather than read, since it has no GZIP header to parse.
        if (bytes == null || bytes.length == 0) {
            return bytes;
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until read returns -1 at the end of the data.
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Rethrows as an unchecked exception that keeps the cause, so callers need no throws
            // clause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
