/*
 * Immutable entry in the note tree: an id, a parent id, a positive type, a label, an optional
 * Attachment and trash data (timestamp and origin id). NoteBuilder assembles it and checks the
 * type and a non-null label; toBuilder copies a note into a builder so one field can change.
 * Parcel support writes the fields in one fixed order and reads them back in that order, nesting
 * the attachment as a Parcelable.
 */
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
    private final long trashTimestamp;
    private final long trashOriginId;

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
                .setTrashTimestamp(note.getTrashTimestamp())
                .setTrashOriginId(note.getTrashOriginId());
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

    public long getTrashOriginId() {
        return trashOriginId;
    }

    public long getTrashTimestamp() {
        return trashTimestamp;
    }

    public boolean isTrashed() {
        // True when trashTimestamp is above 0 or the id is 1. For example, id 5 with trashTimestamp
        // 0 gives false.
        return trashTimestamp > 0 || id == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(parentId);
        dest.writeInt(type);
        dest.writeString(label);
        // The attachment may be null; writeParcelable records that, and readParcelable on the
        // other side gives back null.
        dest.writeParcelable(attachment, flags);
        dest.writeLong(trashTimestamp);
        dest.writeLong(trashOriginId);
    }

    private Note(long id, long parentId, int type, String label, Attachment attachment, long trashTimestamp, long trashOriginId) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        // A null label passed to setLabel reaches this check and throws NullPointerException; the
        // builder's default is "".
        this.label = Preconditions.checkNotNull(label);
        // Not checked, so a note may have no attachment.
        this.attachment = attachment;
        this.trashTimestamp = trashTimestamp;
        this.trashOriginId = trashOriginId;
    }

    private Note(Parcel in) {
        id = in.readLong();
        parentId = in.readLong();
        type = in.readInt();
        label = in.readString();
        // Attachment's class loader lets the parcel find Attachment.CREATOR; the reads must follow
        // writeToParcel's order.
        attachment = in.readParcelable(Attachment.class.getClassLoader());
        trashTimestamp = in.readLong();
        trashOriginId = in.readLong();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Note createFromParcel(Parcel parcel) {
            // Routes to the private Parcel constructor, skipping the builder's type and label
            // checks.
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
         * id, type and the trash fields default to 0. A type of 0 fails the check in build().
         */
        private long id;
        private long parentId = 0;
        private int type;
        private String label = "";
        private Attachment attachment;
        private long trashTimestamp;
        private long trashOriginId;

        /**
         * The failure is an IllegalArgumentException, and a negative type such as -1 fails the
         * same way as 0.
         */
        public Note build() {
            // the type must be positive
            Preconditions.checkArgument(type > 0);
            return new Note(id, parentId, type, label, attachment, trashTimestamp, trashOriginId);
        }

        public NoteBuilder setLabel(String label) {
            // Unlike Attachment's setters, this keeps null and rejects it only when build() calls
            // the constructor.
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

        public NoteBuilder setTrashOriginId(long trashOriginId) {
            this.trashOriginId = trashOriginId;
            return this;
        }

        public NoteBuilder setTrashTimestamp(long trashTimestamp) {
            this.trashTimestamp = trashTimestamp;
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
