/*
 * Accessibility helpers: spoken announcements, custom labels for the click and long-click actions,
 * and a string lookup that accepts a resource id of 0.
 */
package app.ui.util;

import android.content.Context;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.common.base.Preconditions;

public abstract class ViewAccessibility {
    public static void announceStringRes(View view, int stringRes) {
        announce(view, Preconditions.checkNotNull(view).getResources().getString(stringRes));
    }

    public static void announce(View view, CharSequence announce) {
        Preconditions.checkNotNull(view).announceForAccessibility(announce);
    }

    /**
     * Replaces any accessibility delegate already on the view. A label id of 0 skips that action,
     * so passing 0 for both leaves only the default node info.
     */
    public static void addAccessibilityActions(View view, int clickLabelRes, int longClickLabelRes) {
        ViewCompat.setAccessibilityDelegate(Preconditions.checkNotNull(view), new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // 16 = click action, 32 = long click action
                if (clickLabelRes != 0) {
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK,
                            host.getResources().getString(clickLabelRes)));
                }
                if (longClickLabelRes != 0) {
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK,
                            host.getResources().getString(longClickLabelRes)));
                }
            }
        });
    }

    /**
     * Returns an empty string for id 0 without touching the context. Any other id needs a non-null
     * context, and an unknown id makes getString throw.
     */
    public static CharSequence getStringOrEmpty(Context context, int stringRes) {
        return stringRes == 0 ? "" : Preconditions.checkNotNull(context).getString(stringRes);
    }
}
