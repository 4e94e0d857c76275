// Stand-in for the platform's DER value class: one DER encoded ASN.1 value (decoded with BouncyCastle's ASN.1 classes).
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue
{
    private final ASN1Primitive value;

    public DerValue(byte[] encoding) throws IOException
    {
        try
        {
            value = ASN1Primitive.fromByteArray(encoding);
        }
        catch (RuntimeException e)
        {
            throw new IOException("DER value: " + e.getMessage(), e);
        }
    }

    // the BIT STRING's bits, any count (not only whole bytes)
    public BitArray getUnalignedBitString() throws IOException
    {
        if (!(value instanceof ASN1BitString))
        {
            throw new IOException("DER value is not a BIT STRING");
        }
        ASN1BitString bitString = (ASN1BitString) value;
        byte[] bytes = bitString.getBytes();
        return new BitArray(bytes.length * 8 - bitString.getPadBits(), bytes);
    }
}
