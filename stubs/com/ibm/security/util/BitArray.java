// Stand-in for the platform's bit array returned by DerValue.getUnalignedBitString(): bits stored most significant first.
package com.ibm.security.util;

public final class BitArray
{
    private final int length;

    private final byte[] bits;

    public BitArray(int length, byte[] bits)
    {
        this.length = length;
        this.bits = new byte[(length + 7) / 8];
        System.arraycopy(bits, 0, this.bits, 0, this.bits.length);
        if (length % 8 != 0)
        {
            // clear the unused bits of the last byte
            this.bits[this.bits.length - 1] &= (byte) (0xff << (8 - length % 8));
        }
    }

    public int length()
    {
        return length;
    }

    public byte[] toByteArray()
    {
        return bits.clone();
    }
}
