/*
 * Value type for a playlist track, holding its uri, its text fields and a TrackType. Two items
 * count as the same when they have the same non-empty uri and the same type, and the type decides
 * what may be downloaded or shared. Items travel between components as a Parcel that writes the
 * seven fields in order and rebuilds them in the same order.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a podcast feed entry.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its empty uri is what makes it match nothing, itself included, because isSameAs requires a
     * non-empty uri.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared placeholder that is never the same as a playlist's item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files with a uri qualify. Assets, live streams and podcast entries never pass
     * this check.
     */
    boolean isDownloadable() {
        return type == TrackType.REMOTE && !isEmpty(uri);
    }

    boolean hasShareableUri() {
        // Live streams share their uri but are not downloadable. Assets and podcast entries are
        // neither shared nor downloaded here.
        return (type == TrackType.REMOTE || type == TrackType.LIVE_STREAM) && !isEmpty(uri);
    }

    boolean isSameAs(AudioItem other) {
        // Equal uris with different types do not match, for example the same URL as REMOTE and as
        // LIVE_STREAM.
        return other != null && !isEmpty(uri) && uri.equals(other.uri) && type == other.type;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Accepts null on both sides: a null first item gives false, and so does a null second
        // item through isSameAs.
        return a != null && a.isSameAs(b);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // artist, album and year are set after construction because the constructor does not
            // take them. The reads still follow the write order, with the type last.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
