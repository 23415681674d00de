package app.prefs2;

/**
 * Typed preference keys: each nested class pairs a storage string with a default of one value
 * type. getKey is the only shared method, which lets PreferenceEditor.remove accept any of them.
 * Constructors are package-private, so outside code gets keys through PreferenceKeyFactory.
 */
public interface PreferenceKey {

  class BooleanKey implements PreferenceKey {

    private final String key;
    private final boolean defaultValue;

    /**
     * Key objects do not override equals, so two keys built with the same string are distinct
     * objects that still address the same stored entry.
     */
    BooleanKey(String key, boolean defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    /**
     * Boxes the primitive default. Among the four key types, only StringKey's default can be null.
     */
    public Boolean getDefaultValue() {
      return defaultValue;
    }

    @Override
    public String getKey() {
      return key;
    }
  }

  class IntKey implements PreferenceKey {

    private final String key;
    private final int defaultValue;

    IntKey(String key, int defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public Integer getDefaultValue() {
      return defaultValue;
    }

    @Override
    public String getKey() {
      return key;
    }
  }

  class LongKey implements PreferenceKey {

    private final String key;
    private final long defaultValue;

    LongKey(String key, long defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public Long getDefaultValue() {
      return defaultValue;
    }

    @Override
    public String getKey() {
      return key;
    }
  }

  class StringKey implements PreferenceKey {

    private final String key;
    private final String defaultValue;

    StringKey(String key, String defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    @Override
    public String getKey() {
      return key;
    }
  }


  String getKey();

}
