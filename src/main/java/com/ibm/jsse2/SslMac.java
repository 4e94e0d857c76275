/*
 * Computes the message authentication code for each record using MD5 or SHA-1. The constructor
 * picks the digest and pads from the MAC algorithm and the protocol version. From TLS10 up it uses
 * 64-byte pads XORed with the secret (HMAC). Below that it uses the SSL 3.0 scheme, with 48-byte
 * (MD5) or 40-byte (SHA-1) pads and the raw secret hashed alongside each pad. Each computeMac call
 * with a nonzero MAC size feeds a 64-bit sequence number that then goes up by one, so calls must
 * follow record order. NULL_MAC is built with no digest, version or secret.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

final class SslMac
{
    static final SslMac NULL_MAC;
    
    static {
        NULL_MAC = new SslMac(CipherConstants.MAC_NULL, null, null);
    }
    
    private static final byte IPAD_BYTE = 54;
    private static final byte OPAD_BYTE = 92;
    /**
     * The SSL 3.0 pads are shared and only read. The 64-byte ones are cloned for each instance
     * before the secret is XORed in.
     */
    static final byte[] IPAD_48 = filledArray(IPAD_BYTE, 48);
    static final byte[] OPAD_48 = filledArray(OPAD_BYTE, 48);
    static final byte[] IPAD_40 = filledArray(IPAD_BYTE, 40);
    static final byte[] OPAD_40 = filledArray(OPAD_BYTE, 40);
    static final byte[] IPAD_64 = filledArray(IPAD_BYTE, 64);
    static final byte[] OPAD_64 = filledArray(OPAD_BYTE, 64);
    private static final byte[] EMPTY_BYTES;
    private CipherSuite.MacAlgorithm algorithm;
    private int macSize;
    private MessageDigest digest;
    private ProtocolVersion protocolVersion;
    private byte[] secret;
    /**
     * Counts MACs computed so far. It starts at 0 and is hashed as 8 big-endian bytes.
     */
    private long sequence;
    private boolean newStylePad;
    /**
     * In TLS mode these are private copies holding pad XOR secret; in SSL 3.0 mode they are the
     * shared static arrays.
     */
    private byte[] innerPad;
    private byte[] outerPad;
    
    static {
        EMPTY_BYTES = new byte[0];
    }
    
    SslMac(final CipherSuite.MacAlgorithm algorithm, final ProtocolVersion protocolVersion, final byte[] secret) {
        this.algorithm = algorithm;
        this.protocolVersion = protocolVersion;
        this.macSize = algorithm.macLength;
        // The NULL branch never reads protocolVersion or secret, which lets NULL_MAC pass null for
        // both.
        if (algorithm == CipherConstants.MAC_NULL) {
            this.digest = null;
        }
        else if (algorithm == CipherConstants.MAC_MD5) {
            this.digest = CryptoFactory.getMd5Digest();
            // Compares numeric codes, so any version with a code of 769 or more uses the HMAC
            // path.
            if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
                this.newStylePad = true;
                this.innerPad = SslMac.IPAD_64.clone();
                this.outerPad = SslMac.OPAD_64.clone();
            }
            else {
                this.newStylePad = false;
                this.innerPad = SslMac.IPAD_48;
                this.outerPad = SslMac.OPAD_48;
            }
        }
        else {
            if (algorithm != CipherConstants.MAC_SHA1) {
                // Only NULL, MD5 and SHA-1 are accepted; any other algorithm throws.
                throw new RuntimeException(decodeString("") + algorithm);
            }
            this.digest = CryptoFactory.getSha1Digest();
            if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
                this.newStylePad = true;
                this.innerPad = SslMac.IPAD_64.clone();
                this.outerPad = SslMac.OPAD_64.clone();
            }
            else {
                this.newStylePad = false;
                this.innerPad = SslMac.IPAD_40;
                this.outerPad = SslMac.OPAD_40;
            }
        }
        if (this.newStylePad) {
            // HMAC style: the secret is folded into both pads
            for (int i = 0; i < secret.length; ++i) {
                final int innerIndex = i;
                // Indexes the 64-byte pads by secret position, so the secret must be at most 64
                // bytes or an ArrayIndexOutOfBoundsException follows.
                this.innerPad[innerIndex] ^= secret[i];
                final int outerIndex = i;
                this.outerPad[outerIndex] ^= secret[i];
            }
        }
        // Kept for the SSL 3.0 path, which hashes the raw secret ahead of each pad.
        this.secret = secret;
        this.sequence = 0L;
    }
    
    int getMacSize() {
        return this.macSize;
    }
    
    final byte[] computeMac(final byte type, final byte[] data, final int offset, final int length) {
        // A zero-size MAC returns the shared empty array without touching the digest or the
        // sequence count.
        if (this.macSize == 0) {
            return SslMac.EMPTY_BYTES;
        }
        if (this.newStylePad) {
            return this.computeTlsMac(type, data, offset, length);
        }
        return this.computeSsl3Mac(type, data, offset, length);
    }
    
    private final byte[] computeSsl3Mac(final byte type, final byte[] data, final int offset, final int length) {
        // SSL 3.0 form: hash(secret, pad1, seq, type, length, data), then hash(secret, pad2, inner
        // result). Length is written as two bytes, so only its low 16 bits count.
        this.digest.update(this.secret);
        this.digest.update(this.innerPad);
        this.digest.update((byte)(this.sequence >> 56));
        this.digest.update((byte)(this.sequence >> 48));
        this.digest.update((byte)(this.sequence >> 40));
        this.digest.update((byte)(this.sequence >> 32));
        this.digest.update((byte)(this.sequence >> 24));
        this.digest.update((byte)(this.sequence >> 16));
        this.digest.update((byte)(this.sequence >> 8));
        this.digest.update((byte)this.sequence);
        // Incremented right after its bytes are fed, so the next call uses the next number.
        ++this.sequence;
        this.digest.update(type);
        this.digest.update((byte)(length >> 8));
        this.digest.update((byte)length);
        this.digest.update(data, offset, length);
        // digest() resets the MessageDigest, so the outer hash below starts fresh and the object
        // is ready for the next call.
        final byte[] digest = this.digest.digest();
        this.digest.update(this.secret);
        this.digest.update(this.outerPad);
        this.digest.update(digest);
        return this.digest.digest();
    }
    
    private final byte[] computeTlsMac(final byte type, final byte[] data, final int offset, final int length) {
        this.digest.update(this.innerPad);
        this.digest.update((byte)(this.sequence >> 56));
        this.digest.update((byte)(this.sequence >> 48));
        this.digest.update((byte)(this.sequence >> 40));
        this.digest.update((byte)(this.sequence >> 32));
        this.digest.update((byte)(this.sequence >> 24));
        this.digest.update((byte)(this.sequence >> 16));
        this.digest.update((byte)(this.sequence >> 8));
        this.digest.update((byte)this.sequence);
        ++this.sequence;
        this.digest.update(type);
        // Unlike SSL 3.0, TLS also covers the version bytes (3 and 1 for TLS10), placed between
        // type and length.
        this.digest.update(this.protocolVersion.majorVersion);
        this.digest.update(this.protocolVersion.minorVersion);
        this.digest.update((byte)(length >> 8));
        this.digest.update((byte)length);
        this.digest.update(data, offset, length);
        final byte[] digest = this.digest.digest();
        this.digest.update(this.outerPad);
        this.digest.update(digest);
        return this.digest.digest();
    }
    
    /**
     * Fills from the end down to index 0; a size of 0 gives an empty array.
     */
    private static byte[] filledArray(final byte value, final int size) {
        final byte[] array = new byte[size];
        int i = size;
        while (i-- > 0) {
            array[i] = value;
        }
        return array;
    }
    
    // Reverses the XOR scrambling of string literals with a five-value key.
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int i = 0;
        boolean checkEnd = length != 1;
        while (true) {
            if (checkEnd) {
                if (i >= length) {
                    return new String(charArray);
                }
                checkEnd = false;
                continue;
            }
            char[] array = charArray;
            int index = i;
            while (true) {
                final char c = array[index];
                int key;
                switch (i % 5) {
                    case 0: {
                        key = 90;
                        break;
                    }
                    case 1: {
                        key = 78;
                        break;
                    }
                    case 2: {
                        key = 93;
                        break;
                    }
                    case 3: {
                        key = 58;
                        break;
                    }
                    default: {
                        key = 114;
                        break;
                    }
                }
                array[index] = (char)(c ^ key);
                ++i;
                if (length != 0) {
                    checkEnd = true;
                    break;
                }
                array = charArray;
                index = length;
            }
        }
    }
}
