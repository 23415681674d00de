/*
 * Exposes one fixed integer resource identifier as a compile-time constant.
 */
package app.resids;

import com.selrovia.writenow.R;

public abstract class ResIdHolder {
    public static final int resId = R.attr.heldResId;
}
