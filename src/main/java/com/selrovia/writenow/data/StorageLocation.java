/*
 * Wraps either a local file or a content URI as one storage target, so callers can open streams
 * and compare locations without caring which kind they hold. Each factory sets only one field; the
 * getters throw on the absent one, so check hasFile or hasUri first.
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

public class StorageLocation {

    private final File file;
    private final Uri uri;

    private StorageLocation(File file, Uri uri) {
        this.file = file;
        this.uri = uri;
    }

    /**
     * Compares by string form: two null locations are equal, and a file equals a URI only if their
     * texts match.
     */
    public static boolean isSame(StorageLocation a, StorageLocation b) {
        String aStr = a == null ? null : a.toString();
        String bStr = b == null ? null : b.toString();
        return Objects.equal(aStr, bStr);
    }

    public static StorageLocation ofFile(File location) {
        return new StorageLocation(location, null);
    }

    public static StorageLocation ofUri(Uri location) {
        return new StorageLocation(null, location);
    }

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
     * Tries the file first; returns null if neither field is set or opening throws. The caller
     * must close the stream.
     */
    public InputStream openInput(Context context) {
        try {
            if (file != null) {
                return new FileInputStream(file);
            } else if (uri != null) {
                return context.getContentResolver().openInputStream(uri);
            }
        } catch (Exception e) {
            // ignored
        }
        return null;
    }

    public OutputStream openOutput(Context context) {
        try {
            if (file != null) {
                // Truncates an existing file.
                return new FileOutputStream(file);
            } else if (uri != null) {
                return context.getContentResolver().openOutputStream(uri);
            }
        } catch (Exception e) {
            // ignored
        }
        return null;
    }

    @Override
    public String toString() {
        if (hasFile()) {
            return getFile().getAbsolutePath();
        } else if (hasUri()) {
            return getUri().toString();
        }
        // Reached only when both fields are null, as with ofFile(null).
        return super.toString();
    }
}
