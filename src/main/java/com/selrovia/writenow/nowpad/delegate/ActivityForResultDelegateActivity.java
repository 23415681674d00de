/*
 * Runs another activity for a result on behalf of NowPadService. A caller wraps the target intent
 * and request code with createIntent. Once the base class has bound the service, the wrapped
 * intent is launched and the NowPad is shown. When the result arrives, it is forwarded to the
 * service, the NowPad is hidden and this activity finishes. The wrapped intent can carry an extra
 * naming another extra that holds a Uri, and that Uri is granted to this app's own package before
 * launch.
 */
package com.selrovia.writenow.nowpad.delegate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrovia.writenow.nowpad.NowPadService;

public class ActivityForResultDelegateActivity extends NowPadDelegate {

    /**
     * NEW_TASK lets the returned intent be started from a non-activity context. CLEAR_TASK makes
     * the delegate start in a fresh task.
     */
    public static Intent createIntent(Context context, Intent intent, int requestCode) {
        return new Intent(context, ActivityForResultDelegateActivity.class)
                .putExtra("baseIntent", intent)
                .putExtra("requestCode", requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onServiceReady(NowPadService service, Intent intent) {
        Intent baseIntent = intent.getParcelableExtra("baseIntent");
        // -1 marks a missing extra, so a caller cannot use -1 as a real request code.
        int requestCode = intent.getIntExtra("requestCode", -1);
        // If there is no base intent, no usable code, or the service declines the code, the
        // activity finishes without launching anything or showing the NowPad.
        if (baseIntent == null
                || requestCode == -1
                || !service.canHandleRequest(requestCode)) {
            finish();
        }
        else {
            grantResultUri(baseIntent);
            startActivityForResult(baseIntent, requestCode);
            service.suspendNowPad();
        }
    }

    private void grantResultUri(Intent baseIntent) {
        String grantUriPermissionsFor = baseIntent.getStringExtra("grantUriPermissionsFor");
        // The lookup has two steps: the first extra holds the name of the extra whose value is the
        // Uri. For example, withGrantUriPermissionsFor(i, "output") makes this read i's "output"
        // Parcelable.
        Uri grantUri = grantUriPermissionsFor == null ? null : baseIntent.getParcelableExtra(grantUriPermissionsFor);
        if (grantUri != null) {
            grantUriPermission(getPackageName(), grantUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The binding used by onServiceReady was already released, so the service is bound again
        // here before the result is forwarded.
        withService(service -> finishWithResult(requestCode, resultCode, data, service));
    }

    private void finishWithResult(int requestCode, int resultCode, Intent data, NowPadService service) {
        service.onActivityResult(requestCode, resultCode, data);
        service.resumeNowPad(true);
        finish();
    }

    public static Intent withGrantUriPermissionsFor(Intent intent, String name) {
        return intent.putExtra("grantUriPermissionsFor", name);
    }
}
