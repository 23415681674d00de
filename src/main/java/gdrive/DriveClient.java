/*
 * Wraps a Google Drive API client bound to one signed-in account, built once through create and
 * then handed to the query, file-operation, download and upload helpers through its getters. The
 * credential is limited to the drive.file scope, and the same credential authorizes every request
 * made through getDrive(). verifyConnection can first sleep for a shared delay, then asks Drive
 * for all fields of the account's about resource; an IOException is recorded to Crashlytics and
 * gives null.
 */
package gdrive;

import android.content.Context;

import androidx.appcompat.app.f0_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.common.base.Preconditions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import credentials.GoogleAccountCredential;
import app.request.Drive;
import transport.AndroidHttpTransport;
import app.util.TimeUtils;

import java.io.IOException;
import java.util.Collections;

public class DriveClient {

    /**
     * Shared by all instances; verifyConnection blocks for this many milliseconds only when called
     * with delay set.
     */
    private static long retryDelayMillis;

    private final GoogleAccountCredential credential;
    private final Drive drive;
    private final Context context;

    private DriveClient(Context context, GoogleSignInAccount googleAccount) {
        this.context = Preconditions.checkNotNull(context);
        // The OAuth2 credential asks for a single scope, drive.file, and the account chosen below
        // is the one whose token it supplies.
        this.credential = GoogleAccountCredential.usingOAuth2(this.context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        this.credential.setSelectedAccount(Preconditions.checkNotNull(googleAccount).g());

        // The builder receives the Android transport, the o9.a_2 instance and the credential, so
        // requests built from getDrive() carry this account's authorization.
        this.drive = new Drive.DriveBuilder(AndroidHttpTransport.newTransport(), new o9.a_2(), this.credential)
                .setApplicationName("Write Now")
                .build();
    }

    public static DriveClient create(Context context, GoogleSignInAccount account) {
        return new DriveClient(context, account);
    }

    public Drive getDrive() {
        return drive;
    }

    public Context getContext() {
        return context;
    }

    public GoogleAccountCredential getCredential() {
        return credential;
    }

    /**
     * Fetches every field of the Drive about resource as a connectivity check, and turns an
     * IOException into a Crashlytics report and a null result.
     */
    public StorageQuota verifyConnection(boolean delay) {
        if (delay) {
            android.os.SystemClock.sleep(retryDelayMillis);
        }
        try {
            f0_2.a(drive.about().get().setFields("*").execute());
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
        throw null;
    }

    /**
     * Abstract view of account storage figures, given as longs: total usage, the limit and the
     * part used in Drive.
     */
    public abstract static class StorageQuota {

        public abstract long getUsage();

        public abstract long getLimit();

        public abstract long getUsageInDrive();
    }
}
