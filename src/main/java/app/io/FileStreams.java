/*
 * Copies a file into a caller's stream or a caller's stream into a file; each method closes only
 * the stream it opened, leaving the caller's stream open.
 */
package app.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileStreams extends FileStreamsBase {
  public static void copyFileTo(File file, OutputStream output) throws IOException {
    FileInputStream input = new FileInputStream(file);

    try {
      IoUtils.copy(new BufferedInputStream(input), output);
    } finally {
      IoUtils.closeInput(input);
    }

  }

  public static void copyToFile(InputStream input, File file) throws IOException {
    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));

    try {
      IoUtils.copy(input, output);
      // Flushing here lets buffered write errors surface as IOException, since the quiet close
      // below swallows them.
      output.flush();
    } finally {
      IoUtils.closeOutput(output);
    }

  }
}
