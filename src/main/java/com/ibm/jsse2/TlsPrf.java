/*
 * Implements the TLS 1.0 pseudo-random function. The secret is split into two halves that overlap
 * when its length is odd, each half is expanded with P_hash using its own digest, and the two
 * streams are XORed into the caller's output buffer. tlsPrf is the entry point and calls pHash,
 * which builds HMAC pads inline from SslMac's 64-byte constants. The seed is passed in three parts
 * that are always hashed in the same order, so callers need not join them first. The first digest
 * is expected to give 16-byte outputs and the second 20-byte outputs.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;

class TlsPrf
{
    static final byte[] EMPTY_A;
    static final byte[] EMPTY_B;
    static final byte[] EMPTY_C;
    static final byte[] EMPTY_D;
    static final byte[] EMPTY_E;
    static final byte[] EMPTY_F;
    static final byte[] EMPTY_G;

    // the PRF labels of RFC 2246 (sections 5, 6.3, 7.4.9 and 8.1)
    static final byte[] LABEL_MASTER_SECRET = "master secret".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_KEY_EXPANSION = "key expansion".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_CLIENT_WRITE_KEY = "client write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_SERVER_WRITE_KEY = "server write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_IV_BLOCK = "IV block".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_CLIENT_FINISHED = "client finished".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_SERVER_FINISHED = "server finished".getBytes(StandardCharsets.US_ASCII);
    // the SSL 3.0 Finished senders (RFC 6101 5.6.9)
    static final byte[] SSL3_SENDER_CLIENT = { 0x43, 0x4C, 0x4E, 0x54 };
    static final byte[] SSL3_SENDER_SERVER = { 0x53, 0x52, 0x56, 0x52 };
    
    static {
        EMPTY_A = new byte[0];
        EMPTY_B = new byte[0];
        EMPTY_C = new byte[0];
        EMPTY_D = new byte[0];
        EMPTY_E = new byte[0];
        EMPTY_F = new byte[0];
        EMPTY_G = new byte[0];
    }
    
    // Expands each half of the secret with its own digest and XORs both results into output.
    static final void tlsPrf(final MessageDigest firstDigest, final MessageDigest secondDigest, final byte[] secret, final byte[] seedPart1, final byte[] seedPart2, final byte[] seedPart3, final byte[] output) {
        // An odd length makes the halves share one byte. A 48-byte secret gives bytes 0 to 23 and
        // 24 to 47. A 47-byte secret gives halfLength 24 with offsets 0 and 23, so byte 23 is in
        // both. A null secret gives zero-length halves.
        int halfLength = 0;
        int secondHalfOffset = 0;
        if (secret != null) {
            halfLength = (secondHalfOffset = secret.length / 2);
            if (secret.length % 2 != 0) {
                ++halfLength;
            }
        }
        // pHash returns a whole number of blocks of at least output.length bytes. For 48 output
        // bytes that is 3 blocks of 16 (48 bytes) and 3 blocks of 20 (60 bytes).
        final byte[] firstHash = pHash(firstDigest, 16, output.length, secret, 0, halfLength, seedPart1, seedPart2, seedPart3);
        final byte[] secondHash = pHash(secondDigest, 20, output.length, secret, secondHalfOffset, halfLength, seedPart1, seedPart2, seedPart3);
        for (int i = 0; i < output.length; ++i) {
            final int index = i;
            firstHash[index] ^= secondHash[i];
        }
        // Only the first output.length bytes are copied; any extra block bytes are dropped.
        System.arraycopy(firstHash, 0, output, 0, output.length);
    }
    
    private static final byte[] pHash(final MessageDigest digest, final int hashLength, final int outputLength, final byte[] secret, final int secretOffset, final int secretLength, final byte[] seedPart1, final byte[] seedPart2, final byte[] seedPart3) {
        byte[] a = null;
        final byte[] innerPad = SslMac.IPAD_64.clone();
        final byte[] outerPad = SslMac.OPAD_64.clone();
        // HMAC key mixing. A secretLength over 64 would run past the pads, so each half must be at
        // most 64 bytes.
        for (int i = 0; i < secretLength; ++i) {
            innerPad[i] = (byte)(innerPad[i] ^ secret[i + secretOffset]);
            outerPad[i] = (byte)(outerPad[i] ^ secret[i + secretOffset]);
        }
        // Ceiling division: 48 bytes with a 20-byte hash gives 2 with remainder 8, so 3
        // iterations.
        int iterations = outputLength / hashLength;
        if (outputLength % hashLength != 0) {
            ++iterations;
        }
        final byte[] result = new byte[iterations * hashLength];
        int position = 0;
        for (int j = 0; j < iterations; ++j) {
            // Builds A(i) in two passes, inner with innerPad and outer with outerPad. The first
            // block takes the HMAC of the seed; each later block takes the HMAC of the previous A.
            digest.update(innerPad);
            if (a == null) {
                digest.update(seedPart1);
                digest.update(seedPart2);
                a = digest.digest(seedPart3);
            }
            else {
                a = digest.digest(a);
            }
            digest.update(outerPad);
            a = digest.digest(a);
            // The output block is the HMAC of A(i) followed by the seed, written straight into
            // result at position.
            digest.update(innerPad);
            digest.update(a);
            digest.update(seedPart1);
            digest.update(seedPart2);
            final byte[] innerHash = digest.digest(seedPart3);
            digest.update(outerPad);
            digest.update(innerHash);
            try {
                // Writes the digest into result. A DigestException, raised when the room left is
                // smaller than the digest output, is turned into IllegalArgumentException.
                digest.digest(result, position, result.length - position);
            }
            catch (DigestException ex) {
                throw new IllegalArgumentException(decodeString(""));
            }
            // Advances by the fixed hashLength, which must equal the digest's output size for the
            // blocks to line up.
            position += hashLength;
        }
        return result;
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
                        key = 2;
                        break;
                    }
                    case 1: {
                        key = 55;
                        break;
                    }
                    case 2: {
                        key = 24;
                        break;
                    }
                    case 3: {
                        key = 74;
                        break;
                    }
                    default: {
                        key = 7;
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
