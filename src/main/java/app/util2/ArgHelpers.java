package app.util2;

import c8.h_2;

import r.O_2;

public abstract class ArgHelpers {
  public static final void reset(O_2 value) {
    value.k();
  }

  public static O_2 identity(O_2 value) {
    return value;
  }

  // Falls back to a fresh instance when bit 0 of the mask is set.
  public static O_2 withDefaults(O_2 value, int mask, h_2 marker) {
    O_2 result = value;
    if ((mask & 1) != 0) {
      result = new O_2(0, 1, null);
    }

    return identity(result);
  }

  public static final boolean isEmpty(O_2 value) {
    return value.h();
  }
}
