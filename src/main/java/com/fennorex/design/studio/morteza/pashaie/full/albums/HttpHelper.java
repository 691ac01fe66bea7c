package com.fennorex.design.studio.morteza.pashaie.full.albums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and streams their bodies into files.
 */
public final class HttpHelper {
    /**
     * Told of each chunk read; onProgress returning true cancels the download.
     */
    public interface ProgressListener {
        boolean onProgress(long bytes);

        void onBytesDownloaded(long bytes);
    }

    private HttpHelper() {
    }

    /**
     * Connects and checks the response code; a code other than 2xx is an IOException.
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }
}
