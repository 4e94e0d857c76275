// Stand-in for the platform's ASN.1 OBJECT IDENTIFIER class (dotted-number form).
package com.ibm.security.util;

public final class ObjectIdentifier
{
    private final String oid;

    public ObjectIdentifier(String oid)
    {
        this.oid = oid;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) o).oid);
    }

    public int hashCode()
    {
        return oid.hashCode();
    }

    public String toString()
    {
        return oid;
    }
}
