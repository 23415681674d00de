/*
 * Reads every stored preference and keeps only the entries whose key is in keys, or all of them
 * when keys is null. The kept entries go into a new insertion-ordered map, and each Set value is
 * first passed through CollectionsKt.toSet.
 */
package app.settings2;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.MapsKt;

import kotlin.collections.CollectionsKt;

public final class FilteredPrefs {
  private final SharedPreferences prefs;
  private final Set<String> keys;

  public FilteredPrefs(SharedPreferences prefs, Set<String> keys) {
    this.prefs = prefs;
    this.keys = keys;
  }

  public Map<String, Object> snapshot() {
    Map<String, ?> snapshot = prefs.getAll();
    Map<String, Object> filtered = new LinkedHashMap<>();
    for (Map.Entry<String, ?> entry : snapshot.entrySet()) {
      if (keys == null || keys.contains(entry.getKey())) {
        filtered.put(entry.getKey(), entry.getValue());
      }
    }
    // The result map is presized with MapsKt.mapCapacity so that all filtered entries fit without
    // a rehash.
    Map<String, Object> result = new LinkedHashMap<>(MapsKt.mapCapacity(filtered.size()));
    for (Map.Entry<String, Object> entry : filtered.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof Set) {
        value = CollectionsKt.toSet((Iterable<?>) value);
      }
      result.put(entry.getKey(), value);
    }
    return result;
  }
}
