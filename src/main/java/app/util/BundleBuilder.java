/*
 * Wraps one Bundle created in the private constructor. Every put method writes into that Bundle
 * and returns the same builder, so callers can chain puts in one expression and finish with
 * getBundle.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcelable;

public class BundleBuilder {
    private Bundle mBundle;

    private BundleBuilder() {
        mBundle = new Bundle();
    }

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    /**
     * Returns the builder's own Bundle rather than a copy, so any later put on this builder still
     * changes it.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        mBundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putLong(String key, long value) {
        mBundle.putLong(key, value);
        return this;
    }

    public BundleBuilder putParcelable(String key, Parcelable value) {
        mBundle.putParcelable(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        mBundle.putString(key, value);
        return this;
    }

    public BundleBuilder putStringArray(String key, String[] value) {
        mBundle.putStringArray(key, value);
        return this;
    }
}
