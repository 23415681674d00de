/*
 * Thin wrapper over a SharedPreferences.Editor that writes each value under its typed key's
 * string. The put and remove methods return this for chaining, and nothing is persisted until
 * apply or commit is called.
 */
package app.prefs2;

import android.content.SharedPreferences;

public class PreferenceEditor {

  private final SharedPreferences.Editor editor;

  public PreferenceEditor(SharedPreferences.Editor editor) {
    this.editor = editor;
  }

  public void apply() {
    editor.apply();
  }

  /**
   * Blocks until the write finishes, but drops the boolean success result that SharedPreferences
   * returns. apply, by contrast, writes to disk in the background.
   */
  public void commit() {
    editor.commit();
  }

  public PreferenceEditor putBoolean(PreferenceKey.BooleanKey key, boolean value) {
    editor.putBoolean(key.getKey(), value);
    return this;
  }

  public PreferenceEditor putInt(PreferenceKey.IntKey key, int value) {
    editor.putInt(key.getKey(), value);
    return this;
  }

  public PreferenceEditor putLong(PreferenceKey.LongKey key, long value) {
    editor.putLong(key.getKey(), value);
    return this;
  }

  public PreferenceEditor putString(PreferenceKey.StringKey key, String value) {
    editor.putString(key.getKey(), value);
    return this;
  }

  public PreferenceEditor remove(PreferenceKey key) {
    editor.remove(key.getKey());
    return this;
  }

}
