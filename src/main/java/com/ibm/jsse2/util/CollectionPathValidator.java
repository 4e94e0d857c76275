/*
 * Validates a certificate chain against an in-memory collection of trusted certificates, without a
 * PKIX engine. The constructor indexes the trusted certificates by subject name. doValidate first
 * uses that index in buildChain, which either finds that the chain already contains a trusted
 * certificate or appends a trusted issuer of the chain's last certificate. It then walks the chain
 * from the top down, checking validity dates, issuer-to-subject name chaining and signatures. For
 * every certificate above the end entity it also checks basic constraints, key usage and a type
 * requirement chosen by the validation type string. Failures surface as ValidationException
 * carrying a reason code.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.DebugLogger;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public
final
class
    CollectionPathValidator
        extends CertPathValidatorBase
{
    static final String VALUE_M = "";

    static final String VALUE_N = "";

    /**
     * Used to read the extension directly from X509CertImpl instances, which already hold it
     * parsed.
     */
    static final ObjectIdentifier netscapeCertTypeOid = NetscapeCertTypeExtension.NetscapeCertType_Id;

    static final String VALUE_O = "";

    static final String VALUE_P = "";

    static final String VALUE_Q = "";

    private static final String VALUE_S = "";

    private static final String VALUE_T = "";

    private static final DebugLogger debug
        = DebugLogger.getInstance(decode3(""));

    /**
     * Maps each subject X500Principal to the list of trusted certificates with that subject; it is
     * filled once in the constructor, so later changes to the collection are not indexed.
     */
    private Map certsBySubject;

    /**
     * The caller's collection object itself, returned as is by getTrustedCertificates.
     */
    private Collection certs;

    CollectionPathValidator(String type, Collection c)
    {
        super(decode3(""), type);
        certs = c;

        certsBySubject = new HashMap();
        // Certificates that share a subject are grouped, so an issuer-name lookup can try each
        // candidate key in turn; a non-X509Certificate element throws ClassCastException here.
        for (Iterator iter = certs.iterator(); iter.hasNext();)
        {
            X509Certificate cert = (X509Certificate) iter.next();
            X500Principal sub = cert.getSubjectX500Principal();
            Collection bySub = (Collection)certsBySubject.get(sub);
            if (bySub == null)
            {
                bySub = new ArrayList(2);
                certsBySubject.put(sub, bySub);
            }
            bySub.add(cert);
        }
    }

    public
    Collection
        getTrustedCertificates()
    {
            return certs;
    }

    X509Certificate[] doValidate(X509Certificate[] chain, Collection untrustedCerts, Object parameters)
        throws CertificateException
    {
        if (chain == null || chain.length == 0)
            throw new CertificateException(decode3(""));

        // The volatile field is read once into a local, so a concurrent setDate cannot change the
        // date partway through the checks.
        Date validationDate = date;
        if (validationDate == null)
        {
            validationDate = new Date();
        }

        // buildChain returns the chain unchanged once any of its certificates is found among the
        // trusted ones; otherwise it returns a copy with one trusted issuer appended, or it
        // throws.
        chain = buildChain(chain, validationDate);

        // Each step checks chain[index] against its issuer chain[index + 1]. For a length-3 chain,
        // index 1 checks the intermediate against chain[2], then index 0 checks the leaf against
        // chain[1]; a single-certificate chain skips the loop.
        for (int index = chain.length - 2; index >= 0; index--)
        {
            X509Certificate issuerCert = chain[index + 1];
            X509Certificate cert = chain[index];

            try
            {
                // Dates are checked before names and signatures, so an expired certificate is
                // reported as expired even if its signature is also bad.
                cert.checkValidity(validationDate);
            }
            catch (CertificateExpiredException cee)
            {
                throw new ValidationException(ValidationException.REASON_EXPIRED, cert);
            }
            catch (CertificateNotYetValidException cnyve)
            {
                throw new ValidationException(ValidationException.REASON_NOT_YET_VALID, cert);
            }

            // Names must match by X500Principal.equals before the more costly signature check is
            // tried.
            if ( !cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal()))
            {
                throw new ValidationException(ValidationException.REASON_NAME_CHAINING, cert);
            }

            try
            {
                cert.verify(issuerCert.getPublicKey());
            }
            catch (GeneralSecurityException gse)
            {
                throw new ValidationException(ValidationException.REASON_SIGNATURE, cert, gse);
            }

            /*
             * every certificate above the end entity must meet the CA
             * constraints
             */
            if (index != 0)
                checkCriticalExtensions(cert, index);
        }

        /*
         * the trusted CA cert is only checked against the CA constraints if
         * it is not the only certificate and its version is v.3
         */
        X509Certificate trustedCA = chain[chain.length - 1];

        // The top certificate has no issuer in the chain, so only its dates are checked here and
        // its signature is not verified.
        try
        {
            trustedCA.checkValidity(validationDate);
        }
        catch (CertificateExpiredException cee)
        {
            throw new ValidationException(ValidationException.REASON_EXPIRED, trustedCA);
        }
        catch (CertificateNotYetValidException cnyve)
        {
            throw new ValidationException(ValidationException.REASON_NOT_YET_VALID, trustedCA);
        }

        // Passes chain.length - 1 as the index; for a length-3 chain that is 2, which requires a
        // basic constraints path length of at least 1.
        if (chain.length - 1 != 0 && trustedCA.getVersion() == 3)
        {
            checkCriticalExtensions(trustedCA, chain.length - 1);
        }

        return chain;
    }

    /*
     * Runs the basic constraints, key usage and Netscape certificate type
     * checks; each one removes the extensions it handled from the set.
     */
    private
    void
        checkCriticalExtensions(X509Certificate cert, int index)
            throws CertificateException
    {
        // getCriticalExtensionOIDs returns null when the certificate has no extensions; the empty
        // set lets the checks below call remove without a null test.
        Set criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null)
        {
            criticalExtensions = Collections.EMPTY_SET;
        }

        // The checks run in this order, and the first one that fails throws.
        checkBasicConstraints(cert, criticalExtensions, index);
        checkKeyUsage(cert, criticalExtensions);
        checkNetscapeCertType(cert, criticalExtensions);
    }


    private
    void
        checkNetscapeCertType(X509Certificate cert, Set criticalExtensions)
            throws CertificateException
    {
        // The type string selects the requirement: one type has none, each of two pairs of types
        // needs a named Netscape usage, and any other type is rejected with a CertificateException
        // that names it.
        if (validationType.equals(decode3("")))
        {
            // no Netscape certificate type requirement
        }
        else if (validationType.equals(decode3("")) || validationType.equals(decode3("")))
        {
            // hasNetscapeCertType returns true when the extension is absent, so only a certificate
            // that carries the extension without the usage fails.
            if (!hasNetscapeCertType(cert, decode3("")))
            {
                throw new ValidationException(decode3(""),
                                              ValidationException.REASON_CA_EXTENSIONS, cert);
            }
            else
            {
                // The extension's OID is dropped from the set once its requirement is met.
                criticalExtensions.remove(decode3(""));
            }
        }
        else if (validationType.equals(decode3("")) || validationType.equals(decode3("")))
        {
            if (!hasNetscapeCertType(cert, decode3("")))
            {
                throw new ValidationException(decode3(""),
                                              ValidationException.REASON_CA_EXTENSIONS, cert);
            }
            else
            {
                criticalExtensions.remove(decode3(""));
            }
        }
        else
        {
            throw new CertificateException(decode3("")
                                           + validationType);
        }
    }

    /**
     * Returns true when the certificate has no Netscape certificate type extension, otherwise the
     * flag for the given usage; an IOException while parsing gives false, so the certificate is
     * rejected.
     */
    static
    boolean
        hasNetscapeCertType(X509Certificate cert, String usage)
    {
        try
        {
            NetscapeCertTypeExtension netscapeCertType;
            // X509CertImpl exposes the parsed extension directly; other implementations only give
            // its raw DER value, which is decoded below.
            if (cert instanceof X509CertImpl)
            {
                netscapeCertType
                    = (NetscapeCertTypeExtension)((X509CertImpl)cert).getExtension(netscapeCertTypeOid);

                if (netscapeCertType == null)
                {
                    return true;
                }
            }
            else
            {
                byte[] netscapeCertTypeBytes
                    = cert.getExtensionValue(decode3(""));

                if (netscapeCertTypeBytes == null)
                {
                    return true;
                }

                // getExtensionValue returns the extension value wrapped in an OCTET STRING;
                // unwrapping it yields the encoded BIT STRING, whose bits build the extension
                // object.
                netscapeCertTypeBytes
                    = (new DerInputStream(netscapeCertTypeBytes)).getOctetString();

                DerValue derValue
                    = new DerValue(netscapeCertTypeBytes);
                netscapeCertTypeBytes = derValue.getUnalignedBitString().toByteArray();

                netscapeCertType
                    = new NetscapeCertTypeExtension(netscapeCertTypeBytes);
            }

            return ((Boolean)netscapeCertType.get(usage)).booleanValue();
        }
        catch (IOException ioe)
        {
            return false;
        }
    }

    /*
     * The certificate must be a CA whose path length allows the
     * certificates below it.
     */
    private
    void
        checkBasicConstraints(X509Certificate cert, Set criticalExtensions, int index)
            throws CertificateException
    {
        // The OID is removed first, so it is gone from the set even when the checks below throw.
        criticalExtensions.remove(decode3(""));

        // getBasicConstraints returns -1 when the certificate is not a CA or lacks the extension,
        // Integer.MAX_VALUE for an unlimited path, and otherwise the path length limit.
        int pathLength = cert.getBasicConstraints();

        if (pathLength < 0)
            throw new ValidationException(decode3(""),
                                          ValidationException.REASON_CA_EXTENSIONS, cert);

        // index - 1 is the number of intermediate CAs below this certificate. At index 3 a path
        // length of 1 fails, because 2 > 1, while a path length of 2 passes.
        if (index - 1 > pathLength)
            throw new ValidationException(decode3(""),
                                          ValidationException.REASON_CA_EXTENSIONS, cert);
    }

    /*
     * If the key usage extension is present it must allow certificate
     * signing (bit 5).
     */
    private
    void
        checkKeyUsage(X509Certificate cert, Set criticalExtensions)
            throws CertificateException
    {

        criticalExtensions.remove(decode3(""));
        criticalExtensions.remove(decode3(""));

        boolean[] keyUsageBits = cert.getKeyUsage();

        // A null array means the extension is absent, which passes. An array shorter than 6 has no
        // bit 5 (keyCertSign), so it fails just as a false bit 5 does.
        if (keyUsageBits != null && (keyUsageBits.length < 6 || !keyUsageBits[5]))
        {
            throw new ValidationException(decode3(""),
                                          ValidationException.REASON_CA_EXTENSIONS, cert);
        }
    }

    /*
     * Returns the chain unchanged if it already holds a trusted certificate,
     * otherwise appends a valid trusted certificate that signed its last one.
     */
    private
    X509Certificate[]
        buildChain(X509Certificate[] chain, Date validationDate)
            throws CertificateException
    {
        // Holds a copy of the chain plus the one issuer appended on success, so its size is
        // chain.length + 1 at that point.
        List signerCerts = new ArrayList(chain.length);

        // Any certificate in the chain that matches a trusted one ends the search, and the chain
        // is returned without trimming.
        for (int idx = 0; idx < chain.length; idx++)
        {
            X509Certificate trustedCert = findTrustedCert(chain[idx]);

            if (trustedCert != null)
            {
                if (debug != null && DebugLogger.isEnabled(decode3("")))
                {
                    System.out.println(decode3(""));
                    System.out.println(trustedCert);
                }
                return chain;
            }
        }
        for (int i=0; i<chain.length; i++)
        {
            signerCerts.add(chain[i]);
            if (debug != null && DebugLogger.isEnabled(decode3("")))
            {
                System.out.println(decode3("")
                                   + chain[i].toString());
            }
        }

        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal certSubject = lastCert.getSubjectX500Principal();
        X500Principal issuer = lastCert.getIssuerX500Principal();

        // An untrusted self-issued last certificate has no separate issuer to look up, so it goes
        // straight to the failure below.
        if (!certSubject.equals(issuer))
        {
            // Search for candidate certs in the collection
            List nextCandidates = (List)certsBySubject.get(issuer);
            // Candidates are trusted certificates whose subject equals the last certificate's
            // issuer. The first one that is within its validity dates and whose key verifies that
            // certificate's signature is appended.
            if (nextCandidates != null)
            {
                for (Iterator iter = nextCandidates.iterator(); iter.hasNext();)
                {
                    X509Certificate cert = (X509Certificate)iter.next();

                    try
                    {
                        // Validity is checked before verify, so an expired candidate is skipped
                        // without any signature work.
                        cert.checkValidity(validationDate);
                        lastCert.verify(cert.getPublicKey());
                        signerCerts.add(cert);

                        if (debug != null && DebugLogger.isEnabled(decode3("")))
                        {
                            System.out.println(decode3(""));
                            System.out.println(cert);
                        }
                        return (X509Certificate[])signerCerts.toArray(EMPTY_CERTIFICATES);
                    }
                    catch (CertificateExpiredException cee)
                    {
                        // A failing candidate is only logged and the next one is tried; the two
                        // catch blocks below handle not-yet-valid candidates and key or signature
                        // failures the same way.
                        if (debug != null && DebugLogger.isEnabled(decode3("")))
                        {
                            System.out.println(decode3(""));
                            System.out.println(cert);
                        }
                    }
                    catch (CertificateNotYetValidException cnyve)
                    {
                        if (debug != null && DebugLogger.isEnabled(decode3("")))
                        {
                            System.out.println(decode3(""));
                            System.out.println(cert);
                        }
                    }
                    catch (GeneralSecurityException e)
                    {
                        if (debug != null && DebugLogger.isEnabled(decode3("")))
                        {
                            System.out.println(decode3(""));
                            System.out.println(cert);
                        }
                    }
                }
            }
        }

        // Reached when no certificate in the chain is trusted and no candidate issuer passed.
        if (debug != null && DebugLogger.isEnabled(decode3("")))
        {
            System.out.println(decode3(""));
        }

        throw new ValidationException(ValidationException.REASON_NO_TRUST_ANCHOR);
    }

    // Returns the certificate if an equal one is among the trusted certificates.
    private
    X509Certificate
        findTrustedCert(X509Certificate pubCert)
    {
        X500Principal subject = pubCert.getSubjectX500Principal();
        // A subject lookup narrows the search before the full comparison.
        List possibleCerts = (List)certsBySubject.get(subject);

        if (possibleCerts == null)
            return null;

        Iterator it = possibleCerts.iterator();
        while (it.hasNext())
        {
            X509Certificate cert = (X509Certificate)it.next();
            // Certificate.equals compares encoded forms, so a certificate with the same subject
            // but different content does not match.
            if (cert.equals(pubCert))
                return pubCert;
        }

        return null;
    }

    /*
     * Reveals a string stored in the class file by XOR-ing each character
     * with a repeating five-value key.
     */
    private
    static
    String
    decode3(String s)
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
                    key = 66;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
