/*
 * Holds an album's tracks and a current index that is -1 or within range, with moves that honour
 * the repeat mode. PlaylistExpander assembles a playlist from resource arrays, fetching each
 * PODCAST RSS feed and turning its items into REMOTE tracks, while filling the album's blank
 * details from whichever feed supplies them first. Its volatile state lets cancel stop the loop
 * from another thread, and build returns null after a cancel or failure. PlaylistFile saves a
 * playlist as a JSON object with a tracks array and restores it in two steps: open reads the text,
 * then createPlaylist parses it, each honouring a cancel set in state.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An album's track list with its current position, order and repeat modes. Changed only on the
 * main thread; the managers build new ones on their worker threads.
 */
class Playlist {
    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /**
     * Tells moveToNext whether the user skipped or a track ended, which changes what the repeat
     * modes do at the end of the list.
     */
    enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    String id;
    String title;
    String description;
    String author;
    String date;
    String lastModified;
    String link;
    String url;
    String category;
    String coverImage;
    String language;
    String folder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Filled only by this class and its nested builders; outside code reads it through getItem,
     * size and the index lookups.
     */
    private List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; the methods here keep it at -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when some entry of the arrays is a PODCAST feed with a URL.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Pairs entries by position and stops at the shorter array, so an extra type with no file
        // is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Types are compared by enum name, so the resource strings must spell PODCAST exactly.
            if (AudioItem.TrackType.PODCAST.name().equals(types[i]) && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the comparisons; there is nothing to prepare.
     */
    static void prepareComparison() {
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index clears the selection instead of being clamped: with 3 tracks, 5
        // gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by identity, so a separate AudioItem holding the same data is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with that uri wins; a null argument never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Compares ids only; a playlist with a null id is never the same as any other.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isIdenticalTo(Object other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Same length and AudioItem.areSame at each position; what counts as the same item is
            // decided by areSame.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reorders the tracks; the current index follows the current track.
     */
    void shuffle() {
        // Captured before shuffling because the shuffle moves it; indexOf then finds it again by
        // identity.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current track the index stays -1.
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /**
     * Returns false at the end of the list when a completed track is not to be followed by another.
     */
    boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the index so the same track plays again; a manual skip still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Past the last track a manual skip wraps to 0 in every repeat mode, but a completed track
        // wraps only under ALL_TRACKS. With 3 tracks, index 2, OFF and TRACK_COMPLETED, this
        // returns false and leaves the index at 2.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Wraps from the first track, or from none, to the last: with 4 tracks both 0 and -1 go to
        // 3.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }

    /**
     * Builds a playlist from resource arrays, fetching the episodes of PODCAST feeds.
     */
    static class PlaylistExpander {
        /**
         * expand moves state from PENDING to RUNNING and then to DONE or FAILED; cancel can set
         * CANCELLED at any point.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, FAILED = 3, CANCELLED = 4;

        String id;
        String title;
        String description;
        String author;
        String date;
        String lastModified;
        String link;
        String url;
        String category;
        String coverImage;
        String language;
        LoadMode loadMode;
        PlaylistMode playlistMode;
        RepeatMode repeatMode;
        String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel may run on a different thread from expand and parseFeed, which
         * poll it.
         */
        private volatile int state = PENDING;
        /**
         * The feed connection being read, held so cancel can disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Every array must be at least as long as files or the indexing throws, and an unknown
         * type name makes valueOf throw.
         */
        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Blocks until every entry is added or a feed fails; a cancel stops it between entries.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            // The state check ends the loop before the next entry once FAILED or CANCELLED is set.
            for (int i = 0; i < files.length && state == RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type != AudioItem.TrackType.PODCAST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // Episodes are appended at this entry's place, so the arrays' order is kept
                    // across plain tracks and feeds.
                    readFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // A disconnect from cancel surfaces here as an IOException; it stays CANCELLED
                    // so isCancelled still reports it.
                    if (state != CANCELLED) {
                        state = FAILED;
                    }
                }
            }
            // Only a loop that ran to the end without a cancel or failure becomes DONE.
            if (state == RUNNING) {
                state = DONE;
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Connect and read timeouts are 30 s and 60 s; a response outside 2xx throws and fails
            // the expansion.
            connection = HttpHelper.openConnection(feedUrl, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            // A cancel that came before the connection was kept could not disconnect it.
            if (state == CANCELLED) {
                connection.disconnect();
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // The first feed's address becomes the playlist url unless one was set beforehand.
                if (url == null) {
                    url = feedUrl;
                }
                parseFeed(parser);
            } finally {
                connection.disconnect();
                // Cleared so a later cancel does not disconnect a connection that is already
                // finished.
                connection = null;
            }
        }

        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = null;
            String channelAuthor = null;
            List<AudioItem> episodes = new ArrayList<>();
            String[] episode = null; // title, description, author, pubDate, enclosure
            boolean inImage = false;
            // Stops at the end of the document or once state leaves RUNNING; the episodes gathered
            // so far are still added below.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == RUNNING; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    // An item without an enclosure url is dropped, since it has nothing to play.
                    if ("item".equals(name) && episode != null) {
                        if (episode[4] != null) {
                            AudioItem item = new AudioItem(episode[4], episode[0], episode[1], AudioItem.TrackType.REMOTE);
                            // Falls back to the channel's itunes:author, which is only known if it
                            // came before this item.
                            item.artist = episode[2] != null ? episode[2] : channelAuthor;
                            item.album = channelTitle;
                            // Takes the first run of exactly four digits standing as its own word,
                            // so a time like 10:00 is skipped but any standalone four-digit number
                            // is taken; none gives null.
                            Matcher year = Pattern.compile("\\b(\\d{4})\\b").matcher(episode[3] == null ? "" : episode[3]);
                            item.year = year.find() ? year.group(1) : null;
                            episodes.add(item);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Inside an item the episode's tags are captured; the same tag names outside items
                // describe the channel.
                if ("item".equals(name)) {
                    episode = new String[5];
                } else if (episode != null) {
                    if ("title".equals(name)) {
                        episode[0] = parser.nextText();
                    } else if ("description".equals(name)) {
                        episode[1] = parser.nextText();
                    } else if ("itunes:author".equals(name)) {
                        episode[2] = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        episode[3] = parser.nextText();
                    } else if ("enclosure".equals(name)) {
                        // The enclosure's address comes from its url attribute, not from element
                        // text.
                        episode[4] = parser.getAttributeValue(null, "url");
                    }
                } else if ("image".equals(name)) {
                    // Marks the channel's image element so its url child becomes the cover and its
                    // title is not taken as the channel title.
                    inImage = true;
                } else if (inImage) {
                    // Only the first cover is kept, whichever of image or itunes:image comes
                    // first.
                    if ("url".equals(name) && coverImage == null) {
                        coverImage = parser.nextText();
                    }
                } else if ("title".equals(name)) {
                    // channelTitle names the album of this feed's later episodes; the playlist
                    // title is filled only when still unset.
                    channelTitle = parser.nextText();
                    if (title == null) {
                        title = channelTitle;
                    }
                } else if ("link".equals(name)) {
                    // firstOf keeps a value already set by the caller or an earlier feed, so a
                    // second feed's link is ignored once the first supplied one.
                    link = firstOf(link, parser.nextText());
                } else if ("description".equals(name)) {
                    description = firstOf(description, parser.nextText());
                } else if ("language".equals(name)) {
                    language = firstOf(language, parser.nextText());
                } else if ("pubDate".equals(name)) {
                    date = firstOf(date, parser.nextText());
                } else if ("lastBuildDate".equals(name)) {
                    lastModified = firstOf(lastModified, parser.nextText());
                } else if ("itunes:author".equals(name)) {
                    channelAuthor = parser.nextText();
                    author = firstOf(author, channelAuthor);
                } else if ("category".equals(name)) {
                    category = firstOf(category, parser.nextText());
                } else if ("itunes:category".equals(name)) {
                    category = firstOf(category, parser.getAttributeValue(null, "text"));
                } else if ("itunes:image".equals(name)) {
                    coverImage = firstOf(coverImage, parser.getAttributeValue(null, "href"));
                }
            }
            // This feed's episodes are appended together once parsing ends.
            items.addAll(episodes);
        }

        private static String firstOf(String current, String value) {
            return current != null ? current : value;
        }

        /**
         * The playlist, or null when the expansion was cancelled or failed.
         */
        Playlist build() {
            // A builder that never ran expand, such as one filled by addTracks, is still PENDING
            // and builds normally.
            if (state == CANCELLED || state == FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.date = date;
            playlist.lastModified = lastModified;
            playlist.link = link;
            playlist.url = url;
            playlist.category = category;
            playlist.coverImage = coverImage;
            playlist.language = language;
            playlist.playlistMode = playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.items.addAll(items);
            // Starts on the first track, or at -1 when there are none.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        boolean isCancelled() {
            return state == CANCELLED;
        }

        /**
         * Safe from the main thread: a feed being read is disconnected so the read ends.
         */
        void cancel() {
            // Set before disconnecting so the IOException the read then throws is not taken as a
            // failure.
            state = CANCELLED;
            // Read once into a local because readFeed may null the field between the check and the
            // call.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, and reads it back.
     */
    static class PlaylistFile {
        enum FileState { IDLE, READING, WRITING, FAILED, CANCELLED }

        /**
         * volatile so a cancel set from another thread is seen by the read and write loops; FAILED
         * and CANCELLED remain until the next call sets a new state.
         */
        volatile FileState state = FileState.IDLE;
        /**
         * The file's last modification time, set by open.
         */
        long timestamp;
        /**
         * Set only by the one-argument constructor and read by write.
         */
        private Playlist playlist;
        /**
         * Text read by open and parsed later by createPlaylist; it stays null until open
         * completes.
         */
        private String text;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's text without parsing it; a missing file throws FileNotFoundException.
         */
        void open(Context context, String filename) throws IOException {
            state = FileState.READING;
            // Read before opening; it is 0 when the file does not exist.
            timestamp = context.getFileStreamPath(filename).lastModified();
            StringBuilder sb = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel between chunks returns without setting text, leaving CANCELLED so
                    // createPlaylist returns null.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    sb.append(buffer, 0, n);
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            text = sb.toString();
        }

        Playlist createPlaylist(Context context) throws IOException {
            if (state == FileState.CANCELLED) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                // Header fields are optional; a missing key gives null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.date = json.optString("date", null);
                result.lastModified = json.optString("lastModified", null);
                result.link = json.optString("link", null);
                result.url = json.optString("url", null);
                result.category = json.optString("category", null);
                result.coverImage = json.optString("coverImage", null);
                result.language = json.optString("language", null);
                result.folder = json.optString("folder", null);
                // playlistMode, repeatMode, tracks, each track's type and currentIndex are
                // required; a missing key or an unknown enum name becomes an IOException with
                // state FAILED.
                result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // A saved index outside the restored tracks becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                state = FileState.IDLE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            String json;
            try {
                JSONObject out = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("date", playlist.date)
                        .put("lastModified", playlist.lastModified).put("link", playlist.link).put("url", playlist.url)
                        .put("category", playlist.category).put("coverImage", playlist.coverImage)
                        .put("language", playlist.language).put("folder", playlist.folder)
                        .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A cancel during serialisation throws before the file is opened, so the
                    // existing file is left as it was.
                    if (state == FileState.CANCELLED) {
                        throw new IOException("cancelled");
                    }
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json = out.put("tracks", tracks).toString();
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // The JSON is built in full first, so a JSON error never reaches this step;
            // MODE_PRIVATE replaces any earlier content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // Returns to IDLE only after the bytes are written and the stream closed.
            state = FileState.IDLE;
        }

        boolean isReading() {
            return state == FileState.READING;
        }

        boolean isWriting() {
            return state == FileState.WRITING;
        }

        boolean hasFailed() {
            return state == FileState.FAILED;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
