/*
 * connect opens the request, following redirects itself and rejecting error codes; download then
 * checks the content type, streams the body into a .part file while the callback watches and may
 * stop it, and checks the byte count against Content-Length before replacing the target. Every
 * path disconnects the connection, and a stopped or failed download leaves no .part file behind.
 */
package com.cydevia.lagudmasiv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Blocking HTTP download into a file, for use on a worker thread. The data goes to a temporary
 * file beside the target, which is renamed to the target only once the download is complete.
 */
final class Downloader {

    interface ProgressCallback {
        /**
         * Called once before any data is read, with the Content-Length or 0 when unknown.
         */
        void setTotalBytes(long total);

        /**
         * Called after each chunk with the bytes read so far; returning true stops the download
         * and discards what was read.
         */
        boolean onProgress(long downloaded);

        /**
         * Bytes read between two progress calls.
         */
        int getBufferSize();
    }

    /**
     * Upper bound on the read buffer; chunks larger than this are read in several pieces.
     */
    private static final int MAX_READ_SIZE = 64 * 1024;

    /**
     * Redirects followed before giving up; a redirect on the sixth response fails.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Both timeouts are in milliseconds and apply to each request of a redirect chain separately.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    private static final int READ_TIMEOUT_MS = 30000;

    private Downloader() {
    }

    /**
     * Downloads uri to out, following redirects. Returns normally, leaving out untouched, when the
     * callback asks to stop.
     *
     * @param accept the Accept header, or null for none
     * @param unacceptableMimeTypes content types (without parameters) that fail the download
     * @throws IOException on an error response (code 400 and up), an unacceptable content type, a
     *                     short read or any I/O failure
     */
    static void download(final String uri, final File out, final String accept,
                         final Collection<String> unacceptableMimeTypes, final ProgressCallback cb)
        throws IOException {
        // Throws before any file is created when the server answers with an error or redirects too
        // often.
        final HttpURLConnection connection = connect(uri, accept);
        try {
            // Checked before any data is read, so an unacceptable type creates no file.
            checkContentType(connection.getContentType(), unacceptableMimeTypes);

            // 0 means unknown, and the completeness check below is then skipped.
            final long total = getContentLength(connection);
            if (cb != null) {
                cb.setTotalBytes(total);
            }
            // The callback's chunk size, at least 1; without a callback a chunk is MAX_READ_SIZE.
            // Example: a buffer size of 0 gives 1-byte chunks.
            final int chunkSize = (cb != null) ? Math.max(cb.getBufferSize(), 1) : MAX_READ_SIZE;
            // Example: a chunk of 200000 bytes uses a 65536-byte buffer and still reports progress
            // every 200000 bytes.
            final byte[] buffer = new byte[Math.min(chunkSize, MAX_READ_SIZE)];

            final File directory = out.getAbsoluteFile().getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            // Example: target song.mp3 is downloaded into song.mp3.part in the same directory; a
            // leftover .part file is overwritten.
            final File tempFile = new File(directory, out.getName() + ".part");

            boolean complete = false;
            try {
                boolean stopped = false;
                long downloaded = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream output = new FileOutputStream(tempFile)) {
                    long sinceProgress = 0;
                    int n;
                    // Reads stop at each chunk end, so progress comes every chunkSize bytes
                    while ((n = in.read(buffer, 0,
                        (int) Math.min(buffer.length, chunkSize - sinceProgress))) != -1) {
                        output.write(buffer, 0, n);
                        downloaded += n;
                        sinceProgress += n;
                        // The counter is reset before the callback, which may stop the download.
                        if (sinceProgress >= chunkSize) {
                            sinceProgress = 0;
                            if (cb != null && cb.onProgress(downloaded)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                    // Reports the last partial chunk, so the final count reaches the total
                    if (!stopped && sinceProgress > 0 && cb != null) {
                        // A stop requested here also discards the file, even though all data
                        // arrived.
                        stopped = cb.onProgress(downloaded);
                    }
                }
                if (stopped) {
                    // complete is still false, so the finally below deletes the .part file and out
                    // is left as it was.
                    return;
                }
                // Only a shorter body fails; with total 0 any length passes, and a longer body is
                // not checked.
                if (total > 0 && downloaded < total) {
                    throw new IOException("Download incomplete: " + downloaded + " of " + total
                        + " bytes from " + uri);
                }
                // The old target is deleted first; if the rename then fails, neither the old file
                // nor the new data remains at out.
                if (out.exists() && !out.delete()) {
                    throw new IOException("Unable to replace " + out.getPath());
                }
                if (!tempFile.renameTo(out)) {
                    throw new IOException("Unable to rename " + tempFile.getPath() + " to " + out.getPath());
                }
                complete = true;
            } finally {
                if (!complete) {
                    // Runs on every early exit: a stop, a short read, a failed delete or rename,
                    // or an I/O exception.
                    tempFile.delete();
                }
            }
        } finally {
            // Runs on every path after connect, including a stop and any exception.
            connection.disconnect();
        }
    }

    /**
     * Opens a GET connection, following up to MAX_REDIRECTS redirects, also between http and
     * https. The returned connection has a response code below 400.
     */
    private static HttpURLConnection connect(final String uri, final String accept) throws IOException {
        URL url = new URL(uri);
        // redirects counts the redirects already followed, starting at 0.
        for (int redirects = 0; ; ++redirects) {
            final URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Unsupported URL: " + url);
            }
            final HttpURLConnection connection = (HttpURLConnection) urlConnection;
            // Redirects are followed in this loop, since the built-in following does not cross
            // between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // Uncompressed, so the Content-Length is the file size
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            final int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                // A failed request releases its connection before the exception propagates.
                connection.disconnect();
                throw e;
            }

            // Codes 301, 302, 303, 307 and 308, each followed with a new GET.
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                final String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.length() == 0) {
                    throw new IOException("HTTP " + code + " without a Location from " + url);
                }
                // Checked after the Location, so with redirects at 5 the sixth redirect fails.
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects from " + uri);
                }
                // A relative Location is resolved against the URL that returned it.
                url = new URL(url, location);
            } else if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + url);
            } else {
                // Any other code below 400, 304 and other 3xx codes included, is returned for
                // reading.
                return connection;
            }
        }
    }

    /**
     * Throws when the base type of contentType, e.g. "text/html" of "text/html; charset=utf-8",
     * is one of unacceptableMimeTypes (compared ignoring case).
     */
    private static void checkContentType(final String contentType,
                                         final Collection<String> unacceptableMimeTypes) throws IOException {
        if (contentType != null && unacceptableMimeTypes != null) {
            final int semicolon = contentType.indexOf(';');
            final String baseType =
                ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
            for (final String type : unacceptableMimeTypes) {
                // Listed types are trimmed and null entries skipped, so an entry "TEXT/HTML "
                // matches text/html.
                if (type != null && baseType.equalsIgnoreCase(type.trim())) {
                    throw new IOException("Unacceptable content type: " + baseType);
                }
            }
        }
    }

    /**
     * The Content-Length header, or 0 when it is missing or invalid.
     */
    private static long getContentLength(final HttpURLConnection connection) {
        final String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                // Example: " 2048 " gives 2048 and a negative value gives 0; text that is not a
                // number also ends in 0 below.
                return Math.max(Long.parseLong(value.trim()), 0L);
            } catch (NumberFormatException ignored) {
                // Unknown length
            }
        }
        return 0L;
    }
}
