/*
 * Writes handshake messages into a handshake record and sends the record through the
 * EngineCallbacks when it fills or when flush is called. Runs of bytes are split at the record's
 * remaining capacity, so one message can span several records. The put methods write big-endian
 * integers and vectors with a length prefix.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/*
 * The handshake output: handshake messages are gathered in a handshake
 * record, which is sent through the connection when full or flushed.
 * What is sent is hashed into the handshake hash; finish() hashes the
 * messages written so far without sending them.
 */
final class HandshakeOutput extends OutputStream {

    RecordOutput record;

    private final EngineCallbacks transport;

    HandshakeOutput(ProtocolVersion helloVersion, ProtocolVersion recordVersion, HandshakeHash state, EngineCallbacks transport) {
        this.transport = transport;
        // Content type 22 is the handshake record type.
        record = new RecordOutput((byte) 22);
        record.setVersion(recordVersion);
        // The hello version is set apart from the record version, so the record layer is given
        // both.
        record.setHelloVersion(helloVersion);
        record.setHandshakeHash(state);
    }

    public void write(int b) throws IOException {
        // A full record is sent before the byte is added, so no byte is ever dropped.
        if (record.remainingCapacity() < 1) {
            flush();
        }
        record.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // For example, with 10 bytes to write and 4 bytes of room, 4 go into this record, it
            // is flushed, and the remaining 6 start the next one.
            int n = Math.min(len, record.remainingCapacity());
            if (n <= 0) {
                flush();
                continue;
            }
            record.write(b, off, n);
            off += n;
            len -= n;
        }
    }

    void putInt8(int i) throws IOException {
        write(i);
    }

    void putInt16(int i) throws IOException {
        // OutputStream.write keeps the low 8 bits. For example, 0x1234 is written as 12 then 34.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) throws IOException {
        write(i >> 16);
        write(i >> 8);
        write(i);
    }

    void putBytes8(byte[] b) throws IOException {
        // A null vector is encoded like an empty one, as a zero length prefix.
        if (b == null) {
            putInt8(0);
            return;
        }
        putInt8(b.length);
        write(b, 0, b.length);
    }

    void putBytes16(byte[] b) throws IOException {
        if (b == null) {
            putInt16(0);
            return;
        }
        putInt16(b.length);
        write(b, 0, b.length);
    }

    void putBytes24(byte[] b) throws IOException {
        if (b == null) {
            putInt24(0);
            return;
        }
        putInt24(b.length);
        write(b, 0, b.length);
    }

    /* the message is complete: hash it, ahead of the record being sent */
    void finish() {
        record.flushBuffer();
    }

    /* send what is gathered */
    public void flush() throws IOException {
        // An empty record is never sent, so repeated flushes send nothing extra.
        if (!record.isEmpty()) {
            transport.writeRecord(record);
        }
    }
}
