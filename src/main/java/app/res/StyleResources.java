/*
 * Holds one compiled style resource id as a compile-time constant.
 */
package app.res;

public abstract class StyleResources {
  public static final int styleResId = 2131886107;
}
