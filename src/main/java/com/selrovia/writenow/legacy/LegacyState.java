/*
 * Decides which legacy-migration prompt to show from an integer state kept in preferences, which
 * defaults to 1 when none is stored. Only state 1 does work: it checks for legacy data on a
 * background task, stores state 3 or 2, and reports through the callback once that task finishes.
 * Every other known state reports at once on the calling thread.
 */
package com.selrovia.writenow.legacy;

import android.content.Context;

import preferences.PrefsStore;

import com.google.common.base.Preconditions;

import preferences.PreferenceKeys;

import tasks.AsyncTask;

import app.legacy.LegacyDatabase;

public abstract class LegacyState {

    public interface LegacyResultCallback {
        void onResult(Result result);
    }

    public enum Result {
        SHOULD_OPEN_MIGRATION,
        SHOULD_OFFER_MIGRATION,
        SHOULD_WARN_POSSIBLE_MIGRATION_PROBLEM,
        NOTHING
    }

    public static void checkMigrationStatus(Context context, LegacyResultCallback callback) {
        // A null callback throws here, before any preference is read.
        LegacyResultCallback resultCallback = Preconditions.checkNotNull(callback);

        int status = PrefsStore.getPreferences(context).getInt(PreferenceKeys.legacyState.getKey(), 1);
        switch(status) {
            case 1:
                // no state stored yet, check in the background for legacy data
                AsyncTask.of(
                        () -> LegacyDatabase.databaseExists(context)
                ).then(required -> {
                    if(required) {
                        // Storing 3 sends later calls to the state-3 branch, so the migration
                        // screen is reported to open only on this first detection.
                        PrefsStore.edit(context)
                                .putInt(PreferenceKeys.legacyState, 3)
                                .putBoolean(PreferenceKeys.showNewNoteTypes, true)
                                .apply();
                        resultCallback.onResult(Result.SHOULD_OPEN_MIGRATION);
                    } else {
                        // Storing 2 makes every later call report NOTHING without checking again.
                        PrefsStore.edit(context)
                                .putInt(PreferenceKeys.legacyState, 2)
                                .apply();
                        resultCallback.onResult(Result.NOTHING);
                    }
                }).execute();
                break;
            case 2:
                // doesn't need to migrate
                resultCallback.onResult(Result.NOTHING);
                break;
            case 3:
                // After the first detection, the migration is offered again only while the
                // legacyCanRemind flag is true.
                resultCallback.onResult(PrefsStore.getBoolean(context, PreferenceKeys.legacyCanRemind) ?
                        Result.SHOULD_OFFER_MIGRATION :
                        Result.NOTHING);
                break;
            case 4:
                // needs to migrate
                resultCallback.onResult(Result.SHOULD_OPEN_MIGRATION);
                break;
            case 5:
                // no action needed
                resultCallback.onResult(Result.NOTHING);
                break;
            case 6:
                resultCallback.onResult(Result.SHOULD_WARN_POSSIBLE_MIGRATION_PROBLEM);
                break;
            case 7:
                resultCallback.onResult(Result.NOTHING);
                break;
            default:
                // unknown state, no result is reported
                break;
        }
    }


}
