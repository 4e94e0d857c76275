/*
 * Adapts one ByteBuffer to InputStream by keeping a reference to it, so reads consume the caller's
 * buffer directly.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over a ByteBuffer; reading moves the buffer's position.
 * read(byte[], int, int) returns -2 once the data has run out, which the
 * record reader turns into a buffer underflow.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int read() {
        // Masking keeps byte 0xFF as 255, distinct from -1, which the single-byte read uses for
        // end of data instead of -2.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even when the buffer is empty, ahead of the -2 check.
        if (len == 0)
            return 0;
        if (!buffer.hasRemaining())
            return -2;
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    public int available() {
        return buffer.remaining();
    }
}
