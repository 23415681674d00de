/*
 * Where the host has no AndroidKeyStore (as under Robolectric), the Lockbox stores no secret and
 * reports that the keystore is unavailable instead of failing.
 */
package app.lockbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selrovia.writenow.data.lockbox.LockboxEligibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockboxTest {

    @Test
    public void keystoreUnavailableStoresNothing() {
        Lockbox lockbox = Lockbox.create(RuntimeEnvironment.getApplication());
        LockboxResult result = lockbox.createSecret("note1", "EncryptionKey", "c2VjcmV0");
        assertFalse(result.isAvailable());
        assertEquals(LockboxEligibility.KEYSTORE_UNAVAILABLE, result.getEligibility());
        lockbox.close();
    }
}
