/*
 * Turns a live stream's uri into the address of its status page, fetches that page, takes the text
 * between the body tags and splits it into six integers and a title for a TrackInfo. Each failure
 * returns null after recording its code in error. doInBackground leaves uri and error in fields,
 * which onPostExecute reads to report the failure before passing the result on.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a live stream's status page (/7.html on the stream's host) and parses it. Failure codes:
 * -1 the page could not be fetched, -2 the stream uri is no http address, -3 the page is unreadable.
 */
final class MetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;
    /**
     * Kept by doInBackground so onPostExecute can name the stream in onError.
     */
    private String uri;
    /**
     * Read only when the result is null; every path that returns null sets it first.
     */
    private int error;

    MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        URL page;
        try {
            URL stream = new URL(uri);
            if (!("http".equals(stream.getProtocol()) || "https".equals(stream.getProtocol()))
                    || stream.getHost().isEmpty()) {
                error = -2;
                return null;
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException | NullPointerException e) {
            // Any uri the URL class rejects ends here with -2.
            error = -2;
            return null;
        }
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast v1 servers send the audio stream instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Only 200 counts; any other code, such as 204 or 404, gives -1.
                if (connection.getResponseCode() != 200) {
                    error = -1;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                html = new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Runs on the early -1 return as well as after a full read.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // Lowercased with a fixed locale so <BODY> and <body> both match; the indexes then cut the
        // original html.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing </body> gives end -1, which is below any found start.
        if (start < 0 || end < start) {
            error = -3;
            return null;
        }
        // The song title, last, may itself contain commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas gives -3; for example "1,2,3" splits into only three fields.
        if (fields.length < 7) {
            error = -3;
            return null;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                // Each of the first six fields must be a plain integer after trimming, so " 12"
                // parses but "12.5" gives -3.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null only on a path that set error.
        if (info == null) {
            callback.onError(uri, error);
        }
        callback.onTrackInfo(info);
    }
}
