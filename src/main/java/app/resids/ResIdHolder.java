/*
 * Exposes one fixed integer resource identifier as a compile-time constant.
 */
package app.resids;

public abstract class ResIdHolder {
    public static final int resId = 2130969569;
}
