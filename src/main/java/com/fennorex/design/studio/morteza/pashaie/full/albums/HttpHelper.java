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

    /**
     * True when the response's media type is one of contentTypes.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        String mediaType = type.split(";", 2)[0].trim();
        for (String candidate : contentTypes) {
            if (candidate.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into a ".part" file beside file and renames it when complete, so a
     * cancelled or failed download never leaves a file at file's path.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                listener.onBytesDownloaded(n);
                if (listener.onProgress(n)) {
                    out.close();
                    part.delete();
                    return;
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to save " + file);
        }
    }
}
