/*
 * A password set on new encryption params (PBKDF2 keys, AES/CBC/PKCS7Padding through CipherFactory)
 * encrypts a name; the stored params, read back locked, unlock only with the same password and
 * then decrypt it.
 */
package com.selrovia.writenow.data.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.encryption.files.NameCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteEncryptionTest {

    @Test
    public void passwordLocksAndUnlocksContent() throws Exception {
        assertTrue(CipherFactory.isAvailable());

        EncryptionParams params = EncryptionParams.create();
        params.setUserKey("secret1", UserKeyType.PASSWORD);
        assertTrue(params.commit());
        String cipherText = NameCipher.encryptName(params, "Groceries");

        LockedEncryptionParams locked = LockedEncryptionParams.fromStored(UserKeyType.PASSWORD,
                EncryptionUtils.encodeBase64(params.getUserKeySalt()),
                EncryptionUtils.encodeBase64(params.getUserKeyHash()), "", "",
                EncryptionUtils.encodeBase64(params.getEncryptionKeySalt()), "", "", 0);
        assertFalse(locked.tryUnlock("wrong1"));
        assertFalse(locked.isUnlocked());
        assertTrue(locked.tryUnlock("secret1"));
        assertEquals("Groceries", NameCipher.decryptName(locked, cipherText));
    }
}
