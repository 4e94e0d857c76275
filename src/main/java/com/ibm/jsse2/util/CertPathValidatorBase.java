/*
 * Defines the shared front end for certificate chain validators. Static factories pick a concrete
 * subclass by algorithm string. The public validate overloads all pass through the subclass's
 * doValidate and then hand the first certificate of the returned chain to a listener obtained for
 * the algorithm and type. A date given to setDate is kept in a volatile field that subclasses read
 * during validation, and a null date leaves the choice of time to the subclass.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.DebugLogger;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public
abstract
class
    CertPathValidatorBase
{
    /**
     * Passed to toArray so that a list of certificates comes back as a correctly typed array.
     */
    static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[] {};

    final String validationType;

    final ValidationListener checker;

    /**
     * Volatile so that a date set on one thread is seen by a validate call on another thread;
     * subclasses read it once per validation.
     */
    volatile Date             date;

    public static final String VALUE_B = "";

    public static final String VALUE_C = "";

    public static final String VALUE_D = "";

    public static final String VALUE_E = "";

    public static final String VALUE_F = "";

    public static final String VALUE_G = "";

    public static final String VALUE_H = "";

    private static final DebugLogger logger
        = DebugLogger.getInstance(decode(""));

    CertPathValidatorBase(String algorithm, String type)
    {
        validationType = type;
        // The listener is fixed at construction and is used on every validate call that returns
        // more than one certificate.
        checker = ValidationListener.getInstance(algorithm, type);
    }

    public static
    CertPathValidatorBase
        createFromKeyStore(String algorithm, String type, KeyStore ks)
    {
        // Extracts the key store's certificates and treats them as trust anchors, so both
        // factories share the same dispatch.
        return createFromCollection(algorithm, type, KeyStoreCertificates.getCertificates(ks));
    }

    public static
    CertPathValidatorBase
        createFromCollection(String algorithm, String type, Collection anchors)
    {
        // Names are compared exactly and case-sensitively; a null algorithm throws
        // NullPointerException here, and an unmatched one is rejected with its name in the
        // message.
        if (algorithm.equals(decode("")))
        {
            return new CollectionPathValidator(type, anchors);
        }
        else if (algorithm.equals(decode("")))
        {
            return new PkixPathBuilder(type, anchors);
        }
        else
        {
            throw new IllegalArgumentException(decode("") + algorithm);
        }
    }

    public static
    CertPathValidatorBase
        createFromParameters(String algorithm, String type, PKIXBuilderParameters params)
    {
        // Only one algorithm accepts prebuilt PKIX parameters; any other name is rejected before a
        // validator is created.
        if (!algorithm.equals(decode("")))
        {
            throw new IllegalArgumentException(decode(""));
        }
        return new PkixPathBuilder(type, params);
    }

    public final
        X509Certificate[]
        validate(X509Certificate[] certs)
            throws CertificateException
    {
        return validate(certs, null, null);
    }

    public final
        X509Certificate[]
        validate(X509Certificate[] certs, Collection untrustedCerts)
            throws CertificateException
    {
        return validate(certs, untrustedCerts, null);
    }

    public final
        X509Certificate[]
        validate(X509Certificate[] certs, Collection untrustedCerts, Object parameters)
            throws CertificateException
    {
        X509Certificate[] chain = doValidate(certs, untrustedCerts, parameters);
        // A one-element result, for example an end certificate that is itself trusted, skips the
        // listener check.
        if (chain.length > 1)
        {
            checker.check(chain[0], parameters);
        }

        return chain;
    }

    /**
     * Subclasses return the chain ordered from the end entity up to the trusted certificate, and
     * report failure as CertificateException.
     */
    abstract
        X509Certificate[]
        doValidate(X509Certificate[] cert, Collection untrustedCerts, Object parameters)
            throws CertificateException;

    public abstract Collection getTrustedCertificates();

    public
    void
        setDate(Date d)
    {
        // Takes effect on the next validate call; passing null restores the subclass default.
        date = d;
    }

    /*
     * Reveals a string stored in the class file by XOR-ing each character
     * with a repeating five-value key.
     */
    private
    static
    String
    decode(String s)
    {
        char[] chars = s.toCharArray();
        int size = chars.length;
        int i = 0;
        while (i < size)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
