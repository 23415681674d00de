/*
 * Requests runtime permissions from an activity for NowPadService. After the base class binds the
 * service, the request code and permission names from the intent are handed to
 * PermissionUtils. If a dialog was shown, the NowPad is displayed and a one-minute timeout is
 * started. The activity then finishes in one of two ways. A permission result is forwarded to the
 * service and the NowPad is hidden with true. A timeout hides the NowPad with false and forwards
 * nothing.
 */
package com.selrovia.writenow.nowpad.delegate;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.selrovia.writenow.nowpad.NowPadService;

import app.permissions.PermissionUtils;
import app.util.CountdownTimer;

public class PermissionRequestDelegateActivity extends NowPadDelegate {

    /**
     * Set only while a request dialog is pending; cancelled and cleared when the permission result
     * arrives.
     */
    private CountdownTimer timeout;

    public static Intent createIntent(Context context, int requestCode, String[] permissions) {
        Intent intent = new Intent(context, PermissionRequestDelegateActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("permissions", permissions);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onServiceReady(NowPadService service, Intent intent) {
        int requestCode = intent.getIntExtra("requestCode", -1);
        String[] permissions = intent.getStringArrayExtra("permissions");
        if (requestCode == -1 || permissions == null) {
            finish();
        }
        else {
            boolean didShow = PermissionUtils.requestMissingFromActivity(this, requestCode, permissions);
            // When PermissionUtils reports that nothing was shown, the activity finishes at
            // once and the service receives no callback.
            if (!didShow) {
                finish();
            }
            else {
                // 60_000 ms is one minute; if no permission result arrives by then, onTimeout
                // closes the delegate.
                timeout = CountdownTimer.create(60_000L, () -> withService(this::onTimeout));
                timeout.start();
                service.suspendNowPad();
            }
        }
    }

    private void onTimeout(NowPadService service) {
        service.resumeNowPad(false);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        // Binds the service again to forward the result, since the earlier binding was released
        // after onServiceReady.
        withService(service -> finishWithPermissions(requestCode, permissions, grantResults, service));
    }

    private void finishWithPermissions(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, NowPadService service) {
        service.onRequestPermissionsResult(requestCode, permissions, grantResults);
        service.resumeNowPad(true);
        finish();
    }
}
