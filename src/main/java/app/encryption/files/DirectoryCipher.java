/*
 * Encrypts a directory tree into a mirrored tree whose file and directory names go through
 * NameCipher and whose file contents go through FileCipher, and decrypts such a tree in place.
 * encryptTree walks the source tree with an explicit stack and creates encrypted directories only
 * as they are needed, through resolveEncryptedDir. That method caches each source directory's
 * absolute path against its encrypted counterpart. The encryption.json metadata file at the base
 * is moved across unencrypted by encryptTree and skipped by decryptTree.
 */
package app.encryption.files;

import android.util.ArrayMap;

import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.selrovia.writenow.data.encryption.EncryptionParams;

import app.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Stack;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.google.common.base.Preconditions;

public abstract class DirectoryCipher {

    public static File encryptTree(EncryptionParams params,
                                   File toEncrypt,
                                   File encryptionBaseDir)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Preconditions.checkArgument(params.isCommitted());
        Preconditions.checkNotNull(toEncrypt);
        Preconditions.checkNotNull(encryptionBaseDir);

        // The output root is an "encrypted" directory under toEncrypt, not under the walked tree.
        // The result of mkdir is ignored, so a directory that already exists is reused.
        File encryptedBaseDir = new File(toEncrypt, "encrypted");
        encryptedBaseDir.mkdir();

        File properties = metadataFile(encryptionBaseDir);

        Map<String, File> encryptionMapping = new ArrayMap<>();
        // Seeding the base directory's path ends resolveEncryptedDir's recursion there, so the
        // base maps to the output root and never gets an encrypted name of its own.
        encryptionMapping.put(encryptionBaseDir.getAbsolutePath(), encryptedBaseDir);

        Stack<File> dirStack = new Stack<>();
        dirStack.push(encryptionBaseDir);

        while(!dirStack.empty()) {
            File file = dirStack.pop();
            if(file.equals(properties)) {
                // encryption metadata is moved over unencrypted
                File toDir = resolveEncryptedDir(params, encryptionMapping, file);
                FileUtils.moveFile(file, new File(toDir, file.getName()));
                continue;
            }
            if(file.isDirectory()) {
                pushChildren(dirStack, file);
                continue;
            }

            // Each plain file is written under its encrypted name into the encrypted counterpart
            // of its parent directory, and the source file stays where it is.
            String encryptedName = NameCipher.encryptName(params, file.getName());
            File toDir = resolveEncryptedDir(params, encryptionMapping, file);
            FileCipher.encryptFile(params, file, new File(toDir, encryptedName));
        }

        return encryptedBaseDir;
    }

    /**
     * Example: with base /b mapped to /x/encrypted, a file /b/a/c/n.txt is first replaced by its
     * parent /b/a/c. That path is not cached, so the name c is encrypted and /b/a/c is resolved.
     * Resolving it encrypts a and looks up /b, which gives /x/encrypted; this creates
     * /x/encrypted/E(a) and then /x/encrypted/E(a)/E(c). Both are cached, so later files in those
     * directories reuse the same encrypted directories.
     */
    private static File resolveEncryptedDir(EncryptionParams params,
                                            Map<String, File> mapping,
                                            File inputFile)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        if(inputFile.isFile()) {
            inputFile = inputFile.getParentFile();
        }
        File encryptedFile = mapping.get(inputFile.getAbsolutePath());
        if(encryptedFile != null) {
            return encryptedFile;
        }

        // recursively resolve encrypted names
        String encryptedName = NameCipher.encryptName(params, inputFile.getName());
        File root = resolveEncryptedDir(params, mapping, inputFile.getParentFile());

        encryptedFile = new File(root, encryptedName);
        encryptedFile.mkdirs();
        mapping.put(inputFile.getAbsolutePath(), encryptedFile);

        return encryptedFile;
    }

    public static void decryptTree(LockedEncryptionParams key, File encryptionBaseDir)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Preconditions.checkArgument(key.isUnlocked());
        Preconditions.checkNotNull(encryptionBaseDir);

        File properties = metadataFile(encryptionBaseDir);
        Stack<File> files = new Stack<>();

        // Only the base's children are pushed, so the base directory keeps its own name.
        pushChildren(files, encryptionBaseDir);

        while(!files.empty()) {
            File file = files.pop();
            if(file.equals(properties)) {
                // encryption metadata
                continue;
            }

            // A directory is renamed to its decrypted name first and its children are then listed
            // from the new path, so every entry pushed afterwards carries its current path.
            if(file.isDirectory()) {
                String name = NameCipher.decryptName(key, file.getName());
                File dir = new File(file.getParent(), name);
                Preconditions.checkArgument(file.renameTo(dir));
                pushChildren(files, dir);
            } else {
                // A file is decrypted into a sibling with the plain name, and the encrypted file
                // is deleted afterwards.
                String name = NameCipher.decryptName(key, file.getName());
                FileCipher.decryptFile(key, file, new File(file.getParent(), name));
                FileUtils.deleteRecursively(file);
            }
        }
    }

    private static File metadataFile(File file) {
        return new File(file, "encryption.json");
    }

    private static void pushChildren(Stack<File> stack, File dir) {
        Preconditions.checkArgument(dir.isDirectory());
        // Entries are pushed in listFiles order, which is unspecified, so the order of traversal
        // is unspecified too.
        for(File file : dir.listFiles()) {
            // never push the directory itself
            if(!file.equals(dir)) {
                stack.push(file);
            }
        }
    }
}
