/*
 * Keeps each widget's settings, a note id and a colour scheme, in the private SharedPreferences
 * file "widgets". The key is the widget id as a decimal string and the value is JSON. save, load,
 * delete and move each work on one key. findWidgetIds instead scans every entry to map note ids
 * back to widgets. NoteWidgetState is immutable, is written out through toString and read back
 * through parse, and an unreadable entry loads as null.
 */
package com.selrovia.writenow.widget.note;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.selrovia.writenow.widget.ui.WidgetColorScheme;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.r_2;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NoteWidgetStorage {

    public static void save(Context context, int appWidgetId, NoteWidgetState state) {
        String widgetId = String.valueOf(appWidgetId);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a load right afterwards sees the new state.
        editor(context).putString(widgetId, state.toString()).apply();
    }

    @Nullable
    public static NoteWidgetState load(Context context, int appWidgetId) {
        String stringVal = preferences(context).getString(String.valueOf(appWidgetId), null);
        // null means either the widget has no entry or the stored JSON could not be parsed.
        return stringVal == null ? null : NoteWidgetState.parse(stringVal);
    }

    public static void move(Context context, int oldAppWidgetId, int newAppWidgetId) {
        NoteWidgetState state = load(context, oldAppWidgetId);

        // If the old id has no state, nothing changes and any state already under the new id is
        // kept.
        if (state != null) {
            delete(context, oldAppWidgetId);
            save(context, newAppWidgetId, state);
        }
    }

    public static void delete(Context context, int appWidgetId) {
        String widgetId = String.valueOf(appWidgetId);
        editor(context).remove(widgetId).apply();
    }

    public static int[] findWidgetIdsByNoteIds(Context context, String... noteIds) {
        // Varargs overload that forwards to findWidgetIds.
        return findWidgetIds(context, r_2.K(noteIds));
    }

    public static int[] findWidgetIds(Context context, Set noteIds) {
        ImmutableList.Builder<Integer> appWidgetIdsBuilder = ImmutableList.builder();

        // Preference keys are widget ids, values are the serialized widget state.
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            // Values that are not Strings are skipped and never parsed.
            if (entry.getValue() instanceof String) {
                NoteWidgetState state = NoteWidgetState.parse((String) entry.getValue());
                if (state != null && noteIds.contains(state.getNoteId())) {
                    // Keys written by save come from String.valueOf(int), so parseInt gets a
                    // numeric key for them.
                    appWidgetIdsBuilder.add(Integer.parseInt(entry.getKey()));
                }
            }
        }

        // The result follows getAll's iteration order, and no sorting is done.
        ImmutableList appWidgetIds = appWidgetIdsBuilder.build();
        int[] result = new int[appWidgetIds.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = (int) appWidgetIds.get(i);
        }

        return result;
    }

    private static SharedPreferences.Editor editor(Context context) {
        return preferences(context).edit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    /**
     * An immutable pair of note id and scheme, and the constructor rejects either being null with
     * a NullPointerException.
     */
    public static class NoteWidgetState {

        private final String noteId;
        private final WidgetColorScheme colorScheme;

        private NoteWidgetState(String noteId, WidgetColorScheme colorScheme) {
            this.noteId = Preconditions.checkNotNull(noteId);
            this.colorScheme = Preconditions.checkNotNull(colorScheme);
        }

        public static NoteWidgetState of(String noteId, WidgetColorScheme colorScheme) {
            return new NoteWidgetState(noteId, colorScheme);
        }

        static NoteWidgetState parse(String stringVal) {
            return fromJson(stringVal);
        }

        @Override
        public String toString() {
            // Produces JSON such as {"noteId":"abc","colorScheme":"LIGHT"}, and the scheme is
            // stored by enum name so parse can rebuild it with valueOf.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("noteId", noteId);
                jsonObject.put("colorScheme", colorScheme.name());
                return jsonObject.toString();
            } catch(JSONException e) {}

            // An empty string stored this way loads back as null, because new JSONObject("")
            // throws JSONException.
            return "";
        }

        public String getNoteId() {
            return noteId;
        }

        public WidgetColorScheme getColorScheme() {
            return colorScheme;
        }

        @Nullable
        private static NoteWidgetState fromJson(String jsonText) {
            try {
                JSONObject jsonObject = new JSONObject(jsonText);
                // A missing noteId or colorScheme key throws JSONException and yields null.
                return NoteWidgetState.of(jsonObject.getString("noteId"),
                    WidgetColorScheme.valueOf(jsonObject.getString("colorScheme")));
            } catch (JSONException e) {
                return null;
            }
        }

    }

}
