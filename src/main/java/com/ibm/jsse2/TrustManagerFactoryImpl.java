/*
 * Provider factory that builds its single X.509 trust manager from a KeyStore: either the one
 * given or, for null, one loaded through KeyStoreManagerFactory with the name trustmanager.
 * engineInit must be called before engineGetTrustManagers, and parameter-based initialization is
 * always refused.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertPathValidatorBase;

public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi {
    private X509TrustManager trustManager = null;
    
    private boolean initialized = false;
    
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        KeyStore localKS;
        
        // check if a KeyStore has been passed as parameter
        if (ks == null) {
            try {
                // Load the KeyStore from the same configurable parameters as the key managers
                localKS = KeyStoreManagerFactory.loadKeyStore("trustmanager", new char[1][]);
            } catch (RuntimeException e) {
                // Unchecked failures pass through as they are; checked ones become a
                // KeyStoreException that keeps the cause.
                throw e;
            } catch (Exception e) {
                throw new KeyStoreException(e.toString(), e);
            }
        } else {
            localKS = ks;
        }
        
        // CertTrustManager handles a null KeyStore; the validator algorithm is the first of
        // CertPathValidatorBase's names, which selects the certificate collection validator
        trustManager = new CertTrustManager(CertPathValidatorBase.VALUE_B, localKS);
        
        // A later engineInit replaces the manager; arrays handed out earlier keep the old one.
        initialized = true;
    }
    
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("ManagerFactoryParameters are not supported");
    }
    
    protected TrustManager[] engineGetTrustManagers() {
        if (!initialized) {
            throw new IllegalStateException("TrustManagerFactoryImpl is not initialized");
        }
        // Each call gives a new array holding the same manager instance.
        return new TrustManager[] { trustManager };
    }
}
