/*
 * Immutable record of a note's attached file: its note id, file name, title, timestamps,
 * encryption flag, preview, search text and color. Instances come from AttachmentBuilder, which
 * turns null optional strings into "" and refuses a null note id or file name. They can also come
 * from a Parcel, which restores the fields in the order writeToParcel wrote them. getType reports
 * 1 for every attachment.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

public class Attachment implements Typed {
    private final String noteId;
    private final String fileName;
    private final String title;
    private final long created;
    private final long modifiedTime;
    private final boolean encrypted;
    private final String preview;
    private final String searchText;
    private final String color;

    public static AttachmentBuilder newBuilder() {
        return new AttachmentBuilder();
    }

    public long getCreated() {
        return created;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int getType() {
        // A fixed kind of 1, shared by every attachment, unlike Note, which returns its stored
        // type.
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getColor() {
        return color;
    }

    public String getNoteId() {
        return noteId;
    }

    public String getPreview() {
        return preview;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor; moving one
        // line shifts every later field.
        dest.writeString(noteId);
        dest.writeString(fileName);
        dest.writeString(title);
        dest.writeLong(created);
        dest.writeLong(modifiedTime);
        // The boolean goes through the parcel as int 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeString(preview);
        dest.writeString(searchText);
        dest.writeString(color);
    }

    /**
     * noteId and fileName have no builder default, so build() throws unless both were set. The
     * other strings default to "".
     */
    private Attachment(String noteId, String fileName, String title, long created, long modifiedTime, boolean encrypted, String preview, String searchText, String color) {
        this.noteId = Preconditions.checkNotNull(noteId);
        this.fileName = Preconditions.checkNotNull(fileName);
        this.title = Preconditions.checkNotNull(title);
        this.created = created;
        this.modifiedTime = modifiedTime;
        this.encrypted = encrypted;
        this.preview = Preconditions.checkNotNull(preview);
        this.searchText = Preconditions.checkNotNull(searchText);
        this.color = Preconditions.checkNotNull(color);
    }

    /**
     * Runs none of the null checks of the other constructor; fields take whatever the parcel
     * yields, in writeToParcel's order.
     */
    private Attachment(Parcel in) {
        noteId = in.readString();
        fileName = in.readString();
        title = in.readString();
        created = in.readLong();
        modifiedTime = in.readLong();
        encrypted = in.readInt() == 1;
        preview = in.readString();
        searchText = in.readString();
        color = in.readString();
    }

    /**
     * Parcel.readParcelable uses this, as Note does, to rebuild an attachment.
     */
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
        private String noteId;
        private String fileName;
        private String title = "";
        /**
         * created and modifiedTime default to 0, and encrypted to false, when they are not set.
         */
        private long created;
        private long modifiedTime;
        private boolean encrypted;
        private String preview = "";
        private String searchText = "";
        private String color = "";

        public Attachment build() {
            // Each call makes a new Attachment from the current values, so one builder can build
            // several.
            return new Attachment(noteId, fileName, title, created, modifiedTime, encrypted, preview, searchText, color);
        }

        public AttachmentBuilder setFileName(String fileName) {
            // Rejects null at once with NullPointerException, rather than at build().
            this.fileName = Preconditions.checkNotNull(fileName);
            return this;
        }

        public AttachmentBuilder setCreated(long created) {
            this.created = created;
            return this;
        }

        public AttachmentBuilder setTitle(String title) {
            // A null title becomes "", so the constructor's null check never fails for it;
            // setColor, setPreview and setSearchText follow the same rule.
            this.title = title == null ? "" : title;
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

        public AttachmentBuilder setColor(String color) {
            this.color = color == null ? "" : color;
            return this;
        }

        public AttachmentBuilder setNoteId(String noteId) {
            this.noteId = Preconditions.checkNotNull(noteId);
            return this;
        }

        public AttachmentBuilder setPreview(String preview) {
            this.preview = preview == null ? "" : preview;
            return this;
        }

        public AttachmentBuilder setSearchText(String searchText) {
            this.searchText = searchText == null ? "" : searchText;
            return this;
        }


        private AttachmentBuilder() {
        }
    }
}
