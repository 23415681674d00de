/*
 * Holds either a local File or a content Uri and opens streams on whichever is present. The
 * factories set only one of them, and the getters throw on the absent one, so callers check
 * hasFile or hasUri first.
 */
package com.selrovia.writenow.data;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores either a File or an Uri to a file
 */
public class FileOrUri {

    private final File file;
    private final Uri uri;

    private FileOrUri(File file, Uri uri) {
        this.file = file;
        this.uri = uri;
    }

    public static FileOrUri fromFile(File file) {
        return new FileOrUri(file, null);
    }

    public static FileOrUri fromUri(Uri uri) {
        return new FileOrUri(null, uri);
    }

    /**
     * Compares by toString, meaning the absolute path or the Uri string. Two nulls count as the
     * same, and a File and a Uri naming the same data do not.
     */
    public static boolean isSameSource(FileOrUri source1, FileOrUri source2) {
        return Objects.equal(
                source1 == null ? null : source1.toString(),
                source2 == null ? null : source2.toString()
                );
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException when this holds a Uri.
     */
    public File getFile() {
        return Preconditions.checkNotNull(file);
    }

    public Uri getUri() {
        return Preconditions.checkNotNull(uri);
    }

    public boolean hasFile() {
        return file != null;
    }

    public boolean hasUri() {
        return uri != null;
    }

    /**
     * Returns null on any failure or when neither source is set. The caller owns and must close
     * the stream.
     */
    public InputStream openInputStream(Context context) {
        try {
            if (file != null) {
                return new FileInputStream(file);

            } else if (uri != null) {
                return context.getContentResolver().openInputStream(uri);
            }

        } catch (Exception e) {
            // Ignore
        }

        return null;
    }

    /**
     * A File target is opened with FileOutputStream, which overwrites the file. Failures return
     * null.
     */
    public OutputStream openOutputStream(Context context) {
        try {
            if (file != null) {
                return new FileOutputStream(file);

            } else if (uri != null) {
                return context.getContentResolver().openOutputStream(uri);
            }

        } catch (Exception e) {
            // Ignore
        }

        return null;
    }

    @Override
    public String toString() {
        if (hasFile()) return getFile().getAbsolutePath();
        if (hasUri()) return getUri().toString();

        // Reached only when neither field is set, for example fromFile(null).
        return super.toString();
    }
}
