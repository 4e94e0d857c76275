package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream over the decrypted application data of an SSL connection.
 */
class SSLInputStream extends InputStream {    
    
    /* callbacks into the SSLSocket or SSLEngine */
    private EngineCallbacks socket;

    /* buffer with cleartext application data */
    RecordInputStream plainBuffer;

    /* buffer for InputStream.read() */
    private final byte[] singleByte = new byte[1];
    
    /* buffer for scratch skip() buffer */
    private final static byte[] scratch = new byte[1024];

    final private static DebugLogger debugLog = DebugLogger.getInstance(decodeString(""));
    
    SSLInputStream (EngineCallbacks s) {
        plainBuffer = new RecordInputStream();
        socket = s;
    }


    public int available () throws IOException {
        if (socket.checkClosed() || !plainBuffer.hasAppData()) {
            return 0;
        }
        int cryptlen = 0;
        if (socket instanceof SSLSocketImpl) {
            cryptlen = ((SSLSocketImpl) socket).availableInput();
        }
        int plainlen = plainBuffer.available();
        return cryptlen + plainlen;
    }

    public synchronized int read () throws IOException {
        // don't bother servicing single-byte reads in special ways
        return ((read(singleByte, 0, 1) <= 0) ? -1 : (singleByte[0] & 0xFF));
    }

    public synchronized int read (byte[] b, int off, int len) throws IOException {
        // First check if we should really be issuing more reads
        if (socket.checkClosed()) {
            return -1;
        }
        try {
            while (true) {
                // Fill only if our buffer is empty
                if (plainBuffer.available() == 0) {
                    socket.readApplicationData(plainBuffer);
                    if (socket.checkClosed()) {
                        return -1;
                    }
                } else {
                    int nbytes = Math.min(len, plainBuffer.available());
                    int n = plainBuffer.read(b, off, nbytes);
                    if (len == 0 && n == 0) {
                        // special case - read at 0 length returning immediately with no error
                        return 0;
                    }
                    // a read that yields no bytes is logged and the loop goes on

                    if ((n==0) && (debugLog != null) && (DebugLogger.isEnabled(decodeString("")))) {
                            System.out.println(decodeString(""));                
                    }

                    if (n != 0) {
                        return n;
                    }
                }
            }
        }
        catch (Exception ex) {
            socket.handleException(ex);
            return -1;
        }
    }


    /**
     * Skips the given number of bytes by reading and discarding them.
     *
     * @param numBytes The number of bytes to skip.
     * @return The number of bytes skipped.
     */
    public synchronized long skip (long numBytes) throws IOException {
        long skipped = 0;
        while (numBytes > 0) {
            int toSkip = (int) Math.min(numBytes, scratch.length);
            int skippedThisRound = read(scratch, 0, toSkip);
            if (skippedThisRound <= 0) {
                break;
            }
            skipped += skippedThisRound;
            numBytes -= skippedThisRound;
        }
        return skipped;
    }
    
    public void close()
    throws IOException
    {
        socket.close();
    }
    
    
    /**
     * Decodes a string obfuscated with a repeating five-key XOR.
     */
    private static String decodeString(String target) {
        char allChars[] = target.toCharArray();
        int bound = allChars.length;
        char char1;
        int offset = 0;
        boolean skipTest = bound > 1;
        while (offset < bound) {
            skipTest = false;
            char1 = allChars[offset];
            switch (offset % 5) {
                case 0 :
                    allChars[offset] = (char) (char1 ^ 118);
                    break;
                case 1 :
                    allChars[offset] = (char) (char1 ^ 27);
                    break;
                case 2 :
                    allChars[offset] = (char) (char1 ^ 103);
                    break;
                case 3 :
                    allChars[offset] = (char) (char1 ^ 24);
                    break;
                default :
                    allChars[offset] = (char) (char1 ^ 115);
                    break;
            }
            offset = offset + 1;
            skipTest = bound > 0;
        }
        return new String(allChars);
    }
}
