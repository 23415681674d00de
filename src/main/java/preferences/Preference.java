/*
 * Defines the typed keys of the preferences package: each nested class holds a final key string
 * and a final default of one primitive type. The class of a constant decides which
 * PreferencesEditor put method accepts it. Constructors are package-private, so instances come
 * from PreferenceFactory or other code in this package.
 */
package preferences;

public interface Preference {

    /**
     * The only member shared by all four types, which is all PreferencesEditor.remove needs.
     */
    String getKey();

    class StringPreference implements Preference {

        private final String key;
        private final String defaultValue;

        StringPreference(String key, String defaultValue) {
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

    class LongPreference implements Preference {

        private final String key;
        private final long defaultValue;

        LongPreference(String key, long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * The primitive is boxed on return, so callers get a Long that is never null; the int and
         * boolean variants below do the same.
         */
        public Long getDefaultValue() {
            return defaultValue;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    class IntPreference implements Preference {

        private final String key;
        private final int defaultValue;

        IntPreference(String key, int defaultValue) {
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

    class BooleanPreference implements Preference {

        private final String key;
        private final boolean defaultValue;

        BooleanPreference(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public Boolean getDefaultValue() {
            return defaultValue;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

}
