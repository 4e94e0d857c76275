/*
 * Validates peer certificate chains against a fixed set of trust anchors. The anchors are taken
 * from a KeyStore at construction, or are empty when none is given. Client and server checks each
 * use their own CertPathValidatorBase, built on first use from the validator algorithm and those
 * anchors. A PkixPathBuilder validator also gets the revocation setting read once when the class
 * loads. The same anchors are returned by getAcceptedIssuers.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertPathValidatorBase;
import com.ibm.jsse2.util.KeyStoreCertificates;
import com.ibm.jsse2.util.PkixPathBuilder;

final class CertTrustManager implements X509TrustManager {
    
    /**
     * Read once through DebugLogger when the class loads, defaulting to false, so a later change
     * in the setting reaches no manager.
     */
    private static final boolean revocationEnabled =
    DebugLogger.getBooleanProperty(decrypt(""), false);
    
    private final String validatorAlgorithm;
    /**
     * Not changed by this class after the constructor; shared by both validators and
     * getAcceptedIssuers.
     */
    private final Set trustAnchors;
    
    /**
     * Volatile so a validator published under the lock is seen fully built by threads that read
     * the field without locking.
     */
    private volatile CertPathValidatorBase clientValidator;
    private volatile CertPathValidatorBase serverValidator;
    
    private static final DebugLogger log = DebugLogger.getInstance(decrypt(""));
    
    CertTrustManager(String validatorAlgorithm, KeyStore ks) throws KeyStoreException {
        this.validatorAlgorithm = validatorAlgorithm;
        
        // a KeyStore is optional, a trustManager has to deal with a null KeyStore
        if (ks == null) {
            // An immutable empty set, so validators built from it have no anchors to chain to.
            trustAnchors = Collections.EMPTY_SET;
        } else {
            trustAnchors = KeyStoreCertificates.getCertificates(ks);
        }
        
        // Debug output prints each anchor's subject, issuer, key algorithm, serial number in
        // hexadecimal and validity period.
        if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
            for (Iterator t = trustAnchors.iterator(); t.hasNext(); ) {
                System.out.println(decrypt(""));
                X509Certificate cert = (X509Certificate)t.next();
                System.out.println(decrypt("") + cert.getSubjectX500Principal());
                System.out.println(decrypt("") + cert.getIssuerX500Principal());
                System.out.println(decrypt("") + cert.getPublicKey().getAlgorithm() + decrypt("") + cert.getSerialNumber().toString(16));
                System.out.println(decrypt("") + cert.getNotBefore() + decrypt("") + cert.getNotAfter());
                System.out.println();
            }
        }
    }
    
    /**
     * Only PkixPathBuilder exposes parameters here; any other validator keeps its own revocation
     * behaviour.
     */
    private void configureRevocation(CertPathValidatorBase validator) {
        if (validator instanceof PkixPathBuilder) {
            PkixPathBuilder builder = (PkixPathBuilder)validator;
            builder.getParameters().setRevocationEnabled(revocationEnabled);
        }
    }
    
    public void checkClientTrusted(X509Certificate[] chain, String keyType)
    throws CertificateException {
        // validator is volatile and created lazily on first use
        CertPathValidatorBase v = clientValidator;
        if (v == null) {
            synchronized (this) {
                if (v == null) {
                    // Built from the same anchors as the server validator but kept as a separate
                    // instance, so client and server settings never share state.
                    v = CertPathValidatorBase.createFromCollection
                    (validatorAlgorithm, decrypt(""), trustAnchors);
                    configureRevocation(v);
                    clientValidator = v;
                }
            }
        }
        // Client validation passes only the chain; keyType is not forwarded.
        v.validate(chain);
    }
    
    public void checkServerTrusted(X509Certificate[] chain, String keyType)
    throws CertificateException {
        // validator is volatile and created lazily on first use
        CertPathValidatorBase v = serverValidator;
        if (v == null) {
            synchronized (this) {
                if (v == null) {
                    v = CertPathValidatorBase.createFromCollection
                    (validatorAlgorithm, decrypt(""), trustAnchors);
                    configureRevocation(v);
                    serverValidator = v;
                }
            }
        }
        // Server validation forwards keyType as the third argument and null as the second.
        v.validate(chain, null, keyType);
    }
    
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh array is filled on each call, so callers may modify it without touching the
        // anchor set; order follows the set's iterator.
        X509Certificate[] certsArray = new X509Certificate[trustAnchors.size()];
        trustAnchors.toArray(certsArray);
        return certsArray;
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        // Same position-modulo-5 XOR as the other helpers with this class's keys; index 3 gives
        // key 112.
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
