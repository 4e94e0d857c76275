/*
 * Rejects a Diffie-Hellman public value outside the open range from 1 to p-1 before key agreement
 * uses it.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHPublicKeySpec;

// Checks a peer's Diffie-Hellman public value before it is used.
public final class DHKeyValidator {

    private DHKeyValidator() {
    }

    // The public value y must lie in 1 < y < p-1: 0, 1 and p-1 (and anything out of range)
    // would force the shared secret into a tiny known set.
    public static void validate(DHPublicKeySpec spec) throws InvalidKeyException {
        BigInteger y = spec.getY();
        BigInteger p = spec.getP();
        // Example: with p 23 only y from 2 to 21 passes; 1 and 22 are refused.
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
        }
    }
}
