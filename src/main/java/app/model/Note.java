package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

public class Note implements Typed {
    private final long id;
    private final String label;
    private final long parentId;
    private final int type;
    private final Attachment attachment;
    private final long createdAt;
    private final long modifiedAt;

    public static NoteBuilder newBuilder() {
        return new NoteBuilder();
    }

    /**
     * Copies every field, so a listed entry keeps its trash origin.
     */
    public static NoteBuilder toBuilder(Note note) {
        return newBuilder()
                .setId(note.getId())
                .setParentId(note.getParentId())
                .setType(note.getType())
                .setLabel(note.getLabel())
                .setAttachment(note.getAttachment())
                .setCreatedAt(note.getCreatedAt())
                .setModifiedAt(note.getModifiedAt());
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public long getParentId() {
        return parentId;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isArchived() {
        // True when createdAt is above 0 or the id is 1. For example, id 5 with createdAt 0 gives
        // false.
        return createdAt > 0 || id == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field, or every later value
        // is read wrongly.
        dest.writeLong(id);
        dest.writeLong(parentId);
        dest.writeInt(type);
        dest.writeString(label);
        dest.writeParcelable(attachment, flags);
        dest.writeLong(createdAt);
        dest.writeLong(modifiedAt);
    }

    private Note(long id, long parentId, int type, String label, Attachment attachment, long createdAt, long modifiedAt) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        // label must not be null. The builder defaults it to "", but setLabel(null) makes build()
        // throw.
        this.label = Preconditions.checkNotNull(label);
        this.attachment = attachment;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
    }

    /**
     * This path skips the null and type checks, so the values arrive exactly as they were written.
     */
    private Note(Parcel in) {
        id = in.readLong();
        parentId = in.readLong();
        type = in.readInt();
        label = in.readString();
        attachment = in.readParcelable(Attachment.class.getClassLoader());
        createdAt = in.readLong();
        modifiedAt = in.readLong();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Note createFromParcel(Parcel parcel) {
            return new Note(parcel);
        }

        @Override
        public Note[] newArray(int i) {
            return new Note[i];
        }
    };

    /**
     * Builder for a Note.
     */
    public static class NoteBuilder {
        /**
         * id, type and the timestamps default to 0. A type of 0 fails the check in build().
         */
        private long id;
        private long parentId = 0;
        private int type;
        private String label = "";
        private Attachment attachment;
        private long createdAt;
        private long modifiedAt;

        public Note build() {
            // the type must be positive
            Preconditions.checkArgument(type > 0);
            return new Note(id, parentId, type, label, attachment, createdAt, modifiedAt);
        }

        public NoteBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public NoteBuilder setId(long id) {
            this.id = id;
            return this;
        }

        public NoteBuilder setAttachment(Attachment attachment) {
            this.attachment = attachment;
            return this;
        }

        public NoteBuilder setParentId(long parentId) {
            this.parentId = parentId;
            return this;
        }

        public NoteBuilder setModifiedAt(long modifiedAt) {
            this.modifiedAt = modifiedAt;
            return this;
        }

        public NoteBuilder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public NoteBuilder setType(int type) {
            this.type = type;
            return this;
        }

        private NoteBuilder() {
        }
    }
}
