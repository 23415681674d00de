package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

/**
 * Immutable file metadata. Every string field is non-null when built through the builder.
 */
public class Attachment implements Typed {
    private final String name;
    private final String mimeType;
    private final String url;
    private final long size;
    private final long modifiedTime;
    private final boolean encrypted;
    private final String path;
    private final String hash;
    private final String preview;

    public static AttachmentBuilder newBuilder() {
        return new AttachmentBuilder();
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getPreview() {
        return preview;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeString(url);
        dest.writeLong(size);
        dest.writeLong(modifiedTime);
        // The boolean is sent as an int, 1 or 0, because it is read back with readInt() == 1.
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeString(path);
        dest.writeString(hash);
        dest.writeString(preview);
    }

    /**
     * name and mimeType have no builder default, so build() throws unless both were set. The other
     * strings default to "".
     */
    private Attachment(String name, String mimeType, String url, long size, long modifiedTime, boolean encrypted, String path, String hash, String preview) {
        this.name = Preconditions.checkNotNull(name);
        this.mimeType = Preconditions.checkNotNull(mimeType);
        this.url = Preconditions.checkNotNull(url);
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.encrypted = encrypted;
        this.path = Preconditions.checkNotNull(path);
        this.hash = Preconditions.checkNotNull(hash);
        this.preview = Preconditions.checkNotNull(preview);
    }

    /**
     * Must read fields in the same order writeToParcel wrote them; the string fields are not
     * checked for null here.
     */
    private Attachment(Parcel in) {
        name = in.readString();
        mimeType = in.readString();
        url = in.readString();
        size = in.readLong();
        modifiedTime = in.readLong();
        encrypted = in.readInt() == 1;
        path = in.readString();
        hash = in.readString();
        preview = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Attachment createFromParcel(Parcel parcel) {
            return new Attachment(parcel);
        }

        @Override
        public Attachment[] newArray(int i) {
            return new Attachment[i];
        }
    };

    /**
     * Builder for an Attachment.
     */
    public static class AttachmentBuilder {
        private String name;
        private String mimeType;
        /**
         * Defaulted to "", and its setter turns null into "", so the constructor's null check
         * cannot fail for this field.
         */
        private String url = "";
        private long size;
        private long modifiedTime;
        private boolean encrypted;
        private String path = "";
        private String hash = "";
        private String preview = "";

        public Attachment build() {
            return new Attachment(name, mimeType, url, size, modifiedTime, encrypted, path, hash, preview);
        }

        public AttachmentBuilder setMimeType(String mimeType) {
            // Unlike the optional fields, a null here throws at once instead of being turned into
            // "".
            this.mimeType = Preconditions.checkNotNull(mimeType);
            return this;
        }

        public AttachmentBuilder setSize(long size) {
            this.size = size;
            return this;
        }

        public AttachmentBuilder setUrl(String url) {
            this.url = url == null ? "" : url;
            return this;
        }

        public AttachmentBuilder setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
            return this;
        }

        public AttachmentBuilder setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        public AttachmentBuilder setPreview(String preview) {
            this.preview = preview == null ? "" : preview;
            return this;
        }

        public AttachmentBuilder setName(String name) {
            this.name = Preconditions.checkNotNull(name);
            return this;
        }

        public AttachmentBuilder setPath(String path) {
            this.path = path == null ? "" : path;
            return this;
        }

        public AttachmentBuilder setHash(String hash) {
            this.hash = hash == null ? "" : hash;
            return this;
        }


        private AttachmentBuilder() {
        }
    }
}
