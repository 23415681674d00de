/*
 * Keeps each widget's note binding in the private SharedPreferences file "widgets". The key is the
 * widget ID as a decimal string, and the value is a JSON object holding the note ID and the color
 * scheme's enum name. WidgetSettings writes that JSON in toString and reads it back in parse.
 * Lookups by note scan every entry, and load, save, clear and move act on one key each.
 */
package com.selrovia.writenow.widget.note;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrovia.writenow.widget.ui.WidgetColorScheme;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles persistence of various widget configuration states.
 */
abstract class NoteWidgetPrefs {
    /**
     * Immutable pair of note ID and color scheme; both are required to be non-null.
     */
    public static class WidgetSettings {
        private final String noteId;
        private final WidgetColorScheme colorScheme;

        /**
         * checkNotNull throws NullPointerException for a null note ID or scheme, so a settings
         * object never holds nulls.
         */
        private WidgetSettings(String noteId, WidgetColorScheme colorScheme) {
            this.noteId = Preconditions.checkNotNull(noteId);
            this.colorScheme = Preconditions.checkNotNull(colorScheme);
        }

        /**
         * Parses widget settings serialized in the provided String.
         *
         * @param data the data to extract settings from.
         * @return the settings object, or null if the data is malformed.
         */
        static WidgetSettings parse(String data) {
            return parseJson(data);
        }

        /**
         * A missing key or malformed text raises JSONException and yields null. valueOf maps the
         * stored name back to the enum constant.
         */
        private static WidgetSettings parseJson(String data) {
            try {
                final JSONObject json = new JSONObject(data);
                return WidgetSettings.of(
                    json.getString("noteId"),
                    WidgetColorScheme.valueOf(json.getString("colorScheme"))
                );
            } catch (JSONException e) {
                // Malformed data falls through to null
            }

            return null;
        }

        /**
         * Creates an {@code WidgetSettings} instance.
         *
         * @param noteId   the target note ID to associate with the widget.
         * @param scheme the color scheme to use when displaying the widget.
         */
        public static WidgetSettings of(String noteId, WidgetColorScheme scheme) {
            return new WidgetSettings(noteId, scheme);
        }

        /**
         * The color scheme associated with the widget.
         *
         * @return the widget color scheme.
         */
        public WidgetColorScheme getColorScheme() {
            return colorScheme;
        }

        /**
         * The associated Note ID.
         *
         * @return the note ID.
         */
        public String getNoteId() {
            return noteId;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Writes the same two keys that parseJson reads, using name() so valueOf can restore
            // the constant.
            try {
                final JSONObject json = new JSONObject();
                json.put("noteId", noteId);
                json.put("colorScheme", colorScheme.name());
                return json.toString();
            } catch (JSONException e) {
                // Serialization failed; fall back to an empty string
            }
            return "";
        }
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE restricts the file to this app, and every method here goes through this one
        // file.
        return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }
    private static SharedPreferences.Editor editor(Context context) {
        return prefs(context).edit();
    }

    /**
     * Locates and returns the settings associated with a specific widget ID.
     *
     * @param context application context.
     * @param widgetId the widget ID to locate.
     * @return the settings associated with the widget ID or null.
     */
    public static WidgetSettings loadState(Context context, int widgetId) {
        // Returns null both for a missing key and for stored text that parse rejects.
        final String state = prefs(context).getString(String.valueOf(widgetId), null /* defValue= */);
        return state == null
            ? null
            : WidgetSettings.parse(state);
    }

    /**
     * Save the associated settings with a specific widget ID.
     *
     * @param context application context.
     * @param widgetId the ID of the widget to save.
     * @param settings the settings to save.
     */
    public static void saveState(Context context, int widgetId, WidgetSettings settings) {
        // apply updates the in-memory preferences at once and writes to disk in the background; an
        // existing entry for the ID is overwritten.
        editor(context).putString(String.valueOf(widgetId), settings.toString()).apply();
    }

    /**
     * Moves the state associated with the given widget IDs.
     *
     * @param context application context.
     * @param oldWidgetId the old widget ID.
     * @param newWidgetId the new widget ID.
     */
    public static void moveState(Context context, int oldWidgetId, int newWidgetId) {
        // Clearing and saving use separate editors. A missing or unparseable old entry makes the
        // move a no-op, leaving the old key as it was.
        final WidgetSettings found = loadState(context, oldWidgetId);
        if (found != null) {
            // Move the settings to the new widget location
            clearState(context, oldWidgetId);
            saveState(context, newWidgetId, found);
        }
    }

    /**
     * Clears the associated settings with the given widget ID.
     *
     * @param context application context.
     * @param widgetId the widget ID to clear settings.
     */
    public static void clearState(Context context, int widgetId) {
        editor(context).remove(String.valueOf(widgetId)).apply();
    }

    /**
     * Finds widgets associated with the given Note IDs.
     *
     * @param context application context.
     * @param noteIds set of Note IDs to lookup.
     * @return an array of widget IDs associated with the given Note IDs.
     */
    public static int[] findWidgetIds(Context context, Set noteIds) {
        // Reads every stored entry, so the cost grows with the number of configured widgets rather
        // than the number of note IDs.
        final SharedPreferences prefs = prefs(context);
        final ImmutableList.Builder<Integer> builder = ImmutableList.builder();

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Each ID key has a string value that holds settings data
            if (entry.getValue() instanceof String) {
                WidgetSettings settings = WidgetSettings.parse((String) entry.getValue());
                if (settings != null && noteIds.contains(settings.getNoteId())) {
                    // The key is parsed back to the widget ID that saveState wrote with
                    // String.valueOf.
                    builder.add(Integer.parseInt(entry.getKey()));
                }
            }
        }
        final ImmutableList<Integer> results = builder.build();
        // Copies the boxed results into a primitive array, the type the widget update extra takes.
        final int[] output = new int[results.size()];

        for (int i = 0, len = results.size(); i < len; i++) {
            output[i] = results.get(i);
        }

        return output;
    }

    /**
     * Finds widget IDs associated with the given note IDs.
     *
     * @param context application context.
     * @param noteIds the note IDs to lookup.
     * @return an array of widget IDs that link to the given note IDs.
     */
    public static int[] findWidgetIdsByNoteIds(Context context, String... noteIds) {
        // The varargs are passed as an ImmutableSet to findWidgetIds; callers here skip empty arrays
        // before calling.
        return findWidgetIds(context, ImmutableSet.copyOf(noteIds));
    }
}
