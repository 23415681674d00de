package app.res;

public abstract class ThemeAttrIds {
  public static final int attrFirst;
  public static final int attrSecond;
  public static final int attrThird;

  static {
    attrFirst = 2130968624;
    attrSecond = 2130969259;
    attrThird = 2130969496;
  }
}
