/*
 * Turns an array of protocol names into a list of ProtocolVersion values with no duplicates, and
 * derives the lowest, highest and default versions from that list. The constructor resolves
 * ordinary names with ProtocolVersion.fromName and expands two special names into one or two
 * versions. It throws for a null array or entry, for names refused while
 * ProviderNames.isRestricted() is true, and for any list that would contain SSL2. A shared default
 * list is built once when the class loads: it holds only TLS10 in restricted mode and SSL3 plus
 * TLS10 otherwise. getProtocols maps the held versions back to name strings for callers.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

final class ProtocolList
{
    /**
     * Set once in the static initializer. getDefault and getDefaultList both return this same
     * instance.
     */
    private static ProtocolList defaultList;
    /**
     * The contains check before each add keeps this list free of duplicates, so its order follows
     * the first time each version appears among the input names.
     */
    private final Collection protocols;
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    final ProtocolVersion defaultVersion;
    
    static {
        if (ProviderNames.isRestricted()) {
            ProtocolList.defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
        }
        else {
            ProtocolList.defaultList = new ProtocolList(new String[] { ProtocolVersion.SSL3.name, ProtocolVersion.TLS10.name });
        }
    }
    
    ProtocolList(final String[] names) {
        // A null array is refused, while an empty array passes and gives an empty list.
        if (names == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        this.protocols = new ArrayList(3);
        for (int i = 0; i < names.length; ++i) {
            if (names[i] == null) {
                throw new IllegalArgumentException(decodeString(""));
            }
            // Two names take this separate path. Both add the version from the first fromName
            // lookup below, and both are refused in restricted mode.
            if (names[i].equals(decodeString("")) || names[i].equals(decodeString(""))) {
                if (ProviderNames.isRestricted()) {
                    throw new IllegalArgumentException(decodeString(""));
                }
                final ProtocolVersion version = ProtocolVersion.fromName(decodeString(""));
                if (!this.protocols.contains(version)) {
                    this.protocols.add(version);
                }
                // Only the second special name goes on to add a further version; the first stops
                // after one.
                if (!names[i].equals(decodeString(""))) {
                    continue;
                }
                final ProtocolVersion extraVersion = ProtocolVersion.fromName(decodeString(""));
                if (this.protocols.contains(extraVersion)) {
                    continue;
                }
                this.protocols.add(extraVersion);
            }
            else {
                // The name is resolved before the restricted check, so an unknown name fails
                // inside fromName with its own message before any restriction is tested.
                final ProtocolVersion namedVersion = ProtocolVersion.fromName(names[i]);
                if (ProviderNames.isRestricted() && names[i].equals(decodeString(""))) {
                    throw new IllegalArgumentException(decodeString(""));
                }
                if (this.protocols.contains(namedVersion)) {
                    continue;
                }
                this.protocols.add(namedVersion);
            }
        }
        if (this.protocols.contains(ProtocolVersion.SSL2)) {
            throw new IllegalArgumentException(decodeString(""));
        }
        // min and max fall back on each other: {SSL3,TLS10} gives SSL3 to TLS10, {TLS10} gives
        // TLS10 to TLS10, and {SSL3} gives SSL3 to SSL3. An empty list gives min TLS10 and max
        // SSL3.
        this.minVersion = (this.supports(ProtocolVersion.SSL3) ? ProtocolVersion.SSL3 : ProtocolVersion.TLS10);
        this.maxVersion = (this.supports(ProtocolVersion.TLS10) ? ProtocolVersion.TLS10 : ProtocolVersion.SSL3);
        // The default is always the lowest supported version.
        this.defaultVersion = this.minVersion;
    }
    
    boolean supports(final ProtocolVersion protocolVersion) {
        // SSL2 is reported as unsupported whatever the list holds.
        return protocolVersion != ProtocolVersion.SSL2 && this.protocols.contains(protocolVersion);
    }
    
    synchronized String[] getProtocols() {
        // SSL3 contributes one name and TLS10 two. The steps after the loop add more names based
        // on what is already present.
        final Vector vector = new Vector();
        final Iterator<ProtocolVersion> iterator = this.protocols.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            final ProtocolVersion protocolVersion = iterator.next();
            if (protocolVersion == ProtocolVersion.SSL3) {
                vector.add(decodeString(""));
            }
            else if (protocolVersion == ProtocolVersion.TLS10) {
                vector.add(decodeString(""));
                vector.add(decodeString(""));
            }
            ++count;
        }
        // The names added here depend on entries already in the vector, so the returned array can
        // be longer than the number of versions held.
        if (vector.contains(decodeString(""))) {
            vector.add(decodeString(""));
        }
        if (vector.contains(decodeString("")) && vector.contains(decodeString(""))) {
            vector.add(decodeString(""));
        }
        return (String[])vector.toArray(new String[0]);
    }
    
    public String toString() {
        return this.protocols.toString();
    }
    
    static ProtocolList getDefault() {
        return ProtocolList.defaultList;
    }
    
    static ProtocolList getDefaultList() {
        return ProtocolList.defaultList;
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
                        key = 80;
                        break;
                    }
                    case 1: {
                        key = 19;
                        break;
                    }
                    case 2: {
                        key = 2;
                        break;
                    }
                    case 3: {
                        key = 20;
                        break;
                    }
                    default: {
                        key = 69;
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
