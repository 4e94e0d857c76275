/*
 * Answers provider questions with fixed values: the provider name BC for both lookups, and no
 * restriction to that provider alone.
 */
package com.ibm.jsse2;

// Which JCE provider the library takes its algorithms from.
final class ConfigFlags {

    // The default provider is the JCE replacement, BouncyCastle, installed by the caller with
    // Security.addProvider; getDefaultProvider() and getProviderName() are one value.
    private static final String DEFAULT_PROVIDER = "BC";

    /**
     * Only static methods; the private constructor stops instances from being made.
     */
    private ConfigFlags() {
    }

    static String getDefaultProvider() {
        return DEFAULT_PROVIDER;
    }

    static String getProviderName() {
        return DEFAULT_PROVIDER;
    }

    // Nothing here limits the library to the default provider: CryptoFactory may still try the
    // preferred providers first, falling back to the default one when they are not installed.
    static boolean isDefaultProviderOnly() {
        return false;
    }
}
