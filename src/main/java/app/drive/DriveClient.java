/*
 * Wraps a Drive API client that is authorised for one account with the drive.file scope, and reads
 * that account's storage quota. The quota is cached in static fields shared by every DriveClient
 * instance for five minutes. A call with useCache true may therefore return a value that was
 * fetched through another instance. Callers get null when the quota request throws.
 */
package app.drive;

import app.auth.AccountCredential;
import app.http.HttpTransports;
import app.util.TimeUtils;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.common.base.Preconditions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Collections;

public class DriveClient {

    private static StorageUsage cachedStorageUsage;
    private static long cachedAt;

    private final AccountCredential credential;
    private final Drive drive;
    private final Context context;

    /**
     * Context and account are checked for null before the credential is built, so a bad argument
     * fails here and not on the first request.
     */
    private DriveClient(Context context, Account account) {
        this.context = Preconditions.checkNotNull(context);

        credential = AccountCredential.forScopes(
                this.context,
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        credential.setSelectedAccount(Preconditions.checkNotNull(account));

        drive = new Drive.Builder(
                HttpTransports.newTransport(),
                new GsonFactory(),
                credential
        ).setRootUrl(rootUrl()).setApplicationName("Write Now").build();
    }

    public static DriveClient create(Context context, Account account) {
        return new DriveClient(context, account);
    }

    public Drive getDrive() {
        return drive;
    }

    /**
     * The Drive server's root URL: Google's unless the setting writenow.drive.rootUrl (a system
     * property) points the app at another server, such as the local stand-in.
     */
    public static String rootUrl() {
        return System.getProperty("writenow.drive.rootUrl", Drive.DEFAULT_ROOT_URL);
    }

    public Context getContext() {
        return context;
    }

    public AccountCredential getCredential() {
        return credential;
    }

    /**
     * With useCache false the cache is skipped for reading but is still refreshed with the new
     * result.
     */
    public StorageUsage getStorageUsage(boolean useCache) {
        // Serve from the in-memory cache for up to five minutes.
        if (useCache) {
            if (TimeUtils.elapsedSince(cachedAt) < 5 * 60 * 1000) {
                if (cachedStorageUsage != null) {
                    return cachedStorageUsage;
                }
            }
        }

        About.StorageQuota quota;
        try {
            About about = drive.about().get().setFields("*").execute();
            quota = about.getStorageQuota();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // A failed request returns null and leaves the cache untouched, so an older cached
            // value still serves later calls.
            return null;
        }
        cachedStorageUsage = new StorageUsage(quota.getUsage(), quota.getLimit());
        cachedAt = TimeUtils.now();

        return cachedStorageUsage;
    }

    public static class StorageUsage {

        private final long usage;
        private final long limit;
        private final long free;

        /**
         * Missing fields become 0 usage and a limit of Long.MAX_VALUE; free is computed once, so
         * usage 2000 with limit 10000 gives free 8000.
         */
        private StorageUsage(Long usage, Long limit) {
            this.usage = usage == null ? 0 : usage;
            this.limit = limit == null ? Long.MAX_VALUE : limit;
            this.free = this.limit - this.usage;
        }

        public long getFree() {
            return free;
        }

        public long getLimit() {
            return limit;
        }

        public long getUsage() {
            return usage;
        }

        @Override
        public String toString() {
            return "DriveStorageUsage(usage = " + usage + ", limit = " + limit + ")";
        }
    }

}
