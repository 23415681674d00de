/*
 * Fluent builder for the ContentValues that the table classes write. putLongIf adds the value only
 * when its condition holds, so one update can leave a column untouched.
 */
package dbutil;

import android.content.ContentValues;

public class ContentValuesBuilder {
    private final ContentValues values = new ContentValues();

    public static ContentValuesBuilder create() {
        return new ContentValuesBuilder();
    }

    public ContentValuesBuilder put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public ContentValuesBuilder put(String key, long value) {
        values.put(key, value);
        return this;
    }

    public ContentValuesBuilder put(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    public ContentValuesBuilder putString(String key, String value) {
        return put(key, value);
    }

    public ContentValuesBuilder putLong(String key, long value) {
        return put(key, value);
    }

    public ContentValuesBuilder putInt(String key, int value) {
        values.put(key, value);
        return this;
    }

    public ContentValuesBuilder putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public ContentValuesBuilder putLongIf(String key, long value, boolean condition) {
        return condition ? put(key, value) : this;
    }

    public ContentValues build() {
        return values;
    }
}
