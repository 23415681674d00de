/*
 * Encrypts and decrypts single names as strings, pairing each ciphertext with the IV used to
 * produce it. encryptName builds a new encryption cipher from the params, and encryptWith joins
 * the IV and the ciphertext through EncryptionUtils.encodeConcatenated. decryptName splits a 16-byte IV back
 * out of the string to build the decryption cipher, and decryptWith decrypts the remaining data.
 */
package app.encryption.files;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionUtils;
import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class NameCipher {
    public static String encryptName(EncryptionParams params, String plainText)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Preconditions.checkArgument(params.isCommitted());
        Cipher cipher = CipherFactory.createEncryptCipher(params);
        return encryptWith(cipher, plainText);
    }

    public static String encryptWith(Cipher cipher, String plainText)
            throws BadPaddingException, IllegalBlockSizeException {
        Preconditions.checkNotNull(cipher);
        Preconditions.checkNotNull(plainText);
        // The name is encoded as UTF-8 before encryption. The IV is read from the same cipher
        // after doFinal, so the returned string carries the IV that produced these bytes.
        byte[] transformed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return EncryptionUtils.encodeConcatenated(cipher.getIV(), transformed);
    }

    public static String decryptName(LockedEncryptionParams key, String cipherText)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Preconditions.checkArgument(key.isUnlocked());
        // The IV length of 16 must match the IV that encodeConcatenated stored in encryptWith, because the
        // same length is used again to split off the data in decryptWith.
        Cipher cipher = CipherFactory.createDecryptCipher(key, EncryptionUtils.decodeBase64Head(cipherText, 16));
        return decryptWith(cipher, cipherText);
    }

    public static String decryptWith(Cipher cipher, String cipherText)
            throws BadPaddingException, IllegalBlockSizeException {
        Preconditions.checkNotNull(cipher);
        Preconditions.checkNotNull(cipherText);
        // The decrypted bytes are turned into a String using UTF-8, matching encryptWith.
        return new String(
                cipher.doFinal(EncryptionUtils.decodeBase64Tail(cipherText, 16)), StandardCharsets.UTF_8);
    }
}
