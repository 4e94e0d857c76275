/*
 * Reads one SSL/TLS record at a time into a single buffer whose bytes 0 to 4 hold the record
 * header, with the body starting at offset 5. readRecord completes the header and then reads a TLS
 * record body. For the first record, when the type byte is outside 20 to 23, it instead parses an
 * SSLv2 ClientHello and rewrites it in place as a TLS ClientHello. decrypt and verifyAndStripMac
 * shrink count to drop cipher and MAC bytes. Readers move pos, and flushHash feeds bytes between
 * consumed and pos into the HandshakeHash. headerBytes counts how many bytes of the current record
 * have come off the stream.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class RecordInputStream extends ByteArrayInputStream implements DebugFlags {

    private static final DebugLogger debug = DebugLogger.getInstance(decodeString(""));

    /**
     * Receives every byte passed to logBytes, so it must be set before flushHash, append or an
     * SSLv2 hello runs.
     */
    private HandshakeHash handshakeHash;

    private ProtocolVersion version;

    /**
     * False means the next record is the first one, which readRecord checks for SSLv2 format
     * before setting this to true.
     */
    private boolean firstRecord;

    private boolean appDataReady;

    private boolean closed;

    /**
     * Bytes before this offset have been hashed. Bytes from here up to pos have been read but not
     * yet hashed.
     */
    private int consumed;

    private int headerBytes;

    // SSLv2 ERROR message: NO-CIPHER-ERROR
    private static final byte[] S2C_NO_CIPHERS = { (byte) 0x80, 3, 0, 0, 1 };

    /**
     * pos, count and consumed all start at 5, an empty body behind a reserved header slot. The
     * 16665-byte buffer is replaced by a larger one when a record needs more room.
     */
    RecordInputStream() {

        super(new byte[16665]);
        setVersion(ProtocolVersion.DEFAULT_VERSION);
        pos = 5;
        count = pos;
        consumed = count;
        headerBytes = 0;
    }

    void setVersion(ProtocolVersion newVersion) {
        version = newVersion;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    void clearFirstRecord() {
        firstRecord = false;
    }

    void setFirstRecord() {
        firstRecord = true;
    }

    boolean hasAppData() {
        return appDataReady;
    }

    void setHasAppData(boolean on) {
        appDataReady = on;
    }

    /**
     * Byte 0 of the header is the record content type; after an SSLv2 hello is converted it is 22.
     */
    byte peekContentType() {
        return buf[0];
    }

    void setHandshakeHash(HandshakeHash handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    HandshakeHash getHandshakeHash() {
        return handshakeHash;
    }

    /**
     * The MAC occupies the last macLength bytes before count and covers the content type plus the
     * body from offset 5. For example, count 45 with a 20-byte MAC gives macOffset 25 and a
     * 20-byte body. A match lowers count so readers never see the MAC. A record shorter than the
     * MAC fails, and a zero MAC size always passes.
     */
    boolean verifyAndStripMac(SslMac mac) {
        int macLength = mac.getMacSize();
        if (macLength == 0) {
            return true;
        }
        int macOffset = count - macLength;
        if (macOffset < 5) {
            return false;
        }
        byte contentType = peekContentType();
        int contentLength = macOffset - 5;
        byte[] hash = mac.computeMac(contentType, buf, 5, contentLength);
        if (macLength != hash.length) {
            throw new RuntimeException(decodeString(""));
        }
        for (int i = 0; i < macLength; i++) {
            if (buf[macOffset + i] != hash[i]) {
                return false;
            }
        }
        count -= macLength;
        return true;
    }

    void decrypt(CipherMode cipherMode) throws BadPaddingException {
        int offset = 5;
        int length = count - offset;
        // doFinal works in place on the body, and count takes the returned length, so removed
        // padding drops out of the readable region.
        int decryptedLength = cipherMode.doFinal(buf, offset, length);
        count = offset + decryptedLength;
    }

    /**
     * consumed moves along with pos, so skipped bytes are never sent to the handshake hash; zero
     * and negative n are ignored.
     */
    void advance(int n) {
        if (n > 0) {
            pos += n;
            consumed = pos;
        }
    }

    void flushHash() {
        int len = pos - consumed;
        if (len > 0) {
            logBytes(buf, consumed, len);
            consumed = pos;
        }
    }

    /**
     * The hex dump appears only when debug is on, but the hash update always happens.
     */
    private void logBytes(byte[] buf, int offset, int len) {
        if ((debug != null) && (DebugLogger.isEnabled(decodeString("")))) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(decodeString("") + len);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(buf, offset, len), out);
                System.out.println(out.toString(decodeString("")));
            } catch (IOException e) {
            }
        }
        handshakeHash.update(buf, offset, len);
    }

    /**
     * First hashes pending bytes, then moves unread bytes down to offset 5. For example, pos 12
     * and count 20 move 8 bytes to 5..12 and set count to 13. It then grows the buffer if needed,
     * appends all of is's unread bytes and marks is as fully read.
     */
    public void append(RecordInputStream is) throws IOException {

        flushHash();
        if (pos > 5) {
            int readable = count - pos;
            if (readable != 0) {
                System.arraycopy(buf, pos, buf, 5, readable);
            }
            pos = 5;
            consumed = pos;
            count = pos + readable;
        }

        int newReadable = is.available();
        int newCount = count + newReadable;
        if (buf.length < newCount) {
            byte[] newBuf = new byte[newCount];
            System.arraycopy(buf, 0, newBuf, 0, count);
            buf = newBuf;
        }

        System.arraycopy(is.buf, is.pos, buf, count, newCount - count);
        count = newCount;

        int isConsumed = is.consumed - is.pos;
        if (pos == 5) {
            consumed += isConsumed;
            is.pos = is.count;
        } else {
            throw new SSLProtocolException(decodeString(""));
        }
    }

    public void close() {

        appDataReady = false;
        closed = true;
        mark = 0;
        pos = mark;
        count = pos;
    }

    /**
     * Loops until length bytes arrive, adding every byte to headerBytes whichever array receives
     * it. A negative read result is returned at once, with the bytes read so far still counted.
     */
    private int readFully(InputStream is, byte[] buf, int offset, int length) throws IOException {
        length += offset;
        for (int i = offset; i < length;) {
            int read = is.read(buf, i, length - i);
            if (read < 0) {
                return read;
            }
            i += read;
            headerBytes += read;
        }
        return length - offset;
    }

    public void readRecord(InputStream inStream, OutputStream outStream) throws IOException {
        if (closed) {
            return;
        }

        if (headerBytes < 5) {
            // Only the missing header bytes are requested, so a header split across calls finishes
            // where the previous read stopped.
            int read = readFully(inStream, this.buf, headerBytes, 5 - headerBytes);
            if (read == -1) {
                throw new EOFException(decodeString(""));
            }
            if (read == -2) {
                headerBytes = 0;
                throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
            }
            if (headerBytes != 5) {
                throw new SSLProtocolException(decodeString("") + read);
            }
            pos = 5;
            count = pos;
            consumed = pos;

        }

        if (!firstRecord) {
            firstRecord = true;
            // 20 to 23 are the TLS content types change_cipher_spec, alert, handshake and
            // application_data; any other first byte is taken as an SSLv2 record.
            if ((buf[0] >= 20) && (buf[0] <= 23)) {
                readTlsRecord(inStream, outStream);
            } else {
                readV2Hello(inStream, outStream);
            }
        } else {
            readTlsRecord(inStream, outStream);
        }
    }

    private void readTlsRecord(InputStream inStream, OutputStream outStream) throws IOException {
        ProtocolVersion recordVersion = ProtocolVersion.fromBytes(buf[1], buf[2]);

        // Rejects versions coded below SSL 3.0 and any major version above TLS 1.0's.
        if ((recordVersion.code < ProtocolVersion.ALIAS_SSL3.code) || (recordVersion.majorVersion > ProtocolVersion.ALIAS_TLS10.majorVersion)) {
            throw new SSLException(decodeString("") + recordVersion);
        }

        // Big-endian 16-bit length from header bytes 3 and 4; for example, 0x01 0x00 gives 256.
        int length = ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        if ((length < 0) || (length > 32767)) {
            throw new SSLProtocolException(decodeString("") + length + decodeString("") + buf.length);
        }

        // The replacement buffer copies only the five header bytes, which is all that has been
        // read at this point.
        if (length > buf.length - 5) {
            byte[] newBuf = new byte[length + 5];
            System.arraycopy(buf, 0, newBuf, 0, 5);
            buf = newBuf;
        }

        if (headerBytes < length + 5) {
            readFully(inStream, buf, headerBytes, length + 5 - headerBytes);
            if (headerBytes - 5 != length) {
                SSLException ioe = new SSLException(decodeString(""));
                if (headerBytes - 5 < length) {
                    headerBytes = 0;
                    throw (SSLException) ioe.initCause(new BufferUnderflowException());
                } else {
                    throw ioe;
                }
            }
        }

        // Once the whole record is in, count marks its end and headerBytes is reset for the next
        // record.
        if (headerBytes >= length + 5) {
            count = length + 5;
            headerBytes = 0;
        }

        if ((debug != null) && (DebugLogger.isEnabled(decodeString("")))) {
            if ((count < 0) || (count > 16660)) {
                System.out.println(Thread.currentThread().getName() + decodeString("") + decodeString("") + count);
            }
            System.out.println(Thread.currentThread().getName() + decodeString("") + recordVersion + " " + contentTypeName(peekContentType()) + decodeString("") + available());
        }
    }

    private void readV2Hello(InputStream inStream, OutputStream outStream) throws IOException {
        // An SSLv2 record has the high bit set in byte 0, and byte 2 holds the message type, with
        // 1 being CLIENT-HELLO. Bytes 3 and 4 then hold the client version.
        if ((buf[0] & 0x80) != 0 && buf[2] == 1) {

            // A client offering only SSL 2.0 is sent the NO-CIPHER-ERROR message before the
            // handshake fails. Write errors are ignored because an exception follows anyway.
            if (ProtocolVersion.fromBytes(buf[3], buf[4]).code == ProtocolVersion.SSL2.code) {
                try {
                    outStream.write(S2C_NO_CIPHERS);
                    outStream.flush();
                } catch (Exception e) {

                }
                throw new SSLException(decodeString(""));
            }

            // The 15-bit v2 length includes the type and version bytes already in the header,
            // hence minus 3; for example, 0x80 0x2E gives 46 - 3 = 43 remaining bytes.
            int v2len = ((buf[0] & 0x7F) << 8) + (buf[1] & 0xFF) - 3;
            if (v2len < 6) {
                throw new SSLProtocolException("Invalid SSLv2 ClientHello length");
            }
            byte[] v2Hello = new byte[v2len];

            if (headerBytes < v2len + 5) {

                int read = readFully(inStream, v2Hello, headerBytes - 5, v2len + 5 - headerBytes);
                if (read == -1) {
                    throw new EOFException(decodeString(""));
                }
                if (read == -2) {
                    headerBytes = 0;
                    throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
                }
                if (headerBytes - 5 != v2len) {
                    throw new SSLProtocolException(decodeString(""));
                }
                headerBytes = 0;
            }
            // Hashes the v2 message from its type byte onward, leaving out the two length bytes.
            logBytes(buf, 2, 3);
            logBytes(v2Hello, 0, v2len);

            convertToTls(v2Hello);

            // consumed jumps to count so that flushHash does not hash the rewritten TLS bytes a
            // second time.
            consumed = count;
            if ((debug != null) && (DebugLogger.isEnabled(decodeString("")))) {
                System.out.println(Thread.currentThread().getName() + decodeString("") + contentTypeName(peekContentType()) + decodeString("") + available());
            }
            return;
        } else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {

            throw new SSLException(decodeString(""));
        } else {

            // Both branches end in an SSLException; the loop only checks whether the bytes match
            // the NO-CIPHER error message.
            for (int i = 0; i < S2C_NO_CIPHERS.length; i++) {
                if (buf[i] != S2C_NO_CIPHERS[i]) {

                    throw new SSLException(decodeString(""));
                }
            }

            throw new SSLException(decodeString(""));
        }
    }

    /**
     * v2Hello starts with three 2-byte lengths, for cipher specs, session ID and challenge,
     * followed by those fields in that order. Cipher specs must come in 3-byte units, the session
     * ID may be at most 32 bytes, and the long sum rules out overflow when checking against the
     * array length.
     */
    private void convertToTls(byte[] v2Hello) throws SSLException {

        if (v2Hello.length < 6) {
            throw new SSLProtocolException("Invalid SSLv2 ClientHello length");
        }
        final int cspecLenField = ((v2Hello[0] & 0xFF) << 8) + (v2Hello[1] & 0xFF);
        final int sessIdLenField = ((v2Hello[2] & 0xFF) << 8) + (v2Hello[3] & 0xFF);
        final int randLenField = ((v2Hello[4] & 0xFF) << 8) + (v2Hello[5] & 0xFF);
        if ((cspecLenField % 3 != 0) || (sessIdLenField > 32) || (6L + cspecLenField + sessIdLenField + randLenField > v2Hello.length)) {
            throw new SSLProtocolException("Invalid SSLv2 ClientHello");
        }
        // Header, handshake header and version, a 32-byte random, the session ID with its length
        // byte, two bytes per cipher spec with a length, and a compression list. For example, 30
        // spec bytes and no session ID need 68.
        int needed = 5 + 6 + 32 + 1 + sessIdLenField + 2 + (cspecLenField / 3) * 2 + 2;
        if (buf.length < needed) {
            byte[] newBuf = new byte[needed];
            System.arraycopy(buf, 0, newBuf, 0, 5);
            buf = newBuf;
        }

        buf[0] = 22;
        // Bytes 3 and 4 still hold the v2 client version here and are overwritten with the record
        // length only at the end, so these copies must come first.
        buf[1] = buf[3];
        buf[2] = buf[4];

        // Handshake type 1 is ClientHello. Bytes 6 to 8 take the 24-bit handshake length once the
        // total is known.
        buf[5] = 1;

        buf[9] = buf[1];
        buf[10] = buf[2];

        count = 5 + 6;

        final int cspec_len = ((v2Hello[0] & 0xFF) << 8) + (v2Hello[1] & 0xFF);
        final int sess_id_len = ((v2Hello[2] & 0xFF) << 8) + (v2Hello[3] & 0xFF);
        final int rand_len = ((v2Hello[4] & 0xFF) << 8) + (v2Hello[5] & 0xFF);

        // Random is left-padded with zeros or truncated to its last 32 bytes
        if (rand_len < 32) {

            // A 16-byte challenge, for example, gets 16 leading zero bytes.
            for (int i = 0; i < 32 - rand_len; i++) {
                buf[count++] = 0;
            }
            System.arraycopy(v2Hello, 6 + cspec_len + sess_id_len, buf, count, rand_len);
            count += rand_len;
        } else {

            System.arraycopy(v2Hello, 6 + cspec_len + sess_id_len + (rand_len - 32), buf, count, 32);
            count += 32;
        }

        buf[count++] = (byte) sess_id_len;
        System.arraycopy(v2Hello, 6 + cspec_len, buf, count, sess_id_len);
        count += sess_id_len;

        // Only v2 cipher specs starting with a zero byte carry a v3 suite
        int ncsuites = 0;
        for (int i = 0; i < cspec_len; i += 3) {
            if (v2Hello[6 + i] == 0x0) {
                // Suites are written two bytes past count to leave room for the length field.
                // ncsuites counts bytes, not suites; for example, spec 00 00 35 adds 00 35.
                buf[count + 2 + ncsuites++] = v2Hello[6 + i + 1];
                buf[count + 2 + ncsuites++] = v2Hello[6 + i + 2];
            }
        }

        buf[count++] = (byte) (ncsuites >>> 8);
        buf[count++] = (byte) ncsuites;
        count += ncsuites;

        // One compression method, null.
        buf[count++] = 1;
        buf[count++] = 0;

        // Record length excludes the 5-byte record header, and handshake length also excludes the
        // 4-byte handshake header.
        buf[3] = (byte) ((count - 5) >>> 8);
        buf[4] = (byte) (count - 5);
        buf[5 + 1] = 0;
        buf[5 + 2] = (byte) ((count - 5 - 4) >>> 8);
        buf[5 + 3] = (byte) (count - 5 - 4);

        pos = 5;
    }

    static String contentTypeName(int type) {
        switch (type) {
        case 20:
            return decodeString("");
        case 21:
            return decodeString("");
        case 22:
            return decodeString("");
        case 23:
            return decodeString("");
        default:
            return decodeString("") + type;
        }
    }

    /**
     * Compares the body length without the MAC against the limit. For example, limit 8192, count
     * 9000 and a 20-byte MAC give 8975, so the result is true. Limits of 16384 or more never
     * report an overflow.
     */
    boolean exceedsBuffer(int maxInputRecordSize, SslMac mac) {
        if ((count - 5 - mac.getMacSize()) > maxInputRecordSize) {

            if (maxInputRecordSize >= 16384) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0, j = chars.length > 1 ? 1 : 0; i < chars.length;) {

            if (j != 0) {
                if (i >= chars.length) {
                    break;
                }
                j = 0;
                continue;
            }
            char c = chars[i];
            int k;
            switch (i % 5) {
            case 0:
                k = 109;
                break;

            case 1:
                k = 27;
                break;

            case 2:
                k = 7;
                break;

            case 3:
                k = 94;
                break;

            default:
                k = 68;
            }
            chars[i] = (char) (c ^ k);
            i++;
            if (chars.length != 0) {
                j = 1;
            }
        }
        return new String(chars);
    }
}
