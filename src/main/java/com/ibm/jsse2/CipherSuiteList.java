/*
 * Wraps an ordered list of CipherSuite objects, which may hold duplicates, built from API names,
 * from a hello message's wire bytes, or from the global registry. The two cached lists, all usable
 * suites and the default-enabled subset of them, are built once on demand and shared. For that
 * reason the methods that change membership return a new list instead of altering this one.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLProtocolException;

// An ordered list of cipher suites: the enabled suites of a connection, or those of a hello message.
final class CipherSuiteList {

    /**
     * Shared instances, built lazily under the class lock; building either one may run the
     * one-time cipher and MAC tests.
     */
    private static CipherSuiteList defaultEnabled;
    private static CipherSuiteList allUsable;

    private final ArrayList suites;

    private CipherSuiteList(ArrayList suites) {
        this.suites = suites;
    }

    CipherSuiteList(CipherSuite suite) {
        suites = new ArrayList(1);
        suites.add(suite);
    }

    // the suites of these standard names; each must be usable here (or be the renegotiation SCSV)
    CipherSuiteList(String[] names) {
        // A null array is rejected outright. A null or unknown element misses the lookup and fails
        // with its own text, a known but unusable suite fails the same way, and duplicates are
        // kept.
        if (names == null)
            throw new IllegalArgumentException("cipher suites must not be null");
        suites = new ArrayList(names.length);
        for (int i = 0; i < names.length; i++) {
            CipherSuite suite = CipherSuite.valueOf(names[i]);
            if (suite == null
                    || (suite != CipherSuite.EMPTY_RENEGOTIATION_SCSV && !suite.isUsable()))
                throw new IllegalArgumentException("Unsupported cipher suite: " + names[i]);
            suites.add(suite);
        }
    }

    // reads the wire form: a u16 byte length, then a u16 id per suite; unknown ids are skipped
    CipherSuiteList(HandshakeInput input) throws IOException {
        // Unknown ids are dropped without error, so a list read from a peer can be shorter than
        // what was sent: the bytes 00 02 12 34 give only SSL_RSA_WITH_NULL_SHA. The SCSV and
        // NULL_NULL_NULL are kept, since the id table holds them.
        byte[] ids = input.getBytes16();
        // Each id takes two bytes, so an odd byte count cannot be split and is a protocol error.
        if ((ids.length & 1) != 0)
            throw new SSLProtocolException("odd length of the cipher suite list");
        suites = new ArrayList(ids.length / 2);
        for (int i = 0; i < ids.length; i += 2) {
            CipherSuite suite = CipherSuite.valueOf(((ids[i] & 0xFF) << 8) | (ids[i + 1] & 0xFF));
            if (suite != null)
                suites.add(suite);
        }
    }

    // the length of the wire form
    int getEncodedLength() {
        // Two length bytes plus two per suite: three suites encode in 8 bytes.
        return 2 + 2 * suites.size();
    }

    // writes the wire form read above
    void send(HandshakeOutput output) throws IOException {
        byte[] ids = new byte[suites.size() * 2];
        for (int i = 0; i < suites.size(); i++) {
            int id = ((CipherSuite) suites.get(i)).id;
            // Big-endian, so id 0x002F is written as 0x00 then 0x2F.
            ids[2 * i] = (byte) (id >> 8);
            ids[2 * i + 1] = (byte) id;
        }
        output.putBytes16(ids);
    }

    // The enabled-by-default suites: those usable here that encrypt and authenticate the server.
    // The engine, the server socket and the factories take this as the initial enabled list.
    static synchronized CipherSuiteList getDefaultEnabled() {
        // getAllUsable takes the same class lock from inside this method, which works because Java
        // monitors are reentrant.
        if (defaultEnabled == null) {
            ArrayList list = new ArrayList();
            for (Iterator i = getAllUsable().iterator(); i.hasNext();) {
                CipherSuite suite = (CipherSuite) i.next();
                if (suite.isDefaultEnabled())
                    list.add(suite);
            }
            defaultEnabled = new CipherSuiteList(list);
        }
        return defaultEnabled;
    }

    // All the suites usable here, most preferred first: what getSupportedCipherSuites() lists.
    static synchronized CipherSuiteList getAllUsable() {
        if (allUsable == null) {
            ArrayList list = new ArrayList();
            for (Iterator i = CipherSuite.allNegotiable().iterator(); i.hasNext();) {
                CipherSuite suite = (CipherSuite) i.next();
                if (suite.isUsable())
                    list.add(suite);
            }
            allUsable = new CipherSuiteList(list);
        }
        return allUsable;
    }

    // tries every suite's cipher and MAC once, ahead of the first handshake
    static void warmUp() {
        // The order does not matter, since getDefaultEnabled builds the usable list itself if it
        // is missing.
        getAllUsable();
        getDefaultEnabled();
    }

    String[] getNames() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((CipherSuite) suites.get(i)).name;
        return names;
    }

    boolean contains(CipherSuite suite) {
        // Compares by identity, since CipherSuite does not override equals; this works because
        // each suite is a single registered instance.
        return suites.contains(suite);
    }

    Iterator iterator() {
        return suites.iterator();
    }

    // this list with the renegotiation SCSV at its end (RFC 5746 3.4)
    CipherSuiteList withScsv() {
        // Returning this when the SCSV is present keeps a single copy; otherwise copying leaves
        // shared lists, such as the default enabled list, unchanged.
        if (suites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV))
            return this;
        ArrayList list = new ArrayList(suites);
        list.add(CipherSuite.EMPTY_RENEGOTIATION_SCSV);
        return new CipherSuiteList(list);
    }

    // this list without the renegotiation SCSV
    CipherSuiteList withoutScsv() {
        if (!suites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV))
            return this;
        ArrayList list = new ArrayList(suites);
        // ArrayList.remove(Object) drops only the first SCSV, so a list given it twice by name
        // keeps one.
        list.remove(CipherSuite.EMPTY_RENEGOTIATION_SCSV);
        return new CipherSuiteList(list);
    }

    public String toString() {
        return suites.toString();
    }
}
