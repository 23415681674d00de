/*
 * A Writer that collects all output in one StringBuilder, read back through toString; close and
 * flush do nothing, so writing after close still works.
 */
package app.io;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
  private final StringBuilder builder;

  public StringBuilderWriter(int capacity) {
    this.builder = new StringBuilder(capacity);
  }

  public Writer append(char c) {
    this.builder.append(c);
    return this;
  }

  public Writer append(CharSequence sequence) {
    this.builder.append(sequence);
    return this;
  }

  public Writer append(CharSequence sequence, int start, int end) {
    this.builder.append(sequence, start, end);
    return this;
  }

  public void close() {
  }

  public void flush() {
  }

  public String toString() {
    return this.builder.toString();
  }

  /**
   * Null strings and null char arrays are skipped rather than throwing, unlike the append methods,
   * which hand null straight to StringBuilder.
   */
  public void write(String text) {
    if (text != null) {
      this.builder.append(text);
    }

  }

  public void write(char[] chars, int offset, int length) {
    if (chars != null) {
      this.builder.append(chars, offset, length);
    }

  }
}
