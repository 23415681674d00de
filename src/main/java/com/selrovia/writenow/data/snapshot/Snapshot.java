/*
 * Holds an immutable description of one snapshot: source directory, a creation timestamp taken at
 * construction, a random nonce, its type and the set of selected entries. Instances come only
 * through SnapshotBuilder, which always produces SELECTIVE snapshots and passes the built entry
 * set in through assignEntries after construction, because the entry set is the one field the
 * constructor does not fix.
 */
package com.selrovia.writenow.data.snapshot;

import static com.google.common.base.Preconditions.checkNotNull;

import app.file.FileUtils;
import app.util.RandomStrings;
import app.util.TimeUtils;

import com.selrovia.writenow.data.AppStoragePaths;
import com.google.common.collect.ImmutableSet;

import android.content.Context;

import java.io.File;
import java.util.Set;

public class Snapshot {
    private final Type type;
    private final File directory;
    private final long timestamp;
    private final String nonce;
    /**
     * Starts as an empty set so getEntries never yields null, even when no entries were assigned;
     * storeEntries keeps that by rejecting null.
     */
    private Set entries = ImmutableSet.of();

    public static SnapshotBuilder builder(File directory) {
        return new SnapshotBuilder(directory);
    }

    public static SnapshotBuilder builderFor(Context context) {
        return builder(AppStoragePaths.getNotesDir(context));
    }

    public static class SnapshotBuilder {
        private final File directory;
        private final ImmutableSet.Builder entries;

        private SnapshotBuilder(File directory) {
            this.entries = ImmutableSet.builder();
            this.directory = checkNotNull(directory);
        }

        public SnapshotBuilder entries(Iterable items) {
            entries.addAll(items);
            return this;
        }

        /**
         * Each build call yields a new snapshot with its own timestamp and nonce, holding all
         * entries collected so far.
         */
        public Snapshot build() {
            Snapshot snapshot = new Snapshot(Type.SELECTIVE, directory);
            Snapshot.assignEntries(snapshot, entries.build());
            return snapshot;
        }
    }

    // Visible for embedded builder class
    static void assignEntries(Snapshot snapshot, Set entries) {
        snapshot.storeEntries(entries);
    }
    private void storeEntries(Set entries) {
        this.entries = checkNotNull(entries);
    }

    public String getNonce() {
        return nonce;
    }

    Set getEntries() {
        return entries;
    }

    public File getDirectory() {
        return directory;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Type getType() {
        return type;
    }

    /**
     * The pattern has only second resolution, so two snapshots created within the same second get
     * the same display name.
     */
    public String getDisplayName() {
        String format = "MMM-dd-yyyy-HH:mm:ss";
        String date = TimeUtils.formatWithPattern(format, getTimestamp());
        String sessionName = FileUtils.joinWithDash("Write-Now", date);
        return FileUtils.sanitizeFileName(sessionName);
    }

    private Snapshot(Type type, File directory) {
        this.type = checkNotNull(type);
        this.directory = checkNotNull(directory);
        this.timestamp = TimeUtils.now();
        this.nonce = FileUtils.joinWithDash(RandomStrings.hexString(8));
    }

    public enum Type {
        CLONE,
        SELECTIVE
    }
}
