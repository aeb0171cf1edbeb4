/*
 * Streams one HTTP GET response body into a file on the caller's thread. download() checks the
 * status and the Content-Type before opening the output, gives the callback the length, then
 * copies the body in reads that stop at each chunk boundary, asking the callback after every chunk
 * whether to stop. However it ends, the streams are closed, the connection is disconnected and an
 * unfinished file is removed.
 */
package com.evretec.percussion.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP(S) on the calling thread (FileDownloader's worker thread), reporting
 * progress in chunks and stopping when the callback says so.
 */
public final class Downloader {

    /**
     * Receives the size and progress of one download.
     */
    public interface ProgressCallback {
        /**
         * How many bytes make one chunk: onProgress is called after each. Asked once, after
         * setTotalBytes.
         */
        int getChunkSize();

        /**
         * Called with the bytes written so far after each chunk, and after the last, shorter one.
         *
         * @return true to stop the download.
         */
        boolean onProgress(long bytes);

        /**
         * Called with the response's Content-Length before the body is read, when the server sends
         * one.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * GETs uri into out, with accept as the Accept header. A status outside 200-299, or a
     * Content-Type (without its parameters) that equals one of unacceptableMimeTypes ignoring case,
     * is an IOException and nothing is written. A download that fails or is stopped part way has
     * its file deleted, so that a later request made without overwriting does not take a partial
     * file for a finished one. A stopped download returns normally.
     */
    public static void download(String uri, File out, String accept,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        // openConnection only creates the connection object; the request goes out at
        // getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int status = connection.getResponseCode();
            // Checked before the output file is opened, so a refused response never creates or
            // truncates out.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + uri);
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + uri);
                    }
                }
            }

            // -1 when the server sends no length; the total then stays unknown.
            int contentLength = connection.getContentLength();
            if (contentLength >= 0) {
                callback.setTotalBytes(contentLength);
            }
            // Must be positive, because the read length below is chunkSize minus the bytes already
            // in the current chunk.
            int chunkSize = callback.getChunkSize();

            InputStream in = connection.getInputStream();
            OutputStream output = null;
            boolean complete = false;
            try {
                // FileOutputStream creates or truncates out, so an existing file at that path is
                // overwritten from its first byte.
                output = new FileOutputStream(out);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long chunkBytes = 0;
                boolean stopped = false;
                int count;
                // Reads never cross a chunk's end, so progress is reported at exact multiples of
                // the chunk size.
                while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - chunkBytes))) != -1) {
                    output.write(buffer, 0, count);
                    bytes += count;
                    chunkBytes += count;
                    // Example: chunk 10000 and a 25000-byte body: reads of 8192 and 1808 reach
                    // 10000 and report; 20000 reports again; the last 5000 are reported after the
                    // loop with bytes = 25000.
                    if (chunkBytes == chunkSize) {
                        chunkBytes = 0;
                        if (callback.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A body that ends exactly on a chunk boundary was already reported in the loop,
                // so no second call is made; an empty body never calls onProgress.
                if (!stopped && chunkBytes > 0) {
                    stopped = callback.onProgress(bytes);
                }
                // complete stays false when anything above throws, so the finally block deletes
                // the file after an I/O error as well as after a stop.
                complete = !stopped;
            } finally {
                in.close();
                if (output != null) {
                    output.close();
                }
                if (!complete) {
                    out.delete();
                }
            }
        } finally {
            // Runs after every outcome, including the IOExceptions for status and type thrown
            // before the body is read.
            connection.disconnect();
        }
    }
}
