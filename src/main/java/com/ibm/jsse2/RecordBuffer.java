/*
 * Queues the engine's outgoing records: bytes written between flushes become one record at each
 * flush, and drain copies the oldest record into the caller's buffers. All access to the queue
 * holds the object lock, and isEmpty sees only flushed records, not bytes still being gathered.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The engine's outbound records: what is written up to a flush makes one
 * record, and each drain hands the oldest record to the caller's buffers.
 */
final class RecordBuffer extends ByteArrayOutputStream {

    private final ArrayDeque<byte[]> records = new ArrayDeque<byte[]>();

    RecordBuffer(int size) {
        super(size);
    }

    public synchronized void flush() {
        // A flush with nothing written adds no empty record.
        if (count > 0) {
            records.add(toByteArray());
            reset();
        }
    }

    synchronized boolean isEmpty() {
        return records.isEmpty();
    }

    int drain(ByteBuffer dst) throws IOException {
        return drain(new ByteBuffer[] { dst });
    }

    /*
     * Puts the oldest record into the buffers and leaves each of them, like
     * the engine's other output, positioned at the start of what it got.
     */
    synchronized int drain(ByteBuffer[] dst) throws IOException {
        byte[] record = records.peek();
        if (record == null)
            return 0;

        int room = 0;
        for (int x = 0; x < dst.length; x++)
            room += dst[x].remaining();
        // Room is checked before remove, so on overflow the record stays queued; a 10-byte record
        // drained into buffers with 4 and 8 bytes left puts 4 bytes, then 6.
        if (room < record.length)
            throw (IOException) new IOException().initCause(new BufferOverflowException());

        records.remove();
        int done = 0;
        for (int x = 0; x < dst.length; x++) {
            int start = dst[x].position();
            int length = Math.min(dst[x].remaining(), record.length - done);
            dst[x].put(record, done, length);
            done += length;
            dst[x].limit(dst[x].position());
            dst[x].position(start);
        }
        return record.length;
    }
}
