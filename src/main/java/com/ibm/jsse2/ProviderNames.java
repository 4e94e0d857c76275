/*
 * Answers the provider's mode checks with fixed values; both are always false, so every caller
 * takes its ordinary, unrestricted path.
 */
package com.ibm.jsse2;

// The modes the provider can run in.
final class ProviderNames {

    private ProviderNames() {
    }

    // The restricted mode allows TLS 1.0 alone (ProtocolVersion, ProtocolList); nothing here
    // turns it on, so SSL 3.0 and TLS 1.0 are both allowed.
    static boolean isRestricted() {
        return false;
    }

    // The compatibility mode makes the default context enable one protocol only
    // (SSLContextImpl.getDefault); nothing here turns it on.
    static boolean isCompatibilityMode() {
        return false;
    }
}
