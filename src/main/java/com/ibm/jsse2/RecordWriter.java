/*
 * Breaks each write into pieces that fit the current record and passes each piece to the
 * callbacks' writeRecord as soon as it is filled. Both write methods lock the writer, so the
 * pieces of two concurrent calls are not interleaved through it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream of the application data of an SSL connection: the data goes
 * out in application_data records of at most 16384 bytes each.
 */
class RecordWriter extends OutputStream {

    /* callbacks into the SSLSocket or SSLEngine */
    private EngineCallbacks socket;

    /* the application_data record being filled */
    RecordOutput record;

    /* buffer for OutputStream.write(int) */
    private final byte[] singleByte = new byte[1];

    RecordWriter(EngineCallbacks s) {
        socket = s;
        record = new RecordOutput((byte) 23);
    }

    public synchronized void write(int b) throws IOException {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len)
            throws IOException {
        // The last test catches int overflow, such as off 1 with len Integer.MAX_VALUE.
        if (off < 0 || len < 0 || off + len > b.length || off + len < 0)
            throw new IndexOutOfBoundsException();
        if (socket instanceof SSLSocketImpl)
            ((SSLSocketImpl) socket).checkWritable();
        // TLS 1.0 CBC: a first record of one byte, the rest after it (1/n-1 split)
        boolean split = len > 1 && socket instanceof SSLSocketImpl
                && ((SSLSocketImpl) socket).needsCbcSplit();
        try {
            while (len > 0) {
                int n = Math.min(len, record.remainingCapacity());
                // With the split, a 100-byte write goes out as 1 byte, then up to 99 bytes in the
                // next record.
                if (split) {
                    n = 1;
                    split = false;
                }
                record.write(b, off, n);
                off += n;
                len -= n;
                socket.writeRecord(record);
            }
        } catch (Exception e) {
            // Any failure resets the record and goes to handleException; pieces already passed to
            // writeRecord stay sent.
            record.reset();
            socket.handleException(e);
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
