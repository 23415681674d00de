/*
 * Picks a file name that does not yet exist in a directory. It joins the prefix and 8 random hex
 * characters with a dash, adds the extension, and retries until the name is absent from the
 * directory's current listing.
 */
package app.file;

import app.util.RandomStrings;

import com.google.common.collect.Lists;

import app.log.Logger;

import java.io.File;
import java.util.List;

public abstract class FilenameGenerator {
    public static synchronized String generateUniqueName(File dir, String prefix, String extension) {
        try {
            String[] array = dir.list();
            // list returns null when dir is not a readable directory, and that null is passed back
            // as the result.
            if (array == null) {
                return null;
            }
            List<String> existingFiles = Lists.newArrayList(array);
            String filename = null;
            while (filename == null || existingFiles.contains(filename)) {
                String id = RandomStrings.hexString(8);
                filename = FileUtils.addExtension(FileUtils.joinWithDash(prefix, id), extension);
            }
            return filename;
        } catch (Exception e) {
            Logger.error("FilenameGenerator", "Unable to generate asset id:", e);
        }
        return null;
    }
}
