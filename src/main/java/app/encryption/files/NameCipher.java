/*
 * Encrypts and decrypts single names as strings, pairing each ciphertext with the IV used to
 * produce it. encryptName builds a new encryption cipher from the params, and encryptWith joins
 * the IV and the ciphertext through EncryptionCodec.combine. decryptName splits a 16-byte IV back
 * out of the string to build the decryption cipher, and decryptWith decrypts the remaining data.
 */
package app.encryption.files;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionCodec;
import com.selrovia.writenow.data.encryption.EncryptionKey2;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import com.google.common.base.o_2;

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
        o_2.d(params.isValid());
        Cipher cipher = CipherFactory.forEncryption(params);
        return encryptWith(cipher, plainText);
    }

    public static String encryptWith(Cipher cipher, String plainText)
            throws BadPaddingException, IllegalBlockSizeException {
        o_2.l(cipher);
        o_2.l(plainText);
        // The name is encoded as UTF-8 before encryption. The IV is read from the same cipher
        // after doFinal, so the returned string carries the IV that produced these bytes.
        byte[] transformed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return EncryptionCodec.combine(cipher.getIV(), transformed);
    }

    public static String decryptName(EncryptionKey2 key, String cipherText)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        o_2.d(key.isValid());
        // The IV length of 16 must match the IV that combine stored in encryptWith, because the
        // same length is used again to split off the data in decryptWith.
        Cipher cipher = CipherFactory.forDecryption(key, EncryptionCodec.extractIv(cipherText, 16));
        return decryptWith(cipher, cipherText);
    }

    public static String decryptWith(Cipher cipher, String cipherText)
            throws BadPaddingException, IllegalBlockSizeException {
        o_2.l(cipher);
        o_2.l(cipherText);
        // The decrypted bytes are turned into a String using the platform default charset.
        return new String(
                cipher.doFinal(EncryptionCodec.extractData(cipherText, 16)));
    }
}
