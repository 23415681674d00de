/*
 * File operations behind app.file: copy, move, rename, delete and size, handed on to commons-io
 * where it has them.
 */
package app.io;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public final class FileOps {
  private FileOps() {
  }

  public static void copyFile(File src, File dst) throws IOException {
    // A directory is copied with its whole tree (SnapshotReader.commit copies the staged notes).
    if (src.isDirectory()) {
      FileUtils.copyDirectory(src, dst);
    } else {
      FileUtils.copyFile(src, dst);
    }
  }

  public static void moveFile(File src, File dst) throws IOException {
    FileUtils.moveFile(src, dst);
  }

  public static void rename(File src, File dst) throws IOException {
    if (!src.renameTo(dst)) {
      throw new IOException("Unable to rename " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
    }
  }

  public static void forceDelete(File file) throws IOException {
    FileUtils.forceDelete(file);
  }

  public static long sizeOf(File file) {
    // A path that isn't there measures 0: the exports dir before any export, a capture never written.
    return file.exists() ? FileUtils.sizeOf(file) : 0;
  }
}
