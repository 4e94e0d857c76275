// Stand-in for the platform's Netscape certificate type extension (OID 2.16.840.1.113730.1.1, a BIT STRING of allowed uses).
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension
{
    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // the bit names, bit 0 first
    private static final String[] NAMES =
    {
        "ssl_client", "ssl_server", "s_mime", "object_signing", "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca"
    };

    private final BitArray bits;

    // the extension's bits, most significant bit of the first byte being bit 0
    public NetscapeCertTypeExtension(byte[] bitString)
    {
        bits = new BitArray(bitString.length * 8, bitString);
    }

    // Boolean.TRUE if the named use is allowed
    public Object get(String name) throws IOException
    {
        for (int i = 0; i < NAMES.length; i++)
        {
            if (NAMES[i].equalsIgnoreCase(name))
            {
                return Boolean.valueOf(isSet(i));
            }
        }
        throw new IOException("Netscape certificate type not recognized: " + name);
    }

    private boolean isSet(int position)
    {
        byte[] b = bits.toByteArray();
        return position < bits.length() && (b[position / 8] & (0x80 >>> (position % 8))) != 0;
    }
}
