// Stand-in for the platform's X.509 certificate implementation: a certificate parsed by the JCA "X.509" CertificateFactory that also gives its Netscape certificate type extension as an object.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class X509CertImpl extends X509Certificate
{
    private static final long serialVersionUID = 1L;

    private final X509Certificate cert;

    public X509CertImpl(byte[] encoded) throws CertificateException
    {
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
    }

    // the extension of that OID as an object, null if absent (only the Netscape certificate type is known)
    public Object getExtension(ObjectIdentifier oid)
    {
        if (!NetscapeCertTypeExtension.NetscapeCertType_Id.equals(oid))
        {
            return null;
        }
        byte[] value = cert.getExtensionValue(oid.toString());
        if (value == null)
        {
            return null;
        }
        try
        {
            byte[] bitString = new DerValue(new DerInputStream(value).getOctetString()).getUnalignedBitString().toByteArray();
            return new NetscapeCertTypeExtension(bitString);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity(date);
    }

    public int getVersion()
    {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN()
    {
        return cert.getIssuerDN();
    }

    public Principal getSubjectDN()
    {
        return cert.getSubjectDN();
    }

    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException
    {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature()
    {
        return cert.getSignature();
    }

    public String getSigAlgName()
    {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID()
    {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID()
    {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage()
    {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints()
    {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key, sigProvider);
    }

    public String toString()
    {
        return cert.toString();
    }

    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set getCriticalExtensionOIDs()
    {
        return cert.getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs()
    {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return cert.getExtensionValue(oid);
    }
}
