/*
 * A setting round-trips through the store and falls back to its key's default, and a listener
 * made by listen() hears only the keys it was given.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import preferences.Preference.IntPreference;
import preferences.Preference.StringPreference;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final IntPreference sortMethod = PreferenceFactory.newIntPreference("app/sort_method", 2);
    private final StringPreference rootName = PreferenceFactory.newStringPreference("general/root_name", null);

    @Test
    public void valueRoundTripsAndRemovalRestoresDefault() {
        assertEquals(2, PrefsStore.getInt(context, sortMethod));
        assertFalse(PrefsStore.contains(context, sortMethod));

        PrefsStore.edit(context).putInt(sortMethod, 5).putString(rootName, "Home").commit();
        assertEquals(5, PrefsStore.getInt(context, sortMethod));
        assertEquals("Home", PrefsStore.getString(context, rootName, "fallback"));

        PrefsStore.edit(context).remove(sortMethod).remove(rootName).commit();
        assertEquals(2, PrefsStore.getInt(context, sortMethod));
        assertEquals("fallback", PrefsStore.getString(context, rootName, "fallback"));
    }

    @Test
    public void listenerHearsOnlyItsKeys() {
        List<Preference> heard = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = PrefsStore.listen(heard::add, sortMethod);
        PrefsStore.getPreferences(context).registerOnSharedPreferenceChangeListener(listener);

        PrefsStore.edit(context).putString(rootName, "Home").commit();
        assertTrue(heard.isEmpty());

        PrefsStore.edit(context).putInt(sortMethod, 1).commit();
        assertEquals(1, heard.size());
        assertEquals(sortMethod, heard.get(0));
    }
}
