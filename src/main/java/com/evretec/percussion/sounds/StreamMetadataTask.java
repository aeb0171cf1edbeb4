/*
 * Fetches and parses a SHOUTcast status page for the track-info dialog. doInBackground turns the
 * stream URL into the page URL. fetch() reads the page over HTTP with a browser user agent,
 * decoding it in the response's charset. parseStatusPage() turns the body into a StreamMetadata.
 * Every failure ends as null, which onPostExecute turns into callback.onError(); a cancelled task
 * calls neither callback method.
 */
package com.evretec.percussion.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status page off the main thread and hands the result to the callback on
 * the main thread unless cancelled. The page is the SHOUTcast one at {@code <stream url>/7.html},
 * whose body is {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Status pages are served only to browsers, so the request says it is one.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    /**
     * Applied to both connecting and reading, so a connect or a single read that stalls for more
     * than 15 s ends the fetch with an IOException.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final StreamMetadataCallback callback;

    public StreamMetadataTask(StreamMetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null when the page can't be fetched or its body can't be parsed.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            // params[0] is the stream URL. A page that does not parse returns null directly.
            // Network failures, malformed URLs and error statuses arrive as IOException below and
            // also give null.
            return parseStatusPage(fetch(getStatusPageUrl(params[0])));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled()) {
            if (metadata != null) {
                callback.onStreamMetadata(metadata);
            } else {
                callback.onError();
            }
        }
    }

    /**
     * The status page beside the stream: "http://host:8000" and "http://host:8000/" both give
     * "http://host:8000/7.html".
     */
    static String getStatusPageUrl(String url) {
        return url.endsWith("/") ? url + "7.html" : url + "/7.html";
    }

    /**
     * Parses a status page. The text between {@code <body>} and {@code </body>} (tags in any case)
     * is split at the first six commas, so a song title may hold commas:
     * {@code 3,1,10,100,25,128,Artist, Song} gives current 3, online 1, peak 10, max 100,
     * unique 25, bitrate 128 and the name "Artist, Song". Each part is trimmed. Returns null
     * when the body is missing, has fewer than seven parts, or a count is not a number.
     */
    static StreamMetadata parseStatusPage(String page) {
        // The search runs on a lower-cased copy, so <BODY> and <Body> are found too. The body
        // itself is cut from the original text, so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // end < start also covers a missing </body> (end is -1) and a </body> that comes before
        // the first <body>.
        if ((start < 0) || (end < start)) {
            return null;
        }
        String body = page.substring(start + "<body>".length(), end);
        // With limit 7, all commas after the sixth stay in the last part. A body such as "3,1,10"
        // gives only three parts and is rejected below.
        String[] parts = body.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            int current = Integer.parseInt(parts[0].trim());
            int status = Integer.parseInt(parts[1].trim());
            int peak = Integer.parseInt(parts[2].trim());
            int max = Integer.parseInt(parts[3].trim());
            int unique = Integer.parseInt(parts[4].trim());
            int bitrate = Integer.parseInt(parts[5].trim());
            // The page puts current listeners first and status second, so the two swap places
            // here, and the page's unique count goes into totalListeners.
            return new StreamMetadata(status, current, unique, peak, max, bitrate, parts[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * GETs the page and returns it as text, in the charset the response names, else ISO-8859-1
     * (HTTP's default for text). An error status is an IOException.
     */
    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            // Request properties must be set before getInputStream() sends the request.
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            try {
                // A charset name the platform does not know throws UnsupportedEncodingException,
                // which is an IOException, so it also ends in null.
                return GenericUtils.readAll(new InputStreamReader(in, getCharset(connection.getContentType())));
            } finally {
                // The stream is closed and then the connection dropped, even when reading fails.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The charset parameter of a Content-Type such as "text/html; charset=UTF-8", or ISO-8859-1
     * when there is none.
     */
    private static String getCharset(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                // The parameter name is matched in any case, so "Charset=utf-8" is found too. The
                // first charset parameter wins.
                if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                    // Quotes are removed, so charset="UTF-8" gives UTF-8.
                    return param.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return "ISO-8859-1";
    }

}
