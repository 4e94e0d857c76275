/*
 * Presents an array of ByteBuffers as one stream, draining each in array order before moving on,
 * and holds the array and its buffers without copying them.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over ByteBuffers read one after the other; reading moves
 * their positions. read(byte[], int, int) returns -2 once the data has run
 * out, which the record reader turns into a buffer underflow.
 */
public class MultiBufferInputStream extends InputStream {

    private final ByteBuffer[] buffers;

    public MultiBufferInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public int read() {
        // Skips exhausted buffers, so empty ones anywhere in the array do no harm.
        for (int x = 0; x < buffers.length; x++) {
            if (buffers[x].hasRemaining())
                return buffers[x].get() & 0xFF;
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        int total = 0;
        for (int x = 0; x < buffers.length && total < len; x++) {
            // One call can span buffers: with 3 and 5 bytes left and len 6, it takes 3 then 3 and
            // returns 6, leaving 2 in the second buffer; an empty buffer contributes 0.
            int n = Math.min(len - total, buffers[x].remaining());
            buffers[x].get(b, off + total, n);
            total += n;
        }
        // Gives -2 only when no buffer had data, which includes an empty array; available() then
        // returns 0.
        return total == 0 ? -2 : total;
    }

    public int available() {
        int total = 0;
        for (int x = 0; x < buffers.length; x++)
            total += buffers[x].remaining();
        return total;
    }
}
