/*
 * Builds a registry of cipher suites during class initialization. Each constructor call records
 * the suite by numeric id and by name, and appends it to the ordered negotiable list when asked.
 * The static block fixes the preference order, and the two valueOf lookups serve the wire form and
 * the API form. Usability is decided lazily by each suite's BulkCipher and MacAlgorithm, which try
 * once to create their primitive and cache the answer. CipherSuiteList builds its supported and
 * default lists from that.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

// An SSL 3.0 / TLS 1.0 cipher suite: a key exchange, a bulk cipher and a MAC
// (RFC 2246 appendix A.5, RFC 3268 for AES, RFC 5746 for the renegotiation SCSV).
final class CipherSuite implements CipherConstants {

    /**
     * The constructor fills these, so they must be declared above NULL_NULL_NULL and the static
     * block; if they were moved below, the constructor would find them still null during class
     * initialization.
     */
    private static final HashMap byId = new HashMap();
    private static final HashMap byName = new HashMap();
    // the suites that can be negotiated, most preferred first
    private static final ArrayList negotiable = new ArrayList();

    /**
     * Private because only the two non-negotiable entries below use it.
     */
    private static final KeyExchange KEX_NULL = new KeyExchange("NULL");

    // the suite of a connection before its first handshake; never negotiated
    static final CipherSuite NULL_NULL_NULL =
        new CipherSuite("SSL_NULL_WITH_NULL_NULL", 0x0000, KEX_NULL, BULK_NULL, MAC_NULL, false);
    // a signal in the ClientHello, not a suite (RFC 5746 3.3)
    static final CipherSuite EMPTY_RENEGOTIATION_SCSV =
        new CipherSuite("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00FF, KEX_NULL, BULK_NULL, MAC_NULL, false);

    static {
        // Call order is preference order, because negotiable is appended in that order: RSA with
        // AES comes first and the anonymous suites last. Ids and names must be distinct, since a
        // later put replaces an earlier entry.
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, KEX_RSA, BULK_AES128, MAC_SHA1);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, KEX_DHE_RSA, BULK_AES128, MAC_SHA1);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, KEX_DHE_DSS, BULK_AES128, MAC_SHA1);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, KEX_RSA, BULK_AES256, MAC_SHA1);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, KEX_DHE_RSA, BULK_AES256, MAC_SHA1);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038, KEX_DHE_DSS, BULK_AES256, MAC_SHA1);
        add("SSL_RSA_WITH_RC4_128_MD5", 0x0004, KEX_RSA, BULK_RC4, MAC_MD5);
        add("SSL_RSA_WITH_RC4_128_SHA", 0x0005, KEX_RSA, BULK_RC4, MAC_SHA1);
        add("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, KEX_RSA, BULK_3DES, MAC_SHA1);
        add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016, KEX_DHE_RSA, BULK_3DES, MAC_SHA1);
        add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013, KEX_DHE_DSS, BULK_3DES, MAC_SHA1);
        add("SSL_RSA_WITH_DES_CBC_SHA", 0x0009, KEX_RSA, BULK_DES, MAC_SHA1);
        add("SSL_DHE_RSA_WITH_DES_CBC_SHA", 0x0015, KEX_DHE_RSA, BULK_DES, MAC_SHA1);
        add("SSL_DHE_DSS_WITH_DES_CBC_SHA", 0x0012, KEX_DHE_DSS, BULK_DES, MAC_SHA1);
        add("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 0x0003, KEX_RSA_EXPORT, BULK_RC4_40, MAC_MD5);
        add("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", 0x0006, KEX_RSA_EXPORT, BULK_RC2_40, MAC_MD5);
        add("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0008, KEX_RSA_EXPORT, BULK_DES40, MAC_SHA1);
        add("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0014, KEX_DHE_RSA, BULK_DES40, MAC_SHA1);
        add("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 0x0011, KEX_DHE_DSS, BULK_DES40, MAC_SHA1);
        add("SSL_RSA_WITH_NULL_MD5", 0x0001, KEX_RSA, BULK_NULL, MAC_MD5);
        add("SSL_RSA_WITH_NULL_SHA", 0x0002, KEX_RSA, BULK_NULL, MAC_SHA1);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, KEX_DH_ANON, BULK_AES128, MAC_SHA1);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003A, KEX_DH_ANON, BULK_AES256, MAC_SHA1);
        add("SSL_DH_anon_WITH_RC4_128_MD5", 0x0018, KEX_DH_ANON, BULK_RC4, MAC_MD5);
        add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 0x001B, KEX_DH_ANON, BULK_3DES, MAC_SHA1);
        add("SSL_DH_anon_WITH_DES_CBC_SHA", 0x001A, KEX_DH_ANON, BULK_DES, MAC_SHA1);
        add("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", 0x0017, KEX_DH_ANON, BULK_RC4_40, MAC_MD5);
        add("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 0x0019, KEX_DH_ANON, BULK_DES40, MAC_SHA1);
    }

    final String name;
    final int id;
    final KeyExchange keyExchange;
    final BulkCipher bulkCipher;
    final MacAlgorithm macAlgorithm;
    // an export suite: its keys are expanded and its IVs made from the randoms alone (RFC 2246 6.3.1)
    final boolean exportable;
    /**
     * False only for NULL_NULL_NULL and the SCSV, which valueOf still finds but which never appear
     * in allNegotiable or pass isUsable.
     */
    private final boolean isNegotiable;

    private CipherSuite(String name, int id, KeyExchange keyExchange, BulkCipher bulkCipher,
            MacAlgorithm macAlgorithm, boolean isNegotiable) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.macAlgorithm = macAlgorithm;
        // BULK_NULL gives 0 < 0, so the null cipher counts as non-export.
        this.exportable = bulkCipher.keySize < bulkCipher.expandedKeySize;
        this.isNegotiable = isNegotiable;
        // Creating a suite registers it; the constructor is private and is only called from static
        // initialization, so the maps stop changing once the class is initialized.
        byId.put(Integer.valueOf(id), this);
        byName.put(name, this);
        if (isNegotiable)
            negotiable.add(this);
    }

    private static void add(String name, int id, KeyExchange keyExchange, BulkCipher bulkCipher,
            MacAlgorithm macAlgorithm) {
        new CipherSuite(name, id, keyExchange, bulkCipher, macAlgorithm, true);
    }

    // the suite with this id, or null if it is unknown
    static CipherSuite valueOf(int id) {
        // Keys are boxed ints; NULL_NULL_NULL (0x0000) and the SCSV (0x00FF) are found too,
        // because the constructor registers every suite.
        return (CipherSuite) byId.get(Integer.valueOf(id));
    }

    // the suite with this standard name, or null if it is unknown
    static CipherSuite valueOf(String name) {
        return (CipherSuite) byName.get(name);
    }

    // every suite that can be negotiated, most preferred first
    static Collection allNegotiable() {
        // A read-only view of the shared list, in static-block order.
        return Collections.unmodifiableList(negotiable);
    }

    // true if this suite can be negotiated here: its cipher and MAC can be created
    boolean isUsable() {
        // The flag is checked first, so the two non-negotiable entries never trigger a cipher or
        // MAC creation attempt.
        return isNegotiable && bulkCipher.isUsable() && macAlgorithm.isUsable();
    }

    // true if the suite is enabled unless asked otherwise: it encrypts and authenticates the server
    boolean isDefaultEnabled() {
        // Only the null cipher and anonymous Diffie-Hellman are excluded here, for example
        // SSL_RSA_WITH_NULL_SHA and SSL_DH_anon_WITH_RC4_128_MD5; export suites pass.
        return bulkCipher != BULK_NULL && keyExchange != KEX_DH_ANON;
    }

    // all these suites are defined for SSL 3.0 and TLS 1.0 alike
    boolean isSupportedBy(ProtocolVersion pv) {
        // Any version whose code lies between SSL 3.0's and TLS 1.0's, inclusive, qualifies.
        return pv.code >= ProtocolVersion.SSL3.code && pv.code <= ProtocolVersion.TLS10.code;
    }

    public String toString() {
        return name;
    }

    static final class KeyExchange {

        // the authType of X509TrustManager.checkServerTrusted / checkClientTrusted
        final String name;

        KeyExchange(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    static final class BulkCipher {

        final String name;
        // no bulk cipher is switched off here
        final boolean enabled = true;
        // the key material taken from the key block
        final int keySize;
        final int ivSize;
        // the size of the key handed to the cipher: the expanded key of an export cipher, else keySize
        final int expandedKeySize;
        private Boolean usable;

        BulkCipher(String name, int keySize, int ivSize, int expandedKeySize) {
            this.name = name;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.expandedKeySize = expandedKeySize;
        }

        CipherMode createCipher(ProtocolVersion pv, byte[] key, byte[] iv, boolean encrypt)
                throws NoSuchAlgorithmException {
            return CipherMode.create(pv, this, key, iv, encrypt);
        }

        // true if a cipher can be created here, tried once with a blank key
        synchronized boolean isUsable() {
            // Null means not yet tried, and synchronized makes concurrent first calls test only
            // once. Any exception, checked or runtime, marks the cipher unusable from then on.
            if (usable == null) {
                try {
                    // Ciphers with ivSize 0, such as RC4 and NULL, get a null IV; NULL's expanded
                    // size of 0 gives an empty key.
                    createCipher(ProtocolVersion.TLS10, new byte[expandedKeySize],
                            ivSize == 0 ? null : new byte[ivSize], true);
                    usable = Boolean.TRUE;
                } catch (Exception e) {
                    usable = Boolean.FALSE;
                }
            }
            return usable.booleanValue();
        }

        public String toString() {
            return name;
        }
    }

    static final class MacAlgorithm {

        final String name;
        final int macLength;
        private Boolean usable;

        MacAlgorithm(String name, int macLength) {
            this.name = name;
            this.macLength = macLength;
        }

        SslMac createMac(ProtocolVersion pv, byte[] secret) {
            return new SslMac(this, pv, secret);
        }

        // true if a MAC can be created here, tried once with a blank secret
        synchronized boolean isUsable() {
            // The same once-only cached test as BulkCipher.isUsable; any exception while building
            // the SslMac marks the MAC unusable.
            if (usable == null) {
                try {
                    createMac(ProtocolVersion.TLS10, new byte[macLength]);
                    usable = Boolean.TRUE;
                } catch (Exception e) {
                    usable = Boolean.FALSE;
                }
            }
            return usable.booleanValue();
        }

        public String toString() {
            return name;
        }
    }
}
