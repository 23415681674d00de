/*
 * Holds one media item's URI, added and modified timestamps, and pixel size, and writes them to
 * and rebuilds them from an Android Parcel. The private Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, and CREATOR connects the two. Equality and hashing depend
 * only on the URI.
 */
package com.selrovia.writenow.composer.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

public class MediaAttachment implements Parcelable {
    private final Uri uri;
    private final long dateAdded;
    private final long dateModified;
    private final Size dimensions;

    public MediaAttachment(Uri uri, long dateAdded, long dateModified, int width, int height) {
        this.uri = uri;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.dimensions = new Size(width, height);
    }

    private MediaAttachment(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        dateAdded = in.readLong();
        dateModified = in.readLong();
        // Java evaluates arguments left to right, so the first int read becomes the width,
        // matching the write order below.
        this.dimensions = new Size(in.readInt(), in.readInt());
    }

    public static MediaAttachment empty() {
        // An attachment built here equals any other whose URI is Uri.EMPTY, whatever its dates or
        // size.
        return new MediaAttachment(Uri.EMPTY, 0, 0, 0, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Any change to this write order must be mirrored in the Parcel constructor.
        parcel.writeParcelable(uri, flags);
        parcel.writeLong(dateAdded);
        parcel.writeLong(dateModified);
        parcel.writeInt(dimensions.getWidth());
        parcel.writeInt(dimensions.getHeight());
    }

    public static final Creator<MediaAttachment> CREATOR = new Creator<MediaAttachment>() {
        @Override
        public MediaAttachment createFromParcel(Parcel in) {
            return new MediaAttachment(in);
        }

        @Override
        public MediaAttachment[] newArray(int size) {
            return new MediaAttachment[size];
        }
    };

    public Size getDimensions() { return dimensions; }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object object){
        // Attachments with the same URI compare equal even when their timestamps or dimensions
        // differ.
        if (object instanceof MediaAttachment) {
            MediaAttachment other = (MediaAttachment) object;
            return this.uri.equals(other.uri);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
