/*
 * Describes an image held by the composer: its content URI, an added time, its byte size and its
 * pixel dimensions. fromUri builds one by reading only the image bounds. The Parcel constructor
 * and writeToParcel carry it between components, and equality looks at the URI alone.
 */
package com.selrovia.writenow.composer.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import app.file.FileSizes;

import java.io.IOException;
import java.io.InputStream;

public class ImageAttachment implements Parcelable {
    /**
     * Placeholder with Uri.EMPTY and every number set to zero.
     */
    public static ImageAttachment empty() {
        return new ImageAttachment(Uri.EMPTY, 0, 0, 0, 0);
    }

    public static ImageAttachment fromUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("Image provider returned no stream");
            }
            BitmapFactory.decodeStream(inputStream, null, options);
        }

        // A stream that is not a readable image leaves the bounds unset, which is reported as an
        // IOException rather than as a zero-size attachment.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Image could not be decoded");
        }

        // The added time is always 0 here, and the byte size is looked up from the URI separately
        // from the decode.
        return new ImageAttachment(
            uri,
            0,
            FileSizes.getUriSize(context, uri),
            options.outWidth,
            options.outHeight
        );
    }

    private final Uri uri;
    private final long addedTime;
    private final long fileSize;
    private final Size dimensions;

    public ImageAttachment(Uri uri, long addedTime, long fileSize, int width, int height) {
        this.uri = uri;
        this.addedTime = addedTime;
        this.fileSize = fileSize;
        this.dimensions = new Size(width, height);
    }

    private ImageAttachment(Parcel in) {
        // Fields are read in the order writeToParcel writes them: URI, added time, file size,
        // width, height. Changing one side alone misreads every later field.
        uri = in.readParcelable(Uri.class.getClassLoader());
        addedTime = in.readLong();
        fileSize = in.readLong();
        dimensions = new Size(in.readInt(), in.readInt());
    }

    public static final Creator<ImageAttachment> CREATOR = new Creator<ImageAttachment>() {
        @Override
        public ImageAttachment createFromParcel(Parcel in) {
            return new ImageAttachment(in);
        }

        @Override
        public ImageAttachment[] newArray(int size) {
            return new ImageAttachment[size];
        }
    };

    public long getFileSize() {
        return fileSize;
    }

    public Size getDimensions() {
        return dimensions;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ImageAttachment) {
            // Two attachments with the same URI are equal even when their sizes or times differ.
            return this.uri.equals(((ImageAttachment) other).uri);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeLong(addedTime);
        dest.writeLong(fileSize);
        dest.writeInt(dimensions.getWidth());
        dest.writeInt(dimensions.getHeight());
    }
}
