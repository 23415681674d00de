package app.prefs2;

/**
 * Static constructors for each PreferenceKey type. Every call builds a new key, with no caching
 * and no check for a repeated key string, so callers such as PrefKeys must keep key strings
 * distinct.
 */
public abstract class PreferenceKeyFactory {

  public static PreferenceKey.BooleanKey booleanKey(String key, boolean defaultValue) {
    return new PreferenceKey.BooleanKey(key, defaultValue);
  }

  public static PreferenceKey.IntKey intKey(String key, int defaultValue) {
    return new PreferenceKey.IntKey(key, defaultValue);
  }

  public static PreferenceKey.LongKey longKey(String key, long defaultValue) {
    return new PreferenceKey.LongKey(key, defaultValue);
  }

  public static PreferenceKey.StringKey stringKey(String key, String defaultValue) {
    return new PreferenceKey.StringKey(key, defaultValue);
  }
  
}
