/*
 * Validates chains through the standard Java PKIX CertPathValidator and CertPathBuilder APIs.
 * Trust anchors come from one of two sources. Either a certificate collection is wrapped in new
 * PKIXBuilderParameters with revocation checking off, or the caller's parameters are used as
 * given. init then records the anchor subjects and obtains a CertificateFactory. doValidate
 * chooses between validating the part of the chain below a trusted certificate, validating the
 * chain as given when its last certificate was issued by a trusted subject, or building a path
 * from the chain and any extra certificates. Each path clones the shared parameters and applies
 * the set date, and each result ends with the anchor's certificate.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public
final
class
    PkixPathBuilder
        extends CertPathValidatorBase
{

    private static final boolean ALWAYS_TRUE = true;

    /**
     * Created in init and reused to turn certificate lists into CertPath objects.
     */
    private CertificateFactory       certFactory;

    /**
     * A Set passed as anchors is kept as the same object rather than copied into a HashSet.
     */
    private final Set trustedCerts;

    private final PKIXBuilderParameters params;

    /**
     * Subject names of the trusted certificates, used for the quick issuer test in doValidate.
     */
    private Set trustedSubjects;

    PkixPathBuilder(String type, Collection anchors)
    {
        super(decode2(""), type);

        if (anchors instanceof Set)
        {
            trustedCerts = (Set)anchors;
        }
        else
        {
            trustedCerts = new HashSet(anchors);
        }

        Set trustAnchors = new HashSet();
        for (Iterator iter = anchors.iterator(); iter.hasNext();)
        {
            X509Certificate cert = (X509Certificate)iter.next();
            // Each anchor is created with null name constraints.
            trustAnchors.add(new TrustAnchor(cert, null));
        }

        try
        {
            // PKIXBuilderParameters throws InvalidAlgorithmParameterException for an empty anchor
            // set; this constructor rethrows it as an unchecked exception.
            params = new PKIXBuilderParameters(trustAnchors, null);
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            throw new RuntimeException(decode2("") + iape.toString(), iape);
        }
        // Revocation checking is turned off only for parameters built here; caller-supplied
        // parameters keep their own setting.
        disableRevocation(type);
        init();
    }

    PkixPathBuilder(String type, PKIXBuilderParameters p)
    {
        super(decode2(""), type);

        trustedCerts = new HashSet();
        for (Iterator iter = p.getTrustAnchors().iterator(); iter.hasNext();)
        {
            TrustAnchor anchor = (TrustAnchor)iter.next();
            X509Certificate cert = anchor.getTrustedCert();
            // Anchors given only by name and key have no certificate, so they are left out of
            // trustedCerts and trustedSubjects but stay in the parameters used by the PKIX engine.
            if (cert != null)
            {
                trustedCerts.add(cert);
            }
        }
        params = p;
        init();
    }

    private void init()
    {
        // Runs last in both constructors, after trustedCerts has been filled.
        trustedSubjects = new HashSet();
        for (Iterator iter = trustedCerts.iterator(); iter.hasNext();)
        {
            X509Certificate cert = (X509Certificate)iter.next();
            trustedSubjects.add(cert.getSubjectX500Principal());
        }

        try
        {
            certFactory = CertificateFactory.getInstance(decode2(""), decode2(""));
        }
        catch (CertificateException ce)
        {
            throw new RuntimeException(decode2(""), ce);
        }
        catch (NoSuchProviderException nope)
        {
            throw new RuntimeException(decode2(""), nope);
        }
    }

    public
    Collection
        getTrustedCertificates()
    {
        return trustedCerts;
    }

    private
    void
        disableRevocation(String type)
    {
        params.setRevocationEnabled(false);
    }

    public
    PKIXBuilderParameters
        getParameters()
    {
        return params;
    }

    X509Certificate[] doValidate(X509Certificate[] chain, Collection untrustedCerts, Object parameters)
        throws CertificateException
    {
        if (chain == null || chain.length == 0)
            throw new CertificateException(decode2(""));

        // Membership uses Certificate.equals. For [leaf, inter, root] with inter trusted, i is 1
        // and only [leaf] is validated. A trusted leaf is returned alone without any PKIX check.
        for (int i = 0; i < chain.length; i++)
        {
            if (trustedCerts.contains(chain[i]))
            {
                if (i == 0)
                {
                    return new X509Certificate[] { chain[0] };
                }
                else
                {
                    X509Certificate[] belowAnchor = new X509Certificate[i];
                    System.arraycopy(chain, 0, belowAnchor, 0, i);
                    return validateChain(belowAnchor);
                }
            }
        }

        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal issuer = lastCert.getIssuerX500Principal();
        X500Principal subject = lastCert.getSubjectX500Principal();
        // The shortcut applies when the last certificate names a trusted subject as issuer and is
        // not self-issued; every other chain goes to the path builder.
        if (trustedSubjects.contains(issuer) && !issuer.equals(subject))
        {
            return validateChain(chain);
        }
        else
        {
            return buildChain(chain, untrustedCerts);
        }
    }

    private
    static
    X509Certificate[]
        toChain(CertPath cp, TrustAnchor ta)
            throws CertificateException
    {
        List l = cp.getCertificates();
        // CertPath lists exclude the anchor, so one extra slot holds the anchor's certificate at
        // the end.
        X509Certificate[] chain = new X509Certificate[l.size() + 1];
        l.toArray(chain);
        X509Certificate topCert = ta.getTrustedCert();
        if (topCert == null)
        {
            // An anchor given only by name and key has no certificate to append, so the result is
            // rejected.
            throw new ValidationException(decode2(""));
        }
        else
        {
            chain[chain.length - 1] = topCert;
        }
        return chain;
    }

    private
    void
        applyDate(PKIXBuilderParameters params)
    {
        // The volatile field is read once; when it is null the parameters keep their own date,
        // which for PKIX means the current time unless the caller set one.
        Date d = date;
        if (d != null)
        {
            params.setDate(d);
        }
    }

    private
    X509Certificate[]
        validateChain(X509Certificate[] chain)
            throws CertificateException
    {
        try
        {
            // The clone keeps the date, target and store changes local to this call, so the shared
            // parameters stay unchanged across calls.
            PKIXBuilderParameters pbp = (PKIXBuilderParameters)params.clone();
            applyDate(pbp);

            CertPathValidator cpv
                = CertPathValidator.getInstance(decode2(""), decode2(""));
            CertPath cp
                = certFactory.generateCertPath(Arrays.asList(chain));
            PKIXCertPathValidatorResult result
                = (PKIXCertPathValidatorResult)cpv.validate(cp, pbp);
            return toChain(cp, result.getTrustAnchor());
        }
        catch (GeneralSecurityException gse)
        {
            throw new ValidationException(decode2("") + gse.toString(), gse);
        }
    }

    private
    X509Certificate[]
        buildChain(X509Certificate[] chain, Collection untrustedCerts)
            throws CertificateException
    {
        try
        {
            PKIXBuilderParameters pbp = (PKIXBuilderParameters)params.clone();
            applyDate(pbp);

            X509CertSelector select = new X509CertSelector();
            // The end entity, chain[0], is the target the builder must reach from an anchor.
            select.setCertificate(chain[0]);
            pbp.setTargetCertConstraints(select);

            Collection certs = new ArrayList();
            // The given chain and any untrusted certificates form the pool from which the builder
            // may take intermediates; their order does not matter.
            certs.addAll(Arrays.asList(chain));
            if (untrustedCerts != null)
            {
                certs.addAll(untrustedCerts);
            }
            CertStore store
                = CertStore.getInstance(
                    decode2(""),
                    new CollectionCertStoreParameters(certs),
                    decode2("")
                                       );
            pbp.addCertStore(store);

            CertPathBuilder builder = CertPathBuilder.getInstance(decode2(""), decode2(""));
            PKIXCertPathBuilderResult pbcpbr
                = (PKIXCertPathBuilderResult)builder.build(pbp);
            CertPath cp = pbcpbr.getCertPath();
            return toChain(cp, pbcpbr.getTrustAnchor());
        }
        catch (GeneralSecurityException gse)
        {
            // Any builder or store failure, including no path found, is rethrown as
            // ValidationException with the cause attached.
            throw new ValidationException(decode2("") + gse.toString(), gse);
        }
    }

    /*
     * Reveals a string stored in the class file by XOR-ing each character
     * with a repeating five-value key.
     */
    private
    static
    String
    decode2(String s)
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
                    key = 114;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
