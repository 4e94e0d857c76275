/*
 * Defines the protocol versions as shared single instances. Each one holds a 16-bit code, split
 * into a major byte (high) and a minor byte (low), plus a display name. Known codes and names map
 * back to the SSL3 and TLS10 instances, so == works for those two. An unknown wire code produces a
 * new instance whose name is built from its two bytes. The static initializer also picks a
 * preferred version based on ProviderNames.isRestricted().
 */
package com.ibm.jsse2;

final class ProtocolVersion
{
    static final ProtocolVersion UNKNOWN;
    static final ProtocolVersion SSL2;
    static final ProtocolVersion SSL3;
    static final ProtocolVersion TLS10;
    static final ProtocolVersion ALIAS_SSL3;
    static final ProtocolVersion ALIAS_TLS10;
    /**
     * Not final: it is TLS10 in restricted mode and SSL3 otherwise, and any code in the package
     * can reassign it.
     */
    static ProtocolVersion preferredVersion;
    /**
     * Fixed at SSL3 in both modes, unlike preferredVersion.
     */
    static final ProtocolVersion DEFAULT_VERSION;
    final int code;
    final byte majorVersion;
    final byte minorVersion;
    final String name;
    static final String[] aliasesV3;
    static final String[] aliasesV2;
    static final String[] aliasesTls;
    static final String[] aliasesExtra;
    
    static {
        UNKNOWN = new ProtocolVersion(-1, decodeString(""));
        SSL2 = new ProtocolVersion(2, decodeString(""));
        SSL3 = new ProtocolVersion(768, decodeString(""));
        // The major version sits in the high byte: 768 is 0x0300 (major 3, minor 0) and 769 is
        // 0x0301 (major 3, minor 1).
        TLS10 = new ProtocolVersion(769, decodeString(""));
        // The aliases are the same objects, so ALIAS_SSL3 == SSL3 and ALIAS_TLS10 == TLS10.
        ALIAS_SSL3 = ProtocolVersion.SSL3;
        ALIAS_TLS10 = ProtocolVersion.TLS10;
        if (ProviderNames.isRestricted()) {
            ProtocolVersion.preferredVersion = ProtocolVersion.TLS10;
        }
        else {
            ProtocolVersion.preferredVersion = ProtocolVersion.SSL3;
        }
        DEFAULT_VERSION = ProtocolVersion.SSL3;
        aliasesV3 = new String[] { decodeString(""), decodeString("") };
        aliasesV2 = new String[] { decodeString("") };
        aliasesTls = new String[] { decodeString("") };
        aliasesExtra = new String[] { decodeString("") };
    }
    
    private ProtocolVersion(final int code, final String name) {
        this.code = code;
        this.name = name;
        // An unsigned shift followed by truncation to a byte. For UNKNOWN, code -1 makes both
        // bytes 0xFF, which is -1 as a byte.
        this.majorVersion = (byte)(code >>> 8);
        this.minorVersion = (byte)(code & 0xFF);
    }
    
    /**
     * Returns the shared instance for the two known codes so that callers can compare with ==.
     * Every other code, SSL2's code 2 included, gets a new object that is not == to any constant.
     */
    private static ProtocolVersion forCode(final int code) {
        if (code == ProtocolVersion.SSL3.code) {
            return ProtocolVersion.SSL3;
        }
        if (code == ProtocolVersion.TLS10.code) {
            return ProtocolVersion.TLS10;
        }
        return new ProtocolVersion(code, decodeString("") + (code >>> 8 & 0xFF) + "" + (code & 0xFF));
    }
    
    static ProtocolVersion fromBytes(final int major, final int minor) {
        // Masks each argument to 8 bits before joining them: fromBytes(3, 1) gives code 0x0301 =
        // 769 and returns TLS10.
        return forCode((major & 0xFF) << 8 | (minor & 0xFF));
    }
    
    static ProtocolVersion fromName(final String s) {
        if (s == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        // Each version accepts its own name or one other spelling. Anything else throws, with the
        // rejected name as the message.
        if (!s.equals(ProtocolVersion.SSL3.name) && !s.equals(decodeString(""))) {
            if (!s.equals(ProtocolVersion.TLS10.name) && !s.equals(decodeString(""))) {
                throw new IllegalArgumentException(s);
            }
            return ProtocolVersion.TLS10;
        }
        else {
            return ProtocolVersion.SSL3;
        }
    }
    
    public String toString() {
        return this.name;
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
                        key = 117;
                        break;
                    }
                    case 1: {
                        key = 88;
                        break;
                    }
                    case 2: {
                        key = 109;
                        break;
                    }
                    case 3: {
                        key = 70;
                        break;
                    }
                    default: {
                        key = 43;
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
