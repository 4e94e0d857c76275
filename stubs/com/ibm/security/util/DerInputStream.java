// Stand-in for the platform's DER input stream: reads DER encoded ASN.1 values one after another (with BouncyCastle's ASN.1 classes).
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream
{
    private final ASN1InputStream in;

    public DerInputStream(byte[] data)
    {
        in = new ASN1InputStream(data);
    }

    // the contents of the next value, an OCTET STRING
    public byte[] getOctetString() throws IOException
    {
        ASN1Primitive next = in.readObject();
        if (!(next instanceof ASN1OctetString))
        {
            throw new IOException("DER value is not an OCTET STRING");
        }
        return ((ASN1OctetString) next).getOctets();
    }
}
