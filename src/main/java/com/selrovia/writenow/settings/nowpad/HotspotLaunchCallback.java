/*
 * Opens the hotspot setup screen once OverlayPermissionUtil has started the NowPad service.
 */
package com.selrovia.writenow.settings.nowpad;

import app.overlay2.OverlayPermissionUtil;

import android.content.Intent;

class HotspotLaunchCallback implements OverlayPermissionUtil.OverlayCallback {
    final NowPadSettingsGroup group;

    HotspotLaunchCallback(NowPadSettingsGroup nowPadSettingsGroup) {
        group = nowPadSettingsGroup;
    }

    @Override
    public void onComplete() {
        NowPadSettingsGroup.runOpenHotspot(group);
    }

    /**
     * Launches nothing; it is used only after permission is already granted.
     */
    @Override
    public void onStartIntent(Intent intent) {
    }

}
