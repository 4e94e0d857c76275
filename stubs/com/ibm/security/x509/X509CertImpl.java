// Stand-in for the platform's X.509 certificate implementation: only the extension-as-object lookup CollectionPathValidator calls; nothing here creates one.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate
{
    private static final long serialVersionUID = 1L;

    // the extension of that OID as an object, null if absent (only the Netscape certificate type is known)
    public Object getExtension(ObjectIdentifier oid)
    {
        if (!NetscapeCertTypeExtension.NetscapeCertType_Id.equals(oid))
        {
            return null;
        }
        byte[] value = getExtensionValue(oid.toString());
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
}
