/*
 * Collects the X.509 certificates of a KeyStore's entries into a set; other certificate types and
 * key entries without a chain are skipped.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public
final
class
    KeyStoreCertificates
{
    private KeyStoreCertificates()
    {
    }

    /*
     * The X.509 certificates a KeyStore trusts: each trusted certificate
     * entry and the end certificate of each key entry.
     */
    public static
    Set
        getCertificates(KeyStore ks)
    {
        // This is a HashSet and certificates compare by their encoding, so one certificate stored
        // under two aliases appears once.
        Set certs = new HashSet();
        try
        {
            for (Enumeration e = ks.aliases(); e.hasMoreElements();)
            {
                String alias = (String)e.nextElement();
                Certificate cert = null;
                if (ks.isCertificateEntry(alias))
                {
                    cert = ks.getCertificate(alias);
                }
                else if (ks.isKeyEntry(alias))
                {
                    Certificate[] chain = ks.getCertificateChain(alias);
                    if (chain != null && chain.length > 0)
                    {
                        // Only the first certificate of the chain, the key's own, is taken, not
                        // its issuers.
                        cert = chain[0];
                    }
                }
                if (cert instanceof X509Certificate)
                {
                    certs.add(cert);
                }
            }
        }
        catch (KeyStoreException kse)
        {
            // a KeyStore that was never loaded holds nothing to trust
        }
        // If the KeyStore fails midway, the certificates found so far are returned, or an empty
        // set if it fails at once.
        return certs;
    }
}
