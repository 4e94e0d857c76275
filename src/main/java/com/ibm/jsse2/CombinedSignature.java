/*
 * Wraps a Signature engine so that, in combined mode, signed data is hashed separately into an MD5
 * and a SHA-1 digest, and only their 36-byte concatenation reaches the engine at sign or verify
 * time. Otherwise every update goes straight to the engine. Both constructors get the engine from
 * CryptoFactory and turn on combined mode from an algorithm name. Callers init, feed updates, then
 * sign or verify. The clean flag records whether the digests hold pending data, so init calls
 * reset them only when an update has happened since the last digest or reset.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signature wrapper with a combined mode. In combined mode the incoming bytes are
 * fed into an MD5 and a SHA1 digest, and the concatenated digests are passed to the
 * underlying Signature engine when signing or verifying. Otherwise the bytes go
 * straight to the Signature engine.
 */

final class CombinedSignature {

    /**
     * These digests stay null unless combined mode is chosen in a constructor or setDigests
     * assigns them.
     */
    private MessageDigest            sha1;
    private MessageDigest            md5;

    /**
     * Creates or checks the final signature; in combined mode it receives only the 36-byte digest
     * block, never the raw data.
     */
    private Signature                signature;

    /**
     * Package-visible flag, set here only by the constructors; it decides where update, sign and
     * verify route their bytes.
     */
    boolean                          combined = false;

    /**
     * True when both digests hold no pending data: updates set it false, while combinedDigest and
     * resetDigests set it back to true.
     */
    private boolean                  clean;

    CombinedSignature (String algorithm) throws NoSuchAlgorithmException {
        signature = CryptoFactory.getSignature (algorithm);
        // Case-sensitive comparison: only the exact name produced by decode switches combined mode
        // on.
        if (algorithm.equals (decode (""))) {
            combined = true;
            md5 = CryptoFactory.getMd5Digest ();
            sha1 = CryptoFactory.getSha1Digest ();
            clean = true;
        }
    }

    CombinedSignature (PrivateKey key, String algorithm) throws NoSuchAlgorithmException {
        // The engine comes from both key and algorithm, but combined mode depends on the key's own
        // algorithm, compared case-insensitively.
        signature = CryptoFactory.getSignature (key, algorithm);
        if (key.getAlgorithm ().equalsIgnoreCase (decode (""))) {
            combined = true;
            md5 = CryptoFactory.getMd5Digest ();
            sha1 = CryptoFactory.getSha1Digest ();
            clean = true;
        }
    }

    /**
     * The clean flag is left as it is, so the next init resets these digests only if an update has
     * run since the last digest or reset.
     */
    void setDigests (MessageDigest md5, MessageDigest sha1) {
        this.md5 = md5;
        this.sha1 = sha1;
    }

    /**
     * Skipping the reset when clean is true avoids redundant work after sign or verify, because
     * combinedDigest already ended with both digests reset.
     */
    private void resetDigests () {
        if (!clean) {
            md5.reset ();
            sha1.reset ();
            clean = true;
        }
    }

    void initVerify (PublicKey key) throws InvalidKeyException {
        if (combined) {
            // Resetting before init stops data left over from an abandoned operation from entering
            // the next signature or verification.
            resetDigests ();
        }
        signature.initVerify (key);
    }

    void initSign (PrivateKey key) throws InvalidKeyException {
        if (combined) {
            resetDigests ();
        }
        signature.initSign (key);
    }

    void initSign (PrivateKey key, SecureRandom random) throws InvalidKeyException {
        if (combined) {
            resetDigests ();
        }
        signature.initSign (key, random);
    }

    void update (byte data) throws SignatureException {
        if (combined) {
            // Marking the digests dirty makes the next init reset them if this operation is never
            // finished.
            clean = false;
            md5.update (data);
            sha1.update (data);
        }
        else {
            signature.update (data);
        }
    }

    void update (byte[] data) throws SignatureException {
        // Covers the whole array by delegating with offset 0 and the full length.
        update (data, 0, data.length);
    }

    void update (byte[] data, int offset, int length) throws SignatureException {
        if (combined) {
            clean = false;
            md5.update (data, offset, length);
            sha1.update (data, offset, length);
        }
        else {
            signature.update (data, offset, length);
        }
    }

    /*
     * Returns the combined digest (MD5 and SHA1) or null if NOT a combined mode
     */
    private byte[] combinedDigest () throws DigestException {
        if (combined) {
            // Layout: MD5 fills bytes 0 to 15 and SHA-1 bytes 16 to 35, giving 16 + 20 = 36 bytes.
            byte[] b = new byte [36];
            md5.digest (b, 0, 16);
            sha1.digest (b, 16, 20);
            // MessageDigest.digest resets each digest after writing its result, so both are empty
            // again.
            clean = true;
            return b;
        }
        return null;
    }

    byte[] sign () throws SignatureException {
        if (combined) {
            try {
                // The digest block is appended to whatever the engine already holds from init,
                // then the engine signs it.
                byte[] b = combinedDigest ();
                signature.update (b);
            }
            catch (GeneralSecurityException e) {
                // A DigestException from combinedDigest is reported as the cause of a
                // SignatureException, keeping the declared exception type.
                throw (SignatureException)new SignatureException ().initCause (e);
            }
        }
        return signature.sign ();
    }

    boolean verify (byte[] sig) throws SignatureException {
        return verify (sig, 0, sig.length);
    }
    
    boolean verify (byte[] sig, int offset, int length) throws SignatureException {
        if (combined) {
            try {
                byte[] b = combinedDigest ();
                signature.update (b);
            }
            catch (GeneralSecurityException e) {
                throw (SignatureException)new SignatureException ().initCause (e);
            }
        }
        // Only the sig bytes from offset through offset + length are checked against the data or
        // digest block fed so far.
        return signature.verify (sig, offset, length);
    }
	
    /*
     * Reverses the XOR obfuscation of string constants.
     */
	private static String decode (String value) {
        // Each character is XORed with one of five keys picked by its index mod 5, so applying the
        // method twice returns the input.
        char[] legibleChars = value.toCharArray ();
        int i = 0;
        while (i < legibleChars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 33;
                    break;
            }
            legibleChars[i] = (char)(legibleChars[i] ^ key);
            i++;
        }
        return new String (legibleChars);
	}

}
