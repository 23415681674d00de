/*
 * Records which panel asked for permissions under the request id returned by a
 * PermissionRequester (the composer core). When the dispatcher's callback arrives, it gives that panel a single
 * granted or denied result. Each entry is removed as soon as its result is handled.
 */
package com.selrovia.writenow.composer.editor;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import app.element.BaseElement;

class PermissionRequester {

    private final SparseArray pending = new SparseArray();

    private void onResult(int requestId, String[] permissions, int[] grantResults) {
        BaseElement element = (BaseElement)pending.get(requestId);
        // The entry is removed before the null check, so unknown ids and repeated callbacks for
        // the same id are ignored.
        pending.remove(requestId);

        if (element == null) {
            return;
        }

        boolean granted = true;
        // An empty result array counts as denied; otherwise any result that is not
        // PERMISSION_GRANTED makes the whole request denied.
        if (grantResults.length == 0) {
            granted = false;

        } else {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        element.onFocusChanged(granted);
    }

    private PermissionRequester() {

    }

    public static PermissionRequester create() {
        return new PermissionRequester();
    }

    public void request(app.permissions.PermissionRequester dispatcher, BaseElement element, String[] permissions) {
        // The panel is recorded only after requestWithCallback returns, so the callback must
        // arrive later to find it. A repeated id replaces the earlier panel.
        final int requestId = dispatcher.request((requestCode, requestedPermissions, grantResults) -> onResult(requestCode, requestedPermissions, grantResults), permissions);
        pending.put(requestId, element);
    }
}
