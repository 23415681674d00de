/*
 * Discards every byte written and only tallies how many in count; write(int) adds one.
 */
package collections;

import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {

    @Override
    public void write(int value) {
        count++;
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        count += length;
    }

    long count;

}
