package app.handshake;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes one handshake message as a single line and flushes it, so the other side's readLine
 * returns it at once.
 */
final class MessageWriter {
  private MessageWriter() {}

  static void write(BufferedWriter writer, String message) throws IOException {
    writer.write(message);
    writer.newLine();
    writer.flush();
  }
}
