/*
 * Builds, reads, writes and prints the 32-byte random value carried in handshake messages. A value
 * made locally is filled from a SecureRandom, and then its first four bytes are overwritten with
 * the current time in whole seconds. A value received from a peer is read as 32 raw bytes from a
 * HandshakeInput. writeTo sends the same 32 bytes to a HandshakeOutput, and dump prints the time
 * prefix as a number followed by the other 28 bytes as unsigned values.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class HandshakeRandom
{
    /**
     * Always 32 bytes after either constructor. OpaqueBytes takes this array by reference, so a
     * change made here is also seen through that object.
     */
    byte[] bytes;
    
    HandshakeRandom(final SecureRandom random) {
        final long seconds = System.currentTimeMillis() / 1000L;
        int time;
        // Clamps the seconds so the int cast cannot wrap to a negative value: any seconds count at
        // or beyond Integer.MAX_VALUE gives time = 2147483647.
        if (seconds < Integer.MAX_VALUE) {
            time = (int)seconds;
        }
        else {
            time = Integer.MAX_VALUE;
        }
        this.bytes = new byte[32];
        // The random fill comes first so that the time write below replaces only bytes 0 to 3 and
        // leaves 28 random bytes.
        random.nextBytes(this.bytes);
        // The first four bytes carry the current time in seconds, big-endian
        this.bytes[0] = (byte)(time >> 24);
        this.bytes[1] = (byte)(time >> 16);
        this.bytes[2] = (byte)(time >> 8);
        this.bytes[3] = (byte)time;
    }
    
    HandshakeRandom(final HandshakeInput input) throws IOException {
        this.bytes = new byte[32];
        // Fills all 32 bytes from the input exactly as received, without reading any meaning into
        // them.
        input.read(this.bytes, 0, 32);
    }
    
    void writeTo(final HandshakeOutput handshakeOutput) throws IOException {
        handshakeOutput.write(this.bytes, 0, 32);
    }
    
    void dump(final PrintStream printStream) {
        // Rebuilds the big-endian time from bytes 0 to 3. Masking each byte with 0xFF stops sign
        // extension: bytes 0x5F,0x00,0x00,0x80 give 0x5F000080, where the unmasked last byte would
        // have added -128.
        final int time = ((this.bytes[0] & 0xFF) << 24) + ((this.bytes[1] & 0xFF) << 16) + ((this.bytes[2] & 0xFF) << 8) + (this.bytes[3] & 0xFF);
        printStream.print(decodeString("") + time + " ");
        printStream.print(decodeString(""));
        // Prints bytes 4 to 31 as unsigned values from 0 to 255, with a separator before every
        // byte except the first.
        for (int i = 4; i < 32; ++i) {
            if (i != 4) {
                printStream.print(decodeString(""));
            }
            final byte b = this.bytes[i];
            printStream.print(b & 0xFF);
        }
        printStream.println(decodeString(""));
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
                        key = 4;
                        break;
                    }
                    case 1: {
                        key = 62;
                        break;
                    }
                    case 2: {
                        key = 117;
                        break;
                    }
                    case 3: {
                        key = 120;
                        break;
                    }
                    default: {
                        key = 14;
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
