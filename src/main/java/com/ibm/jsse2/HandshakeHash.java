/*
 * Feeds every handshake byte into MD5 and SHA-1 together. Callers take clones through getMd5Digest
 * or getSha1Digest, so finishing a clone never disturbs the running hashes.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

/*
 * The running MD5 and SHA-1 hashes of the handshake messages, fed by the
 * handshake records as they are read and written; the Finished and
 * CertificateVerify messages are computed from clones of them.
 */
final class HandshakeHash {

    private final MessageDigest md5;

    private final MessageDigest sha1;

    /* certVerify: a CertificateVerify may be sent or checked in this handshake; the hashes are the same either way */
    HandshakeHash(boolean certVerify) {
        md5 = CryptoFactory.getMd5Digest();
        sha1 = CryptoFactory.getSha1Digest();
    }

    /**
     * Both digests must see the same bytes, or the concatenated MD5 and SHA-1 values would not
     * match the peer's.
     */
    void update(byte[] b, int off, int len) {
        md5.update(b, off, len);
        sha1.update(b, off, len);
    }

    /* restarts both hashes (the HelloRequest is not hashed) */
    void reset() {
        md5.reset();
        sha1.reset();
    }

    MessageDigest getMd5Digest() {
        return copy(md5);
    }

    MessageDigest getSha1Digest() {
        return copy(sha1);
    }

    private static MessageDigest copy(MessageDigest md) {
        try {
            // The clone holds the state at call time, so bytes hashed later are not in it. A
            // provider that cannot clone turns the failure into an unchecked exception.
            return (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
