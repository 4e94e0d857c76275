/*
 * Holds the single shared instances of the key exchange, bulk cipher and MAC descriptors that
 * CipherSuite's table is built from; CipherSuite implements this interface so it can name them
 * unqualified.
 */
package com.ibm.jsse2;

// The key exchanges, bulk ciphers and MACs the cipher suites are made of.
interface CipherConstants {

    // names as X509TrustManager.checkServerTrusted / checkClientTrusted take them as authType
    CipherSuite.KeyExchange KEX_RSA = new CipherSuite.KeyExchange("RSA");
    /**
     * RSA_EXPORT is a separate key exchange used only by the RSA export suites; the DHE export
     * suites in CipherSuite refer to the plain DHE_RSA and DHE_DSS objects.
     */
    CipherSuite.KeyExchange KEX_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT");
    CipherSuite.KeyExchange KEX_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA");
    CipherSuite.KeyExchange KEX_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS");
    /**
     * CipherSuite.isDefaultEnabled compares KEX_DH_ANON and BULK_NULL by identity, so each suite
     * must refer to these very instances.
     */
    CipherSuite.KeyExchange KEX_DH_ANON = new CipherSuite.KeyExchange("DH_anon");
    CipherSuite.KeyExchange KEX_DH_RSA = new CipherSuite.KeyExchange("DH_RSA");
    CipherSuite.KeyExchange KEX_DH_DSS = new CipherSuite.KeyExchange("DH_DSS");

    // name, key material size, IV size, expanded key size (RFC 2246 6.3 and appendix C)
    CipherSuite.BulkCipher BULK_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, 0);
    /**
     * An export cipher takes fewer key bytes than it hands to the cipher: RC4_40 reads 5 and
     * expands to 16, and DES40_CBC reads 5 and expands to 8. CipherSuite derives exportable from
     * this (5 < 16); 3DES reads 24 and keeps 24, so it is not export.
     */
    CipherSuite.BulkCipher BULK_RC4_40 = new CipherSuite.BulkCipher("RC4_40", 5, 0, 16);
    CipherSuite.BulkCipher BULK_RC2_40 = new CipherSuite.BulkCipher("RC2_CBC_40", 5, 8, 16);
    CipherSuite.BulkCipher BULK_DES40 = new CipherSuite.BulkCipher("DES40_CBC", 5, 8, 8);
    CipherSuite.BulkCipher BULK_DES = new CipherSuite.BulkCipher("DES_CBC", 8, 8, 8);
    CipherSuite.BulkCipher BULK_3DES = new CipherSuite.BulkCipher("3DES_EDE_CBC", 24, 8, 24);
    CipherSuite.BulkCipher BULK_RC4 = new CipherSuite.BulkCipher("RC4_128", 16, 0, 16);
    CipherSuite.BulkCipher BULK_AES128 = new CipherSuite.BulkCipher("AES_128_CBC", 16, 16, 16);
    CipherSuite.BulkCipher BULK_AES256 = new CipherSuite.BulkCipher("AES_256_CBC", 32, 16, 32);

    /**
     * macLength is the MAC output in bytes (MD5 16, SHA-1 20); MacAlgorithm.isUsable sizes its
     * blank test secret by it, so MAC_NULL is tried with an empty one.
     */
    CipherSuite.MacAlgorithm MAC_NULL = new CipherSuite.MacAlgorithm("NULL", 0);
    CipherSuite.MacAlgorithm MAC_MD5 = new CipherSuite.MacAlgorithm("MD5", 16);
    CipherSuite.MacAlgorithm MAC_SHA1 = new CipherSuite.MacAlgorithm("SHA", 20);
}
