/*
 * Stream helpers: a buffered copy loop that reports the byte count, closes that ignore null and
 * IOException, and the platform's file and line separators.
 */
package app.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class IoUtils {
  public static final char fileSeparator;
  public static final String lineSeparator;

  static {
    fileSeparator = File.separatorChar;
    // The line separator is taken from what PrintWriter.println actually writes into an in-memory
    // writer.
    StringBuilderWriter builderWriter = new StringBuilderWriter(4);
    PrintWriter printWriter = new PrintWriter(builderWriter);
    printWriter.println();
    lineSeparator = builderWriter.toString();
    printWriter.close();
  }

  public static void closeInput(InputStream input) {
    closeQuietly(input);
  }

  public static void closeOutput(OutputStream output) {
    closeQuietly(output);
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
      }
    }

  }

  // Returns -1 when more bytes were copied than fit in an int.
  public static int copy(InputStream input, OutputStream output) throws IOException {
    long count = copyLong(input, output);
    return count > Integer.MAX_VALUE ? -1 : (int) count;
  }

  public static long copyLong(InputStream input, OutputStream output) throws IOException {
    // Allocates a new 4096-byte buffer per call, so at most 4096 bytes move per read.
    return copyWithBuffer(input, output, new byte[4096]);
  }

  public static long copyWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws IOException {
    long count = 0L;

    // Loops until read returns -1; neither stream is flushed or closed here, so the caller owns
    // both.
    while (true) {
      int read = input.read(buffer);
      if (-1 == read) {
        return count;
      }

      output.write(buffer, 0, read);
      count += read;
    }
  }
}
