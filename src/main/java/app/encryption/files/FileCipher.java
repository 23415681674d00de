/*
 * Encrypts and decrypts single files with ciphers from CipherFactory, using a layout of the raw IV
 * followed by the ciphertext. encryptFile writes the cipher's IV straight to the output before
 * streaming the data through a CipherOutputStream. decryptFile reads the first 16 bytes back as
 * the IV and uses them to build the matching decryption cipher.
 */
package app.encryption.files;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionUtils;
import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import com.google.common.base.Preconditions;

import app.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

public abstract class FileCipher {
    public static void encryptFile(EncryptionParams params, File source, File outFile)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Preconditions.checkArgument(params.isCommitted());
        Preconditions.checkArgument(source.isFile());

        Cipher cipher = CipherFactory.createEncryptCipher(params);

        FileUtils.ensureFile(outFile);

        FileInputStream fis = new FileInputStream(source);
        FileOutputStream fos = null;
        try {
            // Opening a FileOutputStream on a File truncates any existing content of outFile.
            fos = new FileOutputStream(outFile);

            CipherOutputStream cos = new CipherOutputStream(fos, cipher);

            // The IV is written to fos directly, before anything is written to cos, so it sits
            // unencrypted at the start of the file, where decryptFile looks for it.
            fos.write(cipher.getIV());

            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of input, which ends the loop. Each chunk of up to 1024 bytes is
            // encrypted as it passes through cos.
            while( (count = fis.read(buffer)) > 0 ) {
                cos.write(buffer, 0, count);
            }
            fis.close();
            // Closing cos writes the cipher's final block and also closes fos, so the encrypted output
            // is complete before fos.close runs.
            cos.close();
            fos.close();
        } finally {
            try {
                fis.close();
            } finally {
                if (fos != null) fos.close();
            }
        }
    }

    public static void decryptFile(LockedEncryptionParams key, File source, File outFile)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Preconditions.checkArgument(key.isUnlocked());
        Preconditions.checkArgument(source.isFile());

        FileInputStream fis = new FileInputStream(source);
        FileOutputStream fos = null;
        try {
            // 16 bytes is the IV length expected at the front of the file. A file with fewer leading
            // bytes fails here, and the message carries the bytes that were read, encoded.
            byte[] IV = new byte[16];
            if(fis.read(IV) != IV.length) {
                throw new IllegalArgumentException("Unable to decrypt file, bad IV length, raw IV: " +
                        EncryptionUtils.encodeBase64(IV));
            }
            Cipher cipher = CipherFactory.createDecryptCipher(key, IV);

            FileUtils.ensureFile(outFile);

            CipherInputStream cis = new CipherInputStream(fis, cipher);
            fos = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int count;
            // CipherInputStream decrypts as it reads, and the final block is only released when the
            // stream reaches its end.
            while( (count = cis.read(buffer)) > 0 ) {
                fos.write(buffer, 0, count);
            }

            cis.close();
            fis.close();
            fos.close();
        } finally {
            try {
                fis.close();
            } finally {
                if (fos != null) fos.close();
            }
        }
    }
}
