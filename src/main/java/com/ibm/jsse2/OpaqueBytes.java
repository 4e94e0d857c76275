/*
 * Wraps a byte array as a value that is compared by its contents. The generating constructor
 * borrows the 32-byte array of a new HandshakeRandom, so the first four bytes hold a timestamp and
 * the rest are random. The other constructors give either an empty array or the caller's own array
 * as is. getBytes hands out a copy, while toString, hashCode and equals each walk the bytes, so
 * two instances with the same contents act alike as map keys.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class OpaqueBytes
{
    /**
     * Held by reference when it comes from the byte[] constructor, so a later change to the
     * caller's array changes this object's equality and hash.
     */
    private byte[] bytes;
    
    OpaqueBytes(final boolean generate, final SecureRandom random) {
        if (generate) {
            this.bytes = new HandshakeRandom(random).bytes;
        }
        else {
            // The non-generated case is a zero-length array rather than null, so size, toString,
            // hashCode and equals work without null checks.
            this.bytes = new byte[0];
        }
    }
    
    OpaqueBytes(final byte[] bytes) {
        this.bytes = bytes;
    }
    
    int size() {
        return this.bytes.length;
    }
    
    byte[] getBytes() {
        // Returns a clone so that callers cannot change the held bytes through the result.
        return this.bytes.clone();
    }
    
    public String toString() {
        final int length = this.bytes.length;
        // The capacity is only a hint. Each byte can print as up to three digits plus a separator,
        // so the buffer may grow.
        final StringBuffer sb = new StringBuffer(10 + 2 * length);
        sb.append("{");
        for (int i = 0; i < length; ++i) {
            sb.append(0xFF & this.bytes[i]);
            if (i != length - 1) {
                sb.append(decodeString(""));
            }
        }
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Sums the signed byte values, so order does not matter: {1,2} and {2,1} both hash to 3, and a
     * byte of 0xFF adds -1. Equal contents always give equal sums, which keeps hashCode consistent
     * with equals.
     */
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < this.bytes.length; ++i) {
            hash += this.bytes[i];
        }
        return hash;
    }
    
    public boolean equals(final Object o) {
        if (!(o instanceof OpaqueBytes)) {
            return false;
        }
        // Takes a clone of the other array, then compares lengths and then each byte in turn.
        final byte[] bytes = ((OpaqueBytes)o).getBytes();
        if (bytes.length != this.bytes.length) {
            return false;
        }
        for (int i = 0; i < this.bytes.length; ++i) {
            if (bytes[i] != this.bytes[i]) {
                return false;
            }
        }
        return true;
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
                        key = 20;
                        break;
                    }
                    case 1: {
                        key = 38;
                        break;
                    }
                    case 2: {
                        key = 85;
                        break;
                    }
                    case 3: {
                        key = 50;
                        break;
                    }
                    default: {
                        key = 53;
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
