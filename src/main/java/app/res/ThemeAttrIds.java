/*
 * Copies three theme attribute resource ids from the generated R class into public constants.
 */
package app.res;

import com.selrovia.writenow.R;

public abstract class ThemeAttrIds {
  public static final int attrFirst;
  public static final int attrSecond;
  public static final int attrThird;

  static {
    attrFirst = R.attr.themeAttrFirst;
    attrSecond = R.attr.themeAttrSecond;
    attrThird = R.attr.themeAttrThird;
  }
}
