/*
 * Lists the composer's insertable tools, each pairing a toolbar icon resource with a label
 * resource.
 */
package com.selrovia.writenow.composer.model;

import com.selrovia.writenow.ui.icon.Icon;

public enum Tool {
    CHECKLIST(Icon.toolbar(Icon.CHECKLIST), 2131886710),
    CAMERA(Icon.toolbar(Icon.CAMERA), 2131886709),
    IMAGE(Icon.toolbar(Icon.IMAGE), 2131886711),
    AUDIO(Icon.toolbar(Icon.MIC), 2131886708),
    SKETCH(Icon.toolbar(Icon.SKETCH), 2131886713),
    /**
     * SCREENSHOT uses the same icon as SKETCH, so only its label tells the two apart.
     */
    SCREENSHOT(Icon.toolbar(Icon.SKETCH), 2131886712);

    final int mIconRes;
    final int mLabelRes;

    private Tool(int iconRes, int labelRes) {
        this.mIconRes = iconRes;
        this.mLabelRes = labelRes;
    }

    public int getIconRes() {
        return this.mIconRes;
    }

    public int getLabelRes() {
        return this.mLabelRes;
    }
}
