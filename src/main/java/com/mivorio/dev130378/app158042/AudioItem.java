package com.mivorio.dev130378.app158042;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a stream, a remote playlist entry, an asset in the playlist's folder
 * or a remote audio file. Every text field is non-null ("" when unknown).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the RadioNNNN_track_types arrays; value is the array's spelling.
     */
    public enum TrackType {
        STREAM("stream"),
        PLAYLIST("playlist"),
        ASSET("asset"),
        FILE("file");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        /**
         * Live streams and the playlists that list them have no end and cannot be saved as a file.
         */
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        /**
         * An unknown or empty name is taken as a stream.
         */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.value.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String bitrate = "";
    public String metadata = "";
    public TrackType type = TrackType.STREAM;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        genre = in.readString();
        bitrate = in.readString();
        metadata = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    /**
     * The one empty item, which matches no track of a list (callers compare with isSameAs).
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both are the same track (see isSameAs).
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    /**
     * Same uri and same title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean hasShareableUrl() {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(bitrate);
        dest.writeString(metadata);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
