/*
 * Reads handshake fields from the current RecordInputStream and attaches the handshake hash to
 * that record. setInput must be called before any read. Integers are big-endian, and vectors carry
 * an 8-, 16- or 24-bit length prefix. Hashing happens only when the hash is flushed, which lets
 * discard skip bytes without them entering the hash.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/*
 * The handshake input: reads handshake messages out of the current
 * handshake record. The record hashes what has been read into the
 * handshake hash when the hash is flushed (flushHash, finishMessage);
 * discarded bytes are not hashed.
 */
final class HandshakeInput extends InputStream {

    private final HandshakeHash state;

    private RecordInputStream record;

    HandshakeInput(HandshakeHash state) {
        this.state = state;
    }

    void setInput(RecordInputStream record) {
        this.record = record;
        // Each new record is given the same HandshakeHash, so hashing carries on across record
        // boundaries.
        record.setHandshakeHash(state);
    }

    public int read() throws IOException {
        return record.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return record.read(b, off, len);
    }

    public int available() {
        return record.available();
    }

    public long skip(long n) {
        return record.skip(n);
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readLimit) {
        record.mark(readLimit);
    }

    public void reset() {
        record.reset();
    }

    int getInt8() throws IOException {
        int b = record.read();
        // End of record during a field counts as a truncated message, not as end of stream.
        if (b < 0) {
            throw new SSLProtocolException("Handshake message too short");
        }
        return b;
    }

    int getInt16() throws IOException {
        // Java evaluates the operands left to right, so the first byte read becomes the high byte.
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        // For example, bytes 00 01 2C give 300.
        return (getInt8() << 16) | (getInt8() << 8) | getInt8();
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    private byte[] getBytes(int length) throws IOException {
        // The declared length is checked against the bytes left before anything is allocated, so
        // an oversized length fails without building a large array.
        if (length > record.available()) {
            throw new SSLProtocolException("Handshake message too short");
        }
        byte[] b = new byte[length];
        record.read(b, 0, length);
        return b;
    }

    /* passes over n bytes without hashing them */
    void discard(int n) {
        // The flush comes first so the bytes already read are hashed, and only the n skipped bytes
        // stay out of the hash.
        record.flushHash();
        record.advance(n);
    }

    /* the current message has been read: hash it */
    void finishMessage() {
        record.flushHash();
    }

    /* hash what has been read so far */
    void flushHash() {
        record.flushHash();
    }
}
